/*
 * Keeps an alert dialog's title, message, button label ids, item list, layout id and outside-touch
 * setting in fragment arguments, which Builder fills and build() hands to a new fragment.
 * onCreateDialog rebuilds the AlertDialog from those arguments each time it runs, so the same
 * dialog comes back after the fragment is recreated. Positive, negative and item clicks go through
 * findListener, which looks up the receiver only when the click happens. The neutral button has no
 * listener of its own. Cancelability is set on the fragment, not in the arguments.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * An alert dialog built from its arguments, so that it survives recreation. Its buttons and items
 * come back to the one that shows it: its target fragment, the fragment whose child manager shows
 * it, or else the activity, whichever first implements the listener's type.
 */
public class MessageDialogFragment extends DialogFragment {

    /**
     * Tag under which callers can show and later find this dialog in a fragment manager.
     */
    public static final String TAG = "MessageDialogFragment";

    /**
     * Argument keys shared by Builder, which writes them, and onCreateDialog, which reads them.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_NEUTRAL = "neutral";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_VIEW = "view";
    private static final String ARG_CANCELED_ON_TOUCH_OUTSIDE = "canceledOnTouchOutside";

    /**
     * Implemented by whichever host findListener picks; it receives the fragment so one host can
     * tell several dialogs apart, for example by tag.
     */
    public interface PositiveListener {
        void onPositiveClick(DialogFragment dialog);
    }

    public interface NegativeListener {
        void onNegativeClick(DialogFragment dialog);
    }

    public interface ItemsListener {
        void onItemSelected(DialogFragment dialog, int index);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments an empty bundle stands in, and the dialog then has no title, message,
        // buttons or items.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(args.getCharSequence(ARG_TITLE));
        builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        // getInt gives 0 for a missing key, so 0 means that no button was asked for; any other
        // value is a string resource id that the dialog's context resolves.
        if (args.getInt(ARG_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener is looked up at click time, not when the dialog is built, so
                    // after recreation the current host receives the click.
                    PositiveListener listener = findListener(PositiveListener.class);
                    if (listener != null) {
                        listener.onPositiveClick(MessageDialogFragment.this);
                    }
                }
            });
        }
        if (args.getInt(ARG_NEGATIVE) != 0) {
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NegativeListener listener = findListener(NegativeListener.class);
                    if (listener != null) {
                        listener.onNegativeClick(MessageDialogFragment.this);
                    }
                }
            });
        }
        if (args.getInt(ARG_NEUTRAL) != 0) {
            // With a null listener the button only dismisses the dialog.
            builder.setNeutralButton(args.getInt(ARG_NEUTRAL), null);
        }
        String[] items = args.getStringArray(ARG_ITEMS);
        if (items != null) {
            // which is the index of the tapped entry in items.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ItemsListener listener = findListener(ItemsListener.class);
                    if (listener != null) {
                        listener.onItemSelected(MessageDialogFragment.this, which);
                    }
                }
            });
        }
        if (args.getInt(ARG_VIEW) != 0) {
            builder.setView(args.getInt(ARG_VIEW));
        }
        AlertDialog dialog = builder.create();
        // When no value was set, the dialog is canceled by a touch outside it.
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE, true));
        return dialog;
    }

    /**
     * Tries the target fragment, then the parent fragment, then the activity, and returns the
     * first that is an instance of type. Absent candidates are null, and isInstance(null) is
     * false, so they are skipped. For example, when a fragment shows this through its child
     * manager and both that fragment and the activity implement PositiveListener, the fragment
     * wins. Returns null when none matches, and the click then only closes the dialog.
     */
    private <T> T findListener(Class<T> type) {
        Object[] candidates = {getTargetFragment(), getParentFragment(), getActivity()};
        for (Object candidate : candidates) {
            if (type.isInstance(candidate)) {
                return type.cast(candidate);
            }
        }
        return null;
    }

    /** Collects the dialog's texts, buttons and options; string ids are read with its context. */
    public static class Builder {
        private final Context context;
        private final Bundle args = new Bundle();
        /**
         * Held apart from args because build applies it to the fragment directly.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The text is resolved now with the builder's context and stored as a string. Button
         * labels, by contrast, are stored as ids.
         */
        public Builder setTitle(int titleId) {
            return setTitle(context.getString(titleId));
        }

        public Builder setTitle(String title) {
            args.putCharSequence(ARG_TITLE, title);
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getString(messageId));
        }

        /** The message with {@code arg} put into its format. */
        public Builder setMessage(int messageId, String arg) {
            // arg fills the format placeholders of the string with this id.
            return setMessage(context.getString(messageId, arg));
        }

        public Builder setMessage(String message) {
            args.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public Builder setPositiveButton(int textId) {
            args.putInt(ARG_POSITIVE, textId);
            return this;
        }

        public Builder setNegativeButton(int textId) {
            args.putInt(ARG_NEGATIVE, textId);
            return this;
        }

        public Builder setNeutralButton(int textId) {
            args.putInt(ARG_NEUTRAL, textId);
            return this;
        }

        public Builder setItems(String[] items) {
            args.putStringArray(ARG_ITEMS, items);
            return this;
        }

        public Builder setView(int layoutId) {
            args.putInt(ARG_VIEW, layoutId);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceled) {
            args.putBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE, canceled);
            return this;
        }

        public MessageDialogFragment build() {
            MessageDialogFragment fragment = new MessageDialogFragment();
            // The fragment gets a copy of the bundle, so later calls on this builder don't change
            // a fragment that has already been built.
            fragment.setArguments(new Bundle(args));
            fragment.setCancelable(cancelable);
            return fragment;
        }

        public MessageDialogFragment create() {
            return build();
        }
    }

    /** The same builder under the name that the alert dialogs use. */
    public static class AlertDialogBuilder extends Builder {
        public AlertDialogBuilder(Context context) {
            super(context);
        }
    }
}
