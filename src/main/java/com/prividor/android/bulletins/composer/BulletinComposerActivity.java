/*
 * Hosts a two-step bulletin editor: a compose fragment collects senders, title, body,
 * call-to-action link and media, then a send fragment chooses the sender identity and expiry
 * before the bulletin is created or updated through BulletinService. One BulletinInfo.Builder, the
 * draft, is the state both steps share. It is seeded from saved instance state, from a bulletin in
 * the intent extras, or from the stored draft, and each fragment is rebuilt from it whenever it is
 * shown. Fragments call unregister to have their click and input streams bound into a composite
 * subscription, and register to drop those bindings. Picked media goes through a confirmation
 * screen and an upload, and creating a bulletin that carries a video waits on a transcode status
 * before the result toast and finish.
 */
package com.prividor.android.bulletins.composer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.AccountManager;
import app.model2.Attachments2;
import app.model2.BulletinInfo;
import app.model2.Contact;
import app.rx.ApiSubscriber;
import app.rx.SingleResultSubscriber;
import app.core.util.StringUtils;
import app.util.ActivityTransitions;
import app.util.Toaster;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.bulletins.DisplayableSender;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.permissions.PermissionHelper;
import com.prividor.android.photos.ImageService;
import com.prividor.android.photos.MediaDetailArgs;
import com.prividor.android.photos.PhotoAndVideoConfirmationActivity;
import com.prividor.android.photos.PhotoDetailActivity;
import com.prividor.android.photos.VideoDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BulletinComposerActivity extends ToolbarActivity implements ComposeBulletinFragment.ComposeHost, SendBulletinFragment.SendBulletinHost, ImageService.ActivityLauncher {

    public static final String TAG = BulletinComposerActivity.class.getName();
    /**
     * Bundle keys written by onSaveInstanceState and read back by restoreState, so the draft and
     * the visible step survive recreation.
     */
    protected static final String STATE_BULLETIN_DELIVERY_INFO = TAG + ".STATE_BULLETIN_DELIVERY_INFO";
    protected static final String STATE_CURRENT_FRAGMENT_TAG = TAG + ".STATE_CURRENT_FRAGMENT_TAG";

    /**
     * Intent extra keys written by newEditIntent and read in readExtras.
     */
    public static final String EXTRA_ORGANIZATION_ID = TAG + ".EXTRA_ORGANIZATION_ID";
    public static final String EXTRA_ORGANIZATION_NAME = TAG + ".EXTRA_ORGANIZATION_NAME";
    public static final String EXTRA_BULLETIN_INFO = TAG + ".EXTRA_BULLETIN_INFO";
    public static final String EXTRA_IS_EDITING = TAG + ".EXTRA_IS_EDITING";
    /**
     * Carries the updated bulletin back to the caller alongside result code 100 after a successful
     * edit.
     */
    public static final String EXTRA_UPDATED_BROADCAST = TAG + ".EXTRA_UPDATED_BROADCAST";

    /**
     * Values held in currentFragmentTag; they decide which fragment showCurrentFragment rebuilds
     * and what onBackPressed does.
     */
    private static final String EDIT_FRAGMENT_TAG = "composeFragment";
    private static final String SEND_FRAGMENT_TAG = "sendFragment";

    private ComposeBulletinFragment composeFragment;
    /**
     * Set on the first check and never cleared, so the edit hint is looked up at most once per
     * activity instance even though onResume runs many times.
     */
    private boolean coachCheckStarted;
    /**
     * Holds the streams bound to the current compose fragment; unregister replaces it with a new
     * composite because register unsubscribes the previous one, and an unsubscribed composite
     * would cancel anything added to it.
     */
    @NonNull private CompositeSubscription composeSubscriptions = new CompositeSubscription();
    /**
     * Same lifecycle as composeSubscriptions, for the send fragment's streams.
     */
    @NonNull private CompositeSubscription sendSubscriptions = new CompositeSubscription();
    private BulletinService bulletinRepository;
    private String currentFragmentTag = EDIT_FRAGMENT_TAG;
    private BulletinDraftProvider draftProvider;
    private BulletinEditTracker coachRepository;
    /**
     * The shared in-progress bulletin. It stays null until restoreState, readExtras or loadDraft
     * fills it, and it is set back to null after a successful send, which makes onPause clear the
     * stored draft.
     */
    private BulletinInfo.Builder draft;
    /**
     * The bulletin passed in for editing; bindUpdateAction compares the draft against it to detect
     * that nothing changed.
     */
    private BulletinInfo originalBulletin;
    private Contact currentUser;
    private long organizationId;
    private String organizationName;
    private boolean isEditing;
    /**
     * Start as the signed-in user's values, but readExtras replaces them with the bulletin
     * creator's when one is present; bindSendForm copies them into the draft for the personal
     * sender option.
     */
    private String currentUserAvatarUrl;
    private String currentUserName;
    private ContentUploader mediaUploader = new ContentUploader();
    private Uri pendingMediaUri = null;
    /**
     * While true, input changes keep the compose fragment's Next button disabled.
     */
    private boolean uploadInProgress = false;
    /**
     * Created lazily by getUploadSubscriptions and set to null by resetUploadState; it also holds
     * the transcode status poll started in awaitTranscode.
     */
    private CompositeSubscription uploadSubscriptions;

    /**
     * Created on first use with the organizationId current at that moment, so it must not be
     * called before readExtras has run.
     */
    @NonNull
    private BulletinService getBulletinRepository() {
        if (bulletinRepository == null) {
            bulletinRepository = new BulletinService(AccountManager.getInstance().getApiClient(), organizationId);
        }
        return bulletinRepository;
    }

    /**
     * Cancels any running upload or transcode poll and drops the composite, so the next
     * getUploadSubscriptions call builds a fresh one that still accepts new work.
     */
    private void resetUploadState() {
        setUploadInProgress(false);
        if(uploadSubscriptions != null && !uploadSubscriptions.isUnsubscribed()){
            uploadSubscriptions.unsubscribe();
            uploadSubscriptions = null;
        }
    }

    @NonNull
    private BulletinDraftProvider getDraftProvider() {
        if (draftProvider == null) {
            draftProvider = new BulletinDraftProvider(getApplicationContext());
        }
        return draftProvider;
    }

    @NonNull
    private BulletinEditTracker getCoachRepository() {
        if (coachRepository == null) {
            coachRepository = new BulletinEditTracker(AccountManager.getInstance().getContext());
        }
        return coachRepository;
    }

    /**
     * Builds a new bulletin stamped with the current time and the default expiry, with sender
     * name, avatar and subtitle taken from the signed-in user; currentUser must already be set,
     * which onCreate does first.
     */
    @NonNull
    private BulletinInfo.Builder createDraft() {
        BulletinInfo.Builder draft = BulletinInfo.newBuilder();
        draft.setTimestamp(DateTime.now().getMillis());
        draft.setExpiresAt(BulletinInfo.defaultExpiry().getTimeInMillis());
        draft.setSenderTalkerId(currentUser.getCreatedAt());
        draft.setSenderName(currentUser.getDisplayName());
        draft.setSenderAvatarUrl(currentUser.getAvatarUrl());
        draft.setSubtitle("talker");
        return draft;
    }

    private CompositeSubscription getUploadSubscriptions() {
        if (uploadSubscriptions == null)
            uploadSubscriptions = new CompositeSubscription();
        return uploadSubscriptions;
    }

    /**
     * Turns the confirmed pick into the draft's single attachment, replacing any previous list,
     * then shows a preview and starts the upload. For sources ImageService classifies as
     * documents, a saved video frame becomes both the thumbnail and the preview, falling back to
     * an empty string when no frame is saved; otherwise the picked file's own URI is the preview.
     */
    private void attachPendingMedia() {
        if (pendingMediaUri == null)
            return;

        ImageService.ImageSource file = AccountManager.getInstance().getPhotoManager().describeUri(pendingMediaUri);
        Attachments2.Builder attachment = new Attachments2.Builder();
        attachment.setContentType(file.mimeType);
        String content_url;
        if (ImageService.isDocumentSource(file)) {
            ImageService.ImageSource preview_file = AccountManager.getInstance().getPhotoManager().saveVideoFrame(this, file.uri);
            content_url = preview_file != null ? preview_file.uri.toString() : "";
            attachment.setThumbnailUrl(content_url);
            attachment.setContentUrl(pendingMediaUri.toString());
        } else
            content_url = file.uri.toString();

        List<Attachments2> attachments = new ArrayList<>();
        attachments.add(attachment.build());
        draft.setAttachmentItems(attachments);
        updateComposeFragment(draft.build(), content_url, 0);
        uploadMedia(pendingMediaUri);
    }

    private boolean isUploadInProgress() {
        return this.uploadInProgress;
    }

    private void openMediaPicker() {
        ImageService.pickImageOrVideo(this);
        ActivityTransitions.enterFromBottom(this);
    }

    /**
     * Reads the stored draft only when neither saved state nor the intent supplied one. The load
     * is asynchronous, so the fragment is shown from the callback; a missing draft and a failed
     * load both fall back to a fresh draft from createDraft.
     */
    private void loadDraft() {
        if (draft != null) {
            return;
        }

        getDraftProvider().loadDraft()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<BulletinInfo>() {
                    @Override
                    public void onSuccess(BulletinInfo bulletin) {
                        if (bulletin != null) {
                            draft = bulletin.toBuilder();
                        } else {
                            draft = createDraft();
                        }
                        showCurrentFragment();
                    }

                    @Override
                    public void onError(Throwable error) {
                        draft = createDraft();
                        showCurrentFragment();
                    }
                });
    }

    private void showSendFailedToast() {
        Toaster.showLongToastRes(this, R.string.bulletin_composer_send_failed);
    }

    private void showSendUnauthorizedToast() {
        Toaster.showLongToastRes(this, R.string.bulletin_composer_send_unauthorized);
    }

    private void showUpdateSuccessToast() {
        Toaster.showLongToastRes(this, R.string.bulletin_composer_update_success);
    }

    private void showCoachDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.bulletin_edit_coach_title)
                .setMessage(R.string.bulletin_edit_coach_message)
                .setPositiveButton(R.string.bulletin_edit_coach_okay_button, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Only bulletins opened for editing get the hint, and only once per instance because of
     * coachCheckStarted.
     */
    private void checkCoachPrompt() {
        if (!isEditing || coachCheckStarted) {
            return;
        }
        coachCheckStarted = true;
        getCoachRepository().shouldShowEditHint()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleResultSubscriber<Boolean>() {
                    @Override
                    public void onSuccess(Boolean shouldShow) {
                        if (shouldShow) {
                            showCoachDialog();
                        }
                    }
                });
    }

    /**
     * Rebuilds the step named by currentFragmentTag without animation; any tag other than the send
     * tag shows the compose step.
     */
    private void showCurrentFragment() {
        switch (currentFragmentTag) {
            case SEND_FRAGMENT_TAG:
                showSendFragment(0);
                break;

            case EDIT_FRAGMENT_TAG:
            default:
                showComposeFragment(0);
                break;
        }
    }

    /**
     * Media selection runs in two rounds: a successful pick under request code 7 keeps a
     * persistable permission and opens the confirmation screen under request code 11. Coming back
     * from confirmation with RESULT_BACK reopens the picker, and RESULT_OK keeps the URI and
     * attaches it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7
                && resultCode == RESULT_OK
                && data.getData() != null) {
            AccountManager.getInstance().getPhotoManager().takePersistableUriPermission(data);
            startActivityForResult(PhotoAndVideoConfirmationActivity.createBulletinIntent(this, data.getData(), true, true), 11);
        } else if (requestCode == 11) {
            if (resultCode == PhotoAndVideoConfirmationActivity.RESULT_BACK) {
                ImageService.pickImageOrVideo(this);
            } else if (resultCode == RESULT_OK) {
                pendingMediaUri = data.getData();
                attachPendingMedia();
            }
        }
    }

    /**
     * On the send step, back returns to compose with the slide-from-left animation instead of
     * leaving; on the compose step the default behaviour applies.
     */
    @Override
    public void onBackPressed() {
        switch (currentFragmentTag) {
            case SEND_FRAGMENT_TAG:
                showComposeFragment(2);
                break;

            case EDIT_FRAGMENT_TAG:
            default:
                super.onBackPressed();
        }
    }

    /**
     * Order matters: restoreState runs before readExtras so a restored draft is not replaced by
     * the intent's bulletin, since readExtras only seeds a draft that is still null. When no draft
     * exists yet, the fragment is shown later from the loadDraft callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = AccountManager.getInstance().requireAccountData().getCurrentContact();
        currentUserName = currentUser.getDisplayName();
        currentUserAvatarUrl = currentUser.getAvatarUrl();
        setContentView(R.layout.activity_fragment);

        restoreState(savedInstanceState);
        readExtras(getIntent().getExtras());
        loadDraft();
        if (draft != null) {
            showCurrentFragment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        composeSubscriptions.unsubscribe();
        sendSubscriptions.unsubscribe();
        resetUploadState();
        composeSubscriptions = null;
        sendSubscriptions = null;
    }

    /**
     * New bulletins are saved as drafts on every pause so they can be resumed; while editing, or
     * once a send has nulled the draft, the stored draft is cleared instead.
     */
    @Override
    protected void onPause() {
        if (draft != null && !isEditing) {
            getDraftProvider().saveDraft(draft.build());
        } else {
            getDraftProvider().clearDraft();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkCoachPrompt();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the whole draft so restoreState can rebuild it.
        outState.putParcelable(STATE_BULLETIN_DELIVERY_INFO, draft.build());
        outState.putString(STATE_CURRENT_FRAGMENT_TAG, currentFragmentTag);
    }

    /**
     * The preview click on the compose step is routed through onBackPressed, which leaves the
     * activity because the compose tag is current.
     */
    private void subscribeComposeBack(@NonNull ComposeBulletinFragment fragment) {
        Subscription subscription = fragment.previewClicks().subscribe(new ApiSubscriber<Void>() {
            @Override
            public void onNext(Void aVoid) {
                onBackPressed();
            }
        });
        composeSubscriptions.add(subscription);
    }

    /**
     * Copies every form change into the draft and recomputes the Next button, which stays off
     * while an upload runs. The link passes through ensureHttpScheme before it is stored.
     */
    private void bindComposeForm(@NonNull final ComposeBulletinFragment fragment) {
        Subscription subscription = fragment.inputChanges().subscribe(new ApiSubscriber<ComposeBulletinFragment.ComposeResult>() {
            @Override
            public void onNext(ComposeBulletinFragment.ComposeResult result) {

                for (DisplayableSender displayableSender : result.senders)
                    draft.setHidden(displayableSender.getDisplayName().equalsIgnoreCase("All Users"));

                draft.setItems(result.senders);
                draft.setTitle(result.title);
                draft.setBody(result.body);
                draft.setCtaUrl(ensureHttpScheme(result.ctaUrl));
                draft.setCtaDisplayText(result.ctaText);
                fragment.setNextEnabled(canSubmit(draft.build()) && !isUploadInProgress());
            }
        });
        composeSubscriptions.add(subscription);
    }

    /**
     * Redraws the preview with an empty image source and calls uploadMedia with the pending URI,
     * which returns at once when nothing was picked.
     */
    private void bindComposeMediaAction(@NonNull final ComposeBulletinFragment fragment) {
        Subscription subscription = fragment.deleteClicks().subscribe(new ApiSubscriber<Void>() {
            @Override
            public void onNext(Void aVoid) {
                updateComposeFragment(draft.build(), "", 0);
                uploadMedia(pendingMediaUri);
            }
        });
        composeSubscriptions.add(subscription);
    }

    /**
     * Without storage permission the request is made through the compose fragment and this click
     * ends there, so the picker opens only on a click made after permission is held.
     */
    private void bindPermissionCheck(@NonNull final ComposeBulletinFragment fragment) {
        Subscription subscription = fragment.imageClicks().subscribe(new ApiSubscriber<Void>() {
            @Override
            public void onNext(Void aVoid) {
                PermissionHelper permissionManager = AccountManager.getInstance().getPermissionManager();
                if (!(permissionManager.hasStorage())) {
                    permissionManager.requestStoragePermissions(composeFragment);
                    return;
                }
                openMediaPicker();
            }
        });
        composeSubscriptions.add(subscription);
    }

    /**
     * Each visit creates a fresh compose fragment from the current draft, so the draft, not the
     * fragment, carries the user's input across step changes; the field is updated so later
     * preview updates reach the new instance.
     */
    private void showComposeFragment(int flags) {
        composeFragment = ComposeBulletinFragment.newInstance(draft.build(), isEditing);
        showFragment(composeFragment, ComposeBulletinFragment.className, flags);
        currentFragmentTag = EDIT_FRAGMENT_TAG;
    }

    /**
     * Builds the send step from the draft plus the user and organization names used for the sender
     * choices.
     */
    private void showSendFragment(int flags) {
        showFragment(SendBulletinFragment.newInstance(draft.build(), currentUserName, organizationName, isEditing),
                SendBulletinFragment.className, flags);
        currentFragmentTag = SEND_FRAGMENT_TAG;
    }

    /**
     * The link click moves forward to the send step with the slide-from-right animation.
     */
    private void bindSendNavigation(@NonNull final ComposeBulletinFragment fragment) {
        Subscription subscription = fragment.linkClicks().subscribe(new ApiSubscriber<Void>() {
            @Override
            public void onNext(Void aVoid) {
                showSendFragment(1);
            }
        });

        composeSubscriptions.add(subscription);
    }

    /**
     * Redraws the preview with an empty image source and status -1, leaving the draft unchanged.
     */
    private void bindComposeRefresh(@NonNull final ComposeBulletinFragment fragment) {
        Subscription subscription = fragment.attachClicks().subscribe(new ApiSubscriber<Void>() {
            @Override
            public void onNext(Void aVoid) {
                updateComposeFragment(draft.build(), "", -1);
            }
        });
        composeSubscriptions.add(subscription);
    }

    private void bindDateSelection(@NonNull final ComposeBulletinFragment fragment) {
        // Clearing attachments alone would not be enough: an upload still in flight could later
        // write its attachment back through ImageUploadSubscriber, which resetUploadState prevents
        // by cancelling it.
        Subscription subscription = fragment.dateClicks().subscribe(new ApiSubscriber<Void>() {
            @Override
            public void onNext(Void aVoid) {
                draft.build();
                // Changing the date drops any attached media
                draft.setAttachmentItems(new ArrayList<Attachments2>());
                updateComposeFragment(draft.build(), "", -1);
                if (composeFragment != null && composeFragment.isAdded()) {
                    // Upload state is reset right after this, so only canSubmit decides the button
                    // here.
                    composeFragment.setNextEnabled(canSubmit(draft.build()));
                }
                //We need to reset the state in case we have an upload in progress then  reset the state
                resetUploadState();
            }
        });

        composeSubscriptions.add(subscription);
    }

    /**
     * Opens a detail screen for the draft's media, photo or video, using the preview and content
     * URLs for images and the thumbnail and attachment URLs for videos; a draft with neither opens
     * nothing.
     */
    private void openAttachmentDetail(@NonNull final ComposeBulletinFragment fragment) {
        Subscription subscription = fragment.cancelClicks().subscribe(new ApiSubscriber<Void>() {
            @Override
            public void onNext(Void aVoid) {
                BulletinInfo leftBulletinInfo = draft.build();
                Context context = getApplicationContext();
                Intent intent;
                if (leftBulletinInfo.isImage()) {
                    intent = PhotoDetailActivity.createIntent(context, new MediaDetailArgs(leftBulletinInfo.getPreviewUrl(), leftBulletinInfo.getContentUrl(),
                            leftBulletinInfo.getMimeType(), leftBulletinInfo.getSenderName(), leftBulletinInfo.getTimestamp()));
                    context.startActivity(intent);
                } else if (leftBulletinInfo.isVideo()) {
                    intent = VideoDetailActivity.createIntentForDetails(context, new MediaDetailArgs(leftBulletinInfo.getThumbnailUrl(), leftBulletinInfo.getAttachmentUrl(),
                            leftBulletinInfo.getMimeType(), leftBulletinInfo.getSenderName(), leftBulletinInfo.getTimestamp()));
                    context.startActivity(intent);
                }
            }
        });
        composeSubscriptions.add(subscription);
    }

    /**
     * The send fragment's sendClicks stream returns to the compose step, because onBackPressed
     * sees the send tag as current.
     */
    private void subscribeSendBack(@NonNull SendBulletinFragment fragment) {
        Subscription subscription = fragment.sendClicks().subscribe(new ApiSubscriber<Void>() {
            @Override
            public void onNext(Void aVoid) {
                onBackPressed();
            }
        });
        sendSubscriptions.add(subscription);
    }

    /**
     * Edit-mode submit pipeline. When the draft equals the original, the first step finishes the
     * activity and flatMap returns an empty observable, so no request is made. Otherwise the
     * update runs on the IO scheduler. Errors are shown by handleSendError and retry()
     * resubscribes to the click stream, so the button keeps working after a failure.
     */
    private void bindUpdateAction(@NonNull final SendBulletinFragment fragment) {
        Subscription thisSubscription = fragment.editClicks()
                .doOnNext(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Handle non-modification by closing activity.
                        if (draft.build().equals(originalBulletin)) {
                            finish();
                        }
                    }
                })
                .doOnNext(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        fragment.setSendEnabled(false);
                        fragment.setSendingVisible(true);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Void, Observable<BulletinInfo>>() {
                    @Override
                    public Observable<BulletinInfo> call(Void v) {
                        if (draft.build().equals(originalBulletin)) {
                            return Observable.empty();
                        }
                        return getBulletinRepository().update(draft.build())
                                .toObservable()
                                .subscribeOn(Schedulers.io());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleSendError(fragment, throwable);
                    }
                })
                .retry()
                .subscribe(new ApiSubscriber<BulletinInfo>() {
                    @Override
                    public void onNext(BulletinInfo bulletin) {
                        // A successful update clears the draft, hands the returned bulletin back
                        // with result code 100 and closes.
                        showUpdateSuccessToast();
                        fragment.setSendingVisible(false);
                        draft = null;
                        setResult(100, new Intent().putExtra(EXTRA_UPDATED_BROADCAST, bulletin));
                        finish();
                    }
                });
        sendSubscriptions.add(thisSubscription);
    }

    /**
     * Create-mode submit pipeline, built like bindUpdateAction but without the unchanged check.
     * The create call yields an Integer that is passed to awaitTranscode as the count for the
     * success message.
     */
    private void bindSendAction(@NonNull final SendBulletinFragment fragment) {
        Subscription thisSubscription = fragment.editClicks()
                .doOnNext(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        fragment.setSendEnabled(false);
                        fragment.setSendingVisible(true);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Void, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Void v) {
                        return getBulletinRepository().create(draft.build())
                                .toObservable()
                                .subscribeOn(Schedulers.io());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleSendError(fragment, throwable);
                    }
                })
                .retry()
                .subscribe(new ApiSubscriber<Integer>() {
                    @Override
                    public void onNext(Integer statusCode) {
                        // Must run before the draft is nulled on the next lines, because
                        // awaitTranscode reads the draft synchronously to find the video id.
                        awaitTranscode(statusCode);
                        fragment.setSendingVisible(false);
                        draft = null;
                    }
                });
        sendSubscriptions.add(thisSubscription);
    }

    /**
     * Without a video id the result shows at once. Otherwise the transcode status is fetched
     * first, and since the poll lives in the upload composite, resetUploadState and onDestroy
     * cancel it.
     */
    private void awaitTranscode(int statusCode) {
        BulletinInfo currentBulletin = draft.build();
        String videoId = currentBulletin.getVideoId();
        if (videoId == null) {
            showSendResult(statusCode, false);
            return;
        }
        getUploadSubscriptions()
                .add(mediaUploader.transcodeStatus(videoId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new TranscodeStatusSubscriber(statusCode)));
    }

    private String ensureHttpScheme(@NonNull String link) {
        if (StringUtils.isUrl(link)) {
            return link;
        }

        String protocol = Uri.parse(link).getScheme();
        boolean isProtocolProvided = protocol != null;
        return isProtocolProvided ? link : "http://" + link;
    }

    /**
     * Applies the send step's choices to the draft. A talker name of "organization" sends under
     * the organization name with no avatar; any other value uses the user's name and avatar.
     * Sending also needs a bulletin that canSubmit accepts and that has not expired.
     */
    protected void bindSendForm(@NonNull final SendBulletinFragment fragment) {
        Subscription subscription = fragment.changes().subscribe(new ApiSubscriber<SendBulletinFragment.SendBulletinEvent>() {
            @Override
            public void onNext(SendBulletinFragment.SendBulletinEvent event) {
                draft.setSubtitle(event.talkerName);
                draft.setExpiresAt(event.expiresAt);
                if (event.talkerName.equals("organization")) {
                    draft.setSenderAvatarUrl(null);
                    draft.setSenderName(organizationName);
                } else {
                    draft.setSenderAvatarUrl(currentUserAvatarUrl);
                    draft.setSenderName(currentUserName);
                }

                BulletinInfo bulletin = draft.build();
                fragment.setBulletin(bulletin);
                fragment.setSendEnabled(canSubmit(bulletin) && bulletin.isUnexpired());
            }
        });
        sendSubscriptions.add(subscription);
    }

    /**
     * The count both picks the plural form and fills its placeholder; mediaSent selects the
     * message that says the bulletin will be sent later. Each path ends by finishing the activity.
     */
    private void showSendResult(int successfullySent, boolean mediaSent) {
        String message;
        if (mediaSent) {
            message = getResources().getQuantityString(
                    R.plurals.bulletin_composer_will_be_sent_msg,
                    successfullySent,
                    successfullySent);
        } else {
            message = getResources().getQuantityString(
                    R.plurals.bulletin_composer_send_success,
                    successfullySent,
                    successfullySent);
        }

        Toaster.showLongToast(this, message);

        finish();
    }

    /**
     * Binds all eight compose-step streams into a new composite, because register has unsubscribed
     * the old one and it can no longer accept subscriptions.
     */
    @Override
    public void unregister(@NonNull ComposeBulletinFragment fragment) {
        composeSubscriptions = new CompositeSubscription();
        bindComposeForm(fragment);
        bindSendNavigation(fragment);
        subscribeComposeBack(fragment);
        bindPermissionCheck(fragment);
        bindComposeMediaAction(fragment);
        bindDateSelection(fragment);
        bindComposeRefresh(fragment);
        openAttachmentDetail(fragment);
        composeFragment = fragment;
    }

    /**
     * Binds the send-step streams into a new composite, wiring the submit click to an update when
     * editing and to a create otherwise, then shows the current draft.
     */
    @Override
    public void unregister(@NonNull SendBulletinFragment fragment) {
        sendSubscriptions = new CompositeSubscription();
        bindSendForm(fragment);
        subscribeSendBack(fragment);
        if (isEditing) {
            bindUpdateAction(fragment);
        } else {
            bindSendAction(fragment);
        }
        fragment.setBulletin(draft.build());
    }

    /**
     * A null organizationId is stored as a null extra, which readExtras reads back as 0 through
     * Bundle.getLong.
     */
    @NonNull
    public static Intent newEditIntent(@NonNull Context context, @Nullable BulletinInfo bulletin, @Nullable Long organizationId,
                                       @Nullable String organizationName, boolean isEditing) {

        Intent intent = new Intent(context, BulletinComposerActivity.class);
        intent.putExtra(EXTRA_ORGANIZATION_ID, organizationId);
        intent.putExtra(EXTRA_ORGANIZATION_NAME, organizationName);
        intent.putExtra(EXTRA_BULLETIN_INFO, bulletin);
        intent.putExtra(EXTRA_IS_EDITING, isEditing);

        return intent;
    }

    /**
     * Opens the editor in create mode with no starting bulletin, so the draft comes from storage
     * or createDraft.
     */
    @NonNull
    public static Intent newIntent(@NonNull Context context, @Nullable Long organizationId,
                                   @Nullable String organizationName) {
        return newEditIntent(context, null, organizationId, organizationName, false);
    }

    private void setUploadInProgress(boolean uploadInProgress) {
        this.uploadInProgress = uploadInProgress;
    }

    private void showToast(String message) {
        Toaster.showLongToast(this, message);
    }

    /**
     * Drops the compose bindings; unregister for the same fragment type creates the replacement
     * composite.
     */
    @Override
    public void register(ComposeBulletinFragment fragment) {
        composeSubscriptions.unsubscribe();
    }

    @Override
    public void register(SendBulletinFragment fragment) {
        sendSubscriptions.unsubscribe();
    }

    /**
     * Expects both keys written by onSaveInstanceState; the draft is rebuilt from the stored
     * bulletin.
     */
    private void restoreState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        currentFragmentTag = savedInstanceState.getString(STATE_CURRENT_FRAGMENT_TAG);
        draft = ((BulletinInfo) savedInstanceState.getParcelable(STATE_BULLETIN_DELIVERY_INFO)).toBuilder();
    }

    /**
     * Reads the organization and mode, and if a bulletin is supplied keeps it as the original and
     * seeds the draft only when none was restored. Its creator's name and avatar replace the
     * user's for the personal sender option. The subtitle is set from the sender talker id: above
     * 0 gives "talker", otherwise "organization".
     */
    private void readExtras(@Nullable Bundle extras) {
        if (extras == null) {
            return;
        }

        organizationId = extras.getLong(EXTRA_ORGANIZATION_ID);
        organizationName = extras.getString(EXTRA_ORGANIZATION_NAME);
        isEditing = extras.getBoolean(EXTRA_IS_EDITING, false);
        BulletinInfo bulletinInfo = extras.getParcelable(EXTRA_BULLETIN_INFO);
        if (bulletinInfo == null) {
            return;
        }

        originalBulletin = bulletinInfo;

        if (draft == null) {
            draft = bulletinInfo.toBuilder();
        }
        Contact creator = bulletinInfo.getCreator();
        if (creator != null) {
            currentUserAvatarUrl = creator.getAvatarUrl();
            currentUserName = creator.getDisplayName();
        }
        if (bulletinInfo.getSenderTalkerId() > 0) {
            draft.setSubtitle("talker");
        } else {
            draft.setSubtitle("organization");
        }
    }

    // flags: 1 slides in from the right, 2 slides in from the left, anything else has no animation
    private void showFragment(@NonNull Fragment f, @NonNull String tag, int flags) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (flags == 1) {
            transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        } else if (flags == 2) {
            transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }

        // replace removes whatever fragment is in the container, so only one step is attached at a
        // time; the tag identifies it in the fragment manager.
        transaction.replace(R.id.fragmentContainer, f, tag);
        transaction.commit();
    }

    /**
     * Does nothing for a null URI. Otherwise it marks the upload as running and disables Next
     * until ImageUploadSubscriber re-enables it, and the subscription is kept where
     * resetUploadState can cancel it.
     */
    private void uploadMedia(Uri uri) {
        if (uri == null)
            return;
        setUploadInProgress(true);
        if (composeFragment != null && composeFragment.isAdded())
            composeFragment.setNextEnabled(false);

        Subscription subscription = mediaUploader.uploadFile(uri)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ImageUploadSubscriber());
        getUploadSubscriptions().add(subscription);

    }

    /**
     * Calls are dropped while the compose fragment is not attached; that is harmless because
     * showComposeFragment rebuilds the fragment from the draft.
     */
    private void updateComposeFragment(BulletinInfo deliveryInfo, String imageSource, int status) {
        if (composeFragment != null && composeFragment.isAdded()) {
            composeFragment.showSender(deliveryInfo, imageSource, status);
        }

    }

    /**
     * Checks the wrapped cause, not the error itself. An unauthorized API error shows a toast and
     * closes the activity; other API errors show the server message; any other failure shows a
     * generic toast and turns the send button back on.
     */
    private void handleSendError(SendBulletinFragment fragment, Throwable error) {
        fragment.setSendingVisible(false);
        Throwable cause = error.getCause();
        boolean isApiException = cause instanceof ApiException;

        if (isApiException) {
            ApiException apiException = (ApiException) cause;
            if (apiException.isUnauthorized()) {
                showSendUnauthorizedToast();
                finish();
            } else {
                showToast(apiException.getMessage());
            }
        } else {
            showSendFailedToast();
            fragment.setSendEnabled(true);
        }
    }

    /**
     * Editing requires a bulletin that can be displayed; creating only requires at least one item.
     */
    private boolean canSubmit(BulletinInfo bulletin) {
        return isEditing ? bulletin.isDisplayable() : bulletin.hasItems();
    }

    /**
     * Handles the upload result on the main thread. On success it re-enables Next and, if the
     * draft can be previewed, replaces its attachment with one carrying the draft's MIME type and
     * attachment URL and storing the returned string through setContentMd5, then redraws with
     * status 1.
     */
    private class ImageUploadSubscriber extends ApiSubscriber<String> {
        @Override
        public void onNext(String url) {
            Log.d(TAG, "Success uploading image : " + url);
            setUploadInProgress(false);
            if (composeFragment != null && composeFragment.isAdded())
                composeFragment.setNextEnabled(true);
            BulletinInfo bulletinInfo = draft.build();
            if (!bulletinInfo.isPreviewable())
                return;
            Attachments2.Builder builder = new Attachments2.Builder();
            builder.setContentType(bulletinInfo.getMimeType());
            builder.setContentMd5(url);
            builder.setFileSlug("");
            builder.setContentUrl(bulletinInfo.getAttachmentUrl());

            List<Attachments2> attachments2s = new ArrayList<>();
            attachments2s.add(builder.build());
            draft.setAttachmentItems(attachments2s);
            updateComposeFragment(draft.build(), "", 1);

        }

        @Override
        public void onError(Throwable e) {
            // Clears the running flag and redraws the preview with status 2.
            super.onError(e);
            setUploadInProgress(false);
            Log.d(TAG, "Error uploading image" + e.getMessage());
            updateComposeFragment(draft.build(), "", 2);
        }
    }

    /**
     * Receives the create call's count and passes it unchanged to showSendResult whatever the
     * transcode outcome.
     */
    private class TranscodeStatusSubscriber extends ApiSubscriber<String> {
        int resultCode = 0;

        public TranscodeStatusSubscriber(int resultCode) {
            this.resultCode = resultCode;
        }

        @Override
        public void onNext(String status) {
            Log.d(TAG, "transcode status :" + status);
            // Any non-null status other than "completed", in any case, means the video is still
            // processing, so the will-be-sent wording is used; "completed" or null gives the
            // normal success message.
            boolean mediaSent = status != null && !status.equalsIgnoreCase("completed");
            showSendResult(resultCode, mediaSent);
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Log.d(TAG, "transcode status error :" + e.toString());
            // A failed status lookup still reports success with the normal message and closes the
            // activity.
            showSendResult(resultCode, false);
        }
    }
}
