/*
 * Static helpers for mentions: a blank check, a char-by-char content comparison, and conversion
 * between UTF-16 offsets and counts in which each emoji match from findEmojis counts as one
 * character. shiftMentionIndices maps stored indices onto offsets in the text, and
 * emojiAdjustedLength maps the other way.
 */
package com.prividor.android.conversation;

import android.util.Log;

import com.prividor.android.api.Mention;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MentionUtils {

    private static final String TAG;

    static {
        TAG = "n";
    }

    /**
     * True for null, empty or all-whitespace input.
     */
    static boolean isBlank(CharSequence s) {
        int strLen;
        if (s == null || (strLen = s.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums each match's length minus one, so two matches of two chars each give 2.
     */
    private static int countEmojiExtra(String str) {
        int length=0;
        List<String> emojiList= findEmojis(str);
        for(int i=0;i<emojiList.size();i++){
            length+=emojiList.get(i).length()-1;//only the characters beyond the first of each emoji count as extra
            Log.d(TAG," i = "+i+"  length  ="+length);
        }
        return length;
    }

    /**
     * Equals the string length minus countEmojiExtra; a 7-char string with one two-char match
     * gives 6.
     */
    static int emojiAdjustedLength(String str) {
        int length=str.length();

        List<String> emojiList= findEmojis(str);
        for(String emoji:emojiList){
            length-=emoji.length();
            length+=1;//emoji is replaced by one character
            Log.d(TAG, "emoji found of length :" + emoji.length());
        }
        return length;
    }

    /**
     * Non-String pairs are compared char by char when their lengths match. When the lengths differ,
     * the sequences are not equal.
     */
    static boolean contentEquals(CharSequence cs1, CharSequence cs2) {
        if (cs1 == cs2)
            return true;
        if (cs1 == null || cs2 == null)
            return false;
        if (cs1 instanceof String && cs2 instanceof String)
            return cs1.equals(cs2);
        else
            return cs1.length() == cs2.length() && regionMatches(cs1, false, 0, cs2, 0, cs1.length());

    }

    /**
     * For each "@" in the message, a mention whose start plus the extra chars before that "@"
     * equals the "@" position has both indices moved by that amount. For example, with one
     * two-char emoji match before an "@" at 3, mention [2,5] becomes [3,6].
     */
    static void shiftMentionIndices(String message, List<Mention> mentions) {
        int index = message.indexOf("@");
        if (mentions == null) return;
        while (index != -1) {
            String preMessage = message.substring(0, index);
            int lengthMessage = countEmojiExtra(preMessage);
            // With no emoji before an "@", the stored indices already match the text and are left
            // alone.
            if(lengthMessage>0) {
                for (Mention mention : mentions) {
                    if (mention.getIndices() != null && mention.getIndices().length == 2) {
                        if (index == mention.getIndices()[0] + lengthMessage) {
                            // The array returned by getIndices is changed in place, so the
                            // caller's Mention objects carry the new values.
                            mention.getIndices()[0] = mention.getIndices()[0] + lengthMessage;
                            mention.getIndices()[1] = mention.getIndices()[1] + lengthMessage;
                            Log.d(TAG, "expanded index :" + index + " : length :" + (mention.getIndices()[0] + lengthMessage));
                        }
                    }
                }
            }
            // Searching from one past the last hit moves on to the next "@".
            index = index + 1;
            index = message.indexOf("@", index);
        }
    }

    /**
     * contentEquals always passes ignoreCase false, so in that path only exact char matches
     * succeed.
     */
    private static boolean regionMatches(CharSequence cs1, boolean ignoreCase,
                                          int toffset, CharSequence cs2, int ooffset,
                                          int len) {
        int o1 = toffset, o2 = ooffset;
        if ((cs1 instanceof String) && (cs2 instanceof String)) {
            return ((String)cs1).regionMatches(ignoreCase, toffset,
                    (String)cs2, ooffset, len);
        }
        while (len-- > 0) {
            char c1 = cs1.charAt(o1++);
            char c2 = cs2.charAt(o2++);
            if (c1 == c2) {
                continue;
            }
            if (ignoreCase) {
                // If characters don't match but case may be ignored,
                // try converting both characters to uppercase.
                // If the results match, then the comparison scan should
                // continue.
                char u1 = Character.toUpperCase(c1);
                char u2 = Character.toUpperCase(c2);
                if (u1 == u2) {
                    continue;
                }
                // Otherwise also compare the lowercase forms.
                if (Character.toLowerCase(c1) == Character.toLowerCase(c2)) {
                    continue;
                }
            }
            return false;
        }
        return true;
    }

    private static List<String> findEmojis(String str) {
        // Compiled anew on each call; matches are returned in text order.
        final Pattern p = Pattern.compile("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])");
        final List<String> emojis = new ArrayList<>();
        final Matcher m = p.matcher(str);
        while (m.find()) {
            emojis.add(m.group());
        }
        Log.d(TAG, " i = " + emojis.size());
        return emojis;
    }
}
