/*
 * Runs the account sign-in screen: it decides which sign-in page to show, collects account,
 * verification-code and password input, and hands each login to AGPSignInSession and each code
 * request or registration to AGPNativeHelper. initData seeds pageActionStack with the first page
 * and may load saved accounts through AGPAccountDBHelper, initViews binds the widgets, and
 * onCreate may start an automatic login before any click. Clicks push Action.Page ordinals onto
 * pageActionStack and call changeUI, which shows the widget group for the top page, while
 * onPressCross pops a page or cancels at the last one. handleResultFromPlatform receives request
 * results and either reshows the screen by setting isPasswordChanged or isTokenFailed, restarts a
 * login after registration, or closes the screen through closeSelf.
 */
package com.norlavex.platform.account;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavex.platform.a.AGPPlayer;
import com.norlavex.platform.adapter.AGPPlayerListAdapter;
import com.norlavex.platform.b.AGPAccountDBHelper;
import com.norlavex.platform.components.AGPBaseActivity;
import com.norlavex.platform.components.AGPSignInConfig;
import com.norlavex.platform.components.AGPDisplayHelper;
import com.norlavex.platform.components.AGPSignInSession;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.platform.utils.AGPDebugUtil;
import com.norlavex.support.R;
import com.norlavex.support.base.Action;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;
import com.norlavex.support.views.EglsAutoScaleMinSizeTextView;

import java.util.ArrayList;
import java.util.Stack;

/**
 * SignIn in the account module
 */
public class AGPSignInActivity extends AGPBaseActivity implements View.OnClickListener {
    // UI references.
    private LinearLayout llSigninRoot;
    private ConstraintLayout clSignInFrame;
    private ImageButton ibSignInClose;
    // UI references(base)
    private Button btnSignInConfirm, btnSignInChannel, btnSignInRegister, btnSignInForget;
    private TextView tvSignInHyphen1, tvSignInHyphen2;
    private ImageView ivSignInGuest, ivSignInLineKR;
    private TextView tvSignInGuest, tvSignInWarningKR;
    // UI references(base / channel select)
    private Button btnSignInAdd, btnSignInGoogle, btnSignInFacebook, btnSignInGuestKR;
    private ImageButton ibSignInWeChat, ibSignInQQ;
    private ImageView ivSignInAdd, ivSignInLineLeft, ivSignInLineRight;
    private TextView tvSignInTip, tvSignInOR;
    private ImageButton ibSignInGuest, ibSignInEgls, ibSignInGoogle, ibSignInFacebook;
    // UI references(Egls DB account list)
    private ListView lvSignInList;
    /**
     * Saved accounts read in initData; it stays null when no row was read, on the KR path and
     * whenever there is no current player, and onClick and setSignInUI4PlayerList treat null as no
     * saved-account list page.
     */
    private ArrayList<AGPPlayer> eglsAgpPlayerList = null;
    // UI references(player info)
    private ImageView ivSignInHead;
    private TextView tvSignInNickName;
    // UI references(Egls)
    private ImageView ivSignInInput1, ivSignInInput2, ivSignInInput3;
    /**
     * The three inputs serve every form: etSignInInput1 takes the account, etSignInInput2 the
     * verification code and etSignInInput3 the password, and each page helper shows, hides and
     * clears them as its page needs.
     */
    private EditText etSignInInput1, etSignInInput2, etSignInInput3;
    private EglsAutoScaleMinSizeTextView asmstvSignInGetVerifyCode;
    // UI references(Egls-register)
    private LinearLayout llSignInAgreement;
    private ImageButton ibSignInCheck;
    private TextView tvSignInAgreement2;

    /**
     * Player object that the click-driven logins and registrations fill in before calling
     * AGPSignInSession.login. It is reused between attempts, so fields set by an earlier attempt
     * stay unless overwritten; only the register path and a pick from the saved-account list
     * replace the object itself, and getLoginRequestAction reads its account type.
     */
    private AGPPlayer mAGPPlayer = null;

    private Intent checkRulesIntent = null;

    /**
     * If any of isSwitchAccount, isPasswordChanged or isTokenFailed is true, changeUI shows
     * llSigninRoot instead of hiding it for the guest or saved-account models. isSwitchAccount
     * comes from the launching intent, the other two from handleResultFromPlatform or
     * setPasswordChanged, and closeSelf clears all three. isAgreementChecked starts true and is
     * set back to true each time setSignInUI4RegisterVerify runs.
     */
    private boolean isSwitchAccount = false,
            isPasswordChanged = false, isTokenFailed = false, isAgreementChecked = true;

    /**
     * Countdown for the get-verify-code view, created in initViews with 60000 ms in total and 1000
     * ms ticks, so the view stays locked for about sixty seconds after a code request.
     */
    private VerifyViewCDT mVerifyViewCDT = null;

    /**
     * Navigation history as Action.Page ordinals; the top entry picks the page changeUI draws and
     * what btnSignInConfirm does. initData pushes one starting page, or none when it opens the
     * rules screen, clicks and failed logins push more, and onPressCross pops until a single entry
     * is left.
     */
    private Stack<Integer> pageActionStack = new Stack<>();

    /**
     * Chooses the first page from the session state: with a current player, KR starts on
     * SIGN_IN_BASE and every other publishment on SIGN_IN_PLAYER_INFO plus a read of saved
     * accounts; with no current player the rule flags are checked first and SIGN_IN_BASE is pushed
     * only when they pass.
     */
    @Override
    protected void initData() {
        // 获取账号切换标记
        isSwitchAccount = getIntent().getBooleanExtra("isSwitchAccount", false);

        // 初始化一个玩家实体类对象，以备存储用户信息
        mAGPPlayer = new AGPPlayer();

        // 账号管理的处理
        if (AGPSignInSession.getInstance().getCurrentPlayer() != null) {
            // KR shows the base page even for a returning player and skips the saved-account read,
            // so eglsAgpPlayerList stays null there and ibSignInEgls leads straight to the Egls
            // form.
            if (EglsBase.isKRPublishment()) {
                pageActionStack.push(Action.Page.SIGN_IN_BASE.ordinal());
            } else {
                pageActionStack.push(Action.Page.SIGN_IN_PLAYER_INFO.ordinal());

                // 读取本地保存的账号列表
                Cursor account_cursor = new AGPAccountDBHelper(EglsBase.gameActivity).queryAccounts();
                // moveToFirst returning false means an empty result and leaves eglsAgpPlayerList
                // null rather than empty, so an empty table gives no player-list page. With three
                // rows the do-while reads each row once and the list ends up holding three
                // players.
                if (account_cursor != null && account_cursor.moveToFirst()) {
                    eglsAgpPlayerList = new ArrayList<>();
                    do {
                        // 将实体类对象添加到列表中
                        eglsAgpPlayerList.add(AGPAccountDBHelper.readPlayer(account_cursor));
                    } while (account_cursor.moveToNext());
                }
                // 打开了游标就一定要关闭
                if (account_cursor != null) {
                    // The close runs on both the empty and the non-empty path; the null check
                    // covers a queryAccounts call that gave no cursor at all.
                    account_cursor.close();
                }
            }
        } else {
            // 校验接入参数，不满足时转到规则检查页面
            if (EglsBase.isKRPublishment()) {
                // KR needs both AGPSignInConfig.userRulesAccepted and
                // AGPSignInConfig.privacyRulesAccepted, others only
                // AGPSignInConfig.userRulesAccepted. On failure the rules page opens and this
                // activity finishes with no page pushed, so the return must stay right after
                // finish().
                if (!AGPSignInConfig.userRulesAccepted || !AGPSignInConfig.privacyRulesAccepted) {
                    checkRulesIntent = new Intent(AGPSignInActivity.this, AGPCheckRulesActivity.class);
                    startActivity(checkRulesIntent);
                    AGPSignInActivity.this.finish();
                    return;
                }
            } else {
                if (!AGPSignInConfig.userRulesAccepted) {
                    checkRulesIntent = new Intent(AGPSignInActivity.this, AGPCheckRulesActivity.class);
                    startActivity(checkRulesIntent);
                    AGPSignInActivity.this.finish();
                    return;
                }
            }

            // Reached only when the rule flags pass, so this base page is the single entry the
            // stack starts with on a first sign-in.
            pageActionStack.push(Action.Page.SIGN_IN_BASE.ordinal());
        }
    }

