/*
 * Shared keys for intent extras, request codes, broadcast actions and activity action names. The
 * activity actions are built at runtime from the app's package name.
 */
package com.qs.baseframe.model;

import com.qs.baseframe.BaseApplication;

public interface IntentAction {

    interface PARAM_PAGE_SIGN {
        /**
         * 签名路径
         */
        String SIGN_PATH = "PARAM_SIGN_PATH";
        /**
         * 签名说明
         */
        String SIGN_DESC = "PARAM_SIGN_DESC";
        /**
         * Extra key paired with SIGN_DESC.
         */
        String WITH_DESC = "PARAM_WITH_DESC";
        /**
         * 签名页标题头
         */
        String TITLE = "PARAM_TITLE";
        /**
         * 屏幕方向
         */
        String ORIENTATION = "PARAM_ORIENTATION";
    }

    /**
     * 获取权限请求码
     */
    int REQUEST_CODE_PERMISSION = 100;
    /**
     * 登录页面请求码
     **/
    int REQUEST_CODE_LOGIN = 1001;
    /**
     * 拍摄界面
     */
    int REQUEST_CODE_CAMERA = 1002;
    /**
     * 签名界面
     */
    int REQUEST_CODE_SIGN = 1003;

    /**
     * Broadcast action for a login.
     */
    String BROAD_ACT_LOGIN = "ACT_LOGIN";
    /**
     * 重新登录广播
     */
    String BROAD_ACT_RELOGIN = "ACT_RELOGIN";

    /**
     * These fields are not compile-time constants, so they are set when the interface is first
     * initialized; BaseApplication.instance() must already be available then. With package name p,
     * ACT_PAGE_MAIN is p followed by .ui.main.
     */
    String ACT_PAGE_BUG_REPORT = BaseApplication.instance().getApplicationInfo().packageName+".ui.bugreport";
    String ACT_PAGE_INIT = BaseApplication.instance().getApplicationInfo().packageName+ ".ui.init";
    String ACT_PAGE_MAIN = BaseApplication.instance().getApplicationInfo().packageName+".ui.main";
    String ACT_PAGE_CAMERA = BaseApplication.instance().getApplicationInfo().packageName+".ui.camerax";
    String ACT_PAGE_SIGN = BaseApplication.instance().getApplicationInfo().packageName+".ui.writepad";
}
