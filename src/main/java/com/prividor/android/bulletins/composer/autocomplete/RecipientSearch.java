/*
 * Queries the server for recipients matching typed text and flattens the response's five groups
 * into one list. The constructor reads the active membership to learn the organization id, sent as
 * a header on every search, and whether the user counts as an organization account, which
 * RecipientFilter checks before offering "All Users". search blocks on network I/O, so it runs on
 * the filter's worker thread; a failed request is logged and yields an empty list.
 */
package com.prividor.android.bulletins.composer.autocomplete;

import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.admin.SearchEnvelope;
import com.prividor.android.bulletins.DisplayableSender;
import com.prividor.android.exceptions.ApiException;

import app.core.AccountManager;
import app.core.AppLogger;
import app.membership.MembershipInfo;
import app.membership.MembershipRepository;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import rx.functions.Action1;

public class RecipientSearch {

    /**
     * The server is asked for at most 6 matches.
     */
    private static final Integer searchLimit = 6;
    public static final String TAG = RecipientSearch.class.getSimpleName();

    private boolean organizationFlag = false;
    private long organizationId;

    public RecipientSearch() {
        loadOrganizationInfo();
    }

    private String buildSearchUrl(String query) {
        // Example: query "a b" gives "/admin/search?query=a%20b&participating=true&limit=6";
        // Locale.US keeps the limit in ASCII digits.
        return String.format(Locale.US, "%s?query=%s&participating=true&limit=%d", "/admin/search", Uri.encode(query), searchLimit);
    }

    private void loadOrganizationInfo() {
        // When the app is in the background nothing loads: organizationId stays 0 and the flag
        // false, so no "All Users" entry is offered.
        if (AccountManager.isAppBackground()) return;

        new MembershipRepository(AccountManager.getInstance().requireAccountData().getDatabase()).getActiveMembership().subscribe(new Action1<MembershipInfo>() {
            @Override
            public void call(MembershipInfo membershipInfo) {
                organizationId = membershipInfo.getOrganizationId();
                // An "organization" role in any case, or admin status, counts.
                organizationFlag = membershipInfo.getRole().equalsIgnoreCase("organization") || membershipInfo.isAdmin();
            }
        });
    }

    private PrividorClient client() {
        return AccountManager.getInstance().getApiClient();
    }

    public ArrayList<DisplayableSender> search(String query) {
        ArrayList<DisplayableSender> results = new ArrayList<>();
        try {
            SearchEnvelope envelope = client().getBasicRequestBuilder()
                    .method("GET")
                    .url(buildSearchUrl(query))
                    .header("X-Zinc-Organization", String.valueOf(organizationId))
                    .send(SearchEnvelope.class);
            if (!envelope.isSuccessful()) {
                // A non-successful envelope is turned into ApiException so the same catch logs it
                // and the list stays empty.
                throw new ApiException(envelope);
            }
            // Suggestions appear in this group order: conversations, group folders, lists,
            // talkers, properties.
            results.addAll(envelope.getConversations());
            results.addAll(envelope.getGroupFolders());
            results.addAll(envelope.getLists());
            results.addAll(envelope.getTalkers());
            results.addAll(envelope.getProperties());
        } catch (IOException | ApiException e) {
            AppLogger.logError(TAG, e.getMessage(), e);
        }
        return results;
    }

    boolean isOrganization() {
        return organizationFlag;
    }
}
