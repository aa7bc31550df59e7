// Stand-in for the Tencent MTA analytics SDK: plain, reports nothing; not the real SDK.
package com.tencent.stat;

public class StatConfig {

    public static void setDebugEnable(boolean debug) {
    }

    public static void setAutoExceptionCaught(boolean caught) {
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
    }
}
