/*
 * Modal login dialog. onCreateView fills the form from the stored account. login() checks the
 * fields and writes the account back to BaseApplication before subscribing to its login().
 * loginResult then closes the dialog or re-enables the button with the error. Both outcomes send
 * the BROAD_ACT_LOGIN broadcast, so listeners hear failures as well as successes.
 */
package com.qs.baseframe.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.R;
import com.qs.baseframe.model.IntentAction;
import com.qs.baseframe.utils.Utils;
import com.zalrafen.restfulapi.errors.ApiException;

import io.reactivex.functions.Consumer;

/**
 * Login dialog: saves the account, calls BaseApplication.login() and reports the result with the
 * local broadcast ACT_LOGIN (extra ACT_LOGIN_result). A refused login keeps the dialog open with
 * the server's message.
 */
public class LoginFragment extends DialogFragment {
    /**
     * The class name also serves as the fragment tag that show() looks up.
     */
    private static final String TAG = LoginFragment.class.getName();
    private EditText et_username, et_password;
    private CheckBox cb_save_pwd;
    private TextView tv_login_msg;
    private Button btn_login;

    /**
     * Adds the dialog only once, so a repeated call after a failed login keeps the open one.
     */
    public static void show(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            new LoginFragment().show(fragmentManager, TAG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches cannot close it; in this class, only a successful login
        // dismisses it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        et_username = view.findViewById(R.id.et_username);
        et_password = view.findViewById(R.id.et_password);
        cb_save_pwd = view.findViewById(R.id.cb_save_pwd);
        tv_login_msg = view.findViewById(R.id.tv_login_msg);
        btn_login = view.findViewById(R.id.btn_login);

        BaseApplication app = BaseApplication.instance();
        et_username.setText(app.getUsername());
        cb_save_pwd.setChecked(app.getConfigBool(BaseApplication.PREF_ACCOUNT_SAVE_PWD, false));
        // 记住密码时回填
        if (cb_save_pwd.isChecked()) {
            et_password.setText(app.getPassword());
        }
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        return view;
    }

    private void login() {
        String username = et_username.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are sent as typed.
        String password = et_password.getText().toString();
        // An empty field stops here with a prompt and leaves the stored account untouched.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            tv_login_msg.setText("请输入用户名和密码");
            return;
        }
        // The API reads the account from these settings on every request.
        BaseApplication app = BaseApplication.instance();
        app.setUsername(username);
        app.setPassword(password);
        // The password is stored even when the box is unchecked; the flag only decides whether
        // onCreateView fills it in next time.
        app.saveConfig(BaseApplication.PREF_ACCOUNT_SAVE_PWD, cb_save_pwd.isChecked());
        // Stays disabled until a result arrives, so a second tap cannot start another login.
        btn_login.setEnabled(false);
        tv_login_msg.setText("正在登录...");
        app.login().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                loginResult(true, null);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                String message = e.getMessage();
                // For an ApiException, the text is the reason when there is no response. Otherwise
                // it is the response's detail when present, else its message.
                if (e instanceof ApiException) {
                    ApiException error = (ApiException) e;
                    message = error.response == null ? error.reason
                            : ((error.response.detail() == null) ? error.response.message()
                            : error.response.detail().toString());
                }
                // A null or empty message becomes the generic failure text.
                loginResult(false, TextUtils.isEmpty(message) ? "登录失败" : message);
            }
        });
    }

    private void loginResult(boolean result, String message) {
        if (result) {
            // dismissAllowingStateLoss avoids the IllegalStateException that dismiss would throw
            // if the result came after the activity saved its state.
            dismissAllowingStateLoss();
        } else {
            btn_login.setEnabled(true);
            tv_login_msg.setText(message);
            Utils.showToast(message);
        }
        BaseApplication.instance().sendBroadcast(new Intent(IntentAction.BROAD_ACT_LOGIN)
                .putExtra("ACT_LOGIN_result", result));
    }
}
