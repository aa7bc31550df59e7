// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.imkit.model;

public class Emoji {
    private final int code;

    public Emoji(int code) {
        this.code = code;
    }

    /** The emoji's Unicode code point. */
    public int getCode() {
        return code;
    }
}
