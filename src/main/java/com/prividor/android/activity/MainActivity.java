/*
 * Decides where an app launch or incoming link should go, then usually finishes itself. onCreate
 * calls routeLaunchIntent, or onStart does so after sign-out when the deauthorize extra is set.
 * routeLaunchIntent sends unverified accounts to login and otherwise tries, in order, mail compose
 * actions, group links, conversation deep links, custom-scheme and short links, content-detail
 * paths and finally the inbox. Most builders look for an existing conversation in
 * ConversationStore before falling back to the compose screen. When a message must create or
 * update a conversation, ConversationService does that work in the background and a subscriber
 * opens the result, so those builders return null and the activity stays alive until the callback.
 */
package com.prividor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.prividor.android.R;
import com.prividor.android.api.ConnectedConversation;
import com.prividor.android.api.Talker;
import com.prividor.android.compose.ComposeActivity;
import com.prividor.android.compose.RecipientInfo;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.conversation.ConversationService;
import com.prividor.android.conversation.JoinGroupActivity;
import com.prividor.android.files.ContentDetailActivity;
import com.prividor.android.inbox.InboxActivity;
import com.prividor.android.signup.LoginActivity;

import app.core.AccountManager;
import app.core.AppLifecycleTracker;
import app.cache.query.ConversationStore;
import app.core.util.Preconditions;
import app.core.util.StringUtils;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.rx.ApiSubscriber;
import app.util.ActivityTransitions;
import app.util.MediaUriResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MainActivity extends AppCompatActivity implements AppLifecycleTracker.ForegroundListener {

    static {
        // Runs once when the class loads, before any instance inflates layouts, so AppCompat can
        // resolve vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Created lazily by getSubscriptions and released in onDestroy; it holds each pending
     * ConversationService call so the call's callback can be dropped when the activity is
     * destroyed.
     */
    CompositeSubscription subscriptions;

    /**
     * Set from the extraDeauthorizeAccount launch extra; when true, onCreate skips routing and
     * onStart decides when to sign out.
     */
    private boolean deauthorizeAccount;

    /**
     * Prints a text banner to standard output; it has no effect on routing.
     */
    private void showBanner() {
        System.out.println("" +
                " ██████╗██╗  ██╗ █████╗ ████████╗\n" +
                "██╔════╝██║  ██║██╔══██╗╚══██╔══╝\n" +
                "██║     ███████║███████║   ██║   \n" +
                "██║     ██╔══██║██╔══██║   ██║   \n" +
                "╚██████╗██║  ██║██║  ██║   ██║   \n" +
                " ╚═════╝╚═╝  ╚═╝╚═╝  ╚═╝   ╚═╝   \n" +
                "\n" +
                "    TeamChat - Secure Messaging for Business Teams\n" +
                "    We make more than cool ASCII art. We're hiring, come work for us: https://www.teamchat.example/jobs/\n" +
                "    =============================================================================================\n\n ");
    }

    private void routeLaunchIntent() {
        AccountManager manager = AccountManager.getInstance();
        // Routing needs an account that is either active or in the middle of signing in; otherwise
        // the precondition check fails.
        Preconditions.checkArgument(!manager.isIdle() || manager.isSigningIn(), "Account is uninitialized!");

        // This activity starts only an intent left in this variable, with no transition, and then
        // finishes; branches that call startWithBackStack finish on their own and leave it null.
        Intent intent = null;
        Uri uri = getIntent().getData();

        if (manager.isVerified()) {
            // Mail-style SENDTO or VIEW intents with a valid address take priority over every URI
            // check.
            Intent composeIntent = getComposeIntentFromAction(getIntent());
            if (composeIntent != null) {
                startWithBackStack(composeIntent);
            } else if (uri != null && isGroupUrl(uri.toString())) {
                intent = getJoinGroupIntent(uri.toString());
            } else if (!isViewOrFilesUri(uri)) {
                if (uri != null && isConversationUrl(uri.toString())) {
                    // May return null when the conversation is being built or updated in the
                    // background; the activity then stays open until a subscriber starts the next
                    // screen or opens the inbox.
                    intent = getIntentFromDeepLink(uri);
                } else {
                    Intent uriIntent = getIntentFromUri(uri);
                    if (uriIntent != null) {
                        startWithBackStack(uriIntent);
                    } else {
                        intent = new Intent(this, InboxActivity.class);
                    }
                }
            } else {
                // Reached only with a non-null uri, because isViewOrFilesUri returns false for
                // null.
                intent = openContentDetail(uri);
                // openInbox finishes the activity itself, so intent stays null and the block below
                // is skipped.
                if (intent == null) openInbox();
            }
        } else {
            intent = new Intent(this, LoginActivity.class);
            // Passes the original link data on to the login screen.
            intent.setData(getIntent().getData());
        }

        if (intent != null) {
            startActivity(intent);
            ActivityTransitions.noTransition(this);
            finish();
        }
    }

    // Returns 0 when no numeric id follows "cnv/".
    public static long parseConversationId(String uri) {
        // Takes everything after the last occurrence of cnv/ and cuts it at the first question
        // mark, so a link ending in cnv/123?x=1 yields 123.
        String cnvId = uri.substring(uri.lastIndexOf("cnv/") + 4);
        if (cnvId != null && cnvId.length() != 0) {
            if (cnvId.indexOf('?') >= 0) {
                cnvId = cnvId.substring(0, cnvId.indexOf('?'));
            }
            try {
                return Long.parseLong(cnvId);
            } catch (NumberFormatException ex) {
                // A non-numeric segment is logged and falls through to the 0 result.
                Log.e("MainActivity", ex.getMessage());
            }

        }
        return 0L;
    }

    /**
     * Prefers the first element of an EXTRA_EMAIL string array and otherwise reads the same key as
     * a single string; returns null when neither is present.
     */
    private String getEmailFromIntent(Intent intent) {
        String address = null;
        String[] addresses = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (addresses == null || addresses.length <= 0) {
            address = intent.getStringExtra(Intent.EXTRA_EMAIL);
            if (address == null) {
                address = null;
            }
        } else {
            address = addresses[0];
        }
        return address;
    }

    /**
     * Returns the To part of a mailto data URI, or null when the data is absent, is not a mailto
     * URI or has no recipient.
     */
    private String getMailToAddress(Intent intent) {
        String to;
        Uri mailtoUri = intent.getData();
        if (mailtoUri != null && MailTo.isMailTo(mailtoUri.toString())) {
            MailTo mailTo = MailTo.parse(mailtoUri.toString());
            to = mailTo.getTo();
            if (to != null) {
                return to;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Only SENDTO and VIEW actions are inspected; other actions leave address null. An explicit
     * EXTRA_EMAIL is tried before the mailto data, and a compose intent is returned only when
     * isValidEmail accepts the address, otherwise null so routing goes on to the URI checks.
     */
    private Intent getComposeIntentFromAction(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String address = null;
            if (Intent.ACTION_SENDTO.equals(intent.getAction()) ||
                    Intent.ACTION_VIEW.equals(intent.getAction())) {
                if (intent.hasExtra(Intent.EXTRA_EMAIL)) {
                    address = getEmailFromIntent(intent);
                }

                if (address == null) {
                    address = getMailToAddress(intent);
                }
            }
            if (Contact.isValidEmail(address)) {
                return getComposeIntent(this, address);
            }
        }
        return null;
    }

    /**
     * The full link is passed as the group link, and the part after the group prefix, from
     * stripGroupPrefix, is passed as the message body.
     */
    private Intent getJoinGroupIntent(String uri) {
        String groupLink = uri;
        String messageBody = MainActivity.stripGroupPrefix(uri);
        return JoinGroupActivity.createIntent(this, groupLink, messageBody);
    }

    /**
     * Recreates the container after onDestroy has nulled it, so callers never get null.
     */
    CompositeSubscription getSubscriptions() {
        if (subscriptions == null) subscriptions = new CompositeSubscription();
        return subscriptions;
    }

    /**
     * Invoked directly from onStart or later through the foreground listener. The listener is
     * cleared first so sign-out runs once, and routing then runs again against the signed-out
     * account state.
     */
    @Override public void onActivityCountDropped() {
        AccountManager.getInstance().getActivityTracker().setForegroundListener(null);
        AccountManager.getInstance().signOut();
        routeLaunchIntent();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate; with readAgain false, the defaults from feature_flippers
        // are applied only the first time and existing preference values are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.feature_flippers, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        deauthorizeAccount = getIntent().getBooleanExtra("extraDeauthorizeAccount", false);
        // Removed after reading so later getIntent() reads in this activity do not see the flag
        // again.
        getIntent().removeExtra("extraDeauthorizeAccount");
        // When deauthorizing, routing is deferred to onStart, where sign-out happens first.
        if (!deauthorizeAccount) {
            showBanner();
            routeLaunchIntent();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (subscriptions != null) {
            // Unsubscribing stops pending ConversationService callbacks from starting activities
            // or calling finish after destruction; nulling the field lets getSubscriptions build a
            // fresh container if one is needed.
            subscriptions.unsubscribe();
            subscriptions.clear();
            subscriptions = null;
        }
    }

    /**
     * Case-sensitive prefix checks against the short-link, custom-scheme and web forms of a group
     * link; the bare host form without a scheme is accepted too.
     */
    public static boolean isGroupUrl(String url) {
        return url.startsWith("tchat.example/g/") ||
                url.startsWith("teamchat://g/") ||
                url.startsWith("teamchat:///g/") ||
                url.startsWith("https://teamchat-app.example/g/") ||
                url.startsWith("https://tchat.example/g/") ||
                url.startsWith("https://www.tchat.example/g/") ||
                url.startsWith("https://sandbox.tchat.example/g/");
    }

    /**
     * Case-sensitive prefix checks; besides the full web and custom-scheme forms, it accepts
     * relative strings starting with /cnv or cnv, including any string that merely begins with
     * those letters.
     */
    public static boolean isConversationUrl(String url) {
        return url.startsWith("https://teamchat-app.example/cnv") ||
                url.startsWith("teamchat-app.example/cnv") ||
                url.startsWith("https://sandbox.teamchat-app.example/cnv") ||
                url.startsWith("sandbox.teamchat-app.example/cnv") ||
                url.startsWith("teamchat://cnv") ||
                url.startsWith("teamchat:///cnv") ||
                url.startsWith("/cnv") ||
                url.startsWith("cnv");
    }

    /**
     * Exact host comparison; a null host gives false because the literal is the receiver of
     * equals.
     */
    public static boolean isShortLinkHost(String host) {
        return "tchat.example".equals(host) || "www.tchat.example".equals(host);
    }

    /**
     * Finishes after starting so this routing activity is not left in the back stack.
     */
    public void startJoinGroup(String groupNameOrAltId, String messageBody) {
        startActivity(JoinGroupActivity.createIntent(this, groupNameOrAltId, messageBody));
        finish();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent for later getIntent() calls; routing is not rerun here.
        setIntent(intent);
    }

    @Override protected void onStart() {
        super.onStart();
        // A started count of 1 means only this activity is started, so sign-out happens at once;
        // otherwise this activity listens, and onActivityCountDropped runs when the tracker
        // reports the drop.
        if (deauthorizeAccount) {
            AppLifecycleTracker lifecycleTracker = AccountManager.getInstance().getActivityTracker();
            if (lifecycleTracker.getStartedCount() == 1) {
                onActivityCountDropped();
            } else {
                lifecycleTracker.setForegroundListener(this);
            }
        }
    }

    public void openInbox() {
        Intent inboxIntent = new Intent(this, InboxActivity.class);
        // CLEAR_TOP removes activities above an existing inbox in the task instead of stacking
        // another inbox on top.
        inboxIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(inboxIntent);
        finish();
    }

    public Intent openContentDetail(Uri uri) {
        // uri must be non-null, since toString is called on it.
        return ContentDetailActivity.createIntentForUrl(this, uri.toString());
    }

    public static boolean isViewOrFilesUri(Uri uri) {
        if (uri == null) return false;
        // Matches on the decoded path only, so scheme and host do not matter: any link whose path
        // starts with /view/ or /files/ qualifies.
        String decodedPath = MediaUriResolver.getDecodedPath(uri);
        return decodedPath != null && (decodedPath.startsWith("/view/") || decodedPath.startsWith("/files/"));
    }

    private Intent getComposeIntentForUri(Uri uri) {
        // normalizePath trims, lowercases and drops the leading slash, so a short-link path of
        // /AbC becomes abc; a null or slash-less path yields no intent.
        String emailAddress = normalizePath(MediaUriResolver.getDecodedPath(uri));
        return StringUtils.hasText(emailAddress) ? getComposeIntent(this, emailAddress) : null;
    }

    private Intent getComposeIntentForList(List<String> contacts, String title, String defaultMessage, boolean assign) {
        // Always treated as a new conversation with no external id.
        return getIntentForNewConversation(contacts, title, defaultMessage, null, assign);
    }

    /**
     * A string that isValidEmail rejects still opens compose with it as the only contact, without
     * any lookup. A valid address reuses a known contact's conversation from
     * getConversationForTalker. Otherwise it goes through the new-conversation path, which may
     * create the conversation in the background and return null.
     */
    private Intent getIntentForUser(String emailAddress, String messageBody, boolean assign) {
        Intent intent = null;
        RecipientInfo contactInfo = new RecipientInfo(emailAddress);
        if (!Contact.isValidEmail(emailAddress)) {
            ComposeActivity.Builder builder = ComposeActivity.builder(this);
            builder.addComposableContact(contactInfo);
            builder.setDefaultMessage(messageBody);
            return builder.build();
        } else {
            ConversationStore data = AccountManager.getInstance().requireAccountData();
            Contact contact = data.findContactByAddress(emailAddress);
            if (contact != null) {
                ConversationInfo conversationRecord = data.getConversationForTalker(contact.getId());
                if (conversationRecord != null) {
                    return getConversationIntent(conversationRecord, messageBody, assign);
                }
            }
            intent = getComposeIntentForList(Collections.singletonList(emailAddress), null, messageBody, assign);
        }
        return intent;
    }

    public Intent getIntentForRecipients(List<String> recipients, String title, String defaultMessage, boolean assign) {
        Intent intent = null;
        // Only a single recipient without a title goes through the one-contact lookup.
        if (recipients.size() == 1 && !StringUtils.hasText(title)) {
            intent = getIntentForUser(recipients.get(0), defaultMessage, assign);
        } else {
            intent = getIntentForAddresses(recipients, title, defaultMessage, assign);
        }
        return intent;
    }

    public Intent getIntentForAddresses(List<String> recipients, String title, String defaultMessage, boolean assign) {
        ConversationStore data;
        ConversationInfo conversation;
        Intent intent = null;
        // An existing conversation with exactly these contacts is looked up only when no title is
        // given.
        if (StringUtils.hasText(title)) {
            intent = getComposeIntentForList(recipients, title, defaultMessage, assign);
        } else {
            // Contact ids are resolved from the addresses and matched against a stored
            // conversation; with no match, compose opens with the recipients and no title.
            data = AccountManager.getInstance().requireAccountData();
            conversation = data.getConversationRecordByIds(data.getContactIdsByAddress(recipients));
            if (conversation != null) {
                return getConversationIntent(conversation, defaultMessage, assign);
            }
            intent = getComposeIntentForList(recipients, null, defaultMessage, assign);
        }
        return intent;
    }

    /**
     * Keeps the talkers' order and passes their addresses, together with the external id, to the
     * new-conversation path.
     */
    private Intent getIntentForTalkers(List<Talker> talkers, String title, String defaultMessage, String externalId, boolean assign) {
        List<String> addresses = new ArrayList<>();
        for (Talker talker : talkers) {
            addresses.add(talker.getAddress());
        }
        return getIntentForNewConversation(addresses, title, defaultMessage, externalId, assign);
    }

    private Intent getIntentFromUri(Uri uri) {
        // Only the app's two custom schemes are parsed here; any other link is handled only when
        // its host is a short-link host.
        if (uri != null && uri.getScheme() != null && (uri.getScheme().equals("workchat") || uri.getScheme().equals("teamchat"))) {
            String decodedPath = MediaUriResolver.getDecodedPath(uri);
            if (decodedPath == null) {
                return null;
            }
            // The path is lowercased and trimmed before matching, so the prefixes match regardless
            // of case and the recipient taken from the path is lowercased too.
            decodedPath = decodedPath.toLowerCase().trim();
            if (decodedPath.startsWith("/me/") || decodedPath.startsWith("/to/")) {
                // The pattern is a regular expression matching either prefix; since the path
                // starts with one of them, that leading one is removed, so /to/abc leaves abc.
                decodedPath = decodedPath.replaceFirst("/me/|/to/", "");
                // Any text after a question mark that is still in the decoded path is dropped.
                int indexOfQuestion = decodedPath.indexOf("?");
                if (indexOfQuestion != -1) {
                    decodedPath = decodedPath.substring(0, indexOfQuestion);
                }
                // first_name, last_name and message come from the query string and may each be
                // null.
                return getComposeIntentWithDetails(this, decodedPath,
                        uri.getQueryParameter("first_name"),
                        uri.getQueryParameter("last_name"),
                        uri.getQueryParameter("message"));
            } else if (decodedPath.startsWith("/cnv/")) {
                // The remainder must be a plain number; getConversationIntentById returns null
                // otherwise, or when no local record exists.
                String thirdPart = decodedPath.replaceFirst("/cnv/", "");
                return getConversationIntentById(thirdPart);
            }

            // Other paths under the custom schemes produce no intent, which sends routing to the
            // inbox.
            return null;
        } else if (uri != null && isShortLinkHost(uri.getHost())) {
            return getComposeIntentForUri(uri);
        } else {
            return null;
        }
    }

    /**
     * Resolution order is a known conversation by id, then external_id, then participants, then a
     * bare compose screen. create=true is the assign flag, which turns a supplied body into an
     * immediate create or update. Returns null when that work continues in the background.
     */
    public Intent getIntentFromDeepLink(Uri uri) {
        String defaultBody = uri.getQueryParameter("body");
        String title = uri.getQueryParameter("title");
        String externalUid = uri.getQueryParameter("external_id");
        String participantParameter = uri.getQueryParameter("participants");
        boolean assign = uri.getBooleanQueryParameter("create", false);
        // 0 means there is no usable id, so the lookup is skipped.
        long documentId = parseConversationId(uri.toString());
        if (documentId != 0) {
            ConversationStore data = AccountManager.getInstance().requireAccountData();
            ConversationInfo conversation = data.getConversationRecordByRemote(documentId);
            if (conversation != null) {
                return getConversationIntent(conversation, defaultBody, assign);
            }
        }
        ArrayList<String> addresses = null;
        if (participantParameter != null) {
            // Commas split the list without trimming, so a space after a comma stays part of the
            // next address.
            addresses = new ArrayList<>(Arrays.asList(participantParameter.split(",")));
            // Leave the signed-in user out of the participant list.
            String authenticatedUserEmail = AccountManager.getInstance().getPrimaryContact().getAddress();
            for (int i = 0; i < addresses.size(); i++) {
                // i is stepped back after a removal because the following element shifts into slot
                // i; for [a, ME, b] with signed-in me, the result is [a, b].
                if (addresses.get(i).compareToIgnoreCase(authenticatedUserEmail) == 0) {
                    addresses.remove(i);
                    i--;
                }
            }
        }
        if (externalUid != null) {
            // When the account data reports no linked external account, the connect screen opens
            // and receives every parameter, including a possibly null address list.
            if (AccountManager.getInstance().requireAccountData().getSalesforceAccount() == null) {
                return ConnectSalesforceActivity.createIntent(
                        this,
                        addresses,
                        title,
                        defaultBody,
                        externalUid,
                        assign
                );
            } else {
                ConversationService helper = new ConversationService();
                // The conversation is built on a new thread and the result is delivered on the
                // main thread, where ConnectedConversationSubscriber starts the next screen; null
                // is returned so routing does not start or finish anything yet.
                getSubscriptions().add(helper.buildConversation(addresses, title, defaultBody, externalUid, assign)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ConnectedConversationSubscriber()));
                return null;
            }
        } else if (addresses != null) {
            // The participants left after filtering may be empty; with no title, an empty list
            // takes the multi-address path.
            return getIntentForRecipients(addresses, title, defaultBody, assign);
        } else {
            // With no participants and no external id, compose opens empty except for body and
            // title.
            ComposeActivity.Builder builder = ComposeActivity.builder(this);
            builder.setDefaultMessage(defaultBody);
            builder.setTitle(title);
            return builder.build();
        }
    }

    /**
     * Trims and lowercases, then removes one leading slash; a path that does not start with a
     * slash after trimming returns null, so " /Ab " becomes ab while Ab gives null.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        path = path.toLowerCase().trim();
        if (path.startsWith("/")) {
            return path.replaceFirst("/", "");
        }
        return null;
    }

    public static String stripGroupPrefix(String fullGroupUrl) {
        // Returns what follows the first .co/ if present, else what follows the first /g/, else
        // the whole string; x/g/abc gives abc.
        if (fullGroupUrl.contains(".co/")) {
            return fullGroupUrl.substring(fullGroupUrl.indexOf(".co/") + 4);
        } else if (fullGroupUrl.contains("/g/")) {
            return fullGroupUrl.substring(fullGroupUrl.indexOf("/g/") + 3);
        } else {
            return fullGroupUrl;
        }
    }

    /**
     * A non-numeric id, or an id with no local record, yields null, which callers treat as no
     * match.
     */
    private Intent getConversationIntentById(String threadId) {
        long docId;
        try {
            docId = Long.parseLong(threadId);
        } catch (NumberFormatException ex) {
            return null;
        }

        ConversationStore data = AccountManager.getInstance().requireAccountData();
        ConversationInfo record = data.getConversationRecordByRemote(docId);
        if (record == null) {
            return null;
        }
        // Unlike the other conversation builders, this uses createIntent and carries no message.
        return ConversationActivity.createIntent(this, record.getLocalId(), record.getRemoteId());
    }

    void startWithBackStack(Intent intent) {
        // The target's parent chain is added first, so Back from the started screen walks its
        // declared parent activities; this activity then finishes.
        androidx.core.app.TaskStackBuilder taskBuilder = androidx.core.app.TaskStackBuilder.create(this);
        taskBuilder.addNextIntentWithParentStack(intent);
        taskBuilder.startActivities();
        finish();
    }

    /**
     * Static variant usable from any Context; no name or message is attached.
     */
    public static Intent getComposeIntent(Context context, String emailAddress) {
        return getComposeIntentWithDetails(context, emailAddress, null, null, null);
    }

    /**
     * Same lookup as getIntentForUser, but static and never creating conversations in the
     * background; the first and last names go with the recipient on both compose branches.
     */
    private static Intent getComposeIntentWithDetails(Context context,
                                                      String email,
                                                      String firstName,
                                                      String lastName,
                                                      String message) {
        RecipientInfo contactInfo = new RecipientInfo(email, firstName, lastName);
        // Strings that isValidEmail rejects skip the contact lookup entirely.
        if (!Contact.isValidEmail(email)) {
            ComposeActivity.Builder builder = ComposeActivity.builder(context);
            builder.addComposableContact(contactInfo);
            builder.setDefaultMessage(message);
            return builder.build();
        } else {
            ConversationStore data = AccountManager.getInstance().requireAccountData();
            Contact contact = data.findContactByAddress(email);
            if (contact != null) {
                ConversationInfo conversationRecord = data.getConversationForTalker(contact.getId());
                if (conversationRecord != null) {
                    return getConversationIntentFor(context, conversationRecord, message);
                }
            }
            ComposeActivity.Builder builder = ComposeActivity.builder(context);
            builder.addComposableContact(contactInfo);
            builder.setDefaultMessage(message);
            return builder.build();
        }
    }

    private Intent createComposeIntent(List<String> contacts, String title, String body, String externalId) {
        String[] addresses = contacts.toArray(new String[0]);
        // Builds with the context from AccountManager rather than this activity.
        Context context = AccountManager.getInstance().getContext();
        ComposeActivity.Builder builder = ComposeActivity.builder(context);
        builder.addRecipients(addresses);
        builder.setDefaultMessage(body);
        builder.setTitle(title);
        builder.setExternalId(externalId);
        return builder.build();
    }

    /**
     * A compose screen is shown unless assign is set, there are recipients and the body has text.
     * In that case the conversation is created asynchronously and null is returned.
     */
    private Intent getIntentForNewConversation(List<String> addresses, String title, String body, String uid, boolean assign) {
        Intent intent = null;
        // Example: assign true, one address and body hi start the background create and return
        // null; with assign set, an empty body or an empty list still opens compose.
        if (!assign || addresses.size() <= 0 || !StringUtils.hasText(body)) {
            intent = createComposeIntent(addresses, title, body, uid);
        } else {
            ConversationService helper = new ConversationService();
            // Runs on the io scheduler; ConversationOpenSubscriber opens the created conversation
            // on the main thread.
            getSubscriptions().add(helper.createConversation(addresses, title, body, uid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ConversationOpenSubscriber()));
        }
        return intent;
    }

    /**
     * Opens the conversation delivered by create or update calls; the empty body makes
     * getConversationIntent return a plain reply intent instead of starting another update.
     */
    private class ConversationOpenSubscriber extends
            ApiSubscriber<ConversationInfo> {

        @Override public void onNext(ConversationInfo conversationInfo) {
            Intent intent = getConversationIntent(conversationInfo, "", false);
            if (intent != null) {
                startActivity(intent);
                finish();
            }
        }

        @Override public void onError(Throwable e) {
            super.onError(e);
            // On failure the inbox is opened, which also finishes this activity.
            openInbox();
        }
    }

    private class ConnectedConversationSubscriber extends
            ApiSubscriber<ConversationService.ConnectedConversationResult> {
        /**
         * A null result is ignored. A conversation with a remote id is opened or joined; without
         * one, a new conversation is set up from its talkers, title and external id, with the
         * result's flag acting as assign.
         */
        @Override public void onNext(ConversationService.ConnectedConversationResult result) {
            if (result != null) {
                ConnectedConversation conversation = result.getConversation();
                if (conversation.getId() != null) {
                    handleConnectedConversation(conversation, result.getMessageBody(), result.isFlag());
                } else {
                    // May return null when that path starts a background create;
                    // ConversationOpenSubscriber then completes the flow.
                    Intent intent = getIntentForTalkers(
                            conversation.getTalkers(),
                            conversation.getTitle(),
                            result.getMessageBody(),
                            conversation.getExternalId(),
                            result.isFlag()
                    );
                    if (intent != null) {
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }

        @Override public void onError(Throwable e) {
            super.onError(e);
            openInbox();
        }
    }

    /**
     * A participating user opens the stored conversation by its remote id. Otherwise, when the
     * first context entry has group links, the first link is joined with that entry's external id
     * as the message body. If neither holds, nothing is started and this activity stays open.
     */
    private void handleConnectedConversation(ConnectedConversation conversation, String messageBody, boolean assign) {
        long documentId = conversation.getId();
        if (conversation.isParticipating()) {
            ConversationStore data = AccountManager.getInstance().requireAccountData();
            ConversationInfo conversationRecord = data.getConversationRecordByRemote(documentId);
            Intent intent = getConversationIntent(conversationRecord, messageBody, assign);
            if (intent != null) {
                startActivity(intent);
                finish();
            }
        } else if (conversation.getConversationContextList() != null && conversation.getConversationContextList().size() > 0 && conversation.getConversationContextList()
                .get(0).getGroupLinks() != null && conversation.getConversationContextList()
                .get(0).getGroupLinks()
                .size() > 0) {
            startJoinGroup(conversation.getConversationContextList()
                    .get(0).getGroupLinks().get(0).toString(), conversation.getConversationContextList()
                    .get(0).getExternalId());
        }
    }

    /**
     * No body gives a plain reply intent. A body with assign updates the conversation in the
     * background, returns null and lets ConversationOpenSubscriber open it. A body without assign
     * gives a reply intent with the body prefilled.
     */
    public Intent getConversationIntent(ConversationInfo conversationInfo, String messageBody, boolean assign) {
        Intent intent = null;
        if (!StringUtils.hasText(messageBody)) {
            intent = ConversationActivity.createReplyIntent(this,
                    conversationInfo.getLocalId(),
                    conversationInfo.getRemoteId());
        } else if (assign) {
            ConversationService helper = new ConversationService();
            getSubscriptions().add(helper.updateConversation(conversationInfo, messageBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ConversationOpenSubscriber()));
        } else {
            intent = ConversationActivity.createReplyIntent(this,
                    conversationInfo.getLocalId(),
                    conversationInfo.getRemoteId(),
                    messageBody);
        }
        return intent;
    }

    /**
     * Static counterpart of getConversationIntent without the assign case, so it never starts
     * background work and returns whatever createReplyIntent builds.
     */
    public static Intent getConversationIntentFor(Context context,
                                                       ConversationInfo conversationInfo,
                                                       String message) {
        Intent intent = null;
        if (!StringUtils.hasText(message)) {
            intent = ConversationActivity.createReplyIntent(
                    context,
                    conversationInfo.getLocalId(),
                    conversationInfo.getRemoteId()
            );
        } else {
            intent = ConversationActivity.createReplyIntent(
                    context,
                    conversationInfo.getLocalId(),
                    conversationInfo.getRemoteId(),
                    message
            );
        }
        return intent;
    }
}
