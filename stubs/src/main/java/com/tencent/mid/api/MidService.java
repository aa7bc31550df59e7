// Stand-in for the Tencent MID service of the MTA analytics SDK: plain, does nothing; not the real SDK.
package com.tencent.mid.api;

public class MidService {

    public static void enableDebug(boolean debug) {
    }
}
