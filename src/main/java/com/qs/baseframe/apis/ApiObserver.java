/*
 * Base observer for API requests that shows a progress dialog while a request runs, closes it when
 * the request ends, and turns failures into log entries, error reports, re-login broadcasts and
 * toasts. progress(...) must be chained before the request starts, or onRequestStart has no
 * context and shows nothing.
 */
package com.qs.baseframe.apis;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.MainThread;

import com.orhanobut.logger.Logger;
import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.zalrafen.restfulapi.BaseApiObserver;
import com.zalrafen.restfulapi.errors.ApiException;

import java.lang.ref.WeakReference;

public abstract class ApiObserver<T> extends BaseApiObserver<T> {

    /**
     * Held weakly so the observer does not keep the context from being collected; once it is gone,
     * onRequestStart shows no dialog and onFailure skips error reporting.
     */
    private WeakReference<Context> activity = null;
    private CharSequence message = null;
    public ApiObserver<T> progress(Context activity, CharSequence message) {
        this.activity = new WeakReference<>(activity);
        this.message = message;
        return this;
    }

    @Override
    public void onRequestStart() {
        if (activity != null && activity.get() != null) {
            Utils.processDialog(activity.get(), message);
        }
    }

    @Override
    public void onRequestEnd() {
        super.onRequestEnd();
        Utils.closeDialog();
    }

    @Override
    @MainThread
    public boolean onFailure(ApiException error) {
        // A 400 is logged as info and every other failure as an error.
        Logger.log(error.error == 400 ? Logger.INFO : Logger.ERROR, getClass().getName(), "API请求失败：" + error.getErrorDetail(), error);
        // Reported only while the context is still held, and only for codes of 500 and up, codes
        // below 100 (e.g. -426), or a reason mentioning deserialize.
        if (activity != null && activity.get() != null && (error.error >= 500 || error.error < 100 || error.reason.contains("deserialize"))) {
            MobclickAgent.reportError(BaseApplication.instance(), error);
        }
        // These three codes ask for a new login and return true without the generic toast; every
        // other failure returns false.
        if (error.error == -426 || error.error == 401 || error.error == 403) {
            BaseApplication.instance().sendBroadcast(new Intent("ACT_RELOGIN"));
            Utils.showToast("登录失效，请重新登录");
            return true;
        }
        // The toast text is the exception's reason when there is no response, else the response
        // detail, else the response message.
        Utils.showToast(error.response == null ? error.reason
                : ((error.response.detail() == null) ? error.response.message()
                : error.response.detail().toString()));
        return false;
    }
}
