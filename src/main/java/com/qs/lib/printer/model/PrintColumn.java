/*
 * Holds one cell of printed text with its alignment and style flags. The static content() factory
 * and the setters each return the same object, so a caller can build and style a cell in one
 * chained expression.
 */
package com.qs.lib.printer.model;

/**
 * 打印列
 */
public class PrintColumn {
    public String content;//内容
    public int gravity;//0：左，1：中，2：右
    public boolean bold;//粗体
    public boolean underline;//下划线
    public boolean doublesize;//双倍高度

    /**
     * The style flags start as false and gravity starts as 0, so a bare column is unstyled and
     * uses gravity 0.
     */
    public PrintColumn(String content) {
        this.content = content;
    }

    public static PrintColumn content(String content) {
        return new PrintColumn(content);
    }

    public PrintColumn gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public PrintColumn bold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public PrintColumn underline(boolean underline) {
        this.underline = underline;
        return this;
    }

    public PrintColumn doublesize(boolean doublesize) {
        this.doublesize = doublesize;
        return this;
    }
}
