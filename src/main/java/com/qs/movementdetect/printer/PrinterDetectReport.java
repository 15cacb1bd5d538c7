/*
 * Builds and sends the detection report for a free-acceleration smoke test. The public print picks
 * a printer from the saved configuration. The system printer gets the report text already stored
 * on DetectBasic, while the Bluetooth types need a saved device address and get a report laid out
 * here from vehicle data and result_faopasmoke. The layout uses the chosen printer's line width
 * and its padding and splitting helpers, so the printer field must be set before the private print
 * runs.
 */
package com.qs.movementdetect.printer;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.qs.baseframe.utils.Utils;
import com.qs.lib.printer.model.PrintColumn;
import com.qs.lib.printer.model.PrintContent;
import com.qs.lib.printer.model.PrintRow;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.SavedBluetoothDevice;
import com.qs.movementdetect.printer.impl.PrinterCpcl;
import com.qs.movementdetect.printer.impl.PrinterEsc;
import com.qs.movementdetect.printer.impl.PrinterSysOnline;
import com.qs.movementdetect.printer.impl.PrinterTsc;
import com.qs.movementdetect.printer.impl.PrinterZicoxCS2Cpcl;
import com.qs.movementdetect.utils.Constant;

public class PrinterDetectReport {
    /**
     * Single shared instance; the printer field is replaced on each call to the public print.
     */
    private static final PrinterDetectReport s_printer_helper = new PrinterDetectReport();
    private IPrinter printer;
    private PrinterDetectReport() {}
    public static PrinterDetectReport getInstance() {
        return s_printer_helper;
    }

    public void print(Activity activity, DetectBasic detectBasic) {
        // The stored preference is an offset from rb_report_print_1_sys, so 0 selects the system
        // printer and larger values map onto the later radio ids. This relies on those ids being
        // consecutive.
        int type = AppApplication.instance().getConfigInt(
                "PREF_EXH_PRINTER",
                0) + R.id.rb_report_print_1_sys;
        if (type == R.id.rb_report_print_1_sys) {
            // System printing sends the stored printer text, tagged with the plate number, and
            // skips the local layout.
            this.printer = new PrinterSysOnline(activity, detectBasic.getVeh().getPlatenumber());
            this.printer.print(PrintContent.content(detectBasic.printer));
            return;
        }

        SavedBluetoothDevice savedDevice = AppApplication.instance().getConfig("PREF_BLUETOOTH_PRINTER", SavedBluetoothDevice.class);
        // Without a saved Bluetooth device it opens settings and prints nothing.
        if (savedDevice == null) {
            Utils.showToast("请先配置打印机通讯设备");
            activity.startActivity(new Intent(Constant.INTENT_ACTION_SETTINGS));
            return;
        }
        switch (type) {
            case R.id.rb_report_print_3_cpcl:
                this.printer = new PrinterCpcl(activity, savedDevice.address);
                break;
            case R.id.rb_report_print_4_esc:
                this.printer = new PrinterEsc(activity, savedDevice.address);
                break;
            case R.id.rb_report_print_5_tsc:
                this.printer = new PrinterTsc(activity, savedDevice.address);
                break;
            default:
                // Any other type, including a value outside the listed ids, ends up here.
                this.printer = new PrinterZicoxCS2Cpcl(activity, savedDevice.address);
                break;
        }
        print(detectBasic);
    }

