/*
 * Connects the eight view fields of InvitationLinkFragment to the views in its layout and clears
 * them again. The constructor looks up each id in the source view, and unbind sets every field
 * back to null.
 */
package com.prividor.android.conversation;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class InvitationLinkFragment_ViewBinding implements Unbinder
{
    private InvitationLinkFragment target;

    public InvitationLinkFragment_ViewBinding(InvitationLinkFragment target, View source)
    {
        this.target = target;

        // findRequiredView fails with an exception naming the quoted field when the id is missing.
        // The AsType variants also check the view's class.
        target._headerText = Utils.findRequiredViewAsType(source, R.id.invitation_link_header_text, "field '_headerText'", TextView.class);
        target._linkToggleSwitch = Utils.findRequiredViewAsType(source, R.id.invitation_link_switch, "field '_linkToggleSwitch'", InvitationLinkSwitch.class);
        target._linkToggleProgressBar = Utils.findRequiredView(source, R.id.invitation_link_progress, "field '_linkToggleProgressBar'");
        target._linkUrl = Utils.findRequiredViewAsType(source, R.id.invitation_link_url, "field '_linkUrl'", TextView.class);
        target._linkUrlProgressBar = Utils.findRequiredView(source, R.id.invitation_link_url_progress, "field '_linkUrlProgressBar'");
        target._shareLinkButton = Utils.findRequiredViewAsType(source, R.id.invitation_link_shareButton, "field '_shareLinkButton'", Button.class);
        target._linkResetButton = Utils.findRequiredView(source, R.id.invitation_link_reset, "field '_linkResetButton'");
        target._securityInfoButton = Utils.findRequiredView(source, R.id.invitation_link_securityInfo, "field '_securityInfoButton'");
    }

    @Override
    public void unbind()
    {
        InvitationLinkFragment target = this.target;
        // A second unbind is an error, so the fragment must unbind exactly once per bind, as its
        // onDestroyView does.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        // The target is dropped first, so any later unbind call hits the check above.
        this.target = null;

        target._headerText = null;
        target._linkToggleSwitch = null;
        target._linkToggleProgressBar = null;
        target._linkUrl = null;
        target._linkUrlProgressBar = null;
        target._shareLinkButton = null;
        target._linkResetButton = null;
        target._securityInfoButton = null;
    }
}
