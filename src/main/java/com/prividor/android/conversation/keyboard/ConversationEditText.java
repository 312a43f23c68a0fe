/*
 * An EditText that lets the keyboard commit rich content such as images, but accepts it only when
 * its description matches one of the MIME types set through setImgTypeString, and hands accepted
 * content to the registered listener. The type list starts empty, so all committed content is
 * rejected until types are set. The list is advertised to the keyboard when an input connection is
 * created and rechecked on each commit. It also posts an EditTextBackKeyEvent on the account event
 * bus whenever the back key reaches it before the keyboard does.
 */
package com.prividor.android.conversation.keyboard;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import app.core.AccountManager;
import app.model.EditTextBackKeyEvent;

public class ConversationEditText extends EditText {

    private ContentCommitListener mediaInputCallback;
    private String[] mimeTypes = new String[]{};

    public ConversationEditText(final Context context) {
        super(context);
    }

    public ConversationEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConversationEditText(final Context context, final AttributeSet attrs, final int defStyleAttr,
                                final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo editorInfo) {
        final InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
        // Tells the keyboard which content types this field takes; a later setImgTypeString change
        // is only advertised on the next input connection.
        androidx.core.view.inputmethod.EditorInfoCompat.setContentMimeTypes(editorInfo, mimeTypes);

        return androidx.core.view.inputmethod.InputConnectionCompat.createWrapper(inputConnection, editorInfo, new androidx.core.view.inputmethod.InputConnectionCompat.OnCommitContentListener() {
            @Override
            public boolean onCommitContent(final androidx.core.view.inputmethod.InputContentInfoCompat inputContentInfo, int flags, final Bundle opts) {
                // On API 25 and newer, when the keyboard grants temporary read access, the
                // permission is requested before the content is used, and any failure rejects the
                // content.
                if (androidx.core.os.BuildCompat.isAtLeastNMR1() && (flags & androidx.core.view.inputmethod.InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                    try {
                        inputContentInfo.requestPermission();
                    } catch (Exception e) {
                        return false;
                    }
                }

                //Only allow certain types to be interpreted.
                boolean hasMime = false;
                // Example: with types image/png and image/gif, a GIF matches the second entry and
                // is accepted; a JPEG matches nothing and false is returned.
                for (String mt : mimeTypes) {
                    if (inputContentInfo.getDescription().hasMimeType(mt)) {
                        hasMime = true;
                        break;
                    }
                }
                if (!hasMime) {
                    return false;
                }

                // Content that passes the type filter is reported as handled even when no listener
                // is set.
                if (mediaInputCallback != null) {
                    mediaInputCallback.onCommitContent(inputContentInfo, flags, opts);
                }
                return true;  // return true if succeeded
            }
        });
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // the back key is reported on the event bus and not handled here
            final AccountManager accountManager = AccountManager.getInstance();
            accountManager.getEventBus().post(new EditTextBackKeyEvent());
            // Returning false leaves the key unconsumed, so the keyboard and normal key dispatch
            // still receive it.
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setImgTypeString(final String[] imgTypeString) {
        mimeTypes = imgTypeString;
    }

    public String[] getImgTypeString() {
        return mimeTypes;
    }

    public void setMediaInputCallbackListener(final ContentCommitListener listener) {
        mediaInputCallback = listener;
    }

    public interface ContentCommitListener {

        void onCommitContent(androidx.core.view.inputmethod.InputContentInfoCompat inputContentInfo, int flags, Bundle opts);
    }

}
