/*
 * Prints a PrintContent as one page through the zpSDK Bluetooth printer class instead of
 * PrinterFactoryManager. Each print call creates and connects a new zpBluetoothPrinter on an IO
 * thread, draws rows as text and rules, prints, and disconnects. The main thread swaps dialogs and
 * shows the result. Between calls only print_args persists.
 */
package com.qs.movementdetect.printer.impl;

import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.qs.baseframe.utils.Utils;
import com.qs.lib.printer.model.PrintColumn;
import com.qs.lib.printer.model.PrintContent;
import com.qs.lib.printer.model.PrintRow;
import com.qs.movementdetect.printer.BluetoothPrinter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import zpSDK.zpSDK.zpBluetoothPrinter;

public class PrinterZicoxCS2Cpcl extends BluetoothPrinter {

    /**
     * Returned by line_width; not used by this class's layout.
     */
    int line_width_1 = 24;
    int line_width_2 = 16;

    public PrinterZicoxCS2Cpcl(Context context, String address) {
        super(context, address);
    }

    @Override
    public int line_width(int size) {
        return size == 2 ? line_width_2 : line_width_1;
    }

    @Override
    public boolean print(PrintContent args) {
        this.print_args = args;

        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                if (TextUtils.isEmpty(address)) {
                    throw new Exception("未配置打印机");
                }

                // A new SDK object is made for every call, so no connection is kept between
                // prints.
                zpBluetoothPrinter zpSdk = new zpBluetoothPrinter(mContext);
                if(!zpSdk.connect(address)) {
                    throw new Exception("打印机连接失败");
                }

                int row_height = 35;
                int margin_x = 0;
                // Starts at 60, and the page adds 160, where the CPCL variant uses 100 and 200.
                // For 10 one-column rows, the text ends at 60 + 350 = 410 on a page of 350 + 160 =
                // 510.
                int start_y = 60;
                // Sends 100 directly as the signal onNext checks; it does not depend on start_y.
                e.onNext(100);

                int lines = print_args.rows.size();
                for(PrintRow row : print_args.rows) lines += Math.max(row.columns.size() - 1, 0);
                zpSdk.pageSetup(500, lines * row_height + 160);
                for(PrintRow row : print_args.rows) {
                    if(row.columns.size() < 1) {
                        // 水平线
                        start_y += 10;
                        // Draws a width-2 rule from x 0 to 500; a rule row advances 30 in total.
                        zpSdk.drawLine(2, margin_x, start_y, 500, start_y, false);
                        start_y += 20;
                        continue;
                    }
                    for(PrintColumn column : row.columns) {
                        // Gravity and style flags are ignored; each column is placed at x 0 and
                        // stacked 35 apart.
                        zpSdk.drawText(margin_x, start_y, column.content, 2, 0, 0, false, false);
                        // 行高
                        start_y += row_height;
                    }
                }
                Logger.w("printer status -> " + zpSdk.printerStatus());
                zpSdk.print(0, 0);
                long tick = System.currentTimeMillis();
                // Spins for 700 ms after print, repeatedly reading and logging the status with no
                // sleep, then disconnects; completion follows right after.
                while (System.currentTimeMillis() - tick < 700) {
                    Logger.w("printer status -> " + zpSdk.printerStatus());
                }
                zpSdk.disconnect();

                e.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Utils.processDialog(mContext, "正在连接打印机...");
                    }
                    @Override
                    public void onNext(Integer integer) {
                        if(integer == 100) {
                            Utils.closeDialog();
                            Utils.processDialog(mContext, "正在打印...");
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        // Only closes the dialog and toasts the message; no disconnect is made
                        // here.
                        Utils.closeDialog();
                        Utils.showToast(e.getMessage());
                    }
                    @Override
                    public void onComplete() {
                        Utils.closeDialog();
                        Utils.showToast("打印完成");
                    }
                });

        return true;
    }
}
