package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.login;
import static com.qs.movementdetect.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.qs.lib.printer.model.PrintColumn;
import com.qs.lib.printer.model.PrintContent;
import com.qs.lib.printer.model.PrintRow;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.SavedBluetoothDevice;
import com.qs.movementdetect.model.result.DetectResultFaopasmoke;
import com.qs.movementdetect.printer.BluetoothPrinter;
import com.qs.movementdetect.printer.PrinterDetectReport;
import com.qs.movementdetect.printer.impl.PrinterCpcl;
import com.qs.movementdetect.printer.impl.PrinterTsc;
import com.qs.movementdetect.printer.impl.PrinterZicoxCS2Cpcl;
import com.qs.movementdetect.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The check report goes to the printer chosen in settings, as the record screen's print button sends it. */
@RunWith(RobolectricTestRunner.class)
public class PrintReportTest {
    private static final String MAC = "00:11:22:33:44:55";

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        server();
        login();
        AppApplication.instance().saveConfig("PREF_BLUETOOTH_PRINTER", new SavedBluetoothDevice("Printer", MAC));
    }

    @Test
    public void escReportCarriesPlateReadingsAndVerdict() throws Exception {
        String text = printOn(3, record("川A12345", 2));
        assertTrue(text.startsWith("\u001b@"));
        assertTrue(text.contains("川A12345"));
        assertTrue(text.contains("1.35    1/m") && text.contains("1.45    1/m") && text.contains("1.55    1/m"));
        assertTrue(text.contains("：    不合格"));
        assertTrue(text.endsWith("\u001dr\u0001"));
    }

    @Test
    public void cpclReportCarriesPlateReadingsAndVerdict() throws Exception {
        String text = printOn(2, record("川B54321", 1));
        assertTrue(text.startsWith("! 0 200 200 "));
        assertTrue(text.contains("川B54321"));
        assertTrue(text.contains("1.35    1/m") && text.contains("1.45    1/m") && text.contains("1.55    1/m"));
        assertTrue(text.contains("：    合格") && !text.contains("不合格"));
        assertTrue(text.endsWith("PRINT\r\n"));
    }

    @Test
    public void systemPrintLoadsTheServerPageAndStartsAPrintJob() throws Exception {
        AppApplication.instance().saveConfig("PREF_EXH_PRINTER", 0);
        print(record("川C11111", 1));
        runClock(() -> webView() != null && shadowOf(webView()).getLastLoadDataWithBaseURL() != null);
        WebView webView = webView();
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("川C11111") && html.contains("1.45 1/m") && html.contains("合格"));
        // the page has been laid out: the renderer's callback
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        // the job reaches the system's print manager (this device has no print service to take it)
        assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);
    }

    @Test
    public void printerThatDoesNotConnectGivesItsMessage() throws Exception {
        AppApplication.instance().saveConfig("PREF_EXH_PRINTER", 4);
        BluetoothSocket socket = socket();
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        DetectBasic basic = record("川D22222", 1);
        FragmentActivity activity = print(basic);
        runClock(() -> "打印机连接失败".equals(ShadowToast.getTextOfLatestToast()));

        // with no printer saved it asks for one and opens the settings
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("PREF_BLUETOOTH_PRINTER").apply();
        PrinterDetectReport.getInstance().print(activity, basic);
        assertEquals("请先配置打印机通讯设备", ShadowToast.getTextOfLatestToast());
        assertEquals(Constant.INTENT_ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pagesHoldRowsOfTwoColumns() throws Exception {
        PrintContent content = PrintContent.content();
        for (int i = 0; i < 8; i++)
            content.row(PrintRow.row().column(PrintColumn.content("项" + i)).column(PrintColumn.content("值" + i)));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        for (int kind = 0; kind < 3; kind++) {
            BluetoothPrinter printer = kind == 0 ? new PrinterCpcl(activity, MAC)
                    : kind == 1 ? new PrinterZicoxCS2Cpcl(activity, MAC) : new PrinterTsc(activity, MAC);
            // a new socket and no toast from the printer before
            ShadowBluetoothDevice.reset();
            ShadowToast.reset();
            String text = received(() -> printer.print(content));
            Matcher height = Pattern.compile("(?:! 0 200 200 |SIZE 500 dot,)(\\d+)").matcher(text);
            Matcher y = Pattern.compile("TEXT (?:\\S+ 0 0 |0,)(\\d+)").matcher(text);
            int last = 0;
            while (y.find()) last = Integer.parseInt(y.group(1));
            // each column is a line 35 high; the 16th ends on the page
            assertTrue(text, height.find() && last + 35 <= Integer.parseInt(height.group(1)));
        }
    }

    @Test
    public void pairedPrintersListAgain() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(MAC)));
        BluetoothPrinter printer = new PrinterCpcl(Robolectric.buildActivity(FragmentActivity.class).setup().get(), MAC);
        assertTrue(printer.listBluetoothDevice());
        assertTrue(printer.listBluetoothDevice());
    }

    /** Prints the record on printer choice `printer` and gives what the printer received. */
    private String printOn(int printer, DetectBasic basic) throws Exception {
        AppApplication.instance().saveConfig("PREF_EXH_PRINTER", printer);
        return received(() -> print(basic));
    }

    /** Runs the print and gives what the printer received. */
    private String received(Runnable print) throws Exception {
        PipedInputStream sink = shadowOf(socket()).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = sink.read(buffer)) > 0; ) synchronized (received) {
                    received.write(buffer, 0, n);
                }
            } catch (IOException ignored) {
                // the app's writing thread is gone
            }
        });
        reader.setDaemon(true);
        reader.start();
        print.run();
        runClock(() -> "打印完成".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (received) {
            return new String(received.toByteArray(), Charset.forName("GB18030"));
        }
    }

    /** Runs the main looper, its clock moving 20 ms a step, until the condition holds (60 s at most). */
    private static void runClock(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }

    private static BluetoothSocket socket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Prints the record as the record screen's print button does. */
    private static FragmentActivity print(DetectBasic basic) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PrinterDetectReport.getInstance().print(activity, basic);
        return activity;
    }

    /** A diesel record on the stand-in server with three readings and the verdict con (1 pass, 2 fail). */
    private static DetectBasic record(String plate, int con) {
        DetectBasic basic = new DetectBasic(new DetectBasic.VehBean(plate, 2, 0, ""));
        basic.getVeh().platecolor = 1;
        basic.simple_detecttype = 1;
        int id = AppApplication.instance().apiDetect().createBasic(basic).blockingFirst().id;
        DetectResultFaopasmoke result = new DetectResultFaopasmoke();
        result.vopa1 = 1.35f;
        result.vopa2 = 1.45f;
        result.vopa3 = 1.55f;
        result.avopa = 1.45f;
        result.lopa = 1.2f;
        result.con = con;
        AppApplication.instance().apiDetect().updateResultFaopasmoke(id, result).blockingFirst();
        return AppApplication.instance().apiDetect().readBasic(id).blockingFirst();
    }

    private static WebView webView() {
        try {
            Field printer = PrinterDetectReport.class.getDeclaredField("printer");
            printer.setAccessible(true);
            Object sys = printer.get(PrinterDetectReport.getInstance());
            if (sys == null) return null;
            Field webView = sys.getClass().getDeclaredField("webView");
            webView.setAccessible(true);
            return (WebView) webView.get(sys);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
