package com.prividor.android.people;

import android.os.AsyncTask;

import com.prividor.android.api.Talker;
import com.prividor.android.exceptions.ApiException;

import app.core.AccountManager;

/**
 * Looks a talker up on the server by address, off the main thread, and reports the talker, or that
 * none was found, on the main thread.
 */
public abstract class TalkerLookupTask extends AsyncTask<String, Void, Talker> {
    /** The address being looked up. */
    protected String address;

    @Override
    protected Talker doInBackground(String... addresses) {
        address = addresses[0];
        try {
            return AccountManager.getInstance().getApiClient().fetchTalkerWithEmailAddress(address).getTalker();
        } catch (ApiException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Talker talker) {
        if (talker != null) {
            onTalkerLoaded(talker);
        } else {
            onTalkerNotFound();
        }
    }

    protected abstract void onTalkerLoaded(Talker talker);

    protected abstract void onTalkerNotFound();
}
