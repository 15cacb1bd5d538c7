/*
 * Talks to a measuring device over a Bluetooth RFCOMM socket. ConnectBT opens the socket and
 * setupStreams binds its streams; after that, commands built by Bt480Imp.perform are written and
 * the replies go back to Bt480Imp for decoding. A 100 ms timer calls TimedEvent, which reads the
 * Util flags on each tick and sends whatever commands they call for, so other code steers the
 * sequence by setting those flags. Reading loops look for frames that start with 0x67 and hand
 * each 17-byte frame to DealTestData, with a one-second watchdog and a 100 ms sampler running
 * beside them. Much of the state is static and shared with Bluetooth and Util, so timers and loops
 * end only through stopMes, stopTrans or exit.
 */
package com.lorlanor.avl480btlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Bt480Bluetooth {
    /**
     * Streams of the current socket, set by setupStreams. Every send and read in this class goes
     * through them, so ConnectBT must succeed before any command method is called.
     */
    InputStream inputStream;
    OutputStream outputStream;

    public boolean isClearKmax;
    /**
     * Static phase marker shared by all instances. PollTimerTask samples only while it equals
     * enumStartTrans. TimedEvent, startMes, the check runnables, stopMes and exit move it between
     * phases.
     */
    public static _Return returnStatus = com.lorlanor.avl480btlibrary._Return.enumfirst;
    public Timer bTimer;//测试计时
    public Timer bTimer2;
    /**
     * Runs JudgeCountTask once a second while a measurement is being read. It is created in
     * TimedEvent and cancelled by stopTrans, stopMes and exit.
     */
    public Timer judgeTimer;//判断是否收到数据
    /**
     * Runs PollTimerTask every 100 ms. It is created by TimedEvent when Util.start_trans_once is
     * set.
     */
    public Timer getDataTime;
    public String data = "";
    public String txtMsg;
    /**
     * Static, so every instance shares one socket. setupStreams sets it, closing the one before,
     * and exit closes and clears it.
     */
    public static BluetoothSocket Client = null;
    public BluetoothSocket SmokeClient;
    public static _Return _Return;
    public boolean m_IsReceiving = false;
    public static boolean m_IsTryToClosePort = true;//是否试图关闭串口标志
    public static boolean bRun = true;
    public static boolean isData = true;
    public static boolean isWhiteCheck = false;//白板校验标志位
    public static boolean isInitEquip = false;
    public static boolean isReadFinish = false;
    /**
     * Static stop flag read by every reading loop, in snapReadAndRec and in ReadLoopTask, at each
     * wait and read step. Setting it true makes them leave at their next check.
     */
    public static boolean isReadClose = false;
    public static boolean isChuli = false;
    public String receData = "";
    public byte[] receByte;
    /**
     * Counts 100 ms ticks while Util.wait_time is set. initEquip resets it, and at 50 ticks the
     * wait ends.
     */
    public int tiCount;
    public Timer testDataTime;
    /**
     * Number of samples PollTimerTask has stored since the last bubble and cluster check. It
     * returns to 0 when it reaches 5.
     */
    public int shujuCount = 0;
    public int num = 0;
    private ReadThread readThread;
    private ReceiveThread receiveThread;
    public String saveData = "";
    public String s1 = "";
    public String s2 = "";
    /**
     * Collects a MessageInfo each time a PollTimerTask check stops the measurement. startMes
     * clears it.
     */
    public List list = new ArrayList<>();


    /**
     * Written by snapReadAndRec and ReadLoopTask to start the stream of 0x67 frames that those
     * loops read.
     */
    public byte[] send = new byte[] { (byte) 0xA5, (byte) 0x8E, (byte) 0x00, (byte) 0x2B};
    public byte[] stop = new byte[] { (byte) 0x86, 0x00, 0x00, (byte) 0x86 };
    public byte[] reset = new byte[] { (byte) 0xA6, 0x02, 0x00, (byte) 0xA4 };

    public BluetoothDevice SmokeDevice = null;
    public BluetoothAdapter adapterSmoke = null;
    Handler uiHandler = new UiHandler(this);
    Handler dataHandler = new DataHandler(this);
    Handler messageHandler = new ReadMessageHandler(this);

    /**
     * A new Bt480Imp replaces this on each setupStreams call, so decoded state from an earlier
     * connection is dropped. Most methods use it directly, so call them only after ConnectBT.
     */
    public Bt480Imp bt480Imp;
    public boolean Receiveing;
    /**
     * Set by TimedEvent when a tick throws.
     */
    public String ErrorInfo;
    public Context context;

    /**
     * Rebuilds b from its top bit and its low seven bits and returns it as a byte. For 0x0D it
     * gives 13, the frame length the reading loops expect.
     */
    private byte unsignedByte(byte b) {

        byte highBit = 0;
        int value = b;
        if (value < 0)
            highBit = (byte) 128;
        return (byte) (highBit + (value & 127));
    }

    /**
     * Only stores the context. No socket or stream exists until ConnectBT succeeds.
     */
    public Bt480Bluetooth(Context context) {
        this.context = context;
    }


    /**
     * One tick of the command sequence, run every 100 ms by bTimer. It tests the Util flags in a
     * fixed order; for each flag that is set it stores a value in bt480Imp.repRxd, sends a command
     * with Bt480Imp.SendAndReceive and passes the reply to UpdateUI. Several flags can be served
     * in the same tick. Any exception is caught here, which keeps the Timer thread alive for later
     * ticks.
     */
    public void TimedEvent() {
        try {
            if (bt480Imp != null) {
                if (Util.stop_trans) {
                    // repRxd is rewritten before each exchange. The start_trans_final and
                    // start_trans_once blocks below test its value to tell whether their timer is
                    // already running.
                    bt480Imp.repRxd = 6;
                    if (Client != null) {
                        byte[] bta = bt480Imp.SendAndReceive(inputStream, outputStream, bt480Imp.perform(Util.STOP_TRANSMISSION));
                        if (bta != null) {
                            UpdateUI(bta);
                        }
                    }
                }
                // Because of the else-if, request_status and controlValue_close are never both
                // served in one tick; request_status wins.
                if (Util.request_status) {
                    bt480Imp.repRxd = 3;
                    if (Client != null) {
                        returnStatus = _Return.enumInitEquip;
                        byte[] bta = bt480Imp.SendAndReceive(inputStream, outputStream, bt480Imp.perform(Util.REQUEST_STATUS));
                        if (bta != null) {
                            UpdateUI(bta);
                        }
                    }
                } //开启设备并初始化
                else if (Util.controlValue_close) {
                    bt480Imp.repRxd = 8;
                    if (Client != null) {
                        // The first tick with this flag sends the close command and sets
                        // closeValved. Later ticks, while the flag stays on, only poll the status.
                        // The open-valve block below works the same way with openValved.
                        if (Util.closeValved) {
                            byte[] bta = bt480Imp.SendAndReceive(inputStream, outputStream, bt480Imp.perform(Util.REQUEST_STATUS));
                            if (bta != null) {
                                UpdateUI(bta);
                            }
                        } else {
                            Util.closeValved = true;
                            byte[] bta = bt480Imp.SendAndReceive(inputStream, outputStream, bt480Imp.perform(Util.CONTROL_ABONVALUECLOSE));
                            if (bta != null) {
                                UpdateUI(bta);
                            }
                        }
                    }
                } //关闭进样阀
                if (Util.start_trans) //开启流量(断开)
                {
                    bt480Imp.repRxd = 7;
                    returnStatus = _Return.enumStartHeal;
                    // Sent on every tick while start_trans stays set, with returnStatus held at
                    // enumStartHeal.
                    byte[] bta = bt480Imp.SendAndReceive(inputStream, outputStream, bt480Imp.perform(Util.TIMER_QUERY_TEMPERATURE));
                    if (bta != null) {
                        UpdateUI(bta);
                    }
                    bt480Imp.repRxd = 7;
                }
                if (Util.wait_time) {
                    returnStatus = _Return.enumStartWhiteCheck;
                    // With 100 ms ticks, tiCount reaches 50 after about 5 s. Then wait_time is
                    // cleared and controlFan_on is set, so the fan block further down sends
                    // CONTROL_FANON from that same tick on.
                    ++tiCount;
                    if (50 == tiCount) //5s
                    {
                        if (Util.wait_time) {
                            Util.wait_time = false;
                        }
                        if (!Util.controlFan_on) {
                            Util.controlFan_on = true;
                        }
                    }
                }
                if (Util.controlFan_on) {
                    bt480Imp.repRxd = 8;
                    if (Client != null) {
                        byte[] bta = bt480Imp.SendAndReceive(inputStream, outputStream, bt480Imp.perform(Util.CONTROL_FANON));
                        if (bta != null) {
                            UpdateUI(bta);
                        }
                    }
                } //开启风扇

                if (Util.set_Filter)//滤波器设置
                {
                    // This block and the white-level block below are guarded on outputStream, not
                    // Client.
                    bt480Imp.repRxd = 0x24;

                    if (outputStream != null) {
                        byte[] bta = bt480Imp.SendAndReceive(inputStream, outputStream, bt480Imp.perform(Util.SET_FILTER));
                        if (bta != null) {
                            UpdateUI(bta);
                        }
                    }
                } //滤波器设置
                if (Util.set_WhiteLevel)//白板级别调整
                {
                    bt480Imp.repRxd = 0x22;

                    if (outputStream != null) {
                        byte[] bta = bt480Imp.SendAndReceive(inputStream, outputStream, bt480Imp.perform(Util.SET_WHITELEVEL));
                        if (bta != null) {
                            UpdateUI(bta);
                        }
                    }
                } //白板级别调整
                if (Util.controlFan_auto) {
                    bt480Imp.repRxd = 8;
                    if (Client != null) {
                        byte[] bta = bt480Imp.SendAndReceive(inputStream, outputStream, bt480Imp.perform(Util.CONTROL_FANAUTO));
                        if (bta != null) {
                            UpdateUI(bta);
                        }
                    }
                } //风扇自动

                if (Util.controlValue_open) {
                    bt480Imp.repRxd = 8;
                    if (Client != null) {
                        if (Util.openValved) {
                            byte[] bta = bt480Imp.SendAndReceive(inputStream, outputStream, bt480Imp.perform(Util.REQUEST_STATUS));
                            if (bta != null) {
                                UpdateUI(bta);
                            }
                        } else {
                            Util.openValved = true;
                            byte[] bta = bt480Imp.SendAndReceive(inputStream, outputStream, bt480Imp.perform(Util.CONTROL_VALUEOPEN));
                            if (bta != null) {
                                UpdateUI(bta);
                            }
                        }
                    }
                } //打开进样阀


                if (Util.start_trans_final) //读取数据
                {
                    startTimerEvent = false;

                    returnStatus = _Return.enumStartTrans;
                    // repRxd doubles as a guard: while it stays 0x67, later ticks do not create
                    // the watchdog timer again. Blocks above that set repRxd in a later tick also
                    // clear this guard, so the watchdog running before is cancelled first.
                    if (bt480Imp.repRxd != 0x67) {
                        if (outputStream != null) {
                            bt480Imp.repRxd = 0x67;
                            if (judgeTimer != null) judgeTimer.cancel();
                            judgeTimer = new Timer();
                            // Runs JudgeCountTask at once and then every second.
                            judgeTimer.schedule(new JudgeCountTask(), 0, 1 * 1000);
                        }
                    }
                }

                if (Util.start_trans_once) //读取数据，循环测量，每100ms读取一次数据
                {
                    // Stops the TimedEvent ticks; this code runs on bTimer's own thread, and that
                    // run is allowed to finish. bTimer is not set to null, so the check runnables
                    // will not create a new one until stopMes or initEquip clears it.
                    bTimer.cancel();
                    returnStatus = _Return.enumStartTrans;
                    if (bt480Imp.repRxd != 7) {
                        bt480Imp.repRxd = 7;
                        getDataTime = new Timer();
                        // Starts the 100 ms sampler, guarded by repRxd being 7 just as the
                        // watchdog above is guarded by 0x67.
                        getDataTime.schedule(new PollTimerTask(), 0, 100);
                    }
                }
            } else {
                Log.i("Bt480Bluetooth.java", "TimedEvent: bt480Imp is null");
            }
        } catch (Exception e) {
            // The message goes to ErrorInfo, and the decoder's errorMessage is emptied.
            ErrorInfo = "通信异常";
            e.printStackTrace();
            if (bt480Imp != null) {
                bt480Imp.errorMessage = "";
            }
        }
    }

    /**
     * Watchdog. It adds 1 to judgeCount every second, and the reading loops set judgeCount back to
     * 0 whenever a 0x67 frame arrives. If no frame comes for about 31 s, the count passes 31,
     * stopTrans sends the stop command and raises isReadClose, and the count starts again.
     */
    class JudgeCountTask extends TimerTask  //用来判断是否收到数据
    {
        public void run() {
            judgeCount++;
            if (judgeCount > 31) {
                stopTrans();
                judgeCount = 0;
            }
        }
    }

    /**
     * Sampler run every 100 ms. It stores a sample while the reading state holds, and after every
     * five samples it checks the decoder's Data20 and Data21 values; if either is out of range, it
     * stops the measurement.
     */
    class PollTimerTask extends TimerTask  //每100ms采集一次数据
    {
        private int br = 10;

        public void run() {
            if (returnStatus == _Return.enumStartTrans) {
                // 103 is 0x67, the value TimedEvent stores when it starts the watchdog.
                if (bt480Imp.repRxd == 103 || bt480Imp.repRxd == 7)//曲线不发送，数据采集
                {
                    num++;
                    // Both checks are tested. If both hold, stopTrans and stopMes run twice and
                    // two messages are added to list.
                    if (shujuCount >= 5) {
                        num = 0;
                        shujuCount = 0;
                        if (bt480Imp.Data20 > 1) {
                            stopTrans();
                            list.add(new MessageInfo("", "聚类数量大于一"));
                            Log.d("bt480Imp.Data20", "" + bt480Imp.Data20);
                            // stopMes cancels getDataTime, the timer running this task, so no tick
                            // follows the current one.
                            stopMes();
                        }
                        if (bt480Imp.Data21 > 0) {
                            stopTrans();
                            list.add(new MessageInfo("", "异常气泡"));
                            Log.d("bt480Imp.Data21", "" + bt480Imp.Data21);
                            stopMes();
                        }
                    }
                }
                // br * 10 = 100 ticks of 100 ms, so samples are taken on each tick from num 100 on,
                // about 10 s in, until five are stored and the check above restarts num. Skipped
                // while Util.conectCount is 5 or more.
                if (num >= br*10) {
                    if ((bt480Imp.repRxd == 103 || bt480Imp.repRxd == 7) && Util.conectCount < 5) {
                        // mReceData must hold at least six bytes, because indexes 2 to 5 are read.
                        if (bt480Imp.mReceData != null) {
                            // Bytes 3,2 and 5,4 are swapped so the high byte comes first.
                            // mReceData[2] = 0x34 and [3] = 0x12 give "1234", and saveData looks
                            // like "1234 5678"; s1 + s2, without the space, becomes the bytes.
                            s1 = m_Dec2Hex(bt480Imp.mReceData[3]) + m_Dec2Hex(bt480Imp.mReceData[2]);
                            s2 = m_Dec2Hex(bt480Imp.mReceData[5]) + m_Dec2Hex(bt480Imp.mReceData[4]);
                            saveData = s1 + " " + s2;
                            byte[] b = Util.getHexBytes(s1 + s2);

                            // Each sample is kept in the decoder's maopao list. shujuCount counts
                            // it toward the next five-sample check.
                            bt480Imp.maopao.add(b);
                            shujuCount++;
                        }
                    }
                }

            }
        }

        /**
         * Gives two uppercase hex digits for a byte, and handles negative bytes by adding 16 until
         * the value is not negative. For (byte) 0xAB, which is -85: iLeft = -85 >> 4 = -6, which
         * becomes 10, or 'A'. iRight = -85 becomes 11 after six additions of 16, which is 'B'. The
         * result is "AB".
         */
        private String m_Dec2Hex(byte bValue) {
            byte b16 = 16;
            int iLeft = bValue >> 4;
            int iRight = bValue;
            while (iLeft < 0)
                iLeft = b16 + iLeft;
            for (; iRight < 0; iRight = b16 + iRight)
                ;
            iLeft %= b16;
            iRight %= b16;
            char leftChar = (char) ((iLeft >= 10) ? (55 + iLeft)
                    : (48 + iLeft));
            char rightChar = (char) ((iRight >= 10) ? (55 + iRight)
                    : (48 + iRight));
            return String.valueOf(leftChar) + String.valueOf(rightChar);
        }
    }

    /**
     * Does nothing unless Bluetooth.isSmokeConnect is true. start_trans_final takes effect only
     * through TimedEvent, so bTimer must already be running for the watchdog to start. ReadThread
     * and ReceiveThread are created only when none is held, so a second call does not start a
     * second pair.
     */
    public void startMes() {

        if (!Bluetooth.isSmokeConnect) {

            return;
        }


        list.clear();
        if (!Util.start_trans_final)
        {
            Util.start_trans_final = true;
            isReadClose = false;
        }
        returnStatus = _Return.enumStartTrans;
        isReadClose = false;
        if (readThread == null) {
            readThread = new ReadThread(this);
            readThread.start();
        }


        if (receiveThread == null) {
            receiveThread = new ReceiveThread(this);
            receiveThread.start();
        }
    }

    /**
     * 操作停止命令
     */
    public void stopMes() {
        // Timers are cancelled first, so no tick sends a command while the stop exchange below is
        // running.
        recNow = false;
        Receiveing = false;
        m_IsTryToClosePort = true;
        isNeedReSetWhite = false;
        isReSetWhite = false;
        isReadClose = true;
        if (bTimer != null) {
            bTimer.cancel();
            bTimer = null;
        }
        if (judgeTimer != null) {
            judgeTimer.cancel();
            judgeTimer = null;
        }
        if (getDataTime != null) {
            getDataTime.cancel();
            getDataTime = null;
        }


        try {
            Log.i("TAG", "stopMes: STOP_TRANSMISSION=86000086");
            Log.i("TAG", "stopMes: CONTROL_FANAUTO=8886017679");
            // The return leaves the whole method, so when not connected the socket reference and
            // threads after the try are also left untouched.
            if (!Bluetooth.isSmokeConnect) {

                return;
            }
            // The stop command is sent without reading a reply, then sent once more by
            // SnapServiceValue(false) after its 500 ms pause. SendAndReceive drains whatever reply
            // bytes are still waiting before it sends CONTROL_FANAUTO.
            snapReadNoRec(Util.getHexBytes(Util.STOP_TRANSMISSION));
            try {
                SnapServiceValue(false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            byte[] bta = SendAndReceive(bt480Imp.perform(Util.CONTROL_FANAUTO));
            if (bta != null) {
                // A framed reply has its payload length at index 2 and four header bytes, so a
                // payload of 3 needs at least 7 bytes.
                if (bta[0] == 0x08 && bta.length >= 4 + bta[2]) {
                    bt480Imp.DealData(bta);
                }
            }
            SendAndReceive(bt480Imp.perform(Util.CONTROL_PRETEMP_CHECK));
            Util.clear();

            returnStatus = _Return.enumfirst;

        } catch (Exception e) {
            e.printStackTrace();
            bt480Imp.errorMessage = "通信异常";
        }

        // Only the shared socket reference and the connected flag are cleared. Client and the
        // streams stay as they are, and exit is what closes the socket.
        Bluetooth.socketSmoke = null;
        Bluetooth.isSmokeConnect = false;
        m_IsTryToClosePort = true;
        if(readThread != null){
            readThread.interrupt();
            readThread = null;
        }
        if(receiveThread != null){
            receiveThread.interrupt();
            receiveThread = null;
        }
    }

    /**
     * Gives a reply to the decoder as its receive buffer, with its full length, and lets
     * ReceiveData process it. The boolean result is not used here.
     */
    public void UpdateUI(byte[] m_RecvBuf) {
        bt480Imp.m_RecvBuf = m_RecvBuf;
        bt480Imp.m_LastIndex = m_RecvBuf.length;
        bt480Imp.ReceiveData();
    }

    /**
     * Zeroes the stored maxima in Util. It also zeroes the decoder's copies when a decoder exists,
     * so it can be called before a connection.
     */
    public void clearKMax() {
        Util.KMaxLaw = 0;
        Util.KMax = 0;
        Util.Nmax = 0;
        if (bt480Imp != null) {
            bt480Imp.lastNMax = 0;
            bt480Imp.lastKMax = 0;
        }
    }

    /**
     * Runs on a new thread, because the SendAndReceive calls made there block until the device
     * answers.
     */
    public void whiteCheck() {
        //白板校准
        startWhiteCheckThread();

    }

    private void startWhiteCheckThread() {
        new Thread(new WhiteCheckRunnable()).start();
    }

    /**
     * Runs only once until stopMes clears isReSetWhite. It sets wait_time and clears the fan and
     * status flags, sends the heating query, and then starts the 100 ms TimedEvent timer if none
     * is held. Fifty ticks later TimedEvent turns the fan on.
     */
    class WhiteCheckRunnable implements Runnable {
        public void run() {
            try {
                if (!Bluetooth.isSmokeConnect) return;
                if (!isReSetWhite) {
                    isReSetWhite = true;
                    returnStatus = _Return.enumStartHeal;
                    Util.wait_time = true;//持续时间
                    Util.controlFan_on = false;//风扇开启，预热
                    Util.controlFan_auto = false;//风扇自动
                    Util.request_status = false;//状态初始化
                    byte[] bta = bt480Imp.SendAndReceive(inputStream, outputStream, bt480Imp.perform(Util.TIMER_QUERY_TEMPERATURE));//开始加热
                    if (bta != null) {
                        UpdateUI(bta);
                    }
                    if (bTimer == null) {
                        bTimer = new Timer();
                        bTimer.schedule(new TimerTask() //设备启动后，初始化标志位
                        {
                            public void run() {
                                TimedEvent();
                            }
                        }, 0, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 预热校准线程
     */
    class WarmupRunnable implements Runnable {
        public void run() {
            try {
                if (!Bluetooth.isSmokeConnect) {
                    return;
                }
                // The 1.5 s wait runs on this worker thread, so initEquip returns at once.
                Thread.sleep(1500);

                returnStatus = _Return.enumStartWhiteCheck;//设置校准标志位
                Util.start_trans = true;//开启流量
                if (bTimer == null) {
                    bTimer = new Timer();
                    startTimerEvent = true;
                    bTimer.schedule(new TimerTask() //设备启动后，初始化标志位
                    {
                        public void run() {
                            TimedEvent();
                        }
                    }, 0, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void StartTempCheck() {
        new Thread(new WarmupRunnable()).start();
    }

    /**
     * Binds the streams of the given socket and returns true only when the socket is connected and
     * both streams were obtained. If the input stream fails but the output stream succeeds, it
     * returns false with the read-stream message set. If the output stream fails, or the socket is
     * not connected, it returns false with the write-stream message set.
     */
    private boolean setupStreams(BluetoothSocket bluetoothSocket) {
        // Client is static, so an earlier socket is closed before it is replaced. Passing the same
        // socket again keeps it open.
        if (Client != null && Client != bluetoothSocket) {
            try {
                Client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Client = bluetoothSocket;
        bt480Imp = new Bt480Imp();
        boolean blnReturn = false;
        Receiveing = false;
        if (Client.isConnected()) {
            boolean blnSuccess = false;
            try {
                inputStream = Client.getInputStream();
                blnSuccess = true;
            } catch (IOException e) {
                e.printStackTrace();
                bt480Imp.errorMessage = "创建读流失败";
            }
            try {
                outputStream = Client.getOutputStream();
                return blnSuccess;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bt480Imp.errorMessage = "创建写流失败";
        return blnReturn;
    }

    void afterWhiteCheck() {
        requestAndDeal();
    }

    /**
     * Unlike stopMes, the decoder is given the reply only when its length equals 4 plus the
     * payload length at index 2 exactly.
     */
    final void requestAndDeal() {
        /**发送命令询问状态数据**/
        byte[] bta = SendAndReceive(bt480Imp.perform(Util.CONTROL_FANAUTO_VALVEOPEN));
        if (bta != null) {
            if (bta[0] == 0x08 && bta.length == 4 + bta[2]) {
                bt480Imp.DealData(bta);
            }
        }
    }

    /**
     * 连接蓝牙
     * @param address
     * @return
     */
    public int ConnectBT(String address){
        if(address == null || address.isEmpty()){
            return -1;
        }

        // getRemoteDevice sits outside any try, so an address it rejects makes it throw
        // IllegalArgumentException out of this method.
        adapterSmoke = BluetoothAdapter.getDefaultAdapter();
        SmokeDevice = adapterSmoke
                .getRemoteDevice(address);

        //通信UUID创建唯一通信方式
        BluetoothSocket tmp = null;
        try {
            tmp = SmokeDevice
                    .createInsecureRfcommSocketToServiceRecord(UUID
                            .fromString(Bluetooth.MY_UUID));
        } catch (Exception e) {
            return -1;
        }
        Bluetooth.socketSmoke = tmp;
        //连接蓝牙设备（该函数是阻塞函数，连接成功返回，否则一直等待，直至连接成功或者发生异常）
        boolean Sucess;
        try {
            Bluetooth.socketSmoke.connect();
            // The flag is set before setupStreams runs, so if setupStreams returns false it stays
            // true while -1 is returned.
            Bluetooth.isSmokeConnect = true;
            //连接成功后创建读写流
            Sucess = this.setupStreams(Bluetooth.socketSmoke);
        } catch (Exception e) {

            Bluetooth.isSmokeConnect = false;
            Bluetooth.socketSmoke = null;
            return -1;
        }

        if(Sucess){
            return 0;
        }else {
            return -1;
        }

    }



    /**
     * 发送命令并接收应答报文
     *
     * @param data
     * @return byte[]
     */
    public byte[] SendAndReceive(byte[] data) {
        byte[] bytes = null;

        try {
            while (true) {
                // Old bytes left by earlier sends, such as those from snapReadNoRec, are read and
                // thrown away so they are not taken as this reply.
                if (inputStream.available() > 0) {
                    int available = inputStream.available();
                    inputStream.read(new byte[available], 0, available);
                } else {
                    break;
                }
            }
            Thread.sleep(200);
            outputStream.write(data, 0, data.length);
            outputStream.flush();
            int l = 0;
            // Spins until at least one reply byte is available.
            while (true) {
                l = 0;
                l = inputStream.available();
                if (l != 0) {
                    break;
                }

            }

            byte[] readbuf = new byte[1280];
            switch (data[0]) {
                case (byte) 0x86: {
                    // Bytes are read one at a time and dropped until the expected start byte
                    // arrives.
                    while (readbuf[0] != 0x06) {
                        readbuf = new byte[128];
                        int needCount = 0;
                        while (needCount < 1) {
                            needCount = needCount
                                    + inputStream.read(readbuf, needCount, 1
                                    - needCount);
                        }
                    }
                    // This reply has no length byte. Four more bytes are read into indexes 1 to 4,
                    // and an 8-byte array is returned with indexes 5 to 7 left at 0.
                    if (readbuf[0] == 0x06) {
                        int needCount = 0;
                        while (needCount < 4) {
                            needCount = needCount
                                    + inputStream.read(readbuf, needCount + 1,
                                    4 - needCount);
                        }
                        bytes = new byte[8];
                        for (int i = 0; i < 8; i++) {
                            bytes[i] = readbuf[i];
                        }
                    }
                    break;
                }
                case (byte) 0x87: {
                    while (readbuf[0] != 0x07) {
                        readbuf = new byte[128];
                        int needCount = 0;
                        while (needCount < 1) {
                            needCount = needCount
                                    + inputStream.read(readbuf, needCount, 1
                                    - needCount);
                        }
                    }
                    if (readbuf[0] == 0x07) {
                        int needCount = 0;
                        while (needCount < 3) {
                            needCount = needCount
                                    + inputStream.read(readbuf, needCount + 1,
                                    3 - needCount);
                        }
                        // Example: with 0x03 at index 2, three payload bytes go into indexes 4 to
                        // 6, and a 7-byte array is returned.
                        int length = unsignedByte(readbuf[2]);
                        needCount = 0;
                        while (needCount < length) {
                            needCount = needCount
                                    + inputStream.read(readbuf,
                                    needCount + 4, length - needCount);
                        }
                        if (length > 0) {
                            bytes = new byte[length + 4];
                            for (int i = 0; i < (length + 4); i++) {
                                bytes[i] = readbuf[i];
                            }
                        }
                    }
                    break;
                }
                // This case and the 0xA2, 0xA4 and 0x83 cases below repeat the 0x87 framing with
                // start bytes 0x08, 0x22, 0x24 and 0x03.
                case (byte) 0x88: {
                    //读数据
                    while (readbuf[0] != 0x08) {
                        readbuf = new byte[128];
                        int needCount = 0;
                        while (needCount < 1) {
                            needCount = needCount
                                    + inputStream.read(readbuf, needCount, 1
                                    - needCount);
                        }
                    }
                    if (readbuf[0] == 0x08) {
                        int needCount = 0;
                        while (needCount < 3) {
                            needCount = needCount
                                    + inputStream.read(readbuf, needCount + 1,
                                    3 - needCount);
                        }
                        int length = unsignedByte(readbuf[2]);
                        needCount = 0;
                        while (needCount < length) {
                            needCount = needCount
                                    + inputStream.read(readbuf,
                                    needCount + 4, length - needCount);
                        }
                        if (length > 0) {
                            bytes = new byte[length + 4];
                            for (int i = 0; i < (length + 4); i++) {
                                bytes[i] = readbuf[i];
                            }
                        }
                    }
                    break;
                }
                case (byte) 0xA2: {
                    while (readbuf[0] != 0x22) {
                        readbuf = new byte[128];
                        int needCount = 0;
                        while (needCount < 1) {
                            needCount = needCount
                                    + inputStream.read(readbuf, needCount, 1
                                    - needCount);
                        }
                    }
                    if (readbuf[0] == 0x22) {
                        int needCount = 0;
                        while (needCount < 3) {
                            needCount = needCount
                                    + inputStream.read(readbuf, needCount + 1,
                                    3 - needCount);
                        }
                        int length = unsignedByte(readbuf[2]);
                        needCount = 0;
                        while (needCount < length) {
                            needCount = needCount
                                    + inputStream.read(readbuf,
                                    needCount + 4, length - needCount);
                        }
                        if (length > 0) {
                            bytes = new byte[length + 4];
                            for (int i = 0; i < (length + 4); i++) {
                                bytes[i] = readbuf[i];
                            }
                        }
                    }
                    break;
                }
                case (byte) 0xA4: {
                    while (readbuf[0] != 0x24) {
                        readbuf = new byte[128];
                        int needCount = 0;
                        while (needCount < 1) {
                            needCount = needCount
                                    + inputStream.read(readbuf, needCount, 1
                                    - needCount);
                        }
                    }
                    if (readbuf[0] == 0x24) {
                        int needCount = 0;
                        while (needCount < 3) {
                            needCount = needCount
                                    + inputStream.read(readbuf, needCount + 1,
                                    3 - needCount);
                        }
                        int length = unsignedByte(readbuf[2]);
                        needCount = 0;
                        while (needCount < length) {
                            needCount = needCount
                                    + inputStream.read(readbuf,
                                    needCount + 4, length - needCount);
                        }
                        if (length > 0) {
                            bytes = new byte[length + 4];
                            for (int i = 0; i < (length + 4); i++) {
                                bytes[i] = readbuf[i];
                            }
                        }
                    }
                    break;
                }
                case (byte) 0x83: {
                    while (readbuf[0] != 0x03) {
                        readbuf = new byte[128];
                        int needCount = 0;
                        while (needCount < 1) {
                            needCount = needCount
                                    + inputStream.read(readbuf, needCount, 1
                                    - needCount);
                        }
                    }
                    if (readbuf[0] == 0x03) {
                        int needCount = 0;
                        while (needCount < 3) {
                            needCount = needCount
                                    + inputStream.read(readbuf, needCount + 1,
                                    3 - needCount);
                        }
                        int length = unsignedByte(readbuf[2]);
                        needCount = 0;
                        while (needCount < length) {
                            needCount = needCount
                                    + inputStream.read(readbuf,
                                    needCount + 4, length - needCount);
                        }
                        if (length > 0) {
                            bytes = new byte[length + 4];
                            for (int i = 0; i < (length + 4); i++) {
                                bytes[i] = readbuf[i];
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            bt480Imp.errorMessage = "读取数据异常";
            Bluetooth.isSmokeConnect = false;
        }
        return bytes;
    }

    /**
     * With true, starts ReadLoopTask on a new thread if a socket exists. With false, raises
     * isReadClose, waits 500 ms, sends the stop command without reading a reply, and interrupts
     * and drops ReadThread and ReceiveThread.
     */
    public void SnapServiceValue(boolean bIsSend) throws InterruptedException {
        if (bIsSend) {
            if (Client != null) {
                isReadClose = false;

                //开启读取数据线程
                new Thread(new ReadLoopTask()).start();

            }
        } else {
            isReadClose = true;
            Thread.sleep(500);
            Log.i("TAG", "perform: Send=86000086");
            snapReadNoRec(Util.getHexBytes(Util.STOP_TRANSMISSION));
            if(readThread != null){
                readThread.interrupt();
                readThread = null;
            }
            if(receiveThread != null){
                receiveThread.interrupt();
                receiveThread = null;
            }
        }
    }

    /**
     * 发送并阻塞读取
     */
    public void snapReadAndRec() throws IOException {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.i("TAG", "perform: Send=A58E002B");
        outputStream.write(send, 0, send.length);
        outputStream.flush();
        int l = 0;
        while (!isReadClose) {
            l = 0;


            try {
                // Spins until a byte is available or the stop flag is raised.
                while (l == 0 && (isReadClose == false)) {
                    l = inputStream.available();
                }

                byte[] readbuf = new byte[256];
                while (readbuf[0] != 0x67 && (isReadClose == false)) {
                    readbuf = new byte[512];
                    int needCount = 0;
                    while (needCount < 1 && (isReadClose == false)) {
                        needCount = needCount + inputStream.read(readbuf, needCount, 1 - needCount);
                    }
                }
                if (readbuf[0] == 0x67) {
                    int needCount = 0;
                    while (needCount < 3 && (isReadClose == false)) {
                        needCount = needCount + inputStream.read(readbuf, needCount + 1, 3 - needCount);
                    }

                    int length = unsignedByte(readbuf[2]);

                    // Frames whose length byte is not 13 are dropped after their header. The next
                    // pass then scans for a new 0x67, and judgeCount is not reset.
                    if (length != 13) {
                        continue;
                    }

                    needCount = 0;
                    while (needCount < length && (isReadClose == false)) {
                        needCount = needCount
                                + inputStream.read(readbuf, needCount + 4,
                                length - needCount);
                    }

                    if (length > 0 && (isReadClose == false)) {

                        byte[] bytes = new byte[length + 4];
                        for (int i = 0; i < bytes.length; i++) {
                            bytes[i] = readbuf[i];
                        }

                        bt480Imp.DealTestData(bytes);

                    }
                    // Setting the watchdog count back to 0 keeps JudgeCountTask from stopping the
                    // transfer while frames keep arriving.
                    judgeCount = 0;
                }
            } catch (Exception e) {
                System.out.println("snapReadAndRec error:" + e.toString());
                Bluetooth.isSmokeConnect = false;
            }

        }
        System.out.println("退出数据读取循环");

    }

    /**
     * 发送不阻塞读取
     */
    public void snapReadNoRec(byte[] data) {
        try {
            Thread.sleep(200);
            outputStream.write(data, 0, data.length);
            outputStream.flush();

        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Thread body started by SnapServiceValue(true). It writes the start command and then reads
     * 17-byte frames that begin with 0x67 and carry a length of 13, handing each to DealTestData
     * until isReadClose is raised. Its try wraps the whole loop, so any exception ends the thread.
     */
    class ReadLoopTask implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(200);
                //开始写指令
                System.out.println("开启数据读取循环");
                Log.i("TAG", "perform: Send=A58E002B");
                outputStream.write(send, 0, send.length);
                outputStream.flush();
                int l = 0;
                while (!isReadClose) {
                    l = 0;


                    while (l == 0 && (isReadClose == false)) {
                        l = inputStream.available();

                    }


                    byte[] readbuf = new byte[256];
                    while (readbuf[0] != 0x67 && (isReadClose == false)) {
                        readbuf = new byte[512];
                        int needCount = 0;
                        while (needCount < 1 && (isReadClose == false)) {
                            needCount = needCount + inputStream.read(readbuf, needCount, 1 - needCount);
                        }
                    }
                    if (readbuf[0] == 0x67) {
                        int needCount = 0;
                        while (needCount < 3 && (isReadClose == false)) {
                            needCount = needCount + inputStream.read(readbuf, needCount + 1, 3 - needCount);
                        }

                        int length = unsignedByte(readbuf[2]);

                        if (length != 13) {
                            continue;
                        }

                        needCount = 0;
                        while (needCount < length && (isReadClose == false)) {
                            needCount = needCount
                                    + inputStream.read(readbuf, needCount + 4,
                                    length - needCount);
                        }

                        if (length > 0 && (isReadClose == false)) {

                            byte[] bytes = new byte[length + 4];
                            for (int i = 0; i < bytes.length; i++) {
                                bytes[i] = readbuf[i];
                            }

                            bt480Imp.DealTestData(bytes);

                        }
                        judgeCount = 0;
                    }

                }
            } catch (Exception e) {
                System.out.println("退出数据读取循环");
                e.printStackTrace();
            }


        }
    }

    /**
     * Resets the decoder, then, when connected, sends the stop command, resets the Util flags and
     * sets stop_trans. It cancels bTimer so that WarmupRunnable creates a new one, and starts that
     * runnable on its own thread. It returns without waiting.
     */
    public void initEquip() {

        if (bt480Imp != null) {
            bt480Imp.clear();
            bt480Imp.step = 0;
        }
        if (!Bluetooth.isSmokeConnect) {
            return;
        }
        snapReadNoRec(bt480Imp.perform(Util.STOP_TRANSMISSION));
        Log.i("TAG", "perform: Send=86000086");
        tiCount = 0;

        Util.Init();
        // Each TimedEvent tick sends the stop command while this flag stays set.
        Util.stop_trans = true;//停止事例
        startTimerEvent = true;
        if (bTimer != null) {
            bTimer.cancel();
            bTimer = null;
        }

        StartTempCheck();
    }

    public boolean startTimerEvent = false;

    /**
     * Raised by JudgeCountTask and set back to 0 by the reading loops on each 0x67 frame header
     * with length 13, and by stopTrans's watchdog reset.
     */
    public int judgeCount = 0;
    public boolean recNow = false;

    /**
     * 接收到数据的回调
     *
     * @param recData
     * @param dataLong
     */
    public void onDataReceived(byte[] recData, int dataLong) {
        bt480Imp.m_RecvBuf = recData;
        bt480Imp.m_LastIndex = dataLong;
        isChuli = bt480Imp.ReceiveData();
        if (isChuli && !bt480Imp.isturn) {
            isChuli = false;
            bt480Imp.DealTestData(bt480Imp.mReceSuss);
            Log.d("chuli", "chuli");

        }
    }

    public boolean A5Sended = false;

    /**
     * 连网 start trans 此方法停止state的指令
     */
    public void stopTrans() {


        try {
            if (!Bluetooth.isSmokeConnect) {

                return;
            }
            outputStream.write(Util.getHexBytes(Util.STOP_TRANSMISSION), 0, 4);
            startTimerEvent = false;
            Util.start_trans_final = false;
            isReadClose = true;
            if (judgeTimer != null) {
                judgeTimer.cancel();
                judgeTimer = null;
            }
            // The thread references are dropped without interrupt, so the next startMes creates a
            // new ReadThread and ReceiveThread.
            receiveThread = null;
            readThread = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 断开socket
     */
    public void exit() {
        Receiveing = false;
        m_IsTryToClosePort = true;
        Util.clear();
        if (bTimer != null) {
            bTimer.cancel();
            bTimer = null;
        }
        if (judgeTimer != null) {
            judgeTimer.cancel();
            judgeTimer = null;
        }
        if (getDataTime != null) {
            getDataTime.cancel();
            getDataTime = null;
        }
        returnStatus = _Return.enumfirst;

        isReadClose = true;
        if (Client != null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                Client.close();
            } catch (IOException e) {
                e.printStackTrace();
                bt480Imp.errorMessage = "断开失败";
            }
            Client = null;
            Bluetooth.socketSmoke = null;
        }
        m_IsTryToClosePort = true;
        if(readThread != null){
            readThread.interrupt();
            readThread = null;
        }
        if(receiveThread != null){
            receiveThread.interrupt();
            receiveThread = null;
        }
    }

    /**
     * Nothing is sent to the device. The hex string is turned into bytes and handed to the decoder
     * as if it had been received, and the result goes to isChuli. If getHexBytes gives null,
     * m_RecvBuf stays null when ReceiveData runs.
     */
    public void WriteMsg(String msg) {
        if (msg == null || bt480Imp == null) {
            return;
        }
        bt480Imp.m_RecvBuf = null;
        byte[] buffer = Util.getHexBytes(msg);
        if (buffer != null) {
            bt480Imp.m_RecvBuf = buffer;
            bt480Imp.m_LastIndex = buffer.length;
        }
        isChuli = bt480Imp.ReceiveData();


    }

    public boolean isNeedReSetWhite = false;
    /**
     * Guard that lets WhiteCheckRunnable start the check only once. stopMes clears it.
     */
    public boolean isReSetWhite = false;
    /**
     * Writes the first five bytes of the close-valve command and reads no reply. The reply stays
     * in the stream until the next SendAndReceive drains it.
     */
    public void closeValue() {
        if (outputStream != null) {
            try {
                outputStream.write(bt480Imp.perform(Util.CONTROL_VALUEClOSE), 0, 5);
                outputStream.flush();

            } catch (IOException e) {
                e.printStackTrace();
                bt480Imp.errorMessage = "写数据失败";
            }
        }
    }

}
