package app.util;

import android.text.TextUtils;

import com.prividor.android.R;
import com.prividor.android.api.ApiError;
import com.prividor.android.api.Envelope;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;

import androidx.fragment.app.FragmentActivity;

public class ErrorDialogs {

    public static final String EMPTY = "";

    public static boolean showErrorToast(FragmentActivity activity, PrividorException e, int messageId, Object... messageArgs) {
        boolean handledResult = handleError(activity, e);

        if (handledResult) {
            // We've handled the message
            return true;

        } else {
            // Show an error toast
            String message = null;

            if (e != null && e.isUnknownHost()) {
                message = activity.getString(R.string.network_unavailable_toast);

            } else if (messageArgs != null && messageArgs.length > 0) {
                message = activity.getString(messageId, messageArgs);

            } else if (messageId != 0) {
                message = activity.getString(messageId);
            }

            if (!TextUtils.isEmpty(message)) {
                Toaster.showShortToast(activity, message);
            }

            return false;
        }
    }

    /**
     * Shows a single error dialog for the given exception.
     * <p/>
     * We do not chain errors, but just show the one currently received.
     *
     * @return true if the error was handled here. false if the error was not handled (and
     * should therefore be passed to the caller to handle).
     */
    public static boolean handleError(FragmentActivity activity, PrividorException e) {
        if (activity == null) {
            return false;
        }

        int titleId = R.string.error_genericApiError_title;
        String fullErrorMessage = null;
        boolean needsServerError = false;

        // Generate an error message based on the exception
        if (e instanceof ApiException) {
            ApiException eApi = (ApiException) e;
            if (!eApi.shouldAlertUser()) {
                return false;
            }

            Envelope envelope = eApi.getEnvelope();
            if (envelope != null) {
                needsServerError = true;
                fullErrorMessage = envelope.getErrorMessage();

                ApiError error = envelope.getError();

                if (error != null) {
                    String apiErrorCode = error.getCode();

                    if (apiErrorCode.equals("domain_blocked")) {
                        titleId = R.string.error_domainBlocked_title;

                    } else if (apiErrorCode.equals("update_required")) {
                        UpdateRequiredDialogFragment.newInstance().show(activity.getSupportFragmentManager(), EMPTY);

                        return true;
                    }
                }
            } else {
                // Nothing to show, but the error still counts as handled
                return true;
            }
        }

        if (needsServerError) {

            MessageDialogFragment.AlertDialogBuilder alertDialog = new MessageDialogFragment.AlertDialogBuilder(activity);
            alertDialog.setTitle(titleId);
            alertDialog.setMessage(fullErrorMessage);
            alertDialog.setPositiveButton(R.string.ok);
            alertDialog.setCancelable(false);

            alertDialog.create().show(activity.getSupportFragmentManager(), EMPTY);
            return true;
        }

        return false;
    }
}