    /**
     * Inflates the CN layout or the shared layout, then looks up every widget the page helpers use
     * and routes all clicks to onClick. Both layouts have to define each id looked up here,
     * because findViewById gives null for a missing id and most results are dereferenced at once
     * by setOnClickListener or later by the page helpers.
     */
    @Override
    protected void initViews() {
        AGPDisplayHelper.getInstance().updateDisplaySize();

        if (EglsBase.isCNPublishment()) {// 国内版登录页面
            setContentView(com.norlavex.agp.R.layout.egls_agp_signin_cn_layout);
        } else {
            setContentView(com.norlavex.agp.R.layout.egls_agp_signin_layout);
        }

        llSigninRoot = (LinearLayout) findViewById(com.norlavex.agp.R.id.ll_signin_root);
        clSignInFrame = (ConstraintLayout) findViewById(com.norlavex.agp.R.id.cl_signin_frame);
        ibSignInClose = (ImageButton) findViewById(com.norlavex.agp.R.id.ib_signin_close);
        ibSignInClose.setOnClickListener(AGPSignInActivity.this);

        // 初始化资源-base
        btnSignInConfirm = (Button) findViewById(com.norlavex.agp.R.id.btn_signin_confirm);
        btnSignInConfirm.setOnClickListener(AGPSignInActivity.this);
        btnSignInChannel = (Button) findViewById(com.norlavex.agp.R.id.btn_signin_channel);
        btnSignInChannel.setOnClickListener(AGPSignInActivity.this);
        btnSignInRegister = (Button) findViewById(com.norlavex.agp.R.id.btn_signin_register);
        btnSignInRegister.setOnClickListener(AGPSignInActivity.this);
        btnSignInForget = (Button) findViewById(com.norlavex.agp.R.id.btn_signin_forget);
        btnSignInForget.setOnClickListener(AGPSignInActivity.this);
        tvSignInHyphen1 = (TextView) findViewById(com.norlavex.agp.R.id.tv_signin_hyphen1);
        tvSignInHyphen2 = (TextView) findViewById(com.norlavex.agp.R.id.tv_signin_hyphen2);
        ivSignInGuest = (ImageView) findViewById(com.norlavex.agp.R.id.iv_signin_guest);
        tvSignInGuest = (TextView) findViewById(com.norlavex.agp.R.id.tv_signin_guest);

        // 初始化资源-base / channel select
        btnSignInGoogle = (Button) findViewById(com.norlavex.agp.R.id.btn_signin_google);
        btnSignInGoogle.setOnClickListener(AGPSignInActivity.this);
        btnSignInFacebook = (Button) findViewById(com.norlavex.agp.R.id.btn_signin_facebook);
        btnSignInFacebook.setOnClickListener(AGPSignInActivity.this);
        btnSignInGuestKR = (Button) findViewById(com.norlavex.agp.R.id.btn_signin_guest_kr);
        btnSignInGuestKR.setOnClickListener(AGPSignInActivity.this);

        tvSignInTip = (TextView) findViewById(com.norlavex.agp.R.id.tv_signin_tip);
        ibSignInGuest = (ImageButton) findViewById(com.norlavex.agp.R.id.ib_signin_guest);
        ibSignInGuest.setOnClickListener(AGPSignInActivity.this);
        ibSignInEgls = (ImageButton) findViewById(com.norlavex.agp.R.id.ib_signin_egls);
        ibSignInEgls.setOnClickListener(AGPSignInActivity.this);
        ibSignInWeChat = (ImageButton) findViewById(com.norlavex.agp.R.id.ib_signin_wechat);
        ibSignInWeChat.setOnClickListener(AGPSignInActivity.this);
        ibSignInQQ = (ImageButton) findViewById(com.norlavex.agp.R.id.ib_signin_qq);
        ibSignInQQ.setOnClickListener(AGPSignInActivity.this);
        ibSignInGoogle = (ImageButton) findViewById(com.norlavex.agp.R.id.ib_signin_google);
        ibSignInGoogle.setOnClickListener(AGPSignInActivity.this);
        ibSignInFacebook = (ImageButton) findViewById(com.norlavex.agp.R.id.ib_signin_facebook);
        ibSignInFacebook.setOnClickListener(AGPSignInActivity.this);
        ivSignInLineLeft = (ImageView) findViewById(com.norlavex.agp.R.id.iv_signin_line_left);
        ivSignInLineRight = (ImageView) findViewById(com.norlavex.agp.R.id.iv_signin_line_right);
        tvSignInOR = (TextView) findViewById(com.norlavex.agp.R.id.tv_signin_or);
        ivSignInLineKR = (ImageView) findViewById(com.norlavex.agp.R.id.iv_signin_line_kr);
        tvSignInWarningKR = (TextView) findViewById(com.norlavex.agp.R.id.tv_signin_warning_kr);

        // 初始化资源-Egls DB account list
        lvSignInList = (ListView) findViewById(com.norlavex.agp.R.id.lv_signin_list);
        btnSignInAdd = (Button) findViewById(com.norlavex.agp.R.id.btn_signin_add);
        btnSignInAdd.setOnClickListener(AGPSignInActivity.this);
        ivSignInAdd = (ImageView) findViewById(com.norlavex.agp.R.id.iv_signin_add);

        // 初始化资源-player info
        ivSignInHead = (ImageView) findViewById(com.norlavex.agp.R.id.iv_signin_head);
        tvSignInNickName = (TextView) findViewById(com.norlavex.agp.R.id.tv_signin_nickname);

        // 初始化资源-Egls
        ivSignInInput1 = (ImageView) findViewById(com.norlavex.agp.R.id.iv_signin_input1);
        etSignInInput1 = (EditText) findViewById(com.norlavex.agp.R.id.et_signin_input1);
        // The watcher only swaps hint icons: a phone number sets one pair of images on
        // ivSignInInput1 and ivSignInInput2, an email another pair, and any other text changes
        // ivSignInInput1 alone, leaving ivSignInInput2 as the last match set it.
        if (EglsBase.isCNPublishment()) {// 国内版才需要对手机号、邮箱 进行格式匹配
            etSignInInput1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // ivSignInInput2 is looked up only after this watcher is attached, so the null
                    // check skips icon updates until that lookup has run instead of throwing on an
                    // early text change.
                    if (charSequence != null && ivSignInInput2 != null) {
                        if (FormatUtil.isPhoneNumber(charSequence.toString())) {
                            ivSignInInput1.setImageResource(com.norlavex.agp.R.drawable.kr_117_1);
                            ivSignInInput2.setImageResource(com.norlavex.agp.R.drawable.kr_112_1);
                        } else if (FormatUtil.isEmail(charSequence.toString())) {
                            ivSignInInput1.setImageResource(com.norlavex.agp.R.drawable.kr_114_1);
                            ivSignInInput2.setImageResource(com.norlavex.agp.R.drawable.kr_118_1);
                        } else {
                            ivSignInInput1.setImageResource(com.norlavex.agp.R.drawable.kr_115_1);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
        ivSignInInput2 = (ImageView) findViewById(com.norlavex.agp.R.id.iv_signin_input2);
        etSignInInput2 = (EditText) findViewById(com.norlavex.agp.R.id.et_signin_input2);
        // Clicks on the verify-code view go to onClick, which ignores them while mVerifyViewCDT
        // reports that it is running.
        asmstvSignInGetVerifyCode = (EglsAutoScaleMinSizeTextView) findViewById(com.norlavex.agp.R.id.asmstv_signin_getverifycode);
        asmstvSignInGetVerifyCode.setOnClickListener(AGPSignInActivity.this);
        // 初始化验证码计时器类
        mVerifyViewCDT = new VerifyViewCDT(60000, 1000, asmstvSignInGetVerifyCode);

        ivSignInInput3 = (ImageView) findViewById(com.norlavex.agp.R.id.iv_signin_input3);
        etSignInInput3 = (EditText) findViewById(com.norlavex.agp.R.id.et_signin_input3);

        // 初始化资源-Egls-register
        llSignInAgreement = (LinearLayout) findViewById(com.norlavex.agp.R.id.ll_signin_agreement);
        // Clicks on the check box flip isAgreementChecked in onClick, and tvSignInAgreement2 opens
        // AGPAgreementActivity from there.
        ibSignInCheck = (ImageButton) findViewById(com.norlavex.agp.R.id.ib_signin_check);
        ibSignInCheck.setOnClickListener(AGPSignInActivity.this);
        tvSignInAgreement2 = (TextView) findViewById(com.norlavex.agp.R.id.tv_signin_agreement2);
        tvSignInAgreement2.setOnClickListener(AGPSignInActivity.this);
    }


    /**
     * Only forwards to the superclass; no request code is handled in this class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a login without user input when the config allows it. In the same cases changeUI
     * hides llSigninRoot, because its hiding rules test the same guest and saved-account models
     * with the same flags, so the automatic login runs without the sign-in page being drawn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These checks repeat initData's. When initData has already opened AGPCheckRulesActivity
        // and called finish(), AGPSignInConfig.userRulesAccepted (and
        // AGPSignInConfig.privacyRulesAccepted for KR) fail here too and no login starts.
        // isSwitchAccount is only set in initData, so skipping auto login on an account switch
        // depends on initData having run before this point.
        if (AGPSignInSession.getInstance().getCurrentPlayer() != null) {
            if (AGPSignInConfig.isGuestModel() && !isSwitchAccount) {
                // 直接执行自动登录流程
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, AGPSignInConfig.showsProgress(), false, AGPSignInSession.getInstance().getCurrentPlayer());
            } else if (AGPSignInConfig.isSavedAccountModel() && !isSwitchAccount) {
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, AGPSignInConfig.showsProgress(), false, AGPSignInSession.getInstance().getCurrentPlayer());
            }
        } else {
            if (EglsBase.isKRPublishment()) {
                // 初步判断，参数正确才继续
                if (AGPSignInConfig.userRulesAccepted && AGPSignInConfig.privacyRulesAccepted) {
                    // KR needs both AGPSignInConfig.userRulesAccepted and
                    // AGPSignInConfig.privacyRulesAccepted before tracking or auto login; other
                    // publishments need AGPSignInConfig.userRulesAccepted only.
                    AGPSignInSession.getInstance().getAppsFlyerHelper().trackEventOneCallLogin();

                    if (AGPSignInConfig.isGuestModel() && !isSwitchAccount) {
                        // 设置为游客玩家登录
                        mAGPPlayer.setAccountType("0");
                        // With AGPSignInSession.getInstance().getCurrentPlayer() null, only
                        // AGPSignInConfig.isGuestModel() starts an automatic guest login ("0");
                        // AGPSignInConfig.isSavedAccountModel() alone does not.
                        AGPSignInSession.getInstance().login(AGPSignInActivity.this, AGPSignInConfig.showsProgress(), false, mAGPPlayer);
                    }
                }
            } else {
                if (AGPSignInConfig.userRulesAccepted) {
                    AGPSignInSession.getInstance().getAppsFlyerHelper().trackEventOneCallLogin();

                    if (AGPSignInConfig.isGuestModel() && !isSwitchAccount) {
                        // 设置为游客玩家登录
                        mAGPPlayer.setAccountType("0");
                        AGPSignInSession.getInstance().login(AGPSignInActivity.this, AGPSignInConfig.showsProgress(), false, mAGPPlayer);
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the clicked widget by identity. Page moves push onto pageActionStack before
     * changeUI so the new top is drawn, while login buttons set an account type on mAGPPlayer and
     * call AGPSignInSession.login. Branches that peek at the stack need a starting page from
     * initData, since peek on an empty Stack throws EmptyStackException.
     */
    @Override
    public void onClick(View view) {
        // 点击事务，关闭窗口
        if (view.equals(ibSignInClose)) {
            onPressCross();
        } else if (view.equals(ibSignInEgls)) {
            // Example: a non-KR session with two saved rows opens the player list, while one with
            // no saved rows, and so a null list, opens the Egls form instead.
            if (eglsAgpPlayerList != null) {
                pageActionStack.push(Action.Page.SIGN_IN_PLAYER_LIST.ordinal());
            } else {
                pageActionStack.push(Action.Page.SIGN_IN_EGLS.ordinal());
            }
            changeUI(view);
        } else if (view.equals(btnSignInChannel)) {
            // peek returns an Integer that is unboxed for the comparison, so the match is by
            // value. From SIGN_IN_BASE this button leads to the Egls form and from
            // SIGN_IN_PLAYER_INFO to the channel list; on any other top page nothing is pushed and
            // changeUI just redraws the current page.
            if (pageActionStack.peek() == Action.Page.SIGN_IN_BASE.ordinal()) {
                pageActionStack.push(Action.Page.SIGN_IN_EGLS.ordinal());
            } else if (pageActionStack.peek() == Action.Page.SIGN_IN_PLAYER_INFO.ordinal()) {
                // 切换到渠道登录的选择列表
                pageActionStack.push(Action.Page.SIGN_IN_CHANNEL_SELECT.ordinal());
            }
            changeUI(view);
        } else if (view.equals(btnSignInRegister)) {
            // 叠加页面到堆栈中
            pageActionStack.push(Action.Page.SIGN_IN_REGISTER_VERIFY.ordinal());
            // 更新UI界面
            changeUI(view);
        } else if (view.equals(btnSignInForget)) {
            // 切换页面到找回密码
            startActivity(new Intent(AGPSignInActivity.this, AGPRetrieveActivity.class));
        } else if (view.equals(ibSignInCheck)) {
            // 设置勾选
            if (isAgreementChecked) {
                // The image swap keeps the box in step with isAgreementChecked, which the register
                // branch of btnSignInConfirm requires to be true before it sends anything.
                isAgreementChecked = false;
                ibSignInCheck.setImageResource(com.norlavex.agp.R.drawable.kr_39);
            } else {
                isAgreementChecked = true;
                ibSignInCheck.setImageResource(com.norlavex.agp.R.drawable.kr_40);
            }
        } else if (view.equals(tvSignInAgreement2)) {
            Intent agreementIntent = new Intent(AGPSignInActivity.this, AGPAgreementActivity.class);
            agreementIntent.putExtra("isHideRootBG", true);
            // 切换页面到注册协议条款
            startActivity(agreementIntent);
        } else if (view.equals(asmstvSignInGetVerifyCode)) {
            // 验证码按钮主要是注册时用到
            if (!mVerifyViewCDT.isStarted()) {

                // 判断数据是否正确
                String account = etSignInInput1.getText().toString();
                // An empty account stops here with a message that differs by publishment, matching
                // the CN rule below that accepts a phone number or an email and the overseas rule
                // that accepts an email only.
                if (TextUtils.isEmpty(account)) {
                    if (EglsBase.isCNPublishment()) {// 国内版的注册账号支持手机号
                        LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_73));
                    } else {// 海外版的注册账号只支持邮箱
                        LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_18));
                    }
                    return;
                }
                boolean isAccountMobile = FormatUtil.isPhoneNumber(account);
                boolean isAccountMail = FormatUtil.isEmail(account);

                // The countdown starts before the request is sent, and a failed send is undone in
                // handleResultFromPlatform, which stops the timer and restores the view. When the
                // text passes both format checks, the phone test wins and an SMS code is
                // requested.
                if (EglsBase.isCNPublishment()) {// 国内版的注册账号支持手机号
                    if (isAccountMobile || isAccountMail) {
                        mVerifyViewCDT.start();
                        if (isAccountMobile) {
                            // 发送短信
                            AGPNativeHelper.requestEglsMobileVerifyForRegister(account);
                        } else if (isAccountMail) {
                            // 发送邮件
                            AGPNativeHelper.requestEglsMailVerifyForRegister(account);
                        }
                    } else {
                        LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_74));
                    }
                } else {// 海外版的注册账号只支持邮箱
                    // Outside CN only an email passes; a phone number gets the error message, and
                    // neither the countdown nor any request starts.
                    if (isAccountMail) {
                        mVerifyViewCDT.start();
                        // 发送邮件
                        AGPNativeHelper.requestEglsMailVerifyForRegister(account);
                    } else {
                        LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_22));
                    }
                }
            }
        } else if (view.equals(btnSignInAdd)) {
            // 叠加页面到堆栈中
            pageActionStack.push(Action.Page.SIGN_IN_EGLS.ordinal());
            // 更新UI界面
            changeUI(view);
        } else if (view.equals(btnSignInConfirm)) {
            // What confirm does depends on the top page: guest login on base, login with
            // AGPSignInSession.getInstance().getCurrentPlayer() on player info, form login on the
            // Egls page and registration on register verify. On other pages it does nothing.
            if (pageActionStack.peek() == Action.Page.SIGN_IN_BASE.ordinal()) {
                // 游客直接登录
                mAGPPlayer.setAccountType("0");
                // The guest path reuses mAGPPlayer with type "0"; fields left on the same object
                // by an earlier attempt are not cleared first.
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, AGPSignInConfig.showsProgress(), false, mAGPPlayer);
            } else if (pageActionStack.peek() == Action.Page.SIGN_IN_PLAYER_INFO.ordinal()) {
                // 托管帐号直接登录
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, AGPSignInConfig.showsProgress(), false, AGPSignInSession.getInstance().getCurrentPlayer());
            } else if (pageActionStack.peek() == Action.Page.SIGN_IN_EGLS.ordinal()) {
                // Egls 自有账号登录
                String account = etSignInInput1.getText().toString();
                String password = etSignInInput3.getText().toString();

                // account是否含有空格，切割后拼接在一起，发送请求
                if (FormatUtil.isEmpty(account)) {
                    LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_1));
                    return;
                } else {
                    // When FormatUtil.spliteWithSpace gives more than one piece, the pieces are
                    // concatenated with nothing between them, trimmed and written back into
                    // etSignInInput1; pieces "ab" and "cd" become "abcd", and that joined value is
                    // the one sent.
                    String[] accounts = FormatUtil.spliteWithSpace(account);
                    if (accounts.length > 1) {
                        String joinedAccount = "";
                        for (int x = 0; x < accounts.length; x++) {
                            joinedAccount += accounts[x];
                        }
                        account = joinedAccount.trim();
                        etSignInInput1.setText(account);
                    }
                }

                // Only null or the empty string is rejected; a password made of spaces passes to
                // the login request unchanged.
                if (password == null || password.equals("")) {
                    LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_2));
                    return;
                }

                // Egls核心登录方法
                mAGPPlayer.setUserAccount(account, true);
                // Type "1" makes getLoginRequestAction return Action.Request.LOGIN, so the answer
                // is handled by the LOGIN branch of handleResultFromPlatform, which returns to
                // this form on an authentication failure.
                mAGPPlayer.setPassword(password, true);
                mAGPPlayer.setAccountType("1");
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, AGPSignInConfig.showsProgress(), false, mAGPPlayer);
            } else if (pageActionStack.peek() == Action.Page.SIGN_IN_REGISTER_VERIFY.ordinal()) {
                // Egls 注册之前的数据校验
                String account = etSignInInput1.getText().toString();
                String verify = etSignInInput2.getText().toString();
                String password = etSignInInput3.getText().toString();
                // 判断账号数据是否正确
                if (TextUtils.isEmpty(account)) {
                    if (EglsBase.isCNPublishment()) {// 国内版的注册账号支持手机号
                        LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_73));
                    } else {// 海外版的注册账号只支持邮箱
                        LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_18));
                    }
                    return;
                }
                // 进行账号类型的判断
                boolean isAccountMobile = FormatUtil.isPhoneNumber(account);
                // The checks run in a fixed order (account format, code, password, agreement) and
                // stop at the first failure with its own message, so a click shows at most one
                // message and sends nothing until all four pass.
                boolean isAccountMail = FormatUtil.isEmail(account);
                if (EglsBase.isCNPublishment()) {// 国内版的注册账号支持手机号
                    if (!isAccountMobile && !isAccountMail) {
                        LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_74));
                        return;
                    }
                } else {// 海外版的注册账号只支持邮箱
                    if (!isAccountMail) {
                        LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_22));
                        return;
                    }
                }

                // 判断其他数据是否正确
                if (TextUtils.isEmpty(verify)) {
                    LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_11));
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_2));
                    return;
                }
                if (!isAgreementChecked) {
                    LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_27));
                    return;
                }
                // The progress indicator stays up until a result arrives; each non-success
                // registration result calls hideProgress, while success leaves it for the login
                // that follows.
                showProgress();
                // 校验完毕，注册
                mAGPPlayer = new AGPPlayer();
                // The fresh player holds only account and password; on success
                // handleResultFromPlatform copies the account into the mobile or mail field and
                // sets type "1" on this same object before logging in.
                mAGPPlayer.setUserAccount(account, true);
                mAGPPlayer.setPassword(password, true);
                // When the account matches both formats, the mobile registration is the one sent.
                if (isAccountMobile) {
                    // 注册
                    AGPNativeHelper.requestEglsMobileRegister(account, password, verify);
                } else if (isAccountMail) {
                    // 注册
                    AGPNativeHelper.requestEglsMailRegister(account, password, verify);
                }
            }
        } else if (view.equals(ibSignInGuest) || view.equals(btnSignInGuestKR)) {
            // 0代表是游客，来自游客按钮
            mAGPPlayer.setAccountType("0");
            AGPSignInSession.getInstance().login(AGPSignInActivity.this, AGPSignInConfig.showsProgress(), false, mAGPPlayer);
        } else if (view.equals(ibSignInWeChat)) {
            // Types "4", "5", "2" and "3" map to WeChat, QQ, Google and Facebook in
            // getLoginRequestAction. The second argument is true when
            // AGPSignInSession.getInstance().getCurrentPlayer() is non-null and
            // AGPSignInConfig.showsProgress() otherwise.
            mAGPPlayer.setAccountType("4");
            if (AGPSignInSession.getInstance().getCurrentPlayer() != null) {
                // 已有托管账号时的渠道登录
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, true, false, mAGPPlayer);
            } else {
                // 无托管账号时的渠道登录
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, AGPSignInConfig.showsProgress(), false, mAGPPlayer);
            }
        } else if (view.equals(ibSignInQQ)) {
            mAGPPlayer.setAccountType("5");
            if (AGPSignInSession.getInstance().getCurrentPlayer() != null) {
                // 已有托管账号时的渠道登录
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, true, false, mAGPPlayer);
            } else {
                // 无托管账号时的渠道登录
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, AGPSignInConfig.showsProgress(), false, mAGPPlayer);
            }
        } else if (view.equals(btnSignInGoogle) || view.equals(ibSignInGoogle)) {
            mAGPPlayer.setAccountType("2");
            if (AGPSignInSession.getInstance().getCurrentPlayer() != null) {
                // 已有托管账号时的渠道登录
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, true, false, mAGPPlayer);
            } else {
                // 无托管账号时的渠道登录
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, AGPSignInConfig.showsProgress(), false, mAGPPlayer);
            }
        } else if (view.equals(btnSignInFacebook) || view.equals(ibSignInFacebook)) {
            mAGPPlayer.setAccountType("3");
            if (AGPSignInSession.getInstance().getCurrentPlayer() != null) {
                // 已有托管账号时的渠道登录
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, true, false, mAGPPlayer);
            } else {
                // 无托管账号时的渠道登录
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, AGPSignInConfig.showsProgress(), false, mAGPPlayer);
            }
        }
    }

    /**
     * At the last entry the login listener is told the sign-in was cancelled and the screen closes
     * through closeSelf; otherwise the top page is dropped and changeUI redraws the one below.
     * Example: a stack of SIGN_IN_BASE, SIGN_IN_EGLS, SIGN_IN_REGISTER_VERIFY takes two presses to
     * get back to the base page and a third to cancel.
     */
    @Override
    protected void onPressCross() {
        if (pageActionStack.size() == 1) {
            if (EglsBase.isKRPublishment()) {
                if (AGPSignInSession.getInstance().getLoginListener() != null) {
                    AGPSignInSession.getInstance().getLoginListener().onLoginCancel();
                }
                closeSelf();
            } else {
                if (AGPSignInSession.getInstance().getLoginListener() != null) {
                    AGPSignInSession.getInstance().getLoginListener().onLoginCancel();
                }
                closeSelf();
            }
        } else {
            // 否则直接弹出堆栈
            pageActionStack.pop();
            changeUI(ibSignInClose);
        }
    }

    /**
     * Draws the page on top of pageActionStack; the view argument is never read, so callers pass
     * null or ibSignInClose. First, the guest model, or the saved-account model with a current
     * player, hides llSigninRoot and returns without drawing, unless one of the three flags asks
     * for the screen to be shown.
     */
    @Override
    protected void changeUI(View view) {
        // 非切换账号、非密码错误、非token失效时，按配置直接隐藏登录界面
        if (!isSwitchAccount && !isPasswordChanged && !isTokenFailed) {
            if (AGPSignInConfig.isGuestModel()) {
                // 隐藏登录界面
                llSigninRoot.setVisibility(View.GONE);
                return;
            }
            // 已有托管账号时隐藏登录界面
            else if (AGPSignInConfig.isSavedAccountModel() && AGPSignInSession.getInstance().getCurrentPlayer() != null) {
                llSigninRoot.setVisibility(View.GONE);
                return;
            }
        } else {
            // Only this branch sets llSigninRoot back to VISIBLE, so a root hidden earlier comes
            // back once a flag such as isTokenFailed is set. When no flag is set and neither model
            // matches, the root keeps whatever visibility it had.
            llSigninRoot.setVisibility(View.VISIBLE);
        }

        // 以下是改变UI进行的正常逻辑
        // 获取栈堆中的页面信息
        if (pageActionStack.size() > 0) {
            // base page
            if (pageActionStack.peek() == Action.Page.SIGN_IN_BASE.ordinal()) {
                // Each branch hides the other six groups before showing its own, because the
                // groups share widgets such as btnSignInConfirm, the three inputs and
                // btnSignInChannel; calling the visible helper last leaves those shared widgets
                // visible with the label of the shown page. The hidden helpers still run their
                // side effects, so setSignInUI4RegisterVerify clears etSignInInput1 and
                // etSignInInput2 and re-ticks the agreement box on every redraw.
                setSignInUI4Egls(View.GONE);
                setSignInUI4RegisterVerify(View.GONE);
                setSignInUI4RegisterInfo(View.GONE);
                setSignInUI4PlayerInfo(View.GONE);
                setSignInUI4ChannelSelect(View.GONE);
                setSignInUI4PlayerList(View.GONE);
                setSignInUI4Base(View.VISIBLE);
            }
            // login page
            else if (pageActionStack.peek() == Action.Page.SIGN_IN_EGLS.ordinal()) {
                // Here setSignInUI4RegisterVerify(View.GONE) clears etSignInInput1 before
                // setSignInUI4Egls(View.VISIBLE) fills it, so the refill after a password failure
                // survives the redraw.
                setSignInUI4Base(View.GONE);
                setSignInUI4RegisterVerify(View.GONE);
                setSignInUI4RegisterInfo(View.GONE);
                setSignInUI4PlayerInfo(View.GONE);
                setSignInUI4ChannelSelect(View.GONE);
                setSignInUI4PlayerList(View.GONE);
                setSignInUI4Egls(View.VISIBLE);
            }
            // register verify page
            else if (pageActionStack.peek() == Action.Page.SIGN_IN_REGISTER_VERIFY.ordinal()) {
                // Here setSignInUI4Egls(View.GONE) may first fill etSignInInput1 from the last
                // player, and setSignInUI4RegisterVerify(View.VISIBLE) then clears it, so the
                // register form always opens with empty fields.
                setSignInUI4Base(View.GONE);
                setSignInUI4Egls(View.GONE);
                setSignInUI4RegisterInfo(View.GONE);
                setSignInUI4PlayerInfo(View.GONE);
                setSignInUI4ChannelSelect(View.GONE);
                setSignInUI4PlayerList(View.GONE);
                setSignInUI4RegisterVerify(View.VISIBLE);
            }
            // register info page
            else if (pageActionStack.peek() == Action.Page.SIGN_IN_REGISTER_INFO.ordinal()) {
                // setSignInUI4RegisterInfo hides etSignInInput1 and etSignInInput2 whatever its
                // argument, so this page shows only the third input and the confirm button.
                setSignInUI4Base(View.GONE);
                setSignInUI4Egls(View.GONE);
                setSignInUI4RegisterVerify(View.GONE);
                setSignInUI4PlayerInfo(View.GONE);
                setSignInUI4ChannelSelect(View.GONE);
                setSignInUI4PlayerList(View.GONE);
                setSignInUI4RegisterInfo(View.VISIBLE);
            }
            // player info page
            else if (pageActionStack.peek() == Action.Page.SIGN_IN_PLAYER_INFO.ordinal()) {
                // Ending with setSignInUI4PlayerInfo(View.VISIBLE) also rewrites the head image
                // and nickname from the current player each time the page is drawn.
                setSignInUI4Egls(View.GONE);
                setSignInUI4RegisterVerify(View.GONE);
                setSignInUI4RegisterInfo(View.GONE);
                setSignInUI4Base(View.GONE);
                setSignInUI4ChannelSelect(View.GONE);
                setSignInUI4PlayerList(View.GONE);
                setSignInUI4PlayerInfo(View.VISIBLE);
            }
            // channel page
            else if (pageActionStack.peek() == Action.Page.SIGN_IN_CHANNEL_SELECT.ordinal()) {
                setSignInUI4Egls(View.GONE);
                setSignInUI4RegisterVerify(View.GONE);
                setSignInUI4RegisterInfo(View.GONE);
                setSignInUI4Base(View.GONE);
                setSignInUI4PlayerInfo(View.GONE);
                setSignInUI4PlayerList(View.GONE);
                setSignInUI4ChannelSelect(View.VISIBLE);
            }
            // player list page
            else if (pageActionStack.peek() == Action.Page.SIGN_IN_PLAYER_LIST.ordinal()) {
                // The list helper shows nothing while eglsAgpPlayerList is null; onClick pushes
                // this page only when the list exists.
                setSignInUI4Egls(View.GONE);
                setSignInUI4RegisterVerify(View.GONE);
                setSignInUI4RegisterInfo(View.GONE);
                setSignInUI4Base(View.GONE);
                setSignInUI4PlayerInfo(View.GONE);
                setSignInUI4ChannelSelect(View.GONE);
                setSignInUI4PlayerList(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the top page ordinal; Stack.peek throws EmptyStackException when initData returned
     * without pushing a page.
     */
    public int getAction() {
        return pageActionStack.peek();
    }

    public int getLoginRequestAction() {
        // Maps the type string given to mAGPPlayer.setAccountType(String) in this class: "0" guest,
        // "1" Egls account, "2" Google, "3" Facebook, "4" WeChat, "5" QQ. Integer.parseInt throws
        // NumberFormatException on null or non-numeric text, and any other number falls through to
        // the final return.
        int accountType = Integer.parseInt(mAGPPlayer.getAccountType());
        if (accountType == 0) {
            return Action.Request.LOGIN_QUICK.ordinal();
        } else if (accountType == 1) {
            return Action.Request.LOGIN.ordinal();
        } else if (accountType == 2) {
            return Action.Request.LOGIN_THIRD_GOOGLE.ordinal();
        } else if (accountType == 3) {
            return Action.Request.LOGIN_THIRD_FACEBOOK.ordinal();
        } else if (accountType == 4) {
            return Action.Request.LOGIN_THIRD_WE_CHAT.ordinal();
        } else if (accountType == 5) {
            return Action.Request.LOGIN_THIRD_QQ.ordinal();
        }
        return 0;
    }

    /**
     * Pushes a page chosen outside onClick and redraws at once. changeUI compares the top only
     * against Action.Page ordinals, so any other number leaves the page groups as they were,
     * although its root-visibility step still runs.
     */
    public void setAction(int action) {
        pageActionStack.push(action);
        changeUI(null);
    }

    /**
     * Only stores the flag; it takes effect on the next changeUI, where it keeps the root visible
     * and makes setSignInUI4Egls refill the account from the last player.
     */
    public void setPasswordChanged(boolean isPasswordChanged) {
        this.isPasswordChanged = isPasswordChanged;
    }

    /**
     * 退出窗口，包含恢复重置。
     */
    private void closeSelf() {
        // Clears the three flags that force the screen to show, then finishes; apart from the
        // rules redirect in initData, every path that closes the screen in this class goes through
        // here.
        isPasswordChanged = false;
        isTokenFailed = false;
        isSwitchAccount = false;
        AGPSignInActivity.this.finish();
    }

    /**
     * 根据登录类型设置玩家头像
     */
    private void setHeadImage() {
        // Type strings match those set before login in onClick; a type outside "0" to "5", or no
        // current player, leaves ivSignInHead unchanged.
        if (AGPSignInSession.getInstance().getCurrentPlayer() != null) {
            String accountType = AGPSignInSession.getInstance().getCurrentPlayer().getAccountType();
            if ("0".equals(accountType)) {
                ivSignInHead.setImageResource(R.drawable.kr_76);
            } else if ("1".equals(accountType)) {
                ivSignInHead.setImageResource(R.drawable.kr_75);
            } else if ("4".equals(accountType)) {
                ivSignInHead.setImageResource(R.drawable.kr_111);
            } else if ("5".equals(accountType)) {
                ivSignInHead.setImageResource(R.drawable.kr_102);
            } else if ("2".equals(accountType)) {
                ivSignInHead.setImageResource(R.drawable.kr_70_1);
            } else if ("3".equals(accountType)) {
                ivSignInHead.setImageResource(R.drawable.kr_69);
            }
        }
    }

    /**
     * 设置玩家账号
     */
    private void setNickName() {
        if (AGPSignInSession.getInstance().getCurrentPlayer() != null) {
            // 显示昵称，昵称为空时显示账号
            String nickname = AGPSignInSession.getInstance().getCurrentPlayer().getNickName();
            // An empty nickname falls back to the decoded
            // AGPSignInSession.getInstance().getCurrentPlayer().getUserAccount(). Email is tested
            // before phone, so a value matching both is masked as an email.
            if (FormatUtil.isEmpty(nickname)) {
                nickname = AppUtil.deCode(AGPSignInSession.getInstance().getCurrentPlayer().getUserAccount());
            }
            // 邮箱或手机号进行脱敏显示
            if (FormatUtil.isEmail(nickname)) nickname = FormatUtil.hideEmail(nickname);
            else if (FormatUtil.isPhoneNumber(nickname))
                nickname = FormatUtil.hidePhoneNumber(nickname);

            tvSignInNickName.setText(nickname);
        }
    }


    /**
     * 设置登录页面的基本界面，注意传入 View.GONE 或者 View.VISIBLE(在 View 包下)
     *
     * @param visible
     */
    private void setSignInUI4Base(int visible) {
        // Lays out the base page in three ways: KR shows its enabled channel buttons,
        // btnSignInGuestKR, the KR line and warning; CN shows ibSignInEgls, ibSignInWeChat and
        // ibSignInQQ with the guest confirm; every other publishment shows the enabled channel
        // buttons, the guest confirm and the channel and register links. In all three the forget
        // link and the second hyphen stay GONE, and only KR leaves btnSignInConfirm untouched.
        if (EglsBase.isKRPublishment()) {
            if (AGPSignInConfig.googleEnabled) {
                btnSignInGoogle.setVisibility(visible);
            }

            if (AGPSignInConfig.facebookEnabled) {
                btnSignInFacebook.setVisibility(visible);
            }

            // Without AGPSignInConfig.guestEnabled the KR guest button is INVISIBLE, not GONE, so
            // it keeps its layout space. The Google and Facebook buttons are touched only when
            // AGPSignInConfig.googleEnabled or AGPSignInConfig.facebookEnabled is set; otherwise
            // they keep the visibility the layout gave them.
            if (AGPSignInConfig.guestEnabled) {
                btnSignInGuestKR.setVisibility(visible);
            } else {
                btnSignInGuestKR.setVisibility(View.INVISIBLE);
            }

            // The line and warning follow the argument unconditionally, unlike the channel buttons
            // above, which are touched only when enabled.
            ivSignInLineKR.setVisibility(visible);
            tvSignInWarningKR.setVisibility(visible);

            // These links are forced GONE whatever the argument, so the KR base page never offers
            // the channel, register or forget links.
            btnSignInChannel.setVisibility(View.GONE);
            tvSignInHyphen1.setVisibility(View.GONE);
            btnSignInRegister.setVisibility(View.GONE);
            tvSignInHyphen2.setVisibility(View.GONE);
            btnSignInForget.setVisibility(View.GONE);
        } else if (EglsBase.isCNPublishment()) {
            tvSignInTip.setVisibility(visible);
            ibSignInEgls.setVisibility(visible);
            if (AGPSignInConfig.weChatEnabled) {
                ibSignInWeChat.setVisibility(visible);
            }
            if (AGPSignInConfig.qqEnabled) {
                ibSignInQQ.setVisibility(visible);
            }
            ivSignInLineLeft.setVisibility(visible);
            ivSignInLineRight.setVisibility(visible);
            tvSignInOR.setVisibility(visible);
            // 游客
            btnSignInConfirm.setVisibility(visible);
            // On this page the confirm button serves as the guest button, so its label is emptied
            // and ivSignInGuest and tvSignInGuest are shown and hidden with it; a click on
            // SIGN_IN_BASE logs in with type "0".
            btnSignInConfirm.setText("");// 游客按钮不设置文本
            ivSignInGuest.setVisibility(visible);
            tvSignInGuest.setVisibility(visible);

            btnSignInChannel.setVisibility(View.GONE);
            tvSignInHyphen1.setVisibility(View.GONE);
            btnSignInRegister.setVisibility(View.GONE);
            tvSignInHyphen2.setVisibility(View.GONE);
            btnSignInForget.setVisibility(View.GONE);
        } else {
            // Outside KR and CN, btnSignInGoogle and btnSignInFacebook follow the argument only
            // when enabled, as on KR.
            if (AGPSignInConfig.googleEnabled) {
                btnSignInGoogle.setVisibility(visible);
            }

            if (AGPSignInConfig.facebookEnabled) {
                btnSignInFacebook.setVisibility(visible);
            }

            // 游客
            btnSignInConfirm.setVisibility(visible);
            btnSignInConfirm.setText("");// 游客按钮不设置文本
            ivSignInGuest.setVisibility(visible);
            tvSignInGuest.setVisibility(visible);
            // The label is set here because setSignInUI4PlayerInfo gives the same button another
            // label; on this page a click pushes SIGN_IN_EGLS.
            btnSignInChannel.setVisibility(visible);
            btnSignInChannel.setText(getString(com.norlavex.agp.R.string.egls_agp_index_text_2));
            tvSignInHyphen1.setVisibility(visible);
            btnSignInRegister.setVisibility(visible);

            tvSignInHyphen2.setVisibility(View.GONE);
            btnSignInForget.setVisibility(View.GONE);
        }
    }

    /**
     * 设置渠道选择页面的界面，注意传入 View.GONE 或者 View.VISIBLE(在 View 包下)
     *
     * @param visible
     */
    private void setSignInUI4ChannelSelect(int visible) {
        // Draws nothing while AGPSignInSession.getInstance().getCurrentPlayer() is null.
        // ibSignInGuest is left as it is when
        // AGPSignInSession.getInstance().getCurrentPlayer().isGuest() is true.
        if (AGPSignInSession.getInstance().getCurrentPlayer() != null) {
            tvSignInTip.setVisibility(visible);
            if (!AGPSignInSession.getInstance().getCurrentPlayer().isGuest()) {
                ibSignInGuest.setVisibility(visible);
            }
            ibSignInEgls.setVisibility(visible);
            // CN offers ibSignInWeChat and ibSignInQQ and every other publishment offers
            // ibSignInGoogle and ibSignInFacebook, each only while its config flag is on.
            if (EglsBase.isCNPublishment()) {
                if (AGPSignInConfig.weChatEnabled) {
                    ibSignInWeChat.setVisibility(visible);
                }
                if (AGPSignInConfig.qqEnabled) {
                    ibSignInQQ.setVisibility(visible);
                }
            } else {
                if (AGPSignInConfig.googleEnabled) {
                    ibSignInGoogle.setVisibility(visible);
                }
                if (AGPSignInConfig.facebookEnabled) {
                    ibSignInFacebook.setVisibility(visible);
                }
            }
        }
    }

    /**
     * 设置注册信息页面的界面，注意传入 View.GONE 或者 View.VISIBLE(在 View 包下)
     *
     * @param visible
     */
    private void setSignInUI4RegisterInfo(int visible) {
        // The first two inputs and the code view are hidden whatever the argument, and
        // etSignInInput3 is cleared on every call, including the GONE calls changeUI makes while
        // drawing other pages.
        ivSignInInput1.setVisibility(View.GONE);
        etSignInInput1.setVisibility(View.GONE);
        ivSignInInput2.setVisibility(View.GONE);
        etSignInInput2.setVisibility(View.GONE);
        asmstvSignInGetVerifyCode.setVisibility(View.GONE);
        ivSignInInput3.setVisibility(visible);
        etSignInInput3.setVisibility(visible);
        etSignInInput3.setText("");

        btnSignInConfirm.setVisibility(visible);
        btnSignInConfirm.setText(getString(com.norlavex.agp.R.string.egls_agp_newaccount_text_7));
    }

    /**
     * 设置注册验证页面的界面，注意传入 View.GONE 或者 View.VISIBLE(在 View 包下)
     *
     * @param visible
     */
    private void setSignInUI4RegisterVerify(int visible) {
        // The resets run on both GONE and VISIBLE calls: the account and code fields are emptied
        // and the agreement box is re-ticked, so a half-filled register form is lost on any page
        // change.
        ivSignInInput1.setVisibility(visible);
        etSignInInput1.setVisibility(visible);
        etSignInInput1.setText("");
        ivSignInInput2.setVisibility(visible);
        etSignInInput2.setVisibility(visible);
        etSignInInput2.setText("");
        asmstvSignInGetVerifyCode.setVisibility(visible);
        ivSignInInput3.setVisibility(visible);
        etSignInInput3.setVisibility(visible);

        btnSignInConfirm.setVisibility(visible);
        btnSignInConfirm.setText(getString(com.norlavex.agp.R.string.egls_agp_register_text_4));

        llSignInAgreement.setVisibility(visible);
        // When neither agreement kind is configured, tvSignInAgreement2 keeps the text from the
        // layout.
        if (AGPSignInConfig.isUserAgreement()) {
            tvSignInAgreement2.setText(getString(com.norlavex.agp.R.string.egls_agp_newaccount_text_5));
        } else if (AGPSignInConfig.isTermsAgreement()) {
            tvSignInAgreement2.setText(getString(com.norlavex.agp.R.string.egls_agp_newaccount_text_11));
        }
        // The flag and the kr_40 image are set together, matching the pair onClick uses for the
        // ticked state, so the box and isAgreementChecked agree.
        isAgreementChecked = true;
        ibSignInCheck.setImageResource(com.norlavex.agp.R.drawable.kr_40);
    }

    /**
     * 设置玩家信息页面的界面，注意传入 View.GONE 或者 View.VISIBLE(在 View 包下)
     *
     * @param visible
     */
    private void setSignInUI4PlayerInfo(int visible) {
        // Head image and nickname are rewritten before any visibility changes, also when the group
        // is being hidden.
        setHeadImage();
        ivSignInHead.setVisibility(visible);
        setNickName();
        tvSignInNickName.setVisibility(visible);

        btnSignInConfirm.setVisibility(visible);
        btnSignInConfirm.setText(getString(com.norlavex.agp.R.string.egls_agp_newaccount_text_7));

        btnSignInChannel.setVisibility(visible);
        btnSignInChannel.setText(com.norlavex.agp.R.string.egls_agp_loggedin_text_2);

        tvSignInHyphen1.setVisibility(visible);
        // The register link shows here too; btnSignInRegister pushes SIGN_IN_REGISTER_VERIFY
        // whichever page it was clicked on.
        btnSignInRegister.setVisibility(visible);
    }

    /**
     * 设置账号登录页面的界面，注意传入 View.GONE 或者 View.VISIBLE(在 View 包下)
     *
     * @param visible
     */
    private void setSignInUI4Egls(int visible) {
        ivSignInInput1.setVisibility(visible);
        etSignInInput1.setVisibility(visible);
        if (isPasswordChanged) {
            // After a password failure the account is refilled from the decoded
            // AGPSignInSession.getInstance().getLastPlayer().getUserAccount() and the cursor goes
            // after its last character. Otherwise the field starts empty.
            etSignInInput1.setText(AppUtil.deCode(AGPSignInSession.getInstance().getLastPlayer().getUserAccount()));
            // 将光标移到最后一个字符
            etSignInInput1.setFocusable(true);
            etSignInInput1.requestFocus();
            etSignInInput1.setSelection(etSignInInput1.getText().toString().length());
        } else {
            etSignInInput1.setText("");
        }
        ivSignInInput2.setVisibility(View.GONE);
        etSignInInput2.setVisibility(View.GONE);
        asmstvSignInGetVerifyCode.setVisibility(View.GONE);
        // etSignInInput3 is emptied on every call, so a rejected password is never left in the
        // field when the form is redrawn after a failure.
        ivSignInInput3.setVisibility(visible);
        etSignInInput3.setVisibility(visible);
        etSignInInput3.setText("");

        btnSignInConfirm.setVisibility(visible);
        btnSignInConfirm.setText(getString(com.norlavex.agp.R.string.egls_agp_accountLogin_text_1));// 登录

        // 托管游戏账号的处理
        if (AGPSignInSession.getInstance().getCurrentPlayer() != null) {
            // Both branches set the same visibilities, so with or without a current player the
            // Egls form shows the register and forget links and hides the channel link.
            btnSignInChannel.setVisibility(View.GONE);// 去掉渠道登录
            tvSignInHyphen1.setVisibility(View.GONE);
            btnSignInRegister.setVisibility(visible);
            tvSignInHyphen2.setVisibility(visible);
            btnSignInForget.setVisibility(visible);
        } else {
            btnSignInChannel.setVisibility(View.GONE);// 去掉渠道登录
            tvSignInHyphen1.setVisibility(View.GONE);
            btnSignInRegister.setVisibility(visible);
            tvSignInHyphen2.setVisibility(visible);
            btnSignInForget.setVisibility(visible);
        }
    }

    /**
     * 设置账号列表页面的界面，注意传入 View.GONE 或者 View.VISIBLE(在 View 包下)
     *
     * @param visible
     */
    private void setSignInUI4PlayerList(int visible) {
        // 本地保存的其他账号显示
        if (eglsAgpPlayerList != null) {
            // A new AGPPlayerListAdapter and item listener are attached on every call, including
            // the GONE calls changeUI makes for other pages.
            lvSignInList.setVisibility(visible);
            lvSignInList.setAdapter(new AGPPlayerListAdapter(AGPSignInActivity.this, eglsAgpPlayerList));
            lvSignInList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (eglsAgpPlayerList != null) {
                        // A tap logs in the stored player at that position directly, without
                        // filling any form, and replaces mAGPPlayer so getLoginRequestAction
                        // reports that player's type. The login gets
                        // AGPSignInSession.getInstance().getScreen() rather than this activity.
                        mAGPPlayer = eglsAgpPlayerList.get(position);
                        if (mAGPPlayer != null) {
                            AGPSignInSession.getInstance().login(AGPSignInSession.getInstance().getScreen(), AGPSignInConfig.showsProgress(), false, mAGPPlayer);
                        }
                    }
                }
            });

            btnSignInAdd.setVisibility(visible);
            ivSignInAdd.setVisibility(visible);
        }
    }

    /**
     * Reacts to the result of a request. platform is tested before action, so a network or server
     * report never reaches the action branches, and actions not listed here are ignored.
     */
    @Override
    protected void handleResultFromPlatform(int platform, int action, int result, String message) {
        // For PLATFORM_NETWORK and PLATFORM_SERVER the action is not looked at. An empty passport host triggers
        // a new profile request before the screen may close.
        if (platform == AGPNativeHelper.PLATFORM_NETWORK ||
                platform == AGPNativeHelper.PLATFORM_SERVER) {
            // 未获取到平台地址时重新请求配置
            if (FormatUtil.isEmpty(AGPNativeHelper.getPassportHost())) {
                AGPNativeHelper.requestEglsSdkProfile(EglsBase.eglsPlatformServer + "");
            }
            // Under these two models changeUI hides llSigninRoot unless a flag is set, and here
            // the screen closes instead of staying open after the failure.
            if (AGPSignInConfig.isSavedAccountModel() || AGPSignInConfig.isGuestModel()) {
                closeSelf();
            }
        } else if (action == Action.Request.SEND_MOBILE_REGISTER_AUTH_CODE.ordinal()) {
            // 发送验证码
            if (result == Action.Response.SUCCESS.ordinal()) {
                // On success the countdown keeps running, so the code view stays locked; only a
                // failure resets it.
                AGPDebugUtil.printInfo(getString(com.norlavex.agp.R.string.egls_agp_sys_tip_16));
                LogUtil.toast(AGPSignInActivity.this, message);
            } else {
                // onFinish is called directly to restore the view at once and clear isStarted, and
                // cancel stops the timer so no later onTick locks it again. Example: a failure
                // with 45 s left shows the request label again immediately.
                mVerifyViewCDT.onFinish();
                mVerifyViewCDT.cancel();
                LogUtil.toast(AGPSignInActivity.this, message);
            }
        } else if (action == Action.Request.SEND_MAIL_REGISTER_AUTH_CODE.ordinal()) {
            // 发送验证码
            if (result == Action.Response.SUCCESS.ordinal()) {
                AGPDebugUtil.printInfo(getString(com.norlavex.agp.R.string.egls_agp_sys_tip_12));
                LogUtil.toast(AGPSignInActivity.this, message);
            } else {
                mVerifyViewCDT.onFinish();
                mVerifyViewCDT.cancel();
                LogUtil.toast(AGPSignInActivity.this, message);
            }
        } else if (action == Action.Request.REGISTER_MOBILE.ordinal()) {
            // Egls AGP 手机注册
            if (result == Action.Response.SUCCESS.ordinal()) {
                // 注册成功，以Egls账号完成登录
                AGPDebugUtil.printInfo(getString(com.norlavex.agp.R.string.egls_agp_sys_tip_28));
                // A mobile success passes getUserAccount() through setMobile(..., true), a mail
                // success through setMail(..., true); keep each with its register kind. Type "1"
                // then logs in with false as the second argument, not the
                // AGPSignInConfig.showsProgress() used by the other login calls.
                mAGPPlayer.setMobile(mAGPPlayer.getUserAccount(), true);
                // 1代表是Egls账号登录
                mAGPPlayer.setAccountType("1");
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, false, false, mAGPPlayer);
            } else if (result == Action.Response.AUTH_CODE_WRONG.ordinal()) {
                // 注册失败
                hideProgress();
                // A wrong code keeps the form, empties only the code field and moves focus there
                // so a new code can be typed; account and password stay as entered.
                etSignInInput2.setFocusable(true);
                etSignInInput2.requestFocus();
                etSignInInput2.setText("");
                etSignInInput2.setSelection(0);
                LogUtil.toast(AGPSignInActivity.this, message);
            } else {
                // 注册失败
                hideProgress();
                LogUtil.toast(AGPSignInActivity.this, message);
            }

            // 回调注册结果给游戏侧
            if (AGPSignInSession.getInstance().getRegisterListener() != null) {
                // The register listener hears every result, success included, and receives
                // AGPNativeHelper.getPassportMessage() rather than the message parameter.
                AGPSignInSession.getInstance().getRegisterListener().onRegisterProcess(result, AGPNativeHelper.getPassportMessage());
            }
        } else if (action == Action.Request.REGISTER_MAIL.ordinal()) {
            // Egls AGP 邮箱注册
            if (result == Action.Response.SUCCESS.ordinal()) {
                // 注册成功，以Egls账号完成登录
                AGPDebugUtil.printInfo(getString(com.norlavex.agp.R.string.egls_agp_sys_tip_28));
                mAGPPlayer.setMail(mAGPPlayer.getUserAccount(), true);
                // 1代表是Egls账号登录
                mAGPPlayer.setAccountType("1");
                AGPSignInSession.getInstance().login(AGPSignInActivity.this, false, false, mAGPPlayer);
            } else if (result == Action.Response.AUTH_CODE_WRONG.ordinal()) {
                // 注册失败
                hideProgress();
                etSignInInput2.setFocusable(true);
                etSignInInput2.requestFocus();
                etSignInInput2.setText("");
                etSignInInput2.setSelection(0);
                LogUtil.toast(AGPSignInActivity.this, message);
            } else {
                // 注册失败
                hideProgress();
                LogUtil.toast(AGPSignInActivity.this, message);
            }

            // 回调注册结果给游戏侧
            if (AGPSignInSession.getInstance().getRegisterListener() != null) {
                AGPSignInSession.getInstance().getRegisterListener().onRegisterProcess(result, AGPNativeHelper.getPassportMessage());
            }
        } else if (action == Action.Request.LOGIN.ordinal()) {
            // 普通账号类型登录
            if (result == Action.Response.AUTHENTICATION_FAIL.ordinal()) {
                // 验证失败，提醒重新登录
                if (pageActionStack.peek() == Action.Page.SIGN_IN_EGLS.ordinal()) {
                    // On the Egls form the server message is shown; from any other page a fixed
                    // message is shown and the Egls form is pushed so the password can be typed
                    // again.
                    LogUtil.toast(AGPSignInActivity.this, message);
                } else {
                    LogUtil.toast(AGPSignInActivity.this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_9));
                    // 跳转到登录界面
                    pageActionStack.push(Action.Page.SIGN_IN_EGLS.ordinal());
                }
                // Set before changeUI so the
                // AGPSignInConfig.isGuestModel()/AGPSignInConfig.isSavedAccountModel() check does
                // not hide the screen, and so setSignInUI4Egls refills the account from
                // AGPSignInSession.getInstance().getLastPlayer().
                isPasswordChanged = true;
                changeUI(null);
            } else if (result == Action.Response.LOGIN_FAIL.ordinal()) {
                // isTokenFailed makes changeUI show the screen on the current top page instead of
                // hiding it under the guest or saved-account model; the page stack is left as it
                // is.
                isTokenFailed = true;
                changeUI(null);
            }
        } else if (action == Action.Request.LOGIN_THIRD_WE_CHAT.ordinal()) {
            // Each third-party branch reacts only to LOGIN_FAIL, in the same way as the account
            // branch above; other results are ignored here.
            if (result == Action.Response.LOGIN_FAIL.ordinal()) {
                // 登录失败，提醒登录
                isTokenFailed = true;
                changeUI(null);
            }
        } else if (action == Action.Request.LOGIN_THIRD_QQ.ordinal()) {
            if (result == Action.Response.LOGIN_FAIL.ordinal()) {
                // 登录失败，提醒登录
                isTokenFailed = true;
                changeUI(null);
            }
        } else if (action == Action.Request.LOGIN_THIRD_GOOGLE.ordinal()) {
            if (result == Action.Response.LOGIN_FAIL.ordinal()) {
                // 登录失败，提醒登录
                isTokenFailed = true;
                changeUI(null);
            }
        } else if (action == Action.Request.LOGIN_THIRD_FACEBOOK.ordinal()) {
            if (result == Action.Response.LOGIN_FAIL.ordinal()) {
                // 登录失败，提醒登录
                isTokenFailed = true;
                changeUI(null);
            }
        } else if (action == Action.Request.QUERY_ACCOUNT.ordinal()) {
            // A successful account query always closes the screen. TOKEN_FAIL closes it only under
            // AGPSignInConfig.isSavedAccountModel() or AGPSignInConfig.isGuestModel(); otherwise
            // the screen stays open for a manual sign-in.
            hideProgress();
            // 账号查询结果
            if(result == Action.Response.SUCCESS.ordinal()){
                closeSelf();
            }else if(result == Action.Response.TOKEN_FAIL.ordinal()){
                if(AGPSignInConfig.isSavedAccountModel()||AGPSignInConfig.isGuestModel()){
                    closeSelf();
                }
            }
        }
    }


    /**
     * Locks verifyView during the countdown and writes the seconds left into its label, while
     * isStarted is the flag onClick reads to ignore repeated requests. The first onTick sets it
     * true, and onFinish sets it false whether it runs at the end of the countdown or is called
     * directly after a failed request.
     */
    private class VerifyViewCDT extends CountDownTimer {

        private EglsAutoScaleMinSizeTextView verifyView;

        private boolean isStarted = false;

        /**
         * millisInFuture    倒计时总数（总时长）
         * <p>
         * countDownInterval 间隔（隔多长时间执行一次onTick()，也即隔多长时间刷新一次倒计时的剩余时间）
         */
        public VerifyViewCDT(long millisInFuture, long countDownInterval, EglsAutoScaleMinSizeTextView verifyView) {
            super(millisInFuture, countDownInterval);
            this.verifyView = verifyView;
        }

        public boolean isStarted() {
            return this.isStarted;
        }

        @Override
        public void onFinish() {
            //计时结束后调用
            verifyView.setClickable(true);
            // These steps undo what onTick set: clickability, background and label are restored
            // and isStarted is cleared.
            verifyView.setBackgroundResource(R.drawable.egls_support_selector_common_button_r12);
            verifyView.setText(getString(com.norlavex.agp.R.string.egls_agp_newaccount_text_3));
            isStarted = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //在倒计时过程中调用，参数为剩下的时间
            if (verifyView != null) {
                // 注册获取验证码倒计时显示
                this.isStarted = true;
                verifyView.setClickable(false);
                verifyView.setBackgroundResource(R.drawable.egls_support_shape_r12_666666);
                // Example: with 59400 ms left, integer division gives 59, which is placed between
                // the two tip strings.
                verifyView.setText(getString(com.norlavex.agp.R.string.egls_agp_sys_tip_34) + millisUntilFinished / 1000 + getString(com.norlavex.agp.R.string.egls_agp_sys_tip_35));
            }
        }
    }
}
