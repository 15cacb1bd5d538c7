/*
 * Parses the meter's frames in two ways. SendAndReceive writes a command and blocks on the stream
 * until the reply whose header equals repRxd arrives. ReceiveData instead cuts a finished frame
 * from the front of m_RecvBuf, which the caller fills and counts in m_LastIndex. DealData turns
 * command replies into Util step flags and returnStatus, and DealTestData turns 0x67 payloads into
 * Util readings and running maxima. repRxd must be set before calling SendAndReceive.
 */
package com.lorlanor.avl480btlibrary;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The meter's frames. A frame is a header byte, one more byte, a length byte at index 2, that many
 * payload bytes from index 3 and an XOR check byte last, so it is length + 4 bytes long. A reply's
 * header is its command byte minus 0x80; 0x67 frames carry the readings while measuring. Values of
 * two bytes are little-endian.
 */
public class Bt480Imp {
    public int repRxd;//期望的应答帧头
    public int step;
    public int con;
    public String errorMessage;
    /**
     * Only read here: ReceiveData neither shifts out a taken frame nor lowers m_LastIndex.
     */
    public byte[] m_RecvBuf;
    public int m_LastIndex;
    public byte[] mReceSuss;//完整的一帧
    public boolean isturn;//已由DealData处理
    public byte[] mReceData;//测量数据
    public float lastKMax;
    public float lastNMax;
    public int Data20;
    public int Data21;
    public List<byte[]> maopao = new ArrayList<>();

    public byte[] perform(String command) {
        return Util.getHexBytes(command);
    }

    public void clear() {
        lastKMax = 0;
        lastNMax = 0;
        Data20 = 0;
        Data21 = 0;
        mReceData = null;
        maopao.clear();
    }

    /**
     * Sends a command and returns the first whole frame whose header is repRxd; bytes before it are
     * dropped. Null when the streams fail.
     */
    public byte[] SendAndReceive(InputStream inputStream, OutputStream outputStream, byte[] data) {
        try {
            while (inputStream.available() > 0) {
                // Drains bytes already waiting, so a stale reply is not read as the answer to this
                // command.
                inputStream.read(new byte[inputStream.available()]);
            }
            outputStream.write(data, 0, data.length);
            outputStream.flush();
            DataInputStream in = new DataInputStream(inputStream);
            // Room for the largest frame: a length byte of 255 gives 259 bytes.
            byte[] frame = new byte[260];
            do {
                // readByte blocks, and at end of stream it throws EOFException, which the catch
                // turns into null.
                frame[0] = in.readByte();
            } while (frame[0] != (byte) repRxd);
            // Reads indexes 1 to 3, then the rest. Index 3 is the check byte when the length is 0,
            // and a length of 2 reads 6 bytes in all.
            in.readFully(frame, 1, 3);
            in.readFully(frame, 4, frame[2] & 0xFF);
            // Trims to length + 4, using the unsigned length: a length byte of 0x0A returns 14
            // bytes.
            return Arrays.copyOf(frame, (frame[2] & 0xFF) + 4);
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = "读取数据异常";
            return null;
        }
    }

    /**
     * Takes the frame at the start of m_RecvBuf when all of it is there. Command replies go to
     * DealData at once (isturn); a 0x67 frame is left in mReceSuss for DealTestData.
     */
    public boolean ReceiveData() {
        // Needs the length byte and then the whole frame: with m_RecvBuf[2] = 10 it waits for
        // m_LastIndex to reach 14.
        if (m_LastIndex < 4 || m_LastIndex < (m_RecvBuf[2] & 0xFF) + 4) {
            return false;
        }
        mReceSuss = Arrays.copyOf(m_RecvBuf, (m_RecvBuf[2] & 0xFF) + 4);
        isturn = mReceSuss[0] != 0x67;
        if (isturn) {
            DealData(mReceSuss);
        }
        return true;
    }

    /**
     * Each reply clears the Util flag that TimedEvent sends until it is answered; the white check
     * goes on from the fan to the filter and the white level.
     */
    public void DealData(byte[] data) {
        switch (data[0]) {
            case 0x06://停止传送数据
                Util.stop_trans = false;
                break;
            case 0x07://气室温度
                // Payload bytes 0–1, cast to short so that a value with the top bit set reads as
                // negative; 0x48 0x00 gives 72.
                Util.CurrTemp = (short) word(data, 3);
                // Only a value above 70 counts: 71 ends the heat phase, 70 does not.
                Util.warmupok = Util.CurrTemp > 70;
                if (Util.warmupok) {
                    Util.start_trans = false;
                    Bt480Bluetooth.returnStatus = _Return.enumEndHeal;
                }
                break;
            case 0x08://风扇开启
                // Acts only while the fan request is pending, so a repeated 0x08 reply does not
                // restart the filter step.
                if (Util.controlFan_on) {
                    Util.controlFan_on = false;
                    Util.set_Filter = true;
                }
                break;
            case 0x24://滤波器设置
                Util.set_Filter = false;
                Util.set_WhiteLevel = true;
                break;
            case 0x22://白板级别调整
                Util.set_WhiteLevel = false;
                Bt480Bluetooth.returnStatus = _Return.enumEndWhiteCheck;
                break;
        }
    }

    /**
     * 0x67 frame, payload: N x100 at 2, K x100 at 4, ambient and chamber temperature (signed, °C)
     * at 6 and 8. KMax and Nmax are the highest since clearKMax.
     */
    public void DealTestData(byte[] data) {
        mReceData = Arrays.copyOfRange(data, 3, 3 + (data[2] & 0xFF));
        // Indexes are payload offsets, so N sits at data[5..6]; 0x2C 0x01 is 300, giving 3.00.
        Util.N = word(mReceData, 2) / 100f;
        Util.K = word(mReceData, 4) / 100f;
        // The short cast makes temperatures signed: 0xF6 0xFF gives −10.
        Util.enviroTemp = (short) word(mReceData, 6);
        Util.CurrTemp = (short) word(mReceData, 8);
        Util.warmupok = Util.CurrTemp > 70;
        // The maxima go back to 0 only in clear(), so between clears they never fall.
        lastNMax = Math.max(lastNMax, Util.N);
        lastKMax = Math.max(lastKMax, Util.K);
        Util.Nmax = lastNMax;
        Util.KMax = lastKMax;
    }

    /**
     * Unsigned little-endian word at i and i+1: 0x34 0x12 gives 4660. An i+1 past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int word(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }
}
