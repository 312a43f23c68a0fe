/*
 * Mutable record of one mention: its talker, displayed text, start offset and length in chars.
 */
package com.prividor.android.conversation;

import com.prividor.android.api.MentionTalker;

public class MentionSpan {

    public MentionTalker talker;
    public int start;
    public String text;
    public int length;

    public MentionSpan() {
    }

    public void setTalker(MentionTalker talker) {
        this.talker = talker;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getStart() {
        return start;
    }

    public MentionTalker getTalker() {
        return talker;
    }

    public MentionSpan(MentionTalker talker, String text, int start) {
        this.talker = talker;
        this.start = start;
        this.text = text;
        // Length is taken from the text exactly as given, with no "@" added, unlike setText.
        this.length = text.length();
    }

    /**
     * Does not update length; insertMention sets it afterwards.
     */
    public void setText(String name) {
        this.text = "@" + name;
    }

    public String getText() {
        return text;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
