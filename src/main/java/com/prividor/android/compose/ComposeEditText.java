package com.prividor.android.compose;

import android.content.Context;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * Text field holding recipient chips as ImageSpans. It keeps the cursor out of chips and reports
 * Go presses and cursor moves to one listener.
 */
public class ComposeEditText extends EditText {
    private SelectionListener selectionListener;

    public ComposeEditText(Context context) {
        super(context);
    }

    public ComposeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComposeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only this constructor sets the input type. The other two keep the type from XML or the
        // default.
        this.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME
                | EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
                | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // super runs first, so the imeOptions it fills in are overwritten below.
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Show a Go action on the soft keyboard instead of enter
        outAttrs.imeOptions = EditorInfo.IME_ACTION_GO;
        return conn;

    }

    @Override
    public void onEditorAction(int actionCode) {
        // The Go action notifies the listener
        if (actionCode == EditorInfo.IME_ACTION_GO) {
            if (selectionListener != null) {
                selectionListener.onDone();
            }
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd){
        super.onSelectionChanged(selStart, selEnd);

        int[] newSelection = adjustSelectionForImageSpans(selStart, selEnd);
        if (newSelection != null) {
            // setSelection triggers this method again. The collapsed cursor sits on a chip edge,
            // so the second pass finds nothing to adjust and reports the move.
            setSelection(newSelection[0], newSelection[1]);
        } else if (selectionListener != null){
            selectionListener.onCursorMoved(selStart, selEnd);
        }
    }

    /**
     * Adjusts the selection indexes to prevent selections that split apart a chip
     * Prevents the cursor or highlighting from reaching inside a chip
     * @param selStart start of the current selection
     * @param selEnd end of the current selection
     * @return a collapsed selection at the end of the chip, null if no adjustments
     *  made
     */
    private int[] adjustSelectionForImageSpans(int selStart, int selEnd) {
        ImageSpan[] chips = getEditableText().getSpans(selStart, selEnd, ImageSpan.class);
        for (ImageSpan chip : chips) {
            int chipStart = getEditableText().getSpanStart(chip);
            int chipEnd = getEditableText().getSpanEnd(chip);
            // The comparisons are strict, so either chip edge is allowed. For example, with a chip
            // at 4..10 a cursor at 7 moves to 10, while 4 or 10 stays. Only the first chip found
            // is handled.
            if (selStart > chipStart && selStart < chipEnd ||
                selEnd > chipStart && selEnd < chipEnd ) {
                selStart = chipEnd;
                selEnd = chipEnd;
                return new int[]{selStart, selEnd};
            }
        }
        return null;
    }

    public void setSelectionListener(SelectionListener listener){
        selectionListener = listener;
    }

    public interface SelectionListener{
        void onDone();
        void onCursorMoved(int selStart, int selEnd);
    }
}
