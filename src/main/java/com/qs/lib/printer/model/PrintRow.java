/*
 * Groups the columns of one printed line in insertion order; content(String) is shorthand for a
 * row holding a single unstyled column.
 */
package com.qs.lib.printer.model;

import java.util.ArrayList;

/**
 * 打印行
 */
public class PrintRow {
    public ArrayList<PrintColumn> columns = new ArrayList<>();

    public static PrintRow row() {
        return new PrintRow();
    }

    public static PrintRow content(String content) {
        return PrintRow.row().column(PrintColumn.content(content));
    }

    public PrintRow column(PrintColumn column) {
        columns.add(column);
        return this;
    }
}
