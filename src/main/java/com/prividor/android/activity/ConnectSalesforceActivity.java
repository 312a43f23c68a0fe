/*
 * Starts Salesforce sign-in and then routes the user to the right conversation screen. onCreate
 * stores the recipients, title, message, external id and auto-send flag from the intent extras. A
 * successful auth result triggers ConversationService.buildConversation, and
 * ConversationSubscriber chooses between opening an existing conversation, joining its group,
 * composing, or creating one in the background. Background calls share one CompositeSubscription
 * that onDestroy cancels, and API errors send the user to the inbox.
 */
package com.prividor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.api.ConnectedConversation;
import com.prividor.android.api.Talker;
import com.prividor.android.compose.ComposeActivity;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.conversation.ConversationService;
import com.prividor.android.conversation.JoinGroupActivity;
import com.prividor.android.inbox.InboxActivity;
import com.prividor.android.salesforce.SalesforceAuthActivity;

import java.util.ArrayList;
import java.util.List;

import app.core.AccountManager;
import app.model2.ConversationInfo;
import app.rx.ApiSubscriber;
import app.core.util.StringUtils;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ConnectSalesforceActivity extends AppCompatActivity {
    /**
     * Launch parameters copied from the extras in onCreate and passed unchanged to
     * buildConversation after sign-in.
     */
    boolean autoSend;
    @BindView(R.id.connect_to_sf_layout)
    LinearLayout connectToSFLayout;
    ArrayList<String> emails;
    String externalId;
    String message;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;
    /**
     * Created lazily by getSubscriptions; it stays null if no request was made, which is why
     * onDestroy checks for null.
     */
    CompositeSubscription subscriptions;
    private Unbinder unbinder;
    String title;

    /**
     * A participant opens the locally stored record. A non-participant joins through the first
     * group link of the first context. When there is no such link neither branch navigates and the
     * activity stays open.
     */
    private void openConversation(ConnectedConversation connectedConversation, String messageBody, boolean autoSend) {
        long id = connectedConversation.getId();
        if (connectedConversation.isParticipating()) {
            Intent conversationIntent = getConversationIntent(AccountManager.getInstance().requireAccountData().getConversationRecordById(id), messageBody, autoSend);
            // Null means getConversationIntent started a background update; GroupSubscriber then
            // opens the conversation when it finishes.
            if (conversationIntent != null) {
                startActivity(conversationIntent);
                finish();
            }
        } else if (connectedConversation.getConversationContextList() == null || connectedConversation.getConversationContextList().size() <= 0 || connectedConversation.getConversationContextList().get(0).getGroupLinks() == null || connectedConversation.getConversationContextList().get(0).getGroupLinks().size() <= 0) {
        } else {
            openJoinGroup(connectedConversation.getConversationContextList().get(0).getGroupLinks().get(0).toString(), connectedConversation.getConversationContextList().get(0).getExternalId());
        }
    }

    /**
     * Handles the result of a background create or update. Failure goes to the inbox; success
     * opens the reply screen with an empty body, because the message has already been sent.
     */
    private class GroupSubscriber extends ApiSubscriber<ConversationInfo> {
        private GroupSubscriber() {
        }

        @Override
        public void onError(Throwable th) {
            super.onError(th);
            ConnectSalesforceActivity.this.goToInbox();
        }

        @Override
        public void onNext(ConversationInfo conversationInfo) {
            Intent conversationIntent = ConnectSalesforceActivity.this.getConversationIntent(conversationInfo, "", false);
            if (conversationIntent != null) {
                ConnectSalesforceActivity.this.startActivity(conversationIntent);
                ConnectSalesforceActivity.this.finish();
            }
        }
    }

    /**
     * Receives the buildConversation result. A conversation with an id already exists and is
     * opened; one without an id is new and goes through the compose or create path. A null result
     * leads to no navigation.
     */
    private class ConversationSubscriber extends ApiSubscriber<ConversationService.ConnectedConversationResult> {
        private ConversationSubscriber() {
        }

        @Override
        public void onError(Throwable th) {
            super.onError(th);
            ConnectSalesforceActivity.this.goToInbox();
        }

        @Override
        public void onNext(ConversationService.ConnectedConversationResult connectedConversationResult) {
            if (connectedConversationResult != null) {
                ConnectedConversation conversation = connectedConversationResult.getConversation();
                if (conversation.getId() != null) {
                    ConnectSalesforceActivity.this.openConversation(conversation, connectedConversationResult.getMessageBody(), connectedConversationResult.isFlag());
                    return;
                }
                // The talkers' addresses become the recipients of the new conversation.
                Intent buildSalesforceIntent = ConnectSalesforceActivity.this.buildSalesforceIntent(conversation.getTalkers(), conversation.getTitle(), connectedConversationResult.getMessageBody(), conversation.getExternalId(), connectedConversationResult.isFlag());
                if (buildSalesforceIntent != null) {
                    ConnectSalesforceActivity.this.startActivity(buildSalesforceIntent);
                    ConnectSalesforceActivity.this.finish();
                }
            }
        }
    }

    private Intent buildSalesforceIntent(List<Talker> talkers, String title, String message, String externalId, boolean autoSend) {
        List<String> addresses = new ArrayList<>();
        for (Talker talker : talkers) {
            addresses.add(talker.getAddress());
        }
        return buildSendIntent(addresses, title, message, externalId, autoSend);
    }

    private Intent buildSendIntent(List<String> addresses, String title, String message, String externalId, boolean autoSend) {
        // Compose is used unless auto-send is on and there is at least one recipient and a
        // non-empty message. Example: autoSend true with an empty message still opens compose for
        // the user to write one.
        if (!autoSend || addresses.size() <= 0 || StringUtils.isEmpty(message)) {
            return buildComposeIntent(addresses, title, message, externalId);
        }
        ConversationService conversationService = new ConversationService();
        // The conversation is created in the background with the message sent, and null tells the
        // caller not to start an activity; GroupSubscriber navigates when the call completes.
        getSubscriptions().add(conversationService.createConversation(addresses, title, message, externalId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new GroupSubscriber()));
        return null;
    }

    CompositeSubscription getSubscriptions() {
        if (this.subscriptions == null) {
            this.subscriptions = new CompositeSubscription();
        }
        return this.subscriptions;
    }

    public void goToInbox() {
        // FLAG_ACTIVITY_CLEAR_TOP brings an inbox already in the task forward and removes the
        // activities above it.
        Intent intent = new Intent(this, InboxActivity.class);
        // An existing inbox in the task comes forward and the
        // activities above it are removed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @OnClick({R.id.salesforce_sign_in_button})
    public void connectToSF() {
        // The sign-in prompt is swapped for the progress bar, which stays visible until a result
        // closes or replaces this screen.
        this.connectToSFLayout.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        // Request code 5 is the one onActivityResult accepts.
        startActivityForResult(new Intent(this, SalesforceAuthActivity.class), 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any other request, or a result other than RESULT_OK, hides progress and closes
        // without building anything.
        if (requestCode != 5 || resultCode != RESULT_OK) {
            this.progressBar.setVisibility(View.GONE);
            finish();
            return;
        }
        ConversationService conversationService = new ConversationService();
        // The subscription is added to the shared composite so onDestroy can cancel it if the
        // activity goes away first.
        getSubscriptions().add(conversationService.buildConversation(this.emails, this.title, this.message, this.externalId, this.autoSend).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ConversationSubscriber()));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_connect_salesforce);
        // The unbinder is kept so that onDestroy can release the views bound here.
        this.unbinder = ButterKnife.bind(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // emails stays null when there are no extras at all.
            this.emails = extras.getStringArrayList("emails");
        }
        this.externalId = getIntent().getStringExtra("external_id");
        this.title = getIntent().getStringExtra("title");
        this.message = getIntent().getStringExtra("message");
        // Auto-send is off when the extra is missing.
        this.autoSend = getIntent().getBooleanExtra("auto_send", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending API calls so their subscribers do not start activities after this one is
        // destroyed.
        if (this.subscriptions != null) {
            this.subscriptions.unsubscribe();
        }
        this.unbinder.unbind();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void openJoinGroup(String url, String token) {
        startActivity(JoinGroupActivity.createIntent(this, url, token));
        finish();
    }

    /**
     * The extra keys here must match those read in onCreate; emails is stored as a String
     * ArrayList.
     */
    public static Intent createIntent(Context context, ArrayList<String> emails, String title, String message, String externalId, boolean autoSend) {
        return new Intent(context, ConnectSalesforceActivity.class).putExtra("external_id", externalId).putExtra("title", title).putExtra("message", message).putExtra("auto_send", autoSend).putStringArrayListExtra("emails", emails);
    }

    private Intent buildComposeIntent(List<String> addresses, String title, String message, String externalId) {
        String[] strArr = addresses.toArray(new String[0]);
        // The builder is given the AccountManager's context rather than this activity.
        ComposeActivity.Builder builder = ComposeActivity.builder(AccountManager.getInstance().getContext());
        builder.addRecipients(strArr);
        builder.setDefaultMessage(message);
        builder.setTitle(title);
        builder.setExternalId(externalId);
        return builder.build();
    }

    /**
     * An empty body opens the reply screen. A body with auto-send starts a background update and
     * returns null. Otherwise the reply screen opens prefilled with the body.
     */
    public Intent getConversationIntent(ConversationInfo conversationInfo, String messageBody, boolean autoSend) {
        if (StringUtils.isEmpty(messageBody)) {
            return ConversationActivity.createReplyIntent(this, conversationInfo.getLocalId(), conversationInfo.getRemoteId());
        }
        if (autoSend) {
            ConversationService conversationService = new ConversationService();
            getSubscriptions().add(conversationService.updateConversation(conversationInfo, messageBody).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new GroupSubscriber()));
            return null;
        }
        return ConversationActivity.createReplyIntent(this, conversationInfo.getLocalId(), conversationInfo.getRemoteId(), messageBody);
    }
}
