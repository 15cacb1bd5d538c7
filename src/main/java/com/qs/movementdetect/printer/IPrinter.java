/*
 * Base class for printers: it holds the context and the content to print, and leaves line width
 * and printing to subclasses. Its helpers cut text into fixed-length pieces and pad labels,
 * counting each character as two columns wide.
 */
package com.qs.movementdetect.printer;

import android.content.Context;

import com.qs.lib.printer.model.PrintContent;

/**
 * 定义打印机基类
 */
public abstract class IPrinter {
    protected Context mContext;
    protected PrintContent print_args;//传递用的打印参数
    public IPrinter(Context context) {
        this.mContext = context;
    }

    public abstract int line_width(int fontsize);
    public abstract boolean print(PrintContent printContent);

    /**
     * 将字符串依照字符长度均分
     */
    public String[] split(final String input, final int length) {
        // A null or empty input gives an empty array, so callers that loop over the pieces add no
        // rows.
        if (input == null || input.equals("")) {
            return new String[]{};
        }
        if (input.length() <= length)
            return new String[]{input};
        // The piece count rounds up: 10 characters with length 4 gives ceil(2.5)=3 pieces, and the
        // last piece holds 2 characters.
        String[] splits = new String[(int) Math.ceil(1f * input.length() / length)];
        int index = 0;
        for (int i = 0; i < input.length(); index++) {
            splits[index] = input.substring(i, Math.min(i + length, input.length()));
            i += length;
        }
        return splits;
    }

    // 宽度按双字节字符计算
    public String left(String value, int length) {
        int ll = value.length();
        // Pads to (length-ll)*2+ll characters, so each missing character becomes two spaces. For
        // example, "AB" with length 5 gives width 8, which adds 6 spaces after it.
        return String.format("%-" + ((length - ll) * 2 + ll) + "s", value);
    }

    public String right(String value, int length) {
        int ll = value.length();
        return String.format("%" + ((length - ll) * 2 + ll) + "s", value);
    }

    public String center(String value, int length) {
        // ll/2 units of room go to the left padding and the other ll - ll/2 to the right. Each
        // side is computed on the string already padded by the step before.
        int ll = length - value.length();
        value = left(value, value.length() + ll / 2);
        value = right(value, value.length() + ll - ll / 2);
        return value;
    }
}
