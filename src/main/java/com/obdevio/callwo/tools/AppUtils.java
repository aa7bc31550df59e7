package com.obdevio.callwo.tools;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Index letters for the contact list.
 */
public class AppUtils {

    /**
     * Upper-case initial of the text's first character: the letter itself for a Latin letter, the
     * pinyin initial for a Chinese character, "#" for anything else or no text.
     */
    public static String getFirstLetter(String text) {
        if (text == null || text.trim().length() == 0) {
            return "#";
        }
        char c = text.trim().charAt(0);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toUpperCase(c));
        }
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyin != null && pinyin.length > 0 && pinyin[0].length() > 0) {
            char initial = Character.toUpperCase(pinyin[0].charAt(0));
            if (initial >= 'A' && initial <= 'Z') {
                return String.valueOf(initial);
            }
        }
        return "#";
    }
}
