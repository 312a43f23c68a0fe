/*
 * Callback through which RecipientFilter hands its result list, possibly null, to
 * RecipientAdapter.
 */
package com.prividor.android.bulletins.composer.autocomplete;

import java.util.List;

public interface ResultsListener<T> {
    void onResults(List<T> results);
}
