/*
 * Stand-in for the Gprinter SDK's CPCL command builder (the vendor jar is not served): each call
 * appends one CPCL text command line (ended by CR LF, text in GB18030) to the bytes that
 * getCommand() returns.
 */
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class CpclCommand {
    private static final Charset CHARSET = Charset.forName("GB18030");

    public enum ALIGNMENT {
        LEFT, CENTER, RIGHT
    }

    public enum TEXT_FONT {
        FONT_0(0);

        private final int font;

        TEXT_FONT(int font) {
            this.font = font;
        }
    }

    private final Vector<Byte> command = new Vector<>();

    /**
     * Starts a page: no offset, 200 dpi both ways, the page height in dots and the copies.
     */
    public void addInitializePrinter(int height, int quantity) {
        add("! 0 200 200 " + height + " " + quantity);
    }

    /** Alignment of the text commands that follow. */
    public void addJustification(ALIGNMENT alignment) {
        add(alignment.name());
    }

    public void addText(TEXT_FONT font, int x, int y, String text) {
        add("TEXT " + font.font + " 0 " + x + " " + y + " " + text);
    }

    public void addLine(int x0, int y0, int x1, int y1, int width) {
        add("LINE " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width);
    }

    public void addPrint() {
        add("PRINT");
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    private void add(String line) {
        for (byte b : (line + "\r\n").getBytes(CHARSET))
            command.add(b);
    }
}
