/*
 * Holds the library's shared global state and helpers: static flags for pending commands and
 * device status, the latest measured and calibration values, hex command strings, and byte-to-hex
 * conversion. Commands are written as hex text and turned into bytes by getHexBytes or
 * bt480Imp.perform before sending, as WarmupRunnable and WhiteCheckRunnable do. Every field is
 * static, so all instances and threads read and write the same values.
 */
package com.lorlanor.avl480btlibrary;

import java.math.BigDecimal;

public class Util {
    public static boolean controlFan_on = false;//风扇打开
    public static boolean controlFan_auto = false;
    public static boolean controlValue_open = false;//阀门打开
    public static boolean controlValue_close = false;//阀门关闭
    public static boolean closeValved = false;//关闭阀门
    public static boolean openValved = false;//打开阀门
    public static boolean stop_trans = false;//停止传送数据
    public static boolean request_status = false;//请求设备状态
    public static boolean start_trans = false;//开启传送数据
    public static boolean start_trans_once = false;
    public static boolean start_trans_final = false;//开启连续传送数据
    public static boolean wait_time = false;
    public static boolean show_data = false;
    public static boolean set_Filter = false;
    public static boolean set_WhiteLevel = false;
    public static int enviroTemp = 0;//环境温度
    public static int CurrTemp = 0;//当前温度
    /**
     * WarmupRunnable clears this before warm-up and polls it once a second; a true value ends the
     * warm-up loop.
     */
    public static boolean warmupok = false;
    public static int conectCount = 0;
    public static float N = 0;//数据
    public static int InletTemp = 0;
    public static float K = 0;
    public static float V_Opac = 0;
    public static float V_Opac_S = 0;
    public static float Nmax = 0;//数据
    public static float KMax = 0;//数据
    public static float KMaxLaw = 0;//数据
    public static float KOffical = 0;//数据
    public static float NOffical = 0;//数据
    public static float U_RF_WL = 0;//校准电压
    public static float U_RC_WL = 0;//校准电压
    public static float U_RF_ON = 0;//校准电压
    public static float U_RC_ON = 0;//校准电压
    public static float U_RF_OFF = 0;//校准电压
    public static float U_RC_OFF = 0;//校准电压
    public static boolean ServiceIsOpen = false;//是否在传送数据
    public final static String START_TRANSMISSION = "85000085";//开启传送数据
    public final static String STOP_TRANSMISSION = "86000086";//停止传送数据
    public final static String REQUEST_STATUS = "83000083";//请求设备状态
    public final static  String SET_FILTER = "A41003012E0E96";
    public final static  String SET_WHITELEVEL= "A20400A6";
    public final static String RESET_WHITELEVEL = "A30200A1";
    public final static String START_TRANSMISSION_FINAL = "A58E002B";//开始传送数据（最终）
    public static String RESET_ABSORPTION_MAX = "A60200A4";//重置浓度最大值
    public final static String CONTROL_FANON = "8886017E71";//风扇启动
    public final static String CONTROL_FANAUTO_VALVEOPEN = "880001B43D";//风扇自动启动，阀门开启
    public final static String CONTROL_VALUEOPEN = "888601B6B9";//阀门开启
    public final static String CONTROL_VALUEClOSE = "8886013639";//阀门关闭
    /**
     * CONTROL_FANAUTO and CONTROL_ABONVALUECLOSE hold the same string, so both send identical
     * bytes.
     */
    public static final String  CONTROL_FANAUTO = "8886017679";
    public static final String CONTROL_ABONVALUECLOSE = "8886017679";
    public final static String TIMER_QUERY_TEMPERATURE = "87000087";
    public final static  String CONTROL_PREWHITE_CHECK = "880B013CBE";//预白检
    public final static String CONTROL_PRETEMP_CHECK = "88050134B8";


    /**
     * 等待至发送指令结束
     */
    public static boolean isWait = true;

    /**
     * Sets stop_trans and clears the other command flags; unlike InitStatus, it also clears
     * openValved and closeValved.
     */
    public static void Init() {
        stop_trans = true;//停止传送数据
        request_status = false;//请求设备状态
        controlValue_close = false;
        start_trans = false;//开启传送数据
        wait_time = false;
        controlFan_on = false;
        set_Filter = false;
        set_WhiteLevel = false;
        controlFan_auto = false;
        controlValue_open = false;
        start_trans_final = false;
        show_data = false;
        start_trans_once = false;
        openValved = false;
        closeValved = false;
    }

    /**
     * Makes the same resets as Init except for openValved and closeValved, which keep their
     * values.
     */
    public  static void InitStatus(){
        stop_trans = true;//停止传送数据
        request_status = false;//请求设备状态
        controlValue_close = false;
        start_trans = false;//开启传送数据
        wait_time = false;
        controlFan_on = false;
        set_Filter = false;
        set_WhiteLevel = false;
        controlFan_auto = false;
        controlValue_open = false;
        start_trans_final = false;
        show_data = false;
        start_trans_once = false;
    }

    /**
     * Converts the first len bytes to uppercase hex, two digits each; len must not exceed
     * src.length. Example: {0x0A, (byte) 0xFF} with len 2 gives "0AFF".
     */
    public static String bytesToHexString(byte[] src, int len) {
        String returnStr = "";
        for (int i = 0; i < len; i++) {
            // Masking drops sign extension, so byte -1 becomes 255 and prints as ff, not ffffffff.
            int v = src[i] & 0xFF;
            String temp = Integer.toHexString(v);
            // Pads single digits, so 0x0A gives 0a rather than a.
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            returnStr += temp.toUpperCase();
        }

        return returnStr;
    }

    //16进制字符到byte[]的转换
    public static byte[] getHexBytes(String hexString) {
        // Reads two characters per byte; an odd-length string drops its last character, and a
        // non-hex pair throws NumberFormatException. Example: "0AFF" gives {10, -1}.
        int len = hexString.length() / 2;
        //char型变量转换成字节型
        char[] hexChars = hexString.toCharArray();
        //字节型变量声明
        byte[] d = new byte[len];
        //字符串转字节
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            d[i] = (byte) (Integer.parseInt("" + hexChars[pos] + hexChars[pos + 1], 16));
        }
        return d;
    }

    /**
     * Resets the live readings and maxima; V_Opac, V_Opac_S, KMaxLaw, NOffical, InletTemp and the
     * calibration voltages keep their values.
     */
    public static void clear() {
        N = 0;
        Nmax = 0;//数据
        K = 0;
        KMax = 0;//数据
        enviroTemp = 0;//环境温度
        CurrTemp = 0;//当前温度
        KOffical = 0;
    }

    //按len位小数四舍五入，失败时返回原值
    public static float decimalRound(float value, int len) {
        float result = value;
        try {
            // new BigDecimal(float) takes the float's exact binary value, so 1.25f rounded to one
            // place gives 1.3, but a decimal that a float stores slightly low can round down; NaN
            // or infinity throws here, and the input is returned unchanged.
            BigDecimal b = new BigDecimal(value);
            result = b.setScale(len, BigDecimal.ROUND_HALF_UP).floatValue();
        } catch (Exception e) {

        }
        return result;
    }

}
