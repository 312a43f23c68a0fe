/*
 * Connects a GroupCallInProgressFragment to its inflated layout. The constructor looks up each
 * required view, stores the typed ones in the fragment's fields, and attaches click listeners that
 * forward to the fragment's handler methods. The views that carry listeners are kept here so that
 * unbind() can detach the listeners and drop every reference. unbind() may run only once per
 * binding, because a second call throws.
 */
package com.prividor.android.calling;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class GroupCallInProgressFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind(), which is how a repeated unbind is detected.
     */
    private GroupCallInProgressFragment target;
    private View viewDisconnect;
    private View viewMute;
    private View viewSpeakerphone;
    private View viewBack;

    public GroupCallInProgressFragment_ViewBinding(final GroupCallInProgressFragment fragment, View source) {
        this.target = fragment;
        // Each lookup fails at once if the id is missing from source or the view has another type;
        // the quoted text names the field in that error.
        fragment._groupName = (TextView) Utils.findRequiredViewAsType(source, R.id.textView_group_call_in_progress_group_name, "field '_groupName'", TextView.class);
        fragment._participantsDescription = (TextView) Utils.findRequiredViewAsType(source, R.id.textView_group_call_in_progress_participants, "field '_participantsDescription'", TextView.class);
        fragment._durationDescription = (TextView) Utils.findRequiredViewAsType(source, R.id.textView_group_call_in_progress_duration, "field '_durationDescription'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.imageView_disconnect, "field '_disconnectButton' and method 'onClickDisconnect'");
        fragment._disconnectButton = (ImageButton) Utils.castView(view, R.id.imageView_disconnect, "field '_disconnectButton'", ImageButton.class);
        this.viewDisconnect = view;
        // The debouncing listener drops clicks that come in quick succession, so a burst of taps
        // does not call onClickDisconnect repeatedly.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                fragment.onClickDisconnect();
            }
        });
        View view2 = Utils.findRequiredView(source, R.id.imageView_mute, "field '_muteButton' and method 'onClickMute'");
        fragment._muteButton = (ToggleButton) Utils.castView(view2, R.id.imageView_mute, "field '_muteButton'", ToggleButton.class);
        this.viewMute = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                fragment.onClickMute();
            }
        });
        View view3 = Utils.findRequiredView(source, R.id.imageView_speakerphone, "field '_speakerphoneButton' and method 'onClickSpeakerphone'");
        fragment._speakerphoneButton = (ToggleButton) Utils.castView(view3, R.id.imageView_speakerphone, "field '_speakerphoneButton'", ToggleButton.class);
        this.viewSpeakerphone = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                fragment.onClickSpeakerphone();
            }
        });
        // The back button is bound only for its click handler, so no fragment field is assigned;
        // only viewBack keeps it.
        View view4 = Utils.findRequiredView(source, R.id.imageButton_voip_call_back, "method 'onClickBackButton'");
        this.viewBack = view4;
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                fragment.onClickBackButton();
            }
        });
    }

    @Override
    public void unbind() {
        GroupCallInProgressFragment fragment = this.target;
        // target doubles as the bound flag: null means unbind already ran.
        if (fragment != null) {
            this.target = null;
            fragment._groupName = null;
            fragment._participantsDescription = null;
            fragment._durationDescription = null;
            fragment._disconnectButton = null;
            fragment._muteButton = null;
            fragment._speakerphoneButton = null;
            // Listeners are cleared because each anonymous listener holds the fragment, which
            // would otherwise stay reachable through these views.
            this.viewDisconnect.setOnClickListener((View.OnClickListener) null);
            this.viewDisconnect = null;
            this.viewMute.setOnClickListener((View.OnClickListener) null);
            this.viewMute = null;
            this.viewSpeakerphone.setOnClickListener((View.OnClickListener) null);
            this.viewSpeakerphone = null;
            this.viewBack.setOnClickListener((View.OnClickListener) null);
            this.viewBack = null;
            return;
        }
        // Reached on a second unbind() call.
        throw new IllegalStateException("Bindings already cleared.");
    }
}
