// Stand-in for the Tencent MTA analytics SDK: plain, reports nothing; not the real SDK.
package com.tencent.stat;

public enum StatReportStrategy {
    APP_LAUNCH
}
