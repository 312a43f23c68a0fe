/*
 * Drives the action panel for a single contact. onCreate looks the contact up from the "contactId"
 * argument and builds the ActionPanelAdapter; when the store has no such contact it finishes the
 * activity instead. onResume fetches the contact on an IO thread, pushes its properties into the
 * adapter on the main thread, and reloads the gallery and file lists when GalleryFileManager
 * reports that the conversation changed. The onEvent methods turn panel events into calls,
 * exports, group creation, gallery and file screens, or a favorite toggle. The animating flag
 * stops a second toggle from starting while a badge animation is still running. Subclasses supply
 * showMuteMenu, whose value goes straight to the adapter.
 */
package com.prividor.android.conversation.actionpanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.conversation.actionpanel.adapters.viewholders.ActionPanelHeaderViewHolder;
import com.prividor.android.conversation.actionpanel.menu.ActionPanelAdapter;
import com.prividor.android.conversation.GalleryFileManager;
import com.prividor.android.group.GroupComposeActivity;

import java.util.List;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.common.core.events.actions.AddParticipantsFinishedEvent;
import app.model.records.ToggleFavoriteEvent;
import app.model.records.OpenGalleryEvent;
import app.model.records.RequestExportEvent;
import app.model.records.ReturnToConversationEvent;
import app.model.records.StartCallEvent;
import app.model.records.OpenFilesEvent;
import app.model.records.CreateGroupEvent;
import app.model.records.VideoCallRequest;
import app.model.records.ExportMessagesEvent;
import app.status.AddFavoriteFailedEvent;
import app.status.RemoveFavoriteFailedEvent;
import app.model2.Contact;
import app.model2.MessageInfo;
import app.rx.ApiSubscriber;
import app.core.util.StringUtils;
import app.util.ActivityTransitions;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public abstract class ActionPanelBaseFragment extends ActionPanelFragment {

    /**
     * Created lazily by getLoader; fetches the contact record by address on every onResume.
     */
    private TalkerFetcher loader;
    /**
     * Set in onCreate from the store by the "contactId" argument; the handlers below read its id,
     * address and first name.
     */
    private Contact contact;
    /**
     * Holds the gallery and file reloads started by unmuteConversation; created lazily by
     * getUpdateSubscriptions.
     */
    private CompositeSubscription updateSubscriptions;
    /**
     * Holds the contact fetch. onPause calls clear rather than unsubscribe: clear cancels the
     * pending fetch but leaves the composite usable for the next onResume.
     */
    private CompositeSubscription loadSubscriptions;

    /**
     * True from the start of a badge animation until its onAnimationEnd. While it is set,
     * ToggleFavoriteEvent is ignored, so the store is not flipped a second time mid-animation.
     */
    private boolean animating;

    private static final String TAG = ActionPanelBaseFragment.class.getName();

    @Override
    public Contact getContact() {
        return contact;
    }

    /**
     * Receives the fetched contact on the main thread and passes its properties and muted flag to
     * the adapter; a null emission leaves the adapter unchanged.
     */
    private class ContactObserver extends ApiSubscriber<Contact> {
        @Override
        public void onNext(Contact contactInfo) {
            if (contactInfo == null) {
                return;
            }
            Log.d(TAG, "organizations : " + contactInfo.getOrganizations() + "  properties summary :" + contactInfo.getPropertiesSummary() + "  properties :  " + contactInfo.getProperties());
            adapter.updateProperties(contactInfo.getProperties(),contactInfo.isMuted());
        }

        @Override
        public void onError(Throwable error) {
            // Keeps ApiSubscriber's own error handling and adds a debug log. String.valueOf turns
            // a null message into the text "null".
            super.onError(error);
            Log.d(TAG, String.valueOf(error.getMessage()));
        }
    }

    /**
     * Serves both the gallery reload and the file reload. Any non-null list only triggers
     * adapter.refresh(); the list itself is not read here.
     */
    private class MembersObserver extends ApiSubscriber<List<MessageInfo>> {
        @Override
        public void onNext(List<MessageInfo> messageInfos) {
            if (messageInfos == null) {
                return;
            }
            adapter.refresh();
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "contactId" reads as 0L and is looked up like any other id.
        long contactId = getArguments().getLong("contactId", 0L);
        boolean isNotificationBot = getArguments().getBoolean("isNotificationBot", false);
        contact = conversationStore.findContact(Long.valueOf(contactId));
        // Without a contact the activity is closed with RESULT_OK, and the return skips creating
        // the adapter and the analytics call.
        if (contact == null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            return;
        }
        // showMuteMenu comes from the subclass. isNotificationBot is false when the two-argument
        // createArguments built the arguments.
        adapter = new ActionPanelAdapter(showMuteMenu(), conversation, contact, isNotificationBot);
        AnalyticsEvents.trackUserProfileView(contact.getCreatedAt());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fetch runs on the IO scheduler and delivers on the main thread, because
        // ContactObserver touches the adapter.
        getLoadSubscriptions().add(getLoader().fetchTalker(contact.getAddress())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ContactObserver()));
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        if (activity != null) {
            activity.setToolbarTitle(getString(R.string.action_panel_one_to_one_action_bar_title));
        }
        adapter.loadContactProperties();
        appController.getCallRouter().resumePendingCall(getActivity(), this);
        // The reload only runs when GalleryFileManager reports this conversation's remote id as
        // changed; a null conversation skips it.
        if(conversation != null && GalleryFileManager.getInstance().isConversationChanged(conversation.getRemoteId())){
            unmuteConversation();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The contact load is started again by onResume.
        getLoadSubscriptions().clear();
    }

    /**
     * Reloads the gallery and file lists for the conversation on the IO scheduler. Each result
     * goes to a MembersObserver that refreshes the adapter, and nothing is loaded while the app is
     * in the background.
     */
    private void unmuteConversation(){
        AccountManager.getInstance();
        if(AccountManager.isAppBackground()){
            return;
        }
        getUpdateSubscriptions().add(GalleryFileManager.getInstance().loadGallery(conversation.getRemoteId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ActionPanelBaseFragment.MembersObserver()));
        getUpdateSubscriptions().add(GalleryFileManager.getInstance().loadFiles(conversation.getRemoteId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ActionPanelBaseFragment.MembersObserver()));
    }

    /**
     * Created on first use and reused afterwards; getLoadSubscriptions below follows the same
     * pattern.
     */
    private CompositeSubscription getUpdateSubscriptions(){
        if(updateSubscriptions == null){
            updateSubscriptions = new CompositeSubscription();
        }
        return updateSubscriptions;
    }
    private CompositeSubscription getLoadSubscriptions(){
        if(loadSubscriptions == null){
            loadSubscriptions = new CompositeSubscription();
        }
        return loadSubscriptions;
    }

    private TalkerFetcher getLoader() {
        if (loader == null) {
            loader = new TalkerFetcher();
        }
        return loader;
    }

    public void onEvent(ReturnToConversationEvent event) {
        Intent intent = ConversationActivity.createIntent(getActivity(), conversation.getLocalId());
        intent.putExtra("unwindNavStack", true);
        getActivity()
                .startActivity(intent);
        ActivityTransitions.enterFromRight(getActivity());
    }

    /**
     * Exports only when storage permission is already held; otherwise the event is dropped.
     * RequestExportEvent, by contrast, asks for the permission.
     */
    public void onEvent(ExportMessagesEvent event) {
        if (hasStoragePermission()) {
            exportContactMessages();
        }
    }

    /** The call button: the phone permission is asked for first when missing (resumePendingCall places it). */
    public void onEvent(StartCallEvent event) {
        appController.getCallRouter().startCallWithPermission(getActivity(), this, contact, null);
    }

    /** The video button starts the video call as the video dialer does. */
    public void onEvent(VideoCallRequest event) {
        // checkNoActiveCall runs first, and && short-circuits, so hasVoipPermission is only
        // checked when no call is active. A false from either check leads to
        // requestDialPermission.
        if (checkNoActiveCall() && hasVoipPermission()) {
            startVoipCall();
        } else {
            requestDialPermission();
        }
    }

    /**
     * Both favorite-failure events reuse showErrorToast, each with its own message string.
     */
    public void onEventMainThread(AddFavoriteFailedEvent event) {
        showErrorToast(R.string.people_contact_favoriteErrorMessage);
    }

    public void onEventMainThread(RemoveFavoriteFailedEvent event) {
        showErrorToast(R.string.people_contact_unfavoriteErrorMessage);
    }

    /**
     * The message resource takes one format argument: the contact's first name, or its address
     * when the first name is empty. Afterwards notifyDataSetChanged redraws the rows.
     */
    private void showErrorToast(int messageResId) {
        Toast.makeText(getMainApplication().getApplicationContext(),
                getMainApplication().getApplicationContext().getString(messageResId,
                        StringUtils.isEmpty(contact.getFirstName())
                                ? contact.getAddress()
                                : contact.getFirstName()), Toast.LENGTH_SHORT).show();
        adapter.notifyDataSetChanged();
    }

    /**
     * Passed unchanged as the first ActionPanelAdapter argument; the bot panel returns 0 and the
     * contact panel returns 2.
     */
    protected abstract int showMuteMenu();

    /**
     * This form leaves out "isNotificationBot", which onCreate then reads as false.
     */
    protected static Bundle createArguments(long conversationId, long contactId) {
        Bundle args = new Bundle();
        args.putLong("conversationId", conversationId);
        args.putLong("contactId", contactId);
        return args;
    }

    protected static Bundle createArguments(long conversationId, long contactId, boolean isNotificationBot) {
        Bundle args = new Bundle();
        args.putLong("conversationId", conversationId);
        args.putLong("contactId", contactId);
        args.putBoolean("isNotificationBot", isNotificationBot);
        return args;
    }

    /**
     * Shows the badge and plays a 600 ms pulse from scale 1 through 1.3 back to 1, after a 400 ms
     * delay and with overshoot. The favorite is written to the store and to appController only in
     * onAnimationEnd, so the data change follows the animation, and animating stays true until
     * then.
     */
    private void animateAdd(View avatarView) {
        animating = true;
        avatarView.setScaleX(0f);
        avatarView.setScaleY(0f);
        avatarView.setVisibility(View.VISIBLE);
        ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(avatarView, "scaleY",
                1f, 1.3f, 1f);
        ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(avatarView, "scaleX",
                1f, 1.3f, 1f);

        AnimatorSet set = new AnimatorSet();
        set.play(scaleAnimX).with(scaleAnimY);
        set.setDuration(600);
        set.setStartDelay(400);
        set.setInterpolator(new OvershootInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                conversationStore.addFavoriteContactIfMissing(contact.getId());
                appController.appendFavoriteTalker(contact.getId());
                animating = false;
                adapter.notifyDataSetChanged();
            }
        });
        set.start();
    }

    /**
     * Pulses the badge to 1.3 and shrinks it to 0 over 450 ms, after a 400 ms delay. On end it
     * removes the favorite, hides the badge and resets its scale to 1, so a later animateAdd or
     * rebind starts from full size; then it clears animating.
     */
    private void animateRemove(View avatarView) {
        animating = true;
        avatarView.setVisibility(View.VISIBLE);
        ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(avatarView, "scaleY",
                1f, 1.3f, 0f);
        ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(avatarView, "scaleX",
                1f, 1.3f, 0f);

        AnimatorSet set = new AnimatorSet();
        set.play(scaleAnimX).with(scaleAnimY);
        set.setDuration(450);
        set.setStartDelay(400);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                conversationStore.removeFavoriteContact(contact.getId());
                appController.removeFavoriteTalker(contact.getId());
                avatarView.setVisibility(View.GONE);
                avatarView.setScaleX(1f);
                avatarView.setScaleY(1f);
                animating = false;
                adapter.notifyDataSetChanged();
            }
        });
        set.start();
    }

    /**
     * The call router sees the result first, and only results it does not consume are matched
     * here. Code 21 with RESULT_OK refreshes the mute state. Code 31, which the gallery and files
     * screens are started with, hands the result and data to the hosting activity and closes it.
     * super is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!appController.getCallRouter().onActivityResult(getActivity(), null, requestCode, resultCode)) {
            if (requestCode == 21 && resultCode == Activity.RESULT_OK) {
                refreshMuteState();
            } else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {

                getActivity()
                        .setResult(resultCode, data);
                getActivity().finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the group composer with this contact preselected. Request code 1 has no branch in
     * onActivityResult, so its result goes on to the router and to super.
     */
    public void onEvent(CreateGroupEvent event) {
        startActivityForResult((GroupComposeActivity.createIntentWithContacts(getActivity(),
                contact.getId())), 1);
        ActivityTransitions.enterFromRight(getActivity());
    }

    /**
     * showExportDialog needs both storage permission and messages to export; any other case goes
     * to requestStoragePermission.
     */
    public void onEvent(RequestExportEvent event) {
        if (hasStoragePermission() && hasMessagesToExport()) {
            showExportDialog();
        } else {
            requestStoragePermission();
        }
    }

    public void onEvent(AddParticipantsFinishedEvent event) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Ignored while a badge animation runs. If the top row on screen is not the header, the
     * favorite state is flipped at once without animation. Otherwise the header's avatar badge is
     * animated, and the flip happens when the animation ends.
     */
    public void onEvent(ToggleFavoriteEvent event) {
        if (animating) {
            return;
        }
        // getChildAt(0) is the first attached child, meaning the top row on screen, which is not
        // necessarily adapter position 0.
        if (!(_recyclerView.getChildViewHolder(_recyclerView.getChildAt(0)) instanceof ActionPanelHeaderViewHolder)) {
            if (conversationStore.isFavorite(contact.getId())) {
                conversationStore.removeFavoriteContact(contact.getId());
                appController.removeFavoriteTalker(contact.getId());
            } else {
                conversationStore.addFavoriteContactIfMissing(contact.getId());
                appController.appendFavoriteTalker(contact.getId());
            }
            adapter.notifyDataSetChanged(); // refresh adapter
            return;
        }
        ActionPanelHeaderViewHolder headerViewHolder = (ActionPanelHeaderViewHolder) _recyclerView.getChildViewHolder(_recyclerView.getChildAt(0));
        if (conversationStore.isFavorite(contact.getId())) {
            animateRemove(headerViewHolder.getAvatarBadge());
        } else {
            animateAdd(headerViewHolder.getAvatarBadge());
        }
    }

    /**
     * Request code 31 makes onActivityResult pass a RESULT_OK result up to the activity and finish
     * it; OpenFilesEvent below uses the same code.
     */
    public void onEvent(OpenGalleryEvent event) {
        Intent intent = ConversationGalleryActivity.newIntent(getActivity(),conversation.getRemoteId());
        startActivityForResult(intent, 31);
    }

    public void onEvent(OpenFilesEvent event) {
        Intent intent = ConversationFilesActivity.newIntent(getActivity(),conversation.getRemoteId());
        startActivityForResult(intent, 31);
    }

}
