// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.database;

/** The unsent input of one conversation, keyed by (type, id). */
public class Draft {
    final String id;
    final Integer type;
    private final String content;
    private final byte[] extra;

    public Draft(String id, Integer type, String content, byte[] extra) {
        this.id = id;
        this.type = type;
        this.content = content;
        this.extra = extra;
    }

    public String getContent() {
        return content;
    }
}
