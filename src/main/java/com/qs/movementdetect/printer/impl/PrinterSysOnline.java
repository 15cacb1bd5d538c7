/*
 * Prints through Android's system print service instead of Bluetooth. The first column of the
 * first row is taken as a URL. It is fetched on an IO thread, the HTML is loaded into a WebView on
 * the main thread, and when the page finishes loading a PrintManager job is started from that
 * WebView. The webView field is shared between the observer and the page callback, and it is
 * cleared after each job or failure, so a later call builds a fresh one.
 */
package com.qs.movementdetect.printer.impl;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.LifecycleOwner;

import com.orhanobut.logger.Logger;
import com.qs.baseframe.utils.HttpRequest;
import com.qs.baseframe.utils.Utils;
import com.qs.lib.printer.model.PrintContent;
import com.qs.movementdetect.R;
import com.qs.movementdetect.printer.IPrinter;
import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle;
import com.zalrafen.restfulapi.errors.ApiException;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class PrinterSysOnline extends IPrinter {

    WebView webView;
    String title;

    public PrinterSysOnline(Context context, String title) {
        super(context);
        this.title = title;
    }

    @Override
    public int line_width(int size) {
        // Character width has no meaning for this printer, so every size returns 0.
        return 0;
    }

    @Override
    public boolean print(PrintContent content) {
        // The URL is read eagerly, when print runs. The content needs a first row with a first
        // column; otherwise get throws out of print itself, before any dialog appears.
        Observable<String> observable = Observable
                .just(content.rows.get(0).columns.get(0).content)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        // The later subscribeOn(mainThread) makes this callback run on the main
                        // thread, so the dialog can be shown there. The earlier subscribeOn(io)
                        // moves just and the map below onto IO.
                        Utils.processDialog(mContext, "加载打印内容...");
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String url) throws Exception {
                        // A null body becomes an ApiException so onError toasts its message; any
                        // other exception from the request is only logged.
                        String html = HttpRequest.getRequest(url);
                        if(html == null) {
                            throw new ApiException(0, "打印内容获取失败");
                        }
                        return html;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
        // When the context is a LifecycleOwner, the chain is bound to it and disposed at the
        // matching lifecycle end event, so no callbacks run after that.
        if(mContext instanceof LifecycleOwner) {
            observable = observable.compose(AndroidLifecycle.createLifecycleProvider((LifecycleOwner) mContext).<String>bindToLifecycle());
        }
        observable.subscribe(new Observer<String>() {
            Disposable disposable;

            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(final String html) {
                // A WebView left from an earlier call is reused only while that call has not yet
                // reached onPageFinished or onError, since both clear the field.
                if(webView == null) {
                    webView = new WebView(mContext);
                }
                Utils.closeDialog();
                Utils.processDialog(mContext, "加载打印内容...");
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // 使网页在本App内打开
                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Utils.closeDialog();
                        Utils.processDialog(mContext, "创建打印任务...");
                        try {
                            // Builds the adapter from the webView field, not the view argument. An
                            // IllegalStateException is swallowed, so the dialog still closes and
                            // the field is still cleared.
                            PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
                            String jobName = mContext.getString(R.string.app_name) + " " + title;
                            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
                            printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
                        } catch (IllegalStateException ignore) {
                        }
                        Utils.closeDialog();

                        webView = null;
                    }
                });
                // 加载打印源
                webView.loadDataWithBaseURL(null, html,"text/HTML", "UTF-8", null);

                // Calls this observer's own onComplete right after the load is queued. That closes
                // the dialog opened above and disposes the subscription; the WebView keeps loading
                // and opens its own dialog in onPageFinished.
                onComplete();
            }

            @Override
            public void onError(Throwable e) {
                webView = null;
                if(e instanceof ApiException) {
                    Utils.showToast(e.getMessage());
                } else {
                    Logger.e(e, "print error");
                }
                // Reuses the success cleanup: close the dialog and dispose.
                onComplete();
            }

            @Override
            public void onComplete() {
                Utils.closeDialog();
                // Guarded because onComplete can be reached from onNext and onError as well as
                // from upstream.
                if(!disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        });
        return true;
    }
}
