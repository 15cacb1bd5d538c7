/*
 * Lets the signed-in user change their password. onCreate shows the account name and wires the
 * save button to changePassword. changePassword checks the three password fields against each
 * other and against the password held by AppApplication. It then sends the updated user info to
 * the server on an io thread and handles the reply on the main thread. On success the new password
 * is stored and the user is logged out with a restart, and the overridden logout first clears the
 * cached user info.
 */
package com.qs.movementdetect.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.qs.baseframe.apis.ApiObserver;
import com.qs.baseframe.ui.BaseFormActivity;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.UserInitInfo;
import com.zalrafen.restfulapi.errors.ApiException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ChangePasswordActivity extends BaseFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_change_password);

        init();
        setTitle("修改密码");

        etPassword = (EditText) findViewById(R.id.et_password);
        etNewPassword = (EditText) findViewById(R.id.et_newpassword);
        etNewPassword1 = (EditText) findViewById(R.id.et_newpassword1);
        // The account field is filled with the username for display only; changePassword never
        // reads it.
        tvAccount = (EditText) findViewById(R.id.tv_account);
        tvAccount.setText(AppApplication.instance().getUsername());

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private EditText etPassword,etNewPassword, etNewPassword1, tvAccount;

    /**
     * The checks run in order and stop at the first failure, each showing a toast and focusing the
     * field to fix. For example, old "a", new "b" and confirmation "c" stop at the mismatch check,
     * before the stored password is compared.
     */
    private void changePassword() {
        String old = etPassword.getText().toString();
        if (Utils.validIsNull(old)) {
            Utils.showToast("请输入原密码");
            etPassword.requestFocus();
            return;
        }

        final String newPassword = etNewPassword.getText().toString();
        if (Utils.validIsNull(newPassword)) {
            Utils.showToast("请输入新密码");
            etNewPassword.requestFocus();
            return;
        }

        String newPassword1 = etNewPassword1.getText().toString();
        if (Utils.validIsNull(newPassword1) || !newPassword1.equals(newPassword)){
            Utils.showToast("两次输入的密码不一致，请重新输入");
            etNewPassword1.requestFocus();
            return;
        }

        // When the stored password is empty this check is skipped, so any non-empty old value
        // passes.
        String password = AppApplication.instance().getPassword();
        if (!TextUtils.isEmpty(password) && !old.equals(password)) {
            Utils.showToast("原密码不正确，请重新输入");
            etPassword.requestFocus();
            return;
        }

        // A new password equal to the old one is rejected only after every other check has passed.
        if (old.equals(newPassword)){
            Utils.showToast("新密码与原密码相同，请重新输入");
            etNewPassword.requestFocus();
            return;
        }

        // The new password goes into userInitInfo before the request, so the update call sends the
        // whole userInitInfo object with the new value in it. The stored password changes only once
        // the server has taken it; a failed request puts the old userInitInfo value back.
        final String kept = AppApplication.instance().userInitInfo().password;
        AppApplication.instance().userInitInfo().password = newPassword;
        AppApplication.instance().apiUser().update(AppApplication.instance().userInitInfo().userid, AppApplication.instance().userInitInfo())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ApiObserver<UserInitInfo>() {
                @Override
                public void onSuccess(UserInitInfo ui) {
                    AppApplication.instance().setPassword(newPassword);
                    Utils.showToast("密码修改成功，即将退出重新登录");
                    logout(true);
                }

                @Override
                public boolean onFailure(ApiException exception) {
                    AppApplication.instance().userInitInfo().password = kept;
                    // After the old value is restored, the failure is passed on to ApiObserver's
                    // own failure handling.
                    return super.onFailure(exception);
                }
            }.progress(this, getText(R.string.loading)));
    }

    @Override
    protected void logout(boolean restart) {
        // The cached user info is cleared before the base logout runs.
        AppApplication.instance().updateUserInfo(null);
        super.logout(restart);
    }

    /**
     * Returns true without adding any items, so this screen contributes no options entries of its
     * own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
