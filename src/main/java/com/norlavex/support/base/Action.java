/*
 * Page, Request and Response list the sign-in screens, the passport calls and their outcomes.
 */
package com.norlavex.support.base;

/**
 * Pages, requests and responses of the sign-in flow. The code passes their ordinal() as ints.
 */
public class Action {

    public enum Page {
        SIGN_IN_BASE,
        SIGN_IN_PLAYER_INFO,
        SIGN_IN_PLAYER_LIST,
        SIGN_IN_CHANNEL_SELECT,
        SIGN_IN_EGLS,
        SIGN_IN_REGISTER_VERIFY,
        SIGN_IN_REGISTER_INFO
    }

    public enum Request {
        LOGIN,
        LOGIN_QUICK,
        LOGIN_THIRD_GOOGLE,
        LOGIN_THIRD_FACEBOOK,
        LOGIN_THIRD_WE_CHAT,
        LOGIN_THIRD_QQ,
        QUERY_ACCOUNT,
        SEND_MOBILE_REGISTER_AUTH_CODE,
        SEND_MAIL_REGISTER_AUTH_CODE,
        REGISTER_MOBILE,
        REGISTER_MAIL
    }

    /**
     * AGPNativeHelper reports these ordinals, so inserting or reordering constants changes the
     * ints every listener compares against.
     */
    public enum Response {
        SUCCESS,
        LOGIN_FAIL,
        TOKEN_FAIL,
        AUTHENTICATION_FAIL,
        AUTH_CODE_WRONG
    }
}
