package com.norlavex.platform.a;

import com.norlavex.support.utils.AppUtil;

/**
 * A player account of the sign-in flow. Account names and the password are held in their storage
 * encoding (AppUtil.enCode); the setters taking a boolean encode the value when it is true and
 * take it as already encoded when it is false.
 */
public class AGPPlayer {
    /**
     * Sign-in type: "0" guest, "1" Egls account, "2" Google, "3" Facebook, "4" WeChat, "5" QQ.
     */
    private String accountType;
    /**
     * Kind of the account as the passport server names it: "guest", "mail" or "mobile".
     */
    private String loginType;
    private String userAccount;
    private String eglsAccount;
    private String password;
    private String eglsUid;
    private String channelUid;
    private String eglsToken;
    private String channelToken;
    private String nickName;
    private String mobile;
    private String mail;

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getLoginType() {
        return loginType;
    }

    /**
     * The account name as the player typed it.
     */
    public void setUserAccount(String userAccount, boolean encode) {
        this.userAccount = encode(userAccount, encode);
    }

    /**
     * The account name the passport server gave back.
     */
    public void setEglsAccount(String eglsAccount, boolean encode) {
        this.eglsAccount = encode(eglsAccount, encode);
    }

    public void setPassword(String password, boolean encode) {
        this.password = encode(password, encode);
    }

    /**
     * The encoded account name the player typed.
     */
    public String getUserAccount() {
        return userAccount;
    }

    public void setEglsUid(String eglsUid) {
        this.eglsUid = eglsUid;
    }

    public void setChannelUid(String channelUid) {
        this.channelUid = channelUid;
    }

    /**
     * The (encoded) mobile number the account was registered with; an unbound value is dropped.
     */
    public void setMobile(String mobile, boolean bound) {
        this.mobile = bound ? mobile : null;
    }

    public void setEglsToken(String eglsToken) {
        this.eglsToken = eglsToken;
    }

    /**
     * The (encoded) mail address the account was registered with; an unbound value is dropped.
     */
    public void setMail(String mail, boolean bound) {
        this.mail = bound ? mail : null;
    }

    public void setChannelToken(String channelToken) {
        this.channelToken = channelToken;
    }

    /**
     * The nickname, kept in the saved-account column extra_3.
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * True for a guest account.
     */
    public boolean isGuest() {
        return "0".equals(accountType);
    }

    public String getNickName() {
        return nickName;
    }

    public String getEglsAccount() {
        return eglsAccount;
    }

    public String getPassword() {
        return password;
    }

    public String getEglsUid() {
        return eglsUid;
    }

    public String getChannelUid() {
        return channelUid;
    }

    public String getEglsToken() {
        return eglsToken;
    }

    public String getChannelToken() {
        return channelToken;
    }

    private static String encode(String value, boolean encode) {
        return encode && value != null ? AppUtil.enCode(value) : value;
    }
}
