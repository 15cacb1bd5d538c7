/*
 * Crash screen. show() turns the throwable into text with Utils.getExceptionInfo and starts the
 * ACT_PAGE_BUG_REPORT activity with it as the "error" extra. onCreate prints it under a fixed
 * heading.
 */
package com.qs.baseframe.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.qs.baseframe.R;
import com.qs.baseframe.model.IntentAction;
import com.qs.baseframe.utils.Utils;

/**
 * Crash screen: shows the error that stopped the app.
 */
public class UIBugReport extends AppCompatActivity {
    private static final String PARAM_ERROR = "error";

    public static void show(Context context, Throwable throwable) {
        Intent intent = new Intent(IntentAction.ACT_PAGE_BUG_REPORT);
        intent.putExtra(PARAM_ERROR, Utils.getExceptionInfo(throwable));
        // NEW_TASK permits starting from a non-activity context. CLEAR_TASK finishes the task's
        // other activities, so back does not return to the screens that failed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bug_report);
        ((TextView) findViewById(R.id.tv_msg)).setText("程序异常，已停止运行\n\n" + getIntent().getStringExtra(PARAM_ERROR));
    }
}
