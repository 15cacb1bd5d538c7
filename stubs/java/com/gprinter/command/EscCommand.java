/*
 * Stand-in for the Gprinter SDK's ESC/POS command builder (the vendor jar is not served): each
 * call appends its ESC/POS bytes (text in GB18030) to the bytes that getCommand() returns.
 */
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {
    private static final Charset CHARSET = Charset.forName("GB18030");
    private static final byte ESC = 0x1B;
    private static final byte FS = 0x1C;

    public enum ENABLE {
        OFF, ON
    }

    public enum FONT {
        FONTA
    }

    public enum JUSTIFICATION {
        LEFT, CENTER, RIGHT
    }

    private final Vector<Byte> command = new Vector<>();

    /** ESC @ */
    public void addInitializePrinter() {
        add(ESC, (byte) '@');
    }

    /** ESC d n: prints the buffer and feeds n lines. */
    public void addPrintAndFeedLines(byte lines) {
        add(ESC, (byte) 'd', lines);
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public void addSelectJustification(JUSTIFICATION justification) {
        add(ESC, (byte) 'a', (byte) justification.ordinal());
    }

    /**
     * ESC ! n for single-byte characters (font B bit 0 — font A leaves it clear — bold bit 3,
     * double height bit 4, double width bit 5, underline bit 7) and FS ! n for Chinese characters
     * (double width bit 2, double height bit 3, underline bit 7).
     */
    public void addSelectPrintModes(FONT font, ENABLE bold, ENABLE doubleHeight, ENABLE doubleWidth, ENABLE underline) {
        int n = (bold == ENABLE.ON ? 0x08 : 0) | (doubleHeight == ENABLE.ON ? 0x10 : 0)
                | (doubleWidth == ENABLE.ON ? 0x20 : 0) | (underline == ENABLE.ON ? 0x80 : 0);
        add(ESC, (byte) '!', (byte) n);
        int m = (doubleWidth == ENABLE.ON ? 0x04 : 0) | (doubleHeight == ENABLE.ON ? 0x08 : 0)
                | (underline == ENABLE.ON ? 0x80 : 0);
        add(FS, (byte) '!', (byte) m);
    }

    public void addText(String text) {
        add(text.getBytes(CHARSET));
    }

    /**
     * ESC p m t1 t2: a pulse on the cash drawer pin (m 1 for pin 5), on for t1 x 2 ms and off
     * for t2 x 2 ms.
     */
    public void addGeneratePlus(LabelCommand.FOOT foot, byte onTime, byte offTime) {
        add(ESC, (byte) 'p', (byte) foot.pin, onTime, offTime);
    }

    /** Raw bytes, as given. */
    public void addUserCommand(byte[] bytes) {
        add(bytes);
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    private void add(byte... bytes) {
        for (byte b : bytes)
            command.add(b);
    }
}
