/*
 * Shows a statistics page fetched as HTML from the logged-in user's url_statistic and rendered in
 * a WebView with JavaScript off. refresh, run on create and on each swipe, hides the content,
 * shows the spinner and subscribes the shared observer to loader, which does the HTTP GET on an io
 * thread and hands the body over on the main thread. The observer loads the HTML with that URL as
 * base, or shows the error text on failure. The WebViewClient keeps the swipe spinner in step with
 * page loading.
 */
package com.qs.movementdetect.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qs.baseframe.ui.BaseFormActivity;
import com.qs.baseframe.utils.HttpRequest;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class UIStatistic extends BaseFormActivity {

    private SwipeRefreshLayout mSwipeLayout;
    private WebView wv_content;
    private TextView tv_errorinfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_statistic);
        init();
        setTitle("抽检统计");
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        wv_content = (WebView) findViewById(R.id.wv_content);
        tv_errorinfo = (TextView) findViewById(R.id.tv_errorinfo);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        WebSettings mWebSettings = wv_content.getSettings();
        // JavaScript and caching are both off, so each refresh shows the freshly fetched HTML as
        // static content.
        mWebSettings.setJavaScriptEnabled(false);
        mWebSettings.setSupportZoom(false);
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setDefaultTextEncodingName("utf-8");
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv_content.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        wv_content.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mSwipeLayout.setRefreshing(true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                mSwipeLayout.setRefreshing(false);
            }
        });
        refresh();
    }

    private void refresh() {
        if (AppApplication.instance().userInitInfo() == null) {
            Utils.showToast("用户未登录");
            onBackPressed();
        }
        mSwipeLayout.setRefreshing(true);
        tv_errorinfo.setVisibility(View.GONE);
        wv_content.setVisibility(View.GONE);
        // The same Observable and Observer serve every refresh; each subscription runs the request
        // again because Observable.create calls its subscribe once per subscriber.
        loader.subscribe(observer);
    }

    /**
     * The GET runs on an io thread each time this is subscribed, and results come on the main
     * thread where the views are touched.
     */
    Observable<String> loader = Observable.create(new ObservableOnSubscribe<String>() {
        @Override
        public void subscribe(ObservableEmitter<String> emitter) throws Exception {
            emitter.onNext(HttpRequest.getRequest(AppApplication.instance().userInitInfo().url_statistic));
            emitter.onComplete();
        }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    Observer<String> observer = new Observer<String>() {
        // Holds the latest subscription, overwritten on each refresh, so onComplete disposes only
        // the newest one.
        private Disposable d;

        @Override
        public void onSubscribe(Disposable d) {
            this.d = d;
        }

        @Override
        public void onNext(String s) {
            // An empty body keeps the WebView hidden; the spinner still stops when onComplete
            // follows.
            if (TextUtils.isEmpty(s)) {
                Utils.showToast("无数据");
                return;
            }
            wv_content.setVisibility(View.VISIBLE);
            // Using url_statistic as base URL lets relative paths in the HTML resolve against that
            // server.
            wv_content.loadDataWithBaseURL(AppApplication.instance().userInitInfo().url_statistic, s, "text/HTML", "utf-8", null);
        }

        @Override
        public void onError(Throwable e) {
            Utils.showToast("获取数据失败：" + e.getMessage());
            tv_errorinfo.setText(e.getMessage());
            tv_errorinfo.setVisibility(View.VISIBLE);
            // Calling onComplete reuses its cleanup, so the spinner stops after an error as well.
            onComplete();
        }

        @Override
        public void onComplete() {
            if (d != null && !d.isDisposed())
                d.dispose();
            mSwipeLayout.setRefreshing(false);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without calling super and adds no items here, so the menu shows nothing.
        return true;
    }
}
