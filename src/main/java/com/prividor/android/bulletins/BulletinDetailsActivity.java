/*
 * Shows one bulletin and lets the user edit it or expire it. The bulletin, organization id and
 * name arrive as intent extras built by createIntent; without a bulletin the screen closes at
 * once. Edit launches the composer for a result and rebinds the view with the returned bulletin.
 * Expire asks for confirmation, then calls updateTimestamp on an IO thread and handles the result
 * on the main thread. An in-progress snackbar appears only if the request is still pending after
 * two seconds. Success or an unauthorized error finishes the screen, after any visible snackbar
 * has been dismissed.
 */
package com.prividor.android.bulletins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.bulletins.composer.BulletinComposerActivity;
import com.prividor.android.bulletins.composer.BulletinService;
import com.prividor.android.exceptions.ApiException;
import com.google.android.material.snackbar.Snackbar;

import app.core.AccountManager;
import app.model2.BulletinInfo;
import app.rx.SingleResultSubscriber;
import app.util.SnackbarUtils;
import app.util.Toaster;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BulletinDetailsActivity extends ToolbarActivity {
    /**
     * Built from the full class string, so the extra keys below are specific to this activity.
     */
    public static final String TAG = BulletinDetailsActivity.class.toString();

    private static final String EXTRA_BULLETIN_INFO = TAG + ".EXTRA_BULLETIN_INFO";
    private static final String EXTRA_ORGANIZATION_ID = TAG + ".EXTRA_ORGANIZATION_ID";
    private static final String EXTRA_ORGANIZATION_NAME = TAG + ".EXTRA_ORGANIZATION_NAME";

    @BindView(R.id.list_item_bulletin)
    FeedBulletinView _bulletinView;

    private Unbinder unbinder;
    private BulletinInfo bulletin;
    private long organizationId;
    private String organizationName;
    /**
     * Created on the first expire by ensureToolbar, which reads organizationId, so the extras must
     * already have been read.
     */
    private BulletinService composer;
    /**
     * Pending task that shows the progress snackbar; kept so it can be removed on reschedule or
     * destroy.
     */
    private Runnable progressRunnable;
    private Snackbar snackbar;
    private Handler handler;

    public static Intent createIntent(Context context, BulletinInfo bulletinInfo, Long organizationId, String orgName) {
        Intent i = new Intent(context, BulletinDetailsActivity.class);
        i.putExtra(EXTRA_BULLETIN_INFO, bulletinInfo);
        i.putExtra(EXTRA_ORGANIZATION_ID, organizationId);
        i.putExtra(EXTRA_ORGANIZATION_NAME, orgName);
        return i;
    }

    /**
     * Lazily builds the bulletin service from the account's API client and organizationId, then
     * reuses it for later expires.
     */
    private BulletinService ensureToolbar() {
        if (composer == null) {
            composer = new BulletinService(AccountManager.getInstance().getApiClient(), organizationId);
        }
        return composer;
    }

    private void cancelProgress() {
        if (handler != null && progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * If the progress snackbar is visible, the unauthorized toast and finish wait for its
     * dismissal callback; otherwise they happen immediately.
     */
    private void finishAfterSnackbar() {
        if (isSnackbarShown()) {
            snackbar.addCallback(new UnauthorizedSnackbarCallback());
            snackbar.dismiss();
        } else {
            showUnauthorizedAndFinish();
        }
    }

    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    private boolean isSnackbarShown() {
        return snackbar != null && snackbar.isShown();
    }

    private void showExpireInProgress() {
        // Indefinite, so it stays on screen until a result handler dismisses it.
        snackbar = SnackbarUtils.createIndefiniteSnackbar(this, R.string.bulletin_expire_in_progress);
        snackbar.show();
    }

    /**
     * Removes any earlier pending task first, so repeated confirms leave a single one. If success
     * or an unauthorized error arrives within 2 seconds, the activity finishes and onDestroy
     * removes the task before the snackbar can appear.
     */
    private void scheduleExpireProgress() {
        cancelProgress();

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                showExpireInProgress();
            }
        };

        getHandler().postDelayed(progressRunnable, 2 * DateUtils.SECOND_IN_MILLIS);
    }

    private void showSuccessAndFinish() {
        Toaster.showLongToastRes(getApplicationContext(), R.string.bulletin_expire_success);
        finish();
    }

    private void showUnauthorizedAndFinish() {
        Toaster.showLongToastRes(getApplicationContext(), R.string.bulletin_expire_unauthorized);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches request code 111 from onClickEdit and result code 100. The updated bulletin
        // replaces the shown one, and result 100 is passed on to this screen's caller.
        if (requestCode == 111 && resultCode == 100) {
            bulletin = data.getExtras().getParcelable(BulletinComposerActivity.EXTRA_UPDATED_BROADCAST);
            _bulletinView.bind(bulletin);
            setResult(100);
        }
    }

    @OnClick(R.id.toolbar_back_image)
    public void onClickBack() {
        onBackPressed();
    }

    @OnClick(R.id.toolbar_menu_item_edit)
    public void onClickEdit() {
        startActivityForResult(BulletinComposerActivity.newEditIntent(this, bulletin, organizationId, organizationName, true), 111);
    }

    @OnClick(R.id.toolbar_menu_item_expire)
    public void onClickExpire() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share ExpireConfirmListener, which acts only on the positive one; the
        // negative one just closes the dialog.
        builder.setTitle(R.string.bulletin_expire_title)
                .setMessage(R.string.bulletin_expire_message)
                .setNegativeButton(R.string.bulletin_expire_negative_button, new ExpireConfirmListener())
                .setPositiveButton(R.string.bulletin_expire_positive_button, new ExpireConfirmListener());
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_bulletin_details);

        unbinder = ButterKnife.bind(this);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bulletin = extras.getParcelable(EXTRA_BULLETIN_INFO);
            // Defaults to 0 when the extra is missing.
            organizationId = extras.getLong(EXTRA_ORGANIZATION_ID, 0);
            organizationName = extras.getString(EXTRA_ORGANIZATION_NAME);
        }

        // Either there were no extras or there was no bulletin parcel, so there is nothing to show
        // and the activity closes before binding.
        if (bulletin == null) {
            finish();
            return;
        }

        _bulletinView.bind(bulletin);
    }

    @Override
    public void onDestroy() {
        // Unbinds the views and drops any pending progress task so it cannot run after destroy.
        unbinder.unbind();
        cancelProgress();
        super.onDestroy();
    }

    /**
     * Runs on the main thread because of observeOn, so it may touch the snackbar and finish the
     * activity.
     */
    class ExpireCallback extends SingleResultSubscriber<Void> {

        @Override
        public void onSuccess(Void x) {
            // A visible snackbar is dismissed first and the success toast waits for its callback,
            // so the toast follows the snackbar instead of appearing under it.
            if (isSnackbarShown()) {
                snackbar.addCallback(new SuccessSnackbarCallback());
                snackbar.dismiss();
            } else {
                showSuccessAndFinish();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            // Only the wrapped cause is inspected. An unauthorized ApiException closes the screen;
            // any other failure shows a failure toast and keeps the screen open.
            final Throwable cause = throwable.getCause();

            if (cause instanceof ApiException && ((ApiException) cause).isUnauthorized()) {
                finishAfterSnackbar();
            } else {
                Toaster.showLongToastRes(getApplicationContext(), R.string.bulletin_expire_failure);
                if (isSnackbarShown()) {
                    snackbar.dismiss();
                }
            }
        }
    }

    class ExpireConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                scheduleExpireProgress();
                // The progress task is scheduled before subscribing, so the 2 second delay counts
                // from the start of the request.
                ensureToolbar().updateTimestamp(bulletin)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ExpireCallback());
            }
        }
    }

    class SuccessSnackbarCallback extends Snackbar.Callback {

        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            showSuccessAndFinish();
        }
    }

    class UnauthorizedSnackbarCallback extends Snackbar.Callback {

        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            showUnauthorizedAndFinish();
        }
    }
}
