/*
 * Shows a dialog for entering a conversation title, prefilled with the current one, and posts the
 * trimmed text as a GroupTitleEnteredEvent on the account event bus when Save is pressed. The
 * layout is inflated and bound in onCreateDialog, the keyboard is requested once the activity
 * exists, and the binding is released in onDestroyView.
 */
package com.prividor.android.conversation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;

import app.core.AccountManager;
import app.model.GroupTitleEnteredEvent;

public class ChangeTitleDialogFragment
        extends DialogFragment
        implements DialogInterface.OnClickListener
{
    public static final String TAG = ChangeTitleDialogFragment.class.getSimpleName();

    @BindView(R.id.conversationMenuNameThisGroupText)
    EditText conversationMenuName;
    /**
     * Set only by newInstance and held in a field rather than in arguments, so a fragment
     * re-created by the system starts with an empty text field.
     */
    private String title;
    private Unbinder unbinder;

    public static ChangeTitleDialogFragment newInstance (String title)
    {
        final ChangeTitleDialogFragment fragment = new ChangeTitleDialogFragment();
        fragment.title = title;
        return fragment;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Asks for the soft keyboard to show with the dialog so typing can start at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDestroyView ()
    {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.conversation_menu_change_title_header);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_conversation_change_title, null, false);
        unbinder = ButterKnife.bind(this, view);

        if (title != null)
        {
            EditText editText = view.findViewById(R.id.conversationMenuNameThisGroupText);
            editText.setText(title);
            // Places the cursor after the prefilled text, e.g. at index 4 for "Team".
            editText.setSelection(title.length());
        }

        builder.setView(view);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick (DialogInterface dialog, int which)
            {

                dismiss();
            }
        })
                .setPositiveButton(R.string.conversation_menu_change_title_save, this);

        return builder.create();
    }

    @Override
    public void onClick (DialogInterface dialog, int which)
    {

        // Surrounding spaces are dropped, and an empty entry is still posted as an empty string.
        final String newLabel = conversationMenuName.getText().toString().trim();
        AccountManager.getInstance().getEventBus().post(new GroupTitleEnteredEvent(newLabel));
        dismiss();
    }
}
