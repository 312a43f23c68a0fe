/*
 * Keeps the composer's recipient list and its editor text in step: each recipient appears as a
 * placeholder of its id padded with spaces, covered by an image span showing a chip with the
 * display name. Typed text sits between chips. Programmatic changes set the updating flag, rebuild
 * the whole text from the list and then place the cursor, and while the flag is set the watcher
 * callbacks return at once. User edits pass through beforeTextChanged, which records each chip the
 * edit touches, then afterTextChanged, which deletes what remains of those placeholders, drops
 * their recipients and notifies the listener.
 */
package com.prividor.android.compose;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.widget.RelativeLayout;

import com.prividor.android.R;

import java.util.List;

import app.core.AppLogger;
import app.core.util.Lists;
import app.model2.Contact;
import app.util.DisplayUtils;
import app.util.KeyboardUtils;

/**
 * A text change watcher which makes sure recipient spans are maintained and editable text is
 * separated from recipients by at least one space in composer.
 */
public class RecipientSpanManager implements TextWatcher {

    private static final String TAG = RecipientSpanManager.class.getSimpleName();

    /**
     * Pixels: lineSpacing goes between editor lines whenever recipients exist and, negated,
     * becomes each chip's base offset; chipOffset is the chips' vertical offset while typed text
     * sits at the cursor.
     */
    private final float lineSpacing, chipOffset;

    public interface RecipientsRemovedListener {

        void onRecipientsRemoved(List<Contact> users);
    }

    /**
     * Spans queued by beforeTextChanged and emptied by afterTextChanged.
     */
    private final List<ImageSpan> spansToRemove = Lists.newArrayList();

    /**
     * Its order matches the order of placeholders in the text; user deletions remove entries from
     * it directly.
     */
    private List<Contact> recipients;
    private final ComposeEditText editor;
    /**
     * True while this class rewrites the text itself, so the watcher callbacks don't take the
     * rewrite for user deletions.
     */
    private boolean updating;

    private boolean collapseWhenUnfocused;
    private boolean collapsed; // used by #getSelectedText to know whether we are in a valid state for operating on selections.
    private RecipientsRemovedListener listener;
    /**
     * Recipients whose chips the current edit hit; handed to the listener and then cleared, so a
     * listener that keeps the list must copy it.
     */
    private List<Contact> pendingRemovals = Lists.newArrayList();

    /**
     * Resource string with a leading space, used as a format pattern filled with the count of
     * recipients not shown when collapsed.
     */
    private final String moreLabel;

    /**
     * The caller's list is kept, not copied, so additions and removals here show up in it.
     */
    public RecipientSpanManager(List<Contact> recipients, ComposeEditText editor) {
        this.recipients = recipients;
        this.lineSpacing = DisplayUtils.dpToPx(6.0f);
        this.chipOffset = DisplayUtils.dpToPx(-3.0f);
        this.editor = editor;
        this.editor.addTextChangedListener(this);
        this.moreLabel = " " + editor.getContext().getString(R.string.composer_recipients_nMore);
    }

    /**
     * Sums placeholder lengths up to and including the recipient to get the position just past it;
     * ids 7 then 42 give " 7 " and " 42 ", so 42 ends at 3 + 4 = 7. An unknown id yields the full
     * length.
     */
    private int endOffsetOf(long articleId) {
        int offset = 0;
        for (Contact r : getRecipients()) {
            offset += placeholderFor(r).length();
            if (r.getId() == articleId) break;
        }
        return offset;
    }

    /**
     * Same sum, stopping before the recipient: with ids 7 and 42, 42 starts at 3; an unknown id
     * yields the full length.
     */
    private int startOffsetOf(long articleId) {
        int offset = 0;
        for (Contact r : getRecipients()) {
            String placeholder = placeholderFor(r);
            if (r.getId() == articleId) break;
            offset += placeholder.length();
        }
        return offset;
    }

