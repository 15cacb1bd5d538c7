/*
 * Shows one sample photo. The title is the intent's desc extra, and the image is loaded from
 * AppApplication.imgUrl followed by the sample extra.
 */
package com.qs.movementdetect.ui;

import android.os.Bundle;
import android.widget.ImageView;

import com.qs.baseframe.ui.BaseActivity;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.R;

/**
 * 拍照示例
 */
public class ViewSampleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_sample);
        init();
        setTitle(getIntent().getStringExtra("desc"));
        loadImageToView((ImageView) findViewById(R.id.iv_sample), AppApplication.imgUrl + getIntent().getStringExtra("sample"));
    }
}
