/*
 * Stand-in for the Gprinter SDK's TSPL label command builder (the vendor jar is not served):
 * each call appends one TSPL command line (ended by CR LF, text in GB18030) to the bytes that
 * getCommand() returns. Sizes and positions are in dots.
 */
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class LabelCommand {
    private static final Charset CHARSET = Charset.forName("GB18030");

    public enum DIRECTION {
        FORWARD, BACKWARD
    }

    public enum MIRROR {
        NORMAL, MIRROR
    }

    public enum RESPONSE_MODE {
        OFF, ON
    }

    public enum FONTTYPE {
        SIMPLIFIED_CHINESE("TSS24.BF2");

        private final String name;

        FONTTYPE(String name) {
            this.name = name;
        }
    }

    public enum ROTATION {
        ROTATION_0(0);

        private final int degrees;

        ROTATION(int degrees) {
            this.degrees = degrees;
        }
    }

    public enum FONTMUL {
        MUL_1(1);

        private final int times;

        FONTMUL(int times) {
            this.times = times;
        }
    }

    /** Cash drawer pin. */
    public enum FOOT {
        F5(1);

        final int pin;

        FOOT(int pin) {
            this.pin = pin;
        }
    }

    private final Vector<Byte> command = new Vector<>();

    public void addSize(int width, int height) {
        // Width and height are sent in dots; the Gprinter SDK's addSize sends the same numbers as
        // millimetres.
        add("SIZE " + width + " dot," + height + " dot");
    }

    public void addGap(int gap) {
        // The gap is sent in dots; the Gprinter SDK sends it in millimetres.
        add("GAP " + gap + " dot,0 dot");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        add("DIRECTION " + direction.ordinal() + "," + mirror.ordinal());
    }

    /** Whether the printer answers with its status after each job. */
    public void addQueryPrinterStatus(RESPONSE_MODE mode) {
        add("SET RESPONSE " + mode.name());
    }

    public void addReference(int x, int y) {
        add("REFERENCE " + x + "," + y);
    }

    public void addTear(EscCommand.ENABLE enable) {
        add("SET TEAR " + enable.name());
    }

    public void addCls() {
        add("CLS");
    }

    /** A double quote in the text is sent as \["]. */
    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xScale, FONTMUL yScale, String text) {
        add("TEXT " + x + "," + y + ",\"" + font.name + "\"," + rotation.degrees + "," + xScale.times + ","
                + yScale.times + ",\"" + text.replace("\"", "\\[\"]") + "\"");
    }

    public void addPrint(int sets, int copies) {
        add("PRINT " + sets + "," + copies);
    }

    public void addSound(int level, int interval) {
        add("SOUND " + level + "," + interval);
    }

    public void addCashdrwer(FOOT foot, int onTime, int offTime) {
        add("CASHDRAWER " + foot.pin + "," + onTime + "," + offTime);
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    private void add(String line) {
        for (byte b : (line + "\r\n").getBytes(CHARSET))
            command.add(b);
    }
}