    /**
     * Fills one line's width with chips, then a label for the rest. The first chip is always
     * added; each later chip only if room is left after the width used so far, also reserving the
     * label's width while more than one recipient remains. E.g. width 500, chips 200, label 80,
     * three recipients: the second fits with 20 to spare, the third leaves -100, so the label for
     * one is appended since 500 - 400 - 80 = 20 is not negative.
     */
    private void collapseRecipients() {
        AppLogger.logInfo(TAG, "Collapsing recipients");
        if (getRecipients().isEmpty()) {
            editor.setLineSpacing(0, 1);
        } else {
            editor.setLineSpacing(lineSpacing, 1);
        }
        editor.setText("");
        Editable editable = editor.getEditableText();
        final int editorWidth = editor.getWidth();
        int spaceUsed = 0;

        int numberRemaining = recipients.size();
        for (final Contact r : recipients) {
            String placeholder = placeholderFor(r);
            RecipientChipDrawable chip = createChip(r.getDisplayName());
            int chipWidth = chip.getIntrinsicWidth();
            chip.setBounds(0, 0, chipWidth, chip.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(chip, DynamicDrawableSpan.ALIGN_BASELINE);
            // numberRemaining still counts the current recipient, so when this chip is the one
            // that does not fit, the label includes it.
            String moreString = numberRemaining > 0 ? String.format(moreLabel, numberRemaining) : "";
            int moreStringWidth = Math.round(editor.getPaint().measureText(moreString));

            int spaceLeft = editorWidth - spaceUsed - chipWidth;
            if (numberRemaining > 1) {
                spaceLeft -= moreStringWidth;
            }
            if (spaceLeft > 0 || numberRemaining == recipients.size()) {
                int start = editable.length();
                int end = start + placeholder.length();
                editable.append(placeholder);
                editable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                numberRemaining--;
                spaceUsed += chipWidth;
            } else {
                if (editorWidth - spaceUsed - moreStringWidth >= 0) {
                    editable.append(moreString);
                } else {
                    // When even the label does not fit, one ellipsis character stands for the
                    // hidden recipients.
                    editable.append("\u2026");
                }
                // Set only when something was hidden; getSelectedText then reports no typed text.
                collapsed = true;
                break;
            }
        }
    }

    /**
     * Counts chips before the cursor; addRecipient uses the count as a list index so the new
     * recipient lands at the cursor's place among the chips. Zero when the cursor is at the start.
     */
    private int countSpansBeforeCursor() {
        int index = getEditText().getSelectionStart();
        if (index > 0) {
            Editable editable = getEditText().getText();
            ImageSpan[] spans = editable.getSpans(0, index - 1, ImageSpan.class);
            return spans.length;
        }
        return 0;
    }

    /**
     * Chips get chipOffset whenever typed text lies between the chips around the cursor, otherwise
     * none. The parent must be a RelativeLayout; it gets 12 pixels of top and bottom padding when
     * the editor wraps to exactly two lines, and none otherwise.
     */
    private void refreshChipLayout() {
        float verticalOffset = getSelectedText().isEmpty() ? 0 : chipOffset;
        Editable editable = editor.getEditableText();
        ImageSpan[] spans = editable.getSpans(0, editor.length(), ImageSpan.class);
        for (ImageSpan span : spans) {
            RecipientChipDrawable chip = (RecipientChipDrawable) span.getDrawable();
            chip.setVerticalOffset(verticalOffset);
        }
        RelativeLayout p = (RelativeLayout) editor.getParent();
        if (editor.getLineCount() == 2) {
            p.setPadding(0, 12, 0, 12);
        } else {
            p.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Clearing and appending fire the watcher, so every caller sets updating before calling this.
     */
    private void rebuildText() {
        if (collapseWhenUnfocused && !editor.hasFocus()) {
            collapseRecipients();
            return;
        }
        // Back in the full view, selections are valid again.
        collapsed = false;
        if (getRecipients().isEmpty()) {
            getEditText().setLineSpacing(0, 1);
        } else {
            getEditText().setLineSpacing(lineSpacing, 1);
        }
        getEditText().setText("");
        Editable editable = getEditText().getEditableText();
        for (Contact recipient : getRecipients()) {
            String placeholder = placeholderFor(recipient);
            RecipientChipDrawable chip = createChip(recipient.getDisplayName());
            // The span measures and draws the chip by these bounds, so they must be set before it
            // is used.
            chip.setBounds(0, 0, chip.getIntrinsicWidth(), chip.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(chip, DynamicDrawableSpan.ALIGN_BASELINE);
            int start = editable.length();
            int end = start + placeholder.length();
            editable.append(placeholder);
            // Exclusive at both ends, so text typed right at a chip's edge stays outside its span.
            editable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        refreshChipLayout();
    }

    /**
     * Linear search for the first index with this id, or -1.
     */
    public int indexOfRecipient(long contactId) {
        for (int i = 0; i < recipientCount(); i++) {
            if (getRecipients().get(i).getId() == contactId) return i;
        }
        return -1;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isUpdating()) {
            return;
        }
        Editable editable = getEditText().getText();
        // Copying and clearing the queue first means a re-entry of this watcher, caused by the
        // deletes below, finds nothing queued.
        ImageSpan[] queuedSpans = spansToRemove.toArray(new ImageSpan[0]);
        spansToRemove.clear();
        for (ImageSpan span : queuedSpans) {
            int start = editable.getSpanStart(span);
            int end = editable.getSpanEnd(span);
            editable.removeSpan(span);

            // The triggering edit removed only part of the placeholder; deleting the rest removes
            // the whole chip, e.g. one backspace at the end of " 42 " leaves " 42", deleted here.
            if (start != end) editable.delete(start, end);
        }

        if (pendingRemovals.size() > 0) {
            recipients.removeAll(pendingRemovals);
            // Line spacing drops to zero once no recipients remain, matching rebuildText.
            if (recipients.isEmpty()) {
                getEditText().setLineSpacing(0, 1);
            }
            if (listener != null) {
                listener.onRecipientsRemoved(pendingRemovals);
            }
            pendingRemovals.clear();
        }

        refreshChipLayout();
    }

    public void setCollapseWhenUnfocused(boolean collapseWhenUnfocused) {
        this.collapseWhenUnfocused = collapseWhenUnfocused;
    }

    /**
     * For any edit that removes or replaces characters, queues each chip sharing at least one of
     * them along with the recipient its placeholder names; the text is only changed later, in
     * afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (isUpdating()) {
            return;
        }

        if (count > 0) {
            int end = start + count;
            Editable editable = getEditText().getText();
            ImageSpan[] spans = editable.getSpans(start, end, ImageSpan.class);
            for (ImageSpan span : spans) {
                int start2 = editable.getSpanStart(span);
                int end2 = editable.getSpanEnd(span);

                if (start2 < end && end2 > start) {
                    spansToRemove.add(span);
                    // The recipient is found by parsing the id out of the span's current text.
                    Contact recipient = findRecipientByPlaceholder(editable.toString().substring(start2, end2));
                    if (recipient != null) pendingRemovals.add(recipient);
                }
            }
        }
    }

    public int recipientCount() {
        return getRecipients().size();
    }

    public List<Contact> getRecipients() {
        return recipients;
    }

    public ComposeEditText getEditText() {
        return editor;
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * Removes the first recipient with this id, rebuilds and puts the cursor where its placeholder
     * began; an unknown id only rebuilds.
     */
    public void removeRecipient(long contactId) {
        updating = true;

        int i = indexOfRecipient(contactId);
        int offset = -1;
        if (i >= 0) {
            offset = startOffsetOf(contactId);
            getRecipients().remove(i);
        }
        rebuildText();
        if (offset >= 0) {
            getEditText().setSelection(offset);
        }
        updating = false;
    }

    public void setRecipients(Iterable<Contact> recipients) {
        updating = true;
        this.recipients = Lists.newArrayList(recipients);
        rebuildText();
        updating = false;
    }

    /**
     * Trims the padding and parses the id; non-numeric text is logged and, like an id not in the
     * list, gives null so no recipient is removed.
     */
    private Contact findRecipientByPlaceholder(String placeholderText) {
        try {
            long id = Long.parseLong(placeholderText.trim());
            for (Contact recipient : recipients) {

                if (id == recipient.getId()) return recipient;
            }

        } catch (NumberFormatException e) {
            AppLogger.logError(TAG, "Invalid recipient placeholder: " + placeholderText, e);
        }
        return null;
    }

    /**
     * Returns the range of typed text around the cursor. A non-empty selection gives an empty
     * range at its start. Otherwise start is the latest chip end before the cursor and end the
     * earliest chip start after it; e.g. " 7 " + "ab" + " 42 " with the cursor at 4 gives 3 and 5,
     * the "ab".
     */
    public int[] getEditableSelection() {
        int selectionStart = getEditText().getSelectionStart();
        int selectionEnd = getEditText().getSelectionEnd();

        // if a selection exists, return an empty selection at its start.
        if (selectionStart != selectionEnd) {
            return new int[]{selectionStart, selectionStart};
        }

        // otherwise find the text between the chips around the cursor
        Editable editable = getEditText().getText();
        int end = editable.length();

        // chips before the cursor
        ImageSpan[] beforeSpans = editable.getSpans(0, selectionStart - 1, ImageSpan.class);

        // chips after the cursor
        ImageSpan[] afterSpans = editable.getSpans(selectionStart + 1, editable.length(), ImageSpan.class);

        int start = 0;
        if (beforeSpans.length > 0) {
            for (ImageSpan span : beforeSpans) {
                int spanEnd = editable.getSpanEnd(span);
                start = Math.max(start, spanEnd);
            }
        }

        if (afterSpans.length > 0) {
            for (ImageSpan span : afterSpans) {
                int spanStart = editable.getSpanStart(span);
                end = Math.min(end, spanStart);
            }
        }

        // Keeps the range from coming out reversed.
        if (end < start) end = start;
        return new int[]{start, end};
    }

    /**
     * Inserts at the index given by the chips before the cursor, rebuilds, and moves the cursor
     * just past the new chip; the length check skips that move when the text is shorter, as when
     * collapsed.
     */
    public void addRecipient(Contact contact) {
        updating = true;
        int offset = countSpansBeforeCursor();
        recipients.add(offset, contact);
        rebuildText();

        int end = endOffsetOf(contact.getId());
        if (end <= getEditText().length()) {
            getEditText().setSelection(end);
        }
        updating = false;
    }

    private static String padWithSpaces(String text) {
        return " " + text + " ";
    }

    /**
     * Empty while collapsed, since the text then holds a label rather than placeholders and typed
     * text.
     */
    public String getSelectedText() {
        if (collapsed) {
            return "";
        }
        int[] selection = getEditableSelection();
        return getEditText().getText().toString().substring(selection[0], selection[1]);
    }

    /**
     * Id 42 gives " 42 "; findRecipientByPlaceholder trims the spaces back off.
     */
    public static String placeholderFor(Contact recipient) {
        return padWithSpaces(String.valueOf(recipient.getId()));
    }

    /**
     * Rebuilds from the unchanged list with the watcher silenced.
     */
    public void refresh() {
        updating = true;
        rebuildText();
        updating = false;
    }

    /**
     * Replaces every recipient with this id, not only the first.
     */
    public void replaceRecipient(long articleId, Contact recipient) {
        for (int i = 0; i < recipients.size(); i++) {
            if (recipients.get(i).getId() == articleId) {
                replaceRecipientAt(i, recipient);
            }
        }
    }

    /**
     * Keeps the list position and puts the cursor at the start of the replaced placeholder; a
     * negative index does nothing.
     */
    public void replaceRecipientAt(int i, Contact recipient) {
        if (i < 0) return;
        updating = true;
        int offset = startOffsetOf(recipients.get(i).getId());
        recipients.remove(i);
        recipients.add(i, recipient);
        rebuildText();
        if (offset >= 0) {
            getEditText().setSelection(offset);
        }
        updating = false;
    }

    public void setListener(RecipientsRemovedListener listener) {
        this.listener = listener;
    }

    public void focusEditor() {
        focusEditorAndShowKeyboard(true);
    }

    public void focusEditorAndShowKeyboard(boolean showKeyboard) {
        getEditText().requestFocus();
        if (showKeyboard) KeyboardUtils.showKeyboard(getEditText());
    }

    /**
     * The editor's paint gives chip text the editor's font, and the negated line spacing becomes
     * the chip's base offset.
     */
    public RecipientChipDrawable createChip(String address) {
        return RecipientChipDrawable.create(address, getEditText().getPaint(), -lineSpacing);
    }


}
