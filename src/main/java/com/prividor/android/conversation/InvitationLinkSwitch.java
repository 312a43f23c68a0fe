package com.prividor.android.conversation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class InvitationLinkSwitch extends Switch
{

    private InvitationLinkToggleListener toggleListener;

    public InvitationLinkSwitch(Context context)
    {
        super(context);
    }

    public InvitationLinkSwitch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public InvitationLinkSwitch(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the current checked state and notifies the listener of the change
     *
     * @param checked state to apply
     */
    public void applyCheckedState(boolean checked)
    {
        setEnabled(true); // re-enable
        // Calls the superclass directly. The override below would only raise another request
        // instead of changing the state.
        super.setChecked(checked);
        toggleListener.onLinkStateChanged(checked);
    }

    /**
     * Disables the switch and notifies the listener of the request.
     *
     * @param checked state that is requesting a change
     */
    @Override
    public void setChecked(boolean checked)
    {
        // Taps arrive here. The visible state is left unchanged, and the switch stays disabled
        // until the listener confirms the change through applyCheckedState.
        setEnabled(false);
        // setChecked can run before any listener is attached, so the null check is needed.
        if (toggleListener != null)
        {
            toggleListener.onToggleRequested(checked);
        }
    }

    public void setInvitationLinkToggleListener(InvitationLinkToggleListener listener)
    {
        toggleListener = listener;
    }

    public interface InvitationLinkToggleListener
    {
        void onToggleRequested(boolean checked);
        void onLinkStateChanged(boolean enabled);
    }
}
