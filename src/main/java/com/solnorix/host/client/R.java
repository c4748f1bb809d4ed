package com.solnorix.host.client;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f08000b;
    }

    public static final class string {
        public static final int err_cannot_connect_server=0x7f06010e;
        public static final int err_cannot_connect_server_dns_error=0x7f06010f;
        public static final int err_connect_server_timeout_error=0x7f060110;
        public static final int err_internal_error=0x7f060111;
        public static final int err_server_internal_error=0x7f060113;
        public static final int err_unknown_error=0x7f060114;
    }
}
