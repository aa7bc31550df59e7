// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.imkit.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.rong.imkit.model.Emoji;

public class AndroidEmoji {

    private static final int[] CODES = {
            0x1F604, 0x1F603, 0x1F600, 0x1F60A, 0x263A, 0x1F609, 0x1F60D, 0x1F618, 0x1F61A, 0x1F617,
            0x1F619, 0x1F61C, 0x1F61D, 0x1F61B, 0x1F633, 0x1F601, 0x1F614, 0x1F60C, 0x1F612, 0x1F61E
    };

    private static final List<Emoji> EMOJIS;

    static {
        List<Emoji> list = new ArrayList<>();
        for (int code : CODES)
            list.add(new Emoji(code));
        EMOJIS = Collections.unmodifiableList(list);
    }

    public static List<Emoji> getEmojiList() {
        return EMOJIS;
    }

    /** The system fonts draw emoji themselves, so the text stays as given. */
    public static CharSequence ensure(String input) {
        return input;
    }
}
