/*
 * Stores a single bulletin draft in a private SharedPreferences file, as a Base64 string plus its
 * save time in epoch milliseconds, and reads it back. saveDraft and clearDraft both go through
 * storeDraft, which writes the two keys together on a background task. loadDraft returns a lazy
 * Single that fails with DraftNotFoundException or DraftExpriredException when there is no usable
 * draft, and emits nothing in that case.
 */
package com.prividor.android.bulletins.composer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.concurrent.Callable;

import app.core.util.StringUtils;
import app.model2.BulletinInfo;

import org.joda.time.DateTime;

import rx.Single;

public class BulletinDraftProvider {

    private static final String preferencesName = BulletinDraftProvider.class.getName() + "_preferences";

    private static final String bulletin_draft = "bulletin_draft";
    private static final String bulletin_draft_timestamp = "bulletin_draft_timestamp";
    /**
     * Drafts older than this are treated as expired by loadDraft.
     */
    private static final long DRAFT_EXPIRATION_MS = 600000; // 10 mins

    private SharedPreferences preferences;

    public BulletinDraftProvider(Context context) {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Nothing is read until the Single is subscribed. Exceptions thrown in call reach the
     * subscriber as errors, including a NumberFormatException from an unparsable timestamp.
     */
    public Single<BulletinInfo> loadDraft() {
        return Single.fromCallable(new Callable<BulletinInfo>() {
            @Override
            public BulletinInfo call() throws Exception {
                String bulletinTimestamp = preferences.getString(bulletin_draft_timestamp, null);
                String bulletinDraft = preferences.getString(bulletin_draft, null);
                if(StringUtils.isEmpty(bulletinDraft) || StringUtils.isEmpty(bulletinTimestamp)) {
                    throw new DraftNotFoundException();
                }
                Long draftTime = Long.parseLong(bulletinTimestamp);
                Long now = DateTime.now().getMillis();
                // A draft saved at 1,000,000 and read at 1,600,001 gives 1,000,001 > 1,000,000, so
                // it has expired. Read at 1,600,000, the same draft is still returned.
                if(now - DRAFT_EXPIRATION_MS > draftTime) {
                    throw new DraftExpriredException();
                }
                return BulletinInfo.fromBase64(bulletinDraft);
            }
        });
    }

    //Todo: move to repository layer
    public void saveDraft(BulletinInfo bulletin) {
        String bulletinFiles = bulletin.toBase64();
        long timeString = DateTime.now().getMillis();
        storeDraft(bulletinFiles, String.valueOf(timeString));
    }

    /**
     * Writes empty strings to both keys rather than removing them.
     */
    public void clearDraft() {
        storeDraft("", "");
    }

    /**
     * Both keys go through one editor and one apply, so the stored draft and timestamp always come
     * from the same save.
     */
    private void storeDraft(final String draft, final String timestamp) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(bulletin_draft, draft);
                editor.putString(bulletin_draft_timestamp, timestamp);
                editor.apply();
                return null;
            }
        }.execute();
    }

    protected static class DraftExpriredException extends Exception {

    }

    protected static class DraftNotFoundException extends Exception {

    }

}
