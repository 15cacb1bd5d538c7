package com.qs.lib.printer;

public final class R {
    private R() {}

    public static final class string {
        public static final int str_printer_conn_normal = 2131755157;
        public static final int str_printer_error = 2131755158;
        public static final int str_printer_open_cover = 2131755159;
        public static final int str_printer_out_of_paper = 2131755160;
        public static final int str_printer_printmode_cpcl = 2131755161;
        public static final int str_printer_printmode_esc = 2131755162;
        public static final int str_printer_printmode_tsc = 2131755163;
        public static final int str_printer_state = 2131755164;

        private string() {}
    }
}
