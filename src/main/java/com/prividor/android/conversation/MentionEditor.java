/*
 * Tracks @mentions typed into an EditText as MentionSpan objects, each holding a talker, the shown
 * text and its start offset in the field. insertMention replaces the partial "@name" before the
 * cursor with the chosen text. onTextChanged shifts or drops spans as the user edits.
 * underlineMentions checks each span against the current text, drops stale ones and re-underlines
 * the rest. getMentions turns the spans into API Mention objects with emoji-adjusted indices, and
 * restoreMentions does the reverse for a saved draft.
 */
package com.prividor.android.conversation;

import android.text.Editable;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.EditText;

import app.core.AppLogger;
import app.model2.Contact;

import com.prividor.android.api.Mention;
import com.prividor.android.api.MentionTalker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MentionEditor {

    public final EditText editText;
    /**
     * Kept in insertion order, not text order. Each span's start is a UTF-16 offset into editText
     * until refreshIndices rewrites it.
     */
    public List<MentionSpan> mentions;

    MentionEditor(EditText editText) {
        this.editText = editText;
        this.mentions = new ArrayList<>();
    }

    public void restoreMentions(List<Mention> mentions) {
        if (mentions == null || mentions.size() == 0) return;
        String message = editText.getText().toString();
        // Converts the saved emoji-adjusted indices into UTF-16 offsets in this text before they
        // are used for substring.
        MentionUtils.shiftMentionIndices(message, mentions);
        for (Mention mention : mentions) {
            MentionTalker mt = new MentionTalker(mention.getTalkerId());


            if (mention.getIndices() == null || mention.getIndices().length < 2) continue;

            int startIndex = mention.getIndices()[0];
            int endIndex = mention.getIndices()[1];

            // The end index is inclusive, hence the strict check and the +1 below. For example,
            // "hi @Ann" with indices [3,6] yields name "@Ann" with length 4.
            if (startIndex > -1 && endIndex < message.length()) {

                String name = message.substring(startIndex, endIndex + 1);

                MentionSpan mentionSpan = new MentionSpan(mt, name, startIndex);
                // A blank name ends the whole restore here, so later mentions are not added and
                // underlineMentions is not reached.
                if (!isValid(mentionSpan)) return;
                addMention(mentionSpan, startIndex);
            }
        }
        underlineMentions();
    }

    void clearMentions() {
        if (null != this.mentions) this.mentions.clear();
    }

    public void underlineMentions() {
        Editable text = editText.getEditableText();

        UnderlineSpan[] spans = text.getSpans(0, editText.getText().length(), UnderlineSpan.class);
        // Removes every underline in the field, including any not made by a mention, before
        // drawing fresh ones.
        for (UnderlineSpan span : spans) editText.getEditableText().removeSpan(span);

        if (mentions.isEmpty()) return;

        Iterator<MentionSpan> it = mentions.iterator();


        while (it.hasNext()) {
            MentionSpan mention = it.next();
            try {
                int start = mention.getStart();
                int end = mention.getStart() + mention.getLength();
                if (start >= 0 && end > 0) {
                    // A span survives only if the field still holds its exact text at its offsets;
                    // otherwise it is dropped from the list.
                    if (editText.length() >= end && MentionUtils.contentEquals(editText.getText().subSequence(start, end), mention.getText())) {
                        Editable editable = editText.getEditableText();
                        UnderlineSpan span = new UnderlineSpan();
                        // Starts one past the span so the "@" stays plain; a span at 3 of length 4
                        // underlines offsets 4 to 7.
                        editable.setSpan(span, start + 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        Log.d("Mentions", "index " + mention.getText());
                        it.remove();
                    }
                } else {
                    it.remove();
                }
            } catch (Exception ex) {
                AppLogger.logError("Mentions", "Mention removed due to exception" + mention.getText(), ex);
                it.remove();
            }
        }
    }

    public ArrayList<Mention> getMentions() {
        ArrayList<Mention> output = new ArrayList<>();
        if (editText != null) {
            // Rewrites each span's start in place to the emoji-adjusted count, so after this call
            // the starts no longer match editText offsets.
            refreshIndices();
            if (mentions != null && mentions.size() > 0) {
                for (MentionSpan mention : mentions) {
                    // end index is inclusive
                    output.add(new Mention(mention.getTalker(), mention.getStart(), mention.getStart() + MentionUtils.emojiAdjustedLength(mention.text) - 1));
                }
            }
        }
        return output;
    }

    public List<MentionSpan> getMentionSpans() {
        return mentions;
    }

    private boolean isValid(MentionSpan mention) {
        return mention != null && !MentionUtils.isBlank(mention.getText());
    }

    void insertMention(MentionSpan mention) {
        if (!isValid(mention)) return;
        mention.setLength(mention.getText().length());
        int position = editText.getSelectionEnd();
        String text = editText.getText().toString();
        // Only the "@" nearest before the cursor counts; with none, nothing is inserted.
        int at = text.substring(0, position).lastIndexOf("@");
        if (at == -1) return;

        // The cursor target lies after the inserted text and one following space. For example, "hi
        // @an" with the cursor at 6 and mention "@Ann" gives at 3, text "hi @Ann " and cursor 8.
        int end = at + mention.getText().length() + 1;

        editText.getText().delete(at, position);

        // text holds the content before the delete, so this checks the character that followed the
        // cursor. An existing space is reused instead of adding another, and end then lands just
        // past it.
        if ((text.length() > position) && (text.charAt(position) == ' ')) {
            editText.getText().insert(at, mention.getText());
        } else {
            editText.getText().insert(at, mention.getText() + " ");
        }

        editText.setSelection(end);

        addMention(mention, at);
        underlineMentions();
    }

    void addMention(MentionSpan mention, int start) {
        if (mention != null) {
            mention.setStart(start);
            mentions.add(mention);
        }
    }

    void onTextChanged(int start, int before, int count) {
        // A same-length replacement, or no change at all, keeps every offset as it is, so nothing
        // is shifted.
        if (mentions.isEmpty() || before == count) return;

        Iterator<MentionSpan> it = mentions.iterator();

        while (it.hasNext()) {
            MentionSpan mention = it.next();
            int mentionStart = mention.getStart();
            int mentionEnd = mention.getStart() + mention.getLength();
            int tempStart = start + count;

            // Spans at or after the edit move by the net size change; inserting 2 chars at 0 moves
            // a span at 3 to 5.
            if (start <= mentionStart) {
                mention.setStart(mentionStart + (count - before));
            } else if (tempStart > (mentionStart + 1) && tempStart < mentionEnd) {
                it.remove();
            }
        }
        underlineMentions();
    }

    void refreshIndices() {
        if (mentions.isEmpty()) return;
        for (MentionSpan mention : mentions) {
            // Counts the prefix before the span, so each emoji match two chars long lowers the
            // start by one.
            String subString = editText.getText().toString().substring(0, mention.getStart());
            int lengthOfSubString = MentionUtils.emojiAdjustedLength(subString);
            mention.setStart(lengthOfSubString);

        }
    }

    public void mentionUser(Contact employee, String shortName) {
        MentionSpan mentionSpan = new MentionSpan();
        // setText adds the leading "@", so shortName "Ann" becomes "@Ann".
        mentionSpan.setText(shortName);
        MentionTalker talker = new MentionTalker();
        talker.setId(employee.getCreatedAt());
        mentionSpan.setTalker(talker);
        insertMention(mentionSpan);
    }
}
