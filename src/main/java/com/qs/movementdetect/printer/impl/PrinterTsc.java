/*
 * Prints a PrintContent over Bluetooth as a single TSC label through the PrinterFactoryManager in
 * slot 0, with the label's height sized to the content. The connect, wait, send and report flow is
 * the same as in the other manager-based printers. The IO worker builds and sends the job, and
 * main-thread callbacks swap dialogs and toast the result. Column gravity and style flags are
 * ignored: every column is text at x 0 at normal scale, and a row with no columns prints 16 dashes
 * as text.
 */
package com.qs.movementdetect.printer.impl;

import android.content.Context;
import android.text.TextUtils;

import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;
import com.qs.baseframe.utils.Utils;
import com.qs.lib.printer.PrinterCommand;
import com.qs.lib.printer.PrinterFactoryManager;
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

import java.util.Vector;

public class PrinterTsc extends BluetoothPrinter {

    /**
     * Width in characters from line_width; only the size-2 value is used, as the length of the
     * dashed rule.
     */
    int line_width_1 = 24;
    int line_width_2 = 16;
    PrinterFactoryManager manager;

    public PrinterTsc(Context context, String address) {
        super(context, address);
        // Shares id 0 and slot 0 with the other manager-based printers, switched to TSC mode.
        new PrinterFactoryManager.Build()
                .setId(0)
                .setConnMethod(PrinterFactoryManager.CONN_METHOD.BLUETOOTH)
                .setMacAddress(address) // 设置打印机 MAC 地址
                .setMode(PrinterCommand.TSC)   // 设置打印机模式
                .build();
        manager = PrinterFactoryManager.printerFactoryManagers()[0];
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
                if (!manager.openPort()) {
                    throw new Exception("打印机连接失败");
                }

                // Polls every 200 ms and gives up after 500 ms; a missing command set after that
                // counts as a connection failure.
                long tick = System.currentTimeMillis();
                while (manager.getCurrentPrinterCommand() == null) {
                    if (System.currentTimeMillis() - tick >= 500) {
                        break;
                    }
                    Thread.sleep(200);
                }
                if(manager.getCurrentPrinterCommand() == null) {
                    throw new Exception("打印机连接失败");
                }

                // start_y starts at 100 and is also sent as the progress value that onNext checks
                // for, so changing it stops the dialog switch.
                int row_height = 35;
                int margin_x = 0;
                int start_y = 100;
                e.onNext(start_y);

                LabelCommand command = new LabelCommand();
                // 标签纸尺寸
                int lines = print_args.rows.size();
                for(PrintRow row : print_args.rows) lines += Math.max(row.columns.size() - 1, 0);
                // Width is fixed at 500. Height allows 35 per column, counting a row without
                // columns as one, plus 200. For rows of 2, 1 and 0 columns that is 4 lines, a
                // height of 340, and the content ends at 100 + 70 + 35 + 30 = 235.
                command.addSize(500, lines * row_height + 200);
                // 标签间隙，设置0表示连续纸
                command.addGap(0);
                //设置标签纸摆放方向
                command.addDirection(LabelCommand.DIRECTION.BACKWARD, LabelCommand.MIRROR.NORMAL);
                //设置标签回应
                command.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);
                //设置原点坐标
                command.addReference(0,0);
                //开启撕纸模式
                command.addTear(EscCommand.ENABLE.ON);
                // 清除打印缓冲区
                command.addCls();

                for(PrintRow row : print_args.rows) {
                    if(row.columns.size() < 1) {
                        // 水平线
                        start_y += 10;
                        // The rule is printed as text, not a drawn line: 16 spaces turned into
                        // dashes, with 10 before and 20 after.
                        command.addText(margin_x, start_y, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, String.format("%" + line_width(2) + "s", "").replace(" ", "-"));
                        start_y += 20;
                        continue;
                    }
                    for(PrintColumn column : row.columns) {
                        // Gravity, bold, doublesize and underline on the column are never read;
                        // each column goes to x 0, 35 below the one before it.
                        command.addText(margin_x, start_y, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, column.content);
                        // 行高
                        start_y += row_height;
                    }
                }

                // 打印标签
                command.addPrint(1,1);
                // Sent after the print command: a sound command with 2 and 100, then a pulse on
                // foot F5 with 255 and 255, the same values the ESC variant passes.
                command.addSound(2, 100);
                command.addCashdrwer(LabelCommand.FOOT.F5, 255, 255);

                Vector<Byte> datas = command.getCommand();
                manager.sendDataImmediately(datas);
                // The port closes only after a fixed 5 s wait, so the completion toast comes at
                // least that late.
                Thread.sleep(5000);
                manager.closePort(0);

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
                        // Also runs when the address was empty and the port was never opened.
                        manager.closePort(0);
                        Utils.closeDialog();
                        Utils.showToast(e.getMessage());
                    }
                    @Override
                    public void onComplete() {
                        Utils.closeDialog();
                        Utils.showToast("打印完成");
                    }
                });

        // Returns true immediately; the outcome is reported only through dialogs and toasts.
        return true;
    }
}
