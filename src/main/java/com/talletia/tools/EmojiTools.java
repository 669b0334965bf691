/*
 * Replaces emoji code points in text with drawable images. A singleton builds its map once: the
 * keys are hex code point strings from a string-array resource, and the values are drawable ids
 * found by reflection. parse then walks the text one code point at a time, matching either a
 * single code point or a pair joined by an underscore. It attaches an ImageSpan over the UTF-16
 * chars of each match.
 */
package com.talletia.tools;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.talletia.Talletia.R;

import java.util.HashMap;

public final class EmojiTools {
    /**
     * Keys are lowercase hex without leading zeros, the form Integer.toHexString produces. A value
     * of 0 means the key is known but has no drawable.
     */
    private final HashMap<String, Integer> mEmojiMap = new HashMap<String, Integer>();
    private static EmojiTools sInstance = null;

    private EmojiTools(Context context) {
        // Parse emoji array.
        mEmojiMap.clear();
        String[] emojis = context.getResources().getStringArray(R.array.emoji_array);
        for (String emoji : emojis) {
            int resId = 0;
            try {
                try {
                    // Looks up the static field R.drawable.emoji_<key> by reflection; if no such
                    // field exists, resId stays 0 and the key is stored anyway.
                    String res = R.drawable.class.getDeclaredField("emoji_" + emoji).get(null)
                            .toString();
                    resId = Integer.parseInt(res);
                } catch (NoSuchFieldException e) {
                    // Not found.
                }

                mEmojiMap.put(emoji, resId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The map is built on the first call from that call's context; contexts passed on later calls
     * are not used.
     */
    public static EmojiTools getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EmojiTools(context);
        }
        return sInstance;
    }

    /**
     * start holds the UTF-16 index of code point i, because spans index chars rather than code
     * points. For example, in "a" followed by U+1F604, start is 1 at the emoji, and if "1f604" is
     * a key, the span covers chars 1 to 3.
     */
    public CharSequence parse(Context context, CharSequence src) {
        boolean found = false;
        SpannableString sp = new SpannableString(src);
        CharSequence ret = sp;
        int[] cpText = toCodePointArray(String.valueOf(src));
        int textLen = cpText.length;
        int start = 0;

        for (int i = 0; i < textLen; i++) {
            String hex = Integer.toHexString(cpText[i]);
            if (mEmojiMap.containsKey(hex)) {
                int emojiLen = Character.charCount(cpText[i]);
                found = true;
                int resId = mEmojiMap.get(hex);
                if (resId > 0) {
                    ImageSpan span = new ImageSpan(context, resId);
                    sp.setSpan(span, start, start + emojiLen,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                start += emojiLen;

                continue;
            } else if (i < textLen - 1) {
                // Emoji made of two code points.
                hex = hex + "_" + Integer.toHexString(cpText[i + 1]);
                // A pair such as 0x31 followed by 0x20e3 is looked up as "31_20e3"; on a match, i
                // also skips the second code point.
                if (mEmojiMap.containsKey(hex)) {
                    found = true;
                    int resId = mEmojiMap.get(hex);
                    int emojiLen = Character.charCount(cpText[i]) + Character.charCount(cpText[i + 1]);
                    MyLog.d("talletia", "found emoji object 222 " + hex + " " + resId);
                    if (resId > 0) {
                        ImageSpan span = new ImageSpan(context, resId);
                        sp.setSpan(span, start, start + emojiLen,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    start += emojiLen;
                    i += 1;
                    continue;
                }
            }

            start += Character.charCount(cpText[i]);
        }

        // Any match, even one without a drawable, returns the SpannableString; otherwise the
        // original src object is returned.
        if (!found) {
            ret = src;
        }

        return ret;
    }

    /**
     * An unpaired surrogate counts as one code point and advances one char, so the loop fills the
     * array exactly.
     */
    private int[] toCodePointArray(String str) {
        char[] ac = str.toCharArray();
        int len = ac.length;
        int[] cpArr = new int[Character.codePointCount(ac, 0, len)];
        int j = 0;

        for (int i = 0; i < len; j++) {
            int cp = Character.codePointAt(ac, i);
            cpArr[j] = cp;
            i += Character.charCount(cp);
        }

        return cpArr;
    }
}
