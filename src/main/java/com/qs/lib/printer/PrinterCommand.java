/*
 * Lists the three printer command languages a caller can choose between.
 */
package com.qs.lib.printer;

public enum PrinterCommand {
    ESC, TSC, CPCL
}
