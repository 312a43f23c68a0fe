/*
 * Token text field where each chosen recipient becomes a token. The recipients list is kept in
 * step with the tokens through the add and remove callbacks. It is shared with the adapter as its
 * exclusion set, so chosen senders leave the suggestions. After each change a copy is pushed to
 * the current Observable subscriber. Typed text alone never becomes a token, and an "All Users"
 * token displaces every other token.
 */
package com.prividor.android.bulletins.composer.autocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prividor.android.R;
import com.prividor.android.bulletins.DisplayableSender;

import java.util.ArrayList;

import com.tokenautocomplete.TokenCompleteTextView;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;

public class RecipientListAutoCompleteView extends TokenCompleteTextView implements TokenCompleteTextView.TokenListener<DisplayableSender> {

    /**
     * Holds only the latest subscriber: a second subscription replaces the first, and
     * unsubscribing sets it back to null.
     */
    private Emitter<ArrayList<DisplayableSender>> emitter;
    private ArrayList<DisplayableSender> recipients = new ArrayList<>();
    /**
     * Name of the last sender that triggered a replace, so the token added right after "All Users"
     * also clears the list.
     */
    private String lastDisplayName = "";

    public RecipientListAutoCompleteView(Context context) {
        super(context);
        this.setTokenListener(this);
    }

    public RecipientListAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTokenListener(this);
    }

    public RecipientListAutoCompleteView(Context context, AttributeSet attrs,
                                         int defStyle) {
        super(context, attrs, defStyle);
        this.setTokenListener(this);
    }

    private void refreshAdapter() {
        // Null before an adapter is set; any other adapter type fails this cast.
        RecipientAdapter adapter = (RecipientAdapter) getAdapter();
        if (adapter != null) {
            // Passes the live list by reference, so later adds and removes also change what the
            // filter excludes.
            adapter.setExcludedRecipients(recipients);
        }
    }

    @Override
    protected DisplayableSender defaultObject(String completionText) {
        //Recipient selection not based on raw string
        return null;
    }

    public void onTokenRemoved(DisplayableSender token) {
        recipients.remove(token);
        refreshAdapter();
        notifyRecipientsChanged();
    }

    /**
     * Each subscriber first receives a copy of the current recipients; BUFFER queues values the
     * subscriber has not yet consumed.
     */
    public Observable<ArrayList<DisplayableSender>> observeRecipients() {
        return Observable.create(new Action1<Emitter<ArrayList<DisplayableSender>>>() {
            @Override
            public void call(Emitter<ArrayList<DisplayableSender>> emitter) {
                RecipientListAutoCompleteView.this.emitter = emitter;
                RecipientListAutoCompleteView.this.emitter.onNext(new ArrayList<>(recipients));
            }
        }, Emitter.BackpressureMode.BUFFER).doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                RecipientListAutoCompleteView.this.emitter = null;
            }
        });
    }

    @Override
    protected View getViewForObject(Object tokenToAdd) {
        return createTokenView((DisplayableSender) tokenToAdd);
    }

    @Override
    public boolean isTokenRemovable(Object token) {
        // Only tokens whose object is still in the token field's object list can be removed.
        return containsRecipient((DisplayableSender) token);
    }

    /**
     * Runs before the new sender is added. Whatever removeObject does with each old recipient, the list
     * ends up empty, ready for the single new entry.
     */
    private void replaceWithAllUsers(DisplayableSender user) {
        for (DisplayableSender recipient : recipients) {
            removeObject(recipient);
        }
        lastDisplayName = user.getDisplayName();
        recipients.clear();
    }

    public void onTokenAdded(DisplayableSender user) {
        // "All Users" cannot be combined with other recipients
        if (user.getDisplayName().equalsIgnoreCase("All Users") || lastDisplayName.equalsIgnoreCase("All Users")) {
            replaceWithAllUsers(user);
        }
        recipients.add(user);
        refreshAdapter();
        notifyRecipientsChanged();
    }

    public boolean containsRecipient(DisplayableSender sender) {
        // Checks the token field's own objects, not the recipients list.
        return getObjects().contains(sender);
    }

    protected View createTokenView(DisplayableSender sender) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent supplies layout params only; attachToRoot is false, so the token field places
        // the view itself.
        TextView view = (TextView) l.inflate(R.layout.recipient_token, (ViewGroup) getParent(), false);
        String name = sender != null ? sender.getDisplayName() : "";
        // A null sender shows just the trailing comma.
        view.setText(name + ",");
        return view;
    }

    private void notifyRecipientsChanged() {
        // With no subscriber the change is not sent; a later subscriber still gets the current
        // list on subscribe.
        if (emitter != null) {
            // A copy, so the subscriber never sees later edits to recipients.
            emitter.onNext(new ArrayList<>(recipients));
        }
    }

}