    private void print(DetectBasic basic) {
        // The label column is a third of the font-size-2 line width, rounded up; for example, a
        // width of 48 gives 16.
        int ls = (int) Math.ceil(printer.line_width(2) / 3f);
        PrintContent content = PrintContent.content();
        // simple_detecttype 3 or 13 selects the machinery layout and standard; any other value
        // gets the diesel vehicle layout.
        boolean fq = basic.simple_detecttype == 3;
        boolean non_road = basic.simple_detecttype == 13;
        if (fq || non_road) {
            content.row(PrintRow.row().column(PrintColumn.content(printer.center("非道路移动机械检测报告单", printer.line_width(2))).bold(true).doublesize(true)));
            content.row();
            // The label for the plate number field is 环保登记号 when a vehicle model is set, otherwise
            // 机械地方编码 when a VIN is set, and otherwise 发动机编号.
            String idLabel = !TextUtils.isEmpty(basic.getVeh().getVehiclemodel()) ? "环保登记号"
                    : !TextUtils.isEmpty(basic.getVeh().getVin()) ? "机械地方编码" : "发动机编号";
            content.row(PrintRow.row().column(PrintColumn.content(
                    printer.right(idLabel + "：", ls) + "    " + basic.getVeh().getPlatenumber())));
            content.row(PrintRow.row().column(PrintColumn.content(
                    printer.right("机械类型：", ls) + "    " + basic.getVeh().platetype_str)));
            content.row(PrintRow.row().column(PrintColumn.content(
                    printer.right("发动机功率：", ls) + "    " + basic.getVeh().getPower())));

            String d = printer.right("机械使用人：", ls) + "    ";
            // Long values wrap into pieces as wide as the line minus the label column minus two
            // more columns. Rows after the first get a blank label of the same width so the text
            // lines up. A null or empty value prints no row at all.
            String[] ds = printer.split(basic.getVeh().getDriver(), printer.line_width(2) - ls - 2);
            String dp = printer.right("", ls) + "    ";
            for (int i = 0; i < ds.length; i++) {
                content.row(PrintRow.row().column(PrintColumn.content((i == 0 ? d : dp) + ds[i])));
            }

            String o = printer.right("机械所有人：", ls) + "    ";
            String[] os = printer.split(basic.getVeh().getOwner(), printer.line_width(2) - ls - 2);
            String op = printer.right("", ls) + "    ";
            for (int i = 0; i < os.length; i++) {
                content.row(PrintRow.row().column(PrintColumn.content((i == 0 ? o : op) + os[i])));
            }

        } else {
            content.row(PrintRow.row().column(PrintColumn.content(printer.center("柴油车自由加速检测报告单", printer.line_width(2))).bold(true).doublesize(true)));

            content.row();
            content.row(PrintRow.row().column(PrintColumn.content(printer.right("车牌号：", ls) + "    " + basic.getVeh().getPlatenumber())));
            content.row(PrintRow.row().column(PrintColumn.content(printer.right("车牌颜色：", ls) + "    " + basic.getVeh().platecolor_str)));
            content.row(PrintRow.row().column(PrintColumn.content(
                    printer.right("登记日期：", ls) + "    " + basic.getVeh().getRegisterdate_str())));

            String o = printer.right("车辆所有人：", ls) + "    ";
            // Same wrapping as the machinery rows, so an owner without a name gets no owner row.
            String[] os = printer.split(basic.getVeh().getOwner(), printer.line_width(2) - ls - 2);
            String op = printer.right("", ls) + "    ";
            for (int i = 0; i < os.length; i++) {
                content.row(PrintRow.row().column(PrintColumn.content((i == 0 ? o : op) + os[i])));
            }
        }
        content.row(PrintRow.row().column(PrintColumn.content(
                printer.right("一次测量值：", ls) + "    " + String.format("%.2f", basic.result_faopasmoke.vopa1) + "    1/m")));
        content.row(PrintRow.row().column(PrintColumn.content(
                printer.right("二次测量值：", ls) + "    " + String.format("%.2f", basic.result_faopasmoke.vopa2) + "    1/m")));
        content.row(PrintRow.row().column(PrintColumn.content(
                printer.right("三次测量值：", ls) + "    " + String.format("%.2f", basic.result_faopasmoke.vopa3) + "    1/m")));
        content.row(PrintRow.row().column(PrintColumn.content(
                printer.right("平均测量值：", ls) + "    " + String.format("%.2f", basic.result_faopasmoke.avopa) + "    1/m")));
        content.row(PrintRow.row().column(PrintColumn.content(
                printer.right("法规限值：", ls) + "    " + String.format("%.2f", basic.result_faopasmoke.lopa) + "    1/m")));
        int prot = basic.result_faopasmoke.opaprot;
        int con = basic.result_faopasmoke.con;
        // con equal to 1 prints 合格; any other value prints 不合格.
        content.row(PrintRow.row().column(PrintColumn.content(
                printer.right("判定结果：", ls) + "    " + (con == 1 ? "合格" : "不合格"))));
        content.row();
        content.row(PrintRow.row().column(PrintColumn.content(printer.right("检测日期：", ls) + basic.getDetect_date())));
        String p1 = printer.right("抽检设备：", ls);
        // The device name wraps at the font-size-1 width, while the address below wraps at font
        // size 2. Both leave one column after the label instead of two.
        String[] ps1 = printer.split(basic.detect_device, printer.line_width(1) - ls - 1);
        String p1b = printer.right("", ls);
        for (int i = 0; i < ps1.length; i++) {
            content.row(PrintRow.row().column(PrintColumn.content((i == 0 ? p1 : p1b) + ps1[i])));
        }
        String p = printer.right("抽检地点：", ls);
        String[] ps = printer.split(basic.detect_address, printer.line_width(2) - ls - 1);
        String pb = printer.right("", ls);
        for (int i = 0; i < ps.length; i++) {
            content.row(PrintRow.row().column(PrintColumn.content((i == 0 ? p : pb) + ps[i])));
        }
        content.row();
        // The cited standard follows the same layout choice as the heading.
        String fg = fq || non_road ? "非道路移动柴油机械排气烟度限值及测量方法 GB36886-2018": "柴油车污染物排放限值及检测方法（自由加速法及加载减速法）GB3847-2018";
        // The label and the standard are joined first and then cut into full-line pieces, so
        // continuation lines start at the left margin.
        String[] fgs = printer.split(printer.right("法规依据：", ls) + fg, printer.line_width(2));
        for (String s : fgs) {
            content.row(PrintRow.row().column(PrintColumn.content(s)));
        }
        content.row();
        // Sends the finished content to the printer chosen in the public print.
        printer.print(content);
    }
}
