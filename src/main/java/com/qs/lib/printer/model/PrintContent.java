/*
 * Collects printable rows in insertion order. content(String) builds a document with one row
 * holding one unstyled column, and row() with no argument appends an empty row.
 */
package com.qs.lib.printer.model;

import java.util.ArrayList;

/**
 * 打印内容
 */
public class PrintContent {
    public ArrayList<PrintRow> rows = new ArrayList<>();

    public static PrintContent content() {
        return new PrintContent();
    }

    public static PrintContent content(String content) {
        return content().row(PrintRow.row().column(PrintColumn.content(content)));
    }

    public PrintContent row() {
        row(PrintRow.row());
        return this;
    }

    public PrintContent row(PrintRow row) {
        rows.add(row);
        return this;
    }
}
