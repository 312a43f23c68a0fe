/*
 * Lets the user pick recipients and send shared media, text or a forwarded message. onCreate
 * checks the account and storage permission, fills the recipient list through contactsLoader and
 * reads the launching intent. Shared streams are posted to MediaHandler, whose background thread
 * shows a preview and then uploads or transcodes each item, adding the resulting URIs to
 * sharedUris. pendingCount and the processing flag track that work, so a send tap made while items
 * are still in flight is completed by onMediaProcessed once the count reaches zero. The search
 * field feeds two debounced loaders whose results can add conversations, contacts or email
 * addresses to the top of the list.
 */
package com.prividor.android.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.prividor.android.R;
import com.prividor.android.activity.SearchController;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.api.TalkersEnvelope;
import com.prividor.android.conversation.adapters.viewholders.ConversationViewHolder;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.inbox.SearchResultsAdapter;
import com.prividor.android.permissions.PermissionHelper;
import com.prividor.android.photos.ImageService;
import com.prividor.android.photos.VideoFormatStrategy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.AccountManager;
import app.core.AppLogger;
import app.core.TaskScheduler;
import app.cache.query.ConversationStore;
import app.cache.query.QueryResult;
import app.core.util.Lists;
import app.core.util.StringUtils;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import app.util.ActivityTransitions;
import app.util.AvatarBinder;
import app.util.DisplayUtils;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.util.FileLinks;
import app.util.KeyboardUtils;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import media.transcoder.core.MediaTranscoder;
import androidx.core.view.MenuItemCompat;

public class ShareActivity extends ToolbarActivity implements SearchController.SearchListener {
  private static final String TAG = ShareActivity.class.getSimpleName();

  @BindView(R.id.recycler_view) RecyclerView _recyclerView;
  @BindView(R.id.edit_text_sharing) EditText _editTextSharing;
  @BindView(R.id.button_send) Button _buttonSend;
  @BindView(R.id.progress_bar_send_button) ProgressBar _progressBarSendButton;
  @BindView(R.id.share_media_preview) FrameLayout _frameLayoutMediaContainer;
  @BindView(R.id.image_backdrop) View _imageBackdropView;
  @BindView(R.id.image_view_media_preview) ImageView _imageViewMediaPreview;
  @BindView(R.id.progress_bar_media_preview) ProgressBar _progressBarMediaPreview;
  @BindView(R.id.list_view_search) ListView _listViewSearch;
  @BindView(R.id.textView_no_contacts) TextView _textViewNoContacts;
  @BindView(R.id.search_scrim) View _scrimView;
  @BindView(R.id.text_view_number_of_media) TextView _textViewNumberOfMedia;

  /**
   * Id of the conversation the screen was opened from, 0 when the extra is absent; contactsLoader
   * leaves that conversation out of the list.
   */
  private long conversationId;
  private ShareAdapter adapter;
  /**
   * Media items not yet finished; raised by the list size in processMediaList and lowered once per
   * item on the UI thread in onMediaProcessed.
   */
  private AtomicInteger pendingCount;
  /**
   * True from when shared media is posted to mediaHandler until processMediaList finishes looping,
   * so a send tap in that time is deferred.
   */
  private AtomicBoolean processing;
  /**
   * Set once the send button is tapped; it makes onMediaProcessed finish the send and stops row
   * taps from changing the selection.
   */
  private boolean sending;
  /**
   * Message being forwarded, loaded from the extraMessageId extra; when non-null, sendOrShare
   * forwards it instead of sharing sharedUris.
   */
  private MessageInfo message;
  /**
   * Read from the intent; it makes finish play the exit-to-bottom transition.
   */
  private boolean composeBackTransition;
  private ConversationStore dataManager;
  private MenuItem searchMenuItem;
  private SearchController searchController;
  private SearchResultsAdapter searchAdapter;

  /**
   * Single stream from ACTION_SEND; null for other launches or when the stream could not be
   * opened.
   */
  private SharedMedia sharedMedia;
  /**
   * Streams from ACTION_SEND_MULTIPLE, or null when none could be opened.
   */
  private ArrayList<SharedMedia> sharedMediaList;
  private HandlerThread handlerThread;
  /**
   * Preview source for a forwarded message: imageUrl for image, video, file, location and route
   * messages, durationText for audio; MediaHandler checks them in that order.
   */
  private String imageUrl, durationText;
  /**
   * Local URIs produced by upload or transcoding; changed only on the UI thread through
   * addPendingUri and handed to ShareService when sharing.
   */
  private ArrayList<Uri> sharedUris;
  private MediaHandler mediaHandler;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Unverified accounts and accounts without storage permission close the screen before any
    // layout is set, so none of the bound views exist on those paths.
    if (!AccountManager.getInstance().isVerified()) {
      Toast.makeText(this, R.string.share_activity_please_login, Toast.LENGTH_LONG).show();
      finish();
      return;
    } else {
      PermissionHelper permissionManager = AccountManager.getInstance().getPermissionManager();
      if (!permissionManager.hasStorage()) {
        // The permission is requested only when its rationale has not been shown; either way the
        // screen finishes and the share has to be started again.
        if (!permissionManager.isStorageRationaleShown()) {
          permissionManager.requestStorage(this);
        }
        finish();
        return;
      }
    }

    setContentView(R.layout.activity_share);
    ButterKnife.bind(this);

    setToolbarTitleRes(R.string.title_activity_share);

    // The handler thread must exist before handleIncomingIntent posts to mediaHandler.
    startHandlerThread();

    Intent intent = getIntent();
    conversationId = intent.getLongExtra("extraConversationId", 0L);

    // The counters are created before handleIncomingIntent, which sets processing as soon as it
    // posts media.
    pendingCount = new AtomicInteger(0);
    processing = new AtomicBoolean(false);
    sharedUris = Lists.newArrayList();

    final AccountManager am = AccountManager.getInstance();
    dataManager = am.requireAccountData();

    _recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    _recyclerView.setHasFixedSize(true);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
    _recyclerView.setLayoutManager(mLayoutManager);
    adapter = new ShareAdapter();
    _recyclerView.setAdapter(adapter);
    // Any change in scroll state of the recipient list hides the keyboard of the message field.
    _recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        KeyboardUtils.hideKeyboard(_editTextSharing);
      }
    });

    watchSharingText();

    // Recipients load off the main thread; deliver then calls adapter.setItems, which also
    // refreshes the send button.
    am.getDispatcher().execute(contactsLoader, null);

    handleIncomingIntent();

    searchAdapter = new SearchResultsAdapter(this);
    setupSearchList();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_share, menu);
    searchMenuItem = menu.findItem(R.id.share_search);
    // searchController stays null if the inflated menu lacks the search item.
    if (searchMenuItem != null) {
      searchController = new SearchController(this, searchMenuItem, this);
    }

    return true;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (searchAdapter != null) searchAdapter.reload();
    // quit stops the media looper and drops any messages still queued, so media posted but not yet
    // handled is never processed.
    if (handlerThread != null) handlerThread.quit();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Returning true consumes the tap on the search item instead of passing it to the
      // superclass.
      case R.id.share_search:
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @OnClick(R.id.button_send) public void onClickButtonSend() {
    // The UI is locked and sending is set first, so a media item that finishes later sees sending
    // and completes the send itself.
    beginSending();

    if (message != null) {
      AppLogger.logResourceTrace(R.string.event_messages_category, R.string.event_action_clicked,
          R.string.event_message_forward_confirmed);
    }

    // Text-only path: nothing was shared as media, and the message, if any, is text or a route.
    // For example, a forwarded route with no streams calls forwardMediaMessage, while typed text
    // with no message calls sendTextOnly.
    if ((message == null || message.isText() || message.isRoute()) && sharedMedia == null && (sharedMediaList == null || sharedMediaList.isEmpty())) {
      if (message != null && message.isRoute()) {
        forwardMediaMessage();
      } else {
        sendTextOnly();
      }
      return;
    }

    // Ensure there aren't pending uploads before sending
    if (!processing.get() && pendingCount.get() == 0) {
      // Nothing is in flight, so the send happens now; otherwise the method returns with the UI
      // locked and onMediaProcessed sends once the last item finishes. Example: three files, two
      // done, pendingCount 1; the third completion drops it to 0 and, since sending is set, calls
      // sendOrShare.
      sendOrShare();
    }
  }

  @OnClick(R.id.search_scrim) public void onClickSearchScrim() {
    searchController.clearQuery();
  }

  @Override public void onExpanded() {
    showScrim();
  }

  @Override public void onCollapsed() {
    // Passing null goes through the blank check and hides the results list.
    onQueryChanged(null);
    KeyboardUtils.hideKeyboard(_editTextSharing);
    hideSearchResults();
    hideScrim();
  }

  @Override public void onQueryChanged(String query) {
    if (StringUtils.isBlank(query)) {
      hideSearchResults();
    } else {
      startSearch(query);
    }
  }

  @Override public void onQuerySubmitted(String query) {
    if (StringUtils.isBlank(query)) {
      hideSearchResults();
    } else {
      startSearch(query);
    }
  }

  private void beginSending() {
    // Disables the button and text field and swaps the label for a spinner; nothing here
    // re-enables them, as each send path ends in finish.
    sending = true;
    _buttonSend.setEnabled(false);
    _editTextSharing.setEnabled(false);
    _progressBarSendButton.setVisibility(View.VISIBLE);
    _buttonSend.setText("");
  }

  public void onMediaProcessed() {
    // Called from background threads and transcoder callbacks. The decrement is posted to the UI
    // thread after the addPendingUri post made just before it, so sharedUris already holds that
    // item's URI when a send is triggered.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        pendingCount.getAndDecrement();
        // With no tap yet, reaching zero does nothing here and the next tap sends directly.
        if (pendingCount.get() <= 0 && sending) {
          sendOrShare();
        }
      }
    });
  }

  private ArrayList<SharedMedia> getSharedMediaListFromIntent(Intent intent) {
    // Only reached when EXTRA_STREAM is present; streams that cannot be opened are dropped.
    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    ArrayList<SharedMedia> sharedMedia = Lists.newArrayList();
    for (Uri uri : uris) {
      SharedMedia media = createMediaFromStream(uri);
      if (media != null) {
        sharedMedia.add(media);
      }
    }

    // An empty result becomes null so callers test one value; for example, two URIs that both fail
    // to open yield null.
    return sharedMedia.isEmpty() ? null : sharedMedia;
  }

  /**
   * Shared stream with its read-only descriptor, MIME type and URI; Parcelable so a list of them
   * can travel in the Bundle of a MediaHandler message. The descriptor is null when the item was
   * built while the app was in the background.
   */
  public static class SharedMedia implements Parcelable {
    private ParcelFileDescriptor fileDescriptor;
    private String mimeType;
    private Uri uri;

    public SharedMedia(ParcelFileDescriptor fileDescriptor, String mimeType, Uri uri) {
      this.fileDescriptor = fileDescriptor;
      this.mimeType = mimeType;
      this.uri = uri;
    }

    public String getMimeType() {
      return mimeType;
    }

    public Uri getUri() {
      return uri;
    }

    public ParcelFileDescriptor getFileDescriptor() {
      return fileDescriptor;
    }

    @Override public int describeContents() {
      return 0;
    }

    /**
     * Field order here must match the Parcel constructor below: descriptor, MIME type, URI.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeParcelable(fileDescriptor, 0);
      dest.writeString(mimeType);
      dest.writeParcelable(uri, 0);
    }

    protected SharedMedia(Parcel in) {
      fileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
      mimeType = in.readString();
      uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Creator<SharedMedia> CREATOR = new Creator<SharedMedia>() {
      @Override public SharedMedia createFromParcel(Parcel in) {
        return new SharedMedia(in);
      }

      @Override public SharedMedia[] newArray(int size) {
        return new SharedMedia[size];
      }
    };
  }

  /**
   * Counts come from MediaCounts, where imageCount is the number of items passing
   * isDocumentMimeType. One item picks share_activity_video if it is counted there, else
   * share_activity_photo. For more items, a mix picks share_activity_attached, all counted ones
   * share_activity_videos, and none share_activity_photos. Example: two items, one of each, gives
   * share_activity_attached with 2.
   */
  private void showMediaCountLabel(ArrayList<SharedMedia> sharedMedia) {
    MediaCounts mediaCounts = new MediaCounts(sharedMedia);
    final String label;
    if (mediaCounts.getTotalCount() == 1) {
      if (mediaCounts.getImageCount() != 0) {
        label = getString(R.string.share_activity_video, 1);
      } else {
        label = getString(R.string.share_activity_photo, 1);
      }
    } else {
      if (mediaCounts.getImageCount() > 0 && mediaCounts.getOtherCount() > 0) {
        label = getString(R.string.share_activity_attached, mediaCounts.getTotalCount());
      } else if (mediaCounts.getImageCount() > 0) {
        label = getString(R.string.share_activity_videos, mediaCounts.getTotalCount());
      } else {
        label = getString(R.string.share_activity_photos, mediaCounts.getTotalCount());
      }
    }

    // Runs on the handler thread, so only the view update is posted to the UI thread.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        _textViewNumberOfMedia.setVisibility(View.VISIBLE);
        _textViewNumberOfMedia.setText(label);
        _textViewNumberOfMedia.postInvalidate();
      }
    });
  }

  private SharedMedia getSharedMediaFromIntent(Intent intent) {
    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    return createMediaFromStream(uri);
  }

  /**
   * Imports the stream through the photo manager, then closes the descriptor whatever the result,
   * ignoring close errors. The URI is recorded only when the import returned a source, but
   * onMediaProcessed runs in every case so the pending count still drops.
   */
  private void uploadFile(SharedMedia sharedMedia) {
    ImageService.ImageSource source = AccountManager.getInstance().getPhotoManager().importSharedFile(sharedMedia);
    try {
      sharedMedia.getFileDescriptor().close();
    } catch (Exception ignore) {
    }
    if (source != null) {
      addPendingUri(source.uri);
    }
    onMediaProcessed();
  }

  private void checkFileSizeAndUpload(SharedMedia sharedMedia) {
    // Files up to the limit from getMaxUploadBytes are uploaded unchanged. Larger ones are closed,
    // counted as processed and reported with a toast, so they never reach sharedUris.
    if (sharedMedia.getFileDescriptor().getStatSize() <= ImageService.getMaxUploadBytes(getApplicationContext())) {
      uploadFile(sharedMedia);
    } else {
      try {
        sharedMedia.getFileDescriptor().close();
      } catch (IOException e) {
        AppLogger.logError(TAG, "Error closing fileDescriptor.", e);
      }
      onMediaProcessed();

      Toast.makeText(this, getString(R.string.share_activity_video_too_large), Toast.LENGTH_SHORT).show();
    }
  }

  private void transcodeVideo(final SharedMedia sharedMedia) {
    // In the background no transcoding starts; the item is counted as done without a URI.
    if (AccountManager.isAppBackground()) {
      onMediaProcessed();
      return;
    }

    try {
      // The output name is built from the descriptor's hash code, giving each item its own temp
      // file.
      final File file = AccountManager.getInstance().getPhotoManager().createTempImageFile(
          "compressed_" + sharedMedia.getFileDescriptor().hashCode(),
          "video/mp4");
      MediaTranscoder.getInstance().transcodeVideo(
          sharedMedia.getFileDescriptor().getFileDescriptor(),
          file.getAbsolutePath(),
          new VideoFormatStrategy(),
          new MediaTranscoder.Listener() {
            @Override public void onTranscodeCompleted() {
              // The URI is posted before the count drops, so a pending send includes this file.
              addPendingUri(Uri.fromFile(file));
              onMediaProcessed();

              try {
                sharedMedia.getFileDescriptor().close();
              } catch (IOException e) {
                AppLogger.logError(TAG, "Error closing fileDescriptor.", e);
              }
            }

            // Cancellation neither adds a URI nor calls onMediaProcessed.
            @Override public void onTranscodeCanceled() {}

            // On failure the original goes through the size check and upload path, which closes
            // its descriptor.
            @Override public void onTranscodeFailed(Exception exception) {
              AppLogger.logError(TAG, "Transcoding failed!", exception);
              checkFileSizeAndUpload(sharedMedia);
            }

            @Override public void onTranscodeProgress(double progress) {}
          });
    } catch (Exception e) {
      // Errors while creating the temp file or starting the transcoder use the same fallback.
      AppLogger.logError(TAG, "Error transcoding video", e);
      checkFileSizeAndUpload(sharedMedia);
    }
  }

  /**
   * The counter rises by the list size before any item starts, so a completion posted to the UI
   * thread cannot bring it to zero while later items are still unstarted. Files matching
   * isDocumentMimeType are transcoded on API 18 and later; on older versions they are size-checked
   * and uploaded as they are.
   */
  private void processMediaList(ArrayList<SharedMedia> sharedMedia) {
    // Set here as well as by handleIncomingIntent and cleared after the loop. For transcodes the
    // loop only starts the work, so pendingCount still guards unfinished items.
    processing.getAndSet(true);
    pendingCount.getAndAdd(sharedMedia.size());
    for (SharedMedia media : sharedMedia) {
      if (ImageService.isDocumentMimeType(media.getMimeType())) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          transcodeVideo(media);
        } else {
          checkFileSizeAndUpload(media);
        }
      } else {
        uploadFile(media);
      }
    }
    processing.getAndSet(false);
  }

  @Override public void finish() {
    // The exit transition runs only for screens opened through createForwardIntent, which sets
    // composeBackTransition.
    super.finish();
    if (composeBackTransition) {
      ActivityTransitions.exitToBottom(this);
    }
  }

  public boolean isSearchActive() {
    return searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem);
  }

  public boolean isSearchMatch(String query) {
    // Used by the loaders to drop results for a query that is no longer current, or that arrive
    // after search has closed.
    return isSearchActive() && searchController != null && searchController.isCurrentQuery(query);
  }

  protected void setupSearchList() {
    _listViewSearch.setAdapter(searchAdapter);
    _listViewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        if (object instanceof ConversationInfo) {
          adapter.addGroup((ConversationInfo) object);
        } else if (object instanceof Contact) {
          Contact contact = (Contact) object;
          // An id of 0 marks a contact not yet stored locally. Without a creation time it is
          // ignored and the search stays open; otherwise it is saved and read back by address so
          // the list gets the stored record.
          if (contact.getId() == 0) {
            // Force reload for people search results
            if (contact.getCreatedAt() == 0) return;
            dataManager.saveContacts(Lists.arrayListOf(new Contact[]{contact}));
            contact = dataManager.findContactByAddress(contact.getAddress());
          }
          adapter.addContact(contact);
        } else if (searchAdapter.findAdapterIndex(position)) {
          adapter.addEmail((String) object);
        }
        // Each accepted pick collapses the search view.
        MenuItemCompat.collapseActionView(searchMenuItem);
      }
    });
    KeyboardUtils.hideKeyboardOnScroll(_listViewSearch);
  }

  private void addPendingUri(final Uri uri) {
    // Posted to the UI thread so sharedUris is changed only there, in the order items finish.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        sharedUris.add(uri);
      }
    });
  }

  private void startHandlerThread() {
    // Background-priority thread that owns the looper for MediaHandler; onDestroy quits it.
    handlerThread = new HandlerThread("ShareActivity", android.os.Process.THREAD_PRIORITY_BACKGROUND);
    handlerThread.start();
    Looper looper = handlerThread.getLooper();
    mediaHandler = new MediaHandler(looper);
  }

  /**
   * Handles one message per launch on the handler thread. Shared media arrive under the
   * shared_image_uris key; a forward message carries an empty Bundle, so it falls through to the
   * imageUrl and durationText fields set before sending.
   */
  public final class MediaHandler extends Handler {
    public MediaHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      Bundle bundle = msg.getData();
      ArrayList<SharedMedia> data = bundle.getParcelableArrayList("shared_image_uris");

      if (data != null) {
        showMediaCountLabel(data);
        // Only the first item is previewed; every item is processed.
        showMediaPreview(data.get(0));
        // Uploads run on this thread, so any later message waits until the loop ends.
        processMediaList(data);
      } else if (imageUrl != null) {
        loadImagePreview(imageUrl);
        if (message != null) {
          showMediaTypeLabel(message.getType());
        }
      } else if (durationText != null) {
        // Audio forwards show a fixed icon with the duration text instead of an image.
        runOnUiThread(new Runnable() {
          @Override public void run() {
            _progressBarMediaPreview.setVisibility(View.GONE);
            _imageViewMediaPreview.setScaleType(ImageView.ScaleType.CENTER);
            final int pad = (int) DisplayUtils.dpToPx(10.0F);
            _imageViewMediaPreview.setPadding(0, 0, 0, pad);
            _imageViewMediaPreview.setImageResource(R.drawable.audio_forward);
            _textViewNumberOfMedia.setVisibility(View.VISIBLE);
            _textViewNumberOfMedia.setBackgroundResource(android.R.color.transparent);
            _textViewNumberOfMedia.setTextColor(ContextCompat.getColor(ShareActivity.this.getApplicationContext(), R.color.black_opacity_40));
            _textViewNumberOfMedia.setText(durationText);
          }
        });
      }
    }
  }

  private SharedMedia createMediaFromUri(Uri uri)  {
    String ext = uri.toString().substring(uri.toString().lastIndexOf(".") + 1);
    String mimeType = null;
    switch (ext) {
      case "png": mimeType = "image/png";
        break;
      case "mp4": mimeType = "video/mp4";
        break;
    }

    // No descriptor is opened on this path, which is used while the app is in the background.
    return new SharedMedia(null, mimeType, uri);
  }

  private SharedMedia createMediaFromStream(Uri uri) {
    if (uri == null) {
      return null;
    }

    // Background launches skip opening the stream and guess the type from the URI.
    if (AccountManager.isAppBackground()) {
      return createMediaFromUri(uri);
    } else {
      try {
        // Opens the stream read-only and asks the content resolver for its type; any failure is
        // logged and the item is dropped.
        return new SharedMedia(
            getContentResolver().openFileDescriptor(uri, "r"),
            getContentResolver().getType(uri),
            uri
        );
      } catch (Exception e) {
        AppLogger.logError(TAG, "Could not open shared file.", e);
        return null;
      }
    }
  }

  /**
   * Branches on the intent action. ACTION_SEND carries one stream, text or a message id to
   * forward, and ACTION_SEND_MULTIPLE carries a list of streams. Any other non-null action
   * finishes the screen, and a null intent or action returns with nothing shown.
   */
  private void handleIncomingIntent() {
    Intent intent = getIntent();
    if (intent == null || intent.getAction() == null) {
      return;
    }
    composeBackTransition = getIntent().getBooleanExtra("composeBackTransition", false);
    // One message is prepared up front but sent only on the branches that found something to
    // preview.
    Message msg = mediaHandler.obtainMessage();
    Bundle bundle = new Bundle();

    if (Intent.ACTION_SEND.equals(intent.getAction())) {
      if (intent.hasExtra(Intent.EXTRA_STREAM)) {
        sharedMedia = getSharedMediaFromIntent(intent);
        if (sharedMedia != null) {
          _frameLayoutMediaContainer.setVisibility(View.VISIBLE);
          _textViewNumberOfMedia.setVisibility(View.GONE);
          _progressBarMediaPreview.setVisibility(View.VISIBLE);

          // A single stream is wrapped in a one-item list so MediaHandler treats both actions
          // alike.
          bundle.putParcelableArrayList("shared_image_uris", Lists.arrayListOf(new SharedMedia[]{sharedMedia}));
          // Set before posting, so a send tap before the handler runs is deferred rather than
          // sending an empty URI list.
          processing.set(true);
          msg.setData(bundle);
          mediaHandler.sendMessage(msg);
        }
      } else if (intent.hasExtra(Intent.EXTRA_TEXT)) {
        // Shared text only fills the message field; no media work starts.
        String sharedText = intent.getExtras().getString(Intent.EXTRA_TEXT);
        setSharingText(sharedText);
      } else if (intent.hasExtra("extraMessageId")) {
        long messageId = intent.getLongExtra("extraMessageId", 0L);
        // If the id no longer resolves, nothing is shown and message stays null.
        message = dataManager.getMessageById(messageId);
        if (message != null) {

          if (message.isImage()) {
            imageUrl = message.getBody();
          } else if (message.isVideo() || message.isFile()) {
            imageUrl = message.getContentThumbnailUrl();
          } else if (message.isLocation()) {
            imageUrl = ConversationViewHolder.buildStaticMapUrl(
                this, message.getLocation());
          } else if (message.isRoute()) {
            // A route without route data gets no preview image, though its label is still shown
            // below.
            imageUrl = message.getRoute() == null ? null : buildMapImageUrl(this, message.getRoute().getStaticImageUrl());
            _textViewNumberOfMedia.setVisibility(View.VISIBLE);
            _textViewNumberOfMedia.setText(R.string.route_share_thumbnail_text);
          } else if (message.isAudio()) {
            durationText = intent.getStringExtra("extraDurationString");
          }

          if (imageUrl != null || durationText != null) {
            _frameLayoutMediaContainer.setVisibility(View.VISIBLE);
            if (!message.isRoute()) {
              // Route messages keep the label set above; other kinds hide it until the handler
              // sets one.
              _textViewNumberOfMedia.setVisibility(View.GONE);
            }
            _progressBarMediaPreview.setVisibility(View.VISIBLE);
            // The Bundle is empty here, so the handler uses imageUrl or durationText.
            msg.setData(bundle);
            mediaHandler.sendMessage(msg);
          }

          // Only text messages copy their body into the field; other kinds start empty.
          setSharingText(message.isText() ? message.getBody() : "");
        }
      }
    } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      if (intent.hasExtra(Intent.EXTRA_STREAM)) {
        sharedMediaList = getSharedMediaListFromIntent(intent);
        if (sharedMediaList != null && sharedMediaList.size() > 0) {
          _frameLayoutMediaContainer.setVisibility(View.VISIBLE);
          _textViewNumberOfMedia.setVisibility(View.GONE);
          _progressBarMediaPreview.setVisibility(View.VISIBLE);

          bundle.putParcelableArrayList("shared_image_uris", sharedMediaList);
          processing.set(true);
          msg.setData(bundle);
          mediaHandler.sendMessage(msg);
        }
      }

      setSharingText("");
    } else {
      finish();
    }
  }

  private void forwardMessage() {
    String extraText = _editTextSharing.getText().toString();
    // Reached through sendOrShare for forwarded messages that are neither text nor route. Each
    // send path reads the current field text, passes the selected items from ensureToolbar and
    // finishes the screen.
    ShareService.retryRemoteMedia(this, ensureToolbar(), message, extraText);
    finish();
  }

  private void forwardMediaMessage() {
    String extraText = _editTextSharing.getText().toString();
    ShareService.retryTemplate(this, ensureToolbar(), message, extraText);
    finish();
  }

  private void shareToRecipients() {
    String extraText = _editTextSharing.getText().toString();
    // sharedUris holds only items that uploaded or transcoded; oversized, failed or skipped items
    // are absent.
    ShareService.retryMedia(this, ensureToolbar(), sharedUris, extraText);
    finish();
  }

  private void sendTextOnly() {
    String extraText = _editTextSharing.getText().toString();
    ShareService.retryText(this, ensureToolbar(), extraText);
    finish();
  }

  private void sendOrShare() {
    if (message != null) {
      forwardMessage();
    } else {
      shareToRecipients();
    }
  }

  private void showMediaPreview(SharedMedia sharedMedia) {
    // In the background no descriptor was opened, so only the spinner is hidden.
    if (AccountManager.isAppBackground()) {
      if (sharedMedia.getUri() != null) {
        _progressBarMediaPreview.setVisibility(View.GONE);
      }
      return;
    }

    String type = sharedMedia.getMimeType();
    // With no type the spinner stays and no preview is shown.
    if (type == null || type.isEmpty()) {
      return;
    }

    if (ImageService.isDocumentMimeType(type)) {
      // The frame is read from the open descriptor on the handler thread; if none can be read, the
      // whole preview area is hidden.
      Bitmap bitmap = AccountManager.getInstance().getPhotoManager().getVideoFrame(sharedMedia.getFileDescriptor().getFileDescriptor());
      if (bitmap == null) {
        hideMediaPreview();
        return;
      }
      showBitmap(bitmap);
    } else if (ImageService.isSupportedImageType(type)) {
        showMediaThumbnail(sharedMedia);
    } else {
      // Other types show an icon for the MIME type, and showImageResource puts the file name into
      // the message field.
      String label = FileLinks.getFileName(sharedMedia.uri, type, this);
      showImageResource(ImageService.getIconForMimeType(type), label);
    }
  }

  private void showMediaTypeLabel(String type) {
    final String label;
    // Only image, video, file and location get a label; any other type returns without touching
    // the view.
    if ("image".equals(type)) {
      label = getString(R.string.share_activity_photo, 1);
    } else if ("video".equals(type)) {
      label = getString(R.string.share_activity_video, 1);
    } else if ("file".equals(type)) {
      label = getString(R.string.share_activity_file, 1);
    } else if ("location".equals(type)) {
      label = getString(R.string.share_activity_location, 1);
    } else {
      return;
    }

    runOnUiThread(new Runnable() {
      @Override public void run() {
        _textViewNumberOfMedia.setVisibility(View.VISIBLE);
        _textViewNumberOfMedia.setText(label);
        _textViewNumberOfMedia.postInvalidate();
      }
    });
  }

  private void updateSendButton() {
    // The button needs at least one selected recipient and either non-blank text or something to
    // send. Example: one recipient selected, no media and an empty field leaves it disabled;
    // typing a character enables it through the text watcher.
    boolean enabled = false;

    for (ShareItem shareItem : adapter.getItems()) {
      if (shareItem.isSelected()) {
        enabled = true;
        break;
      }
    }

    // A forwarded message counts here even when it has no media.
    boolean hasValidFiles = message != null || sharedMedia != null || sharedMediaList != null;
    boolean hasValidText = !StringUtils.isBlank(_editTextSharing.getText().toString());

    if (!hasValidText && !hasValidFiles) {
      enabled = false;
    }

    _buttonSend.setEnabled(enabled);
    int color = enabled ? R.color.prividor_blue_button_text_active : R.color.prividor_blue_button_text_disabled;
    _buttonSend.setTextColor(ContextCompat.getColor(getApplicationContext(), color));
  }

  /**
   * Returns the selected items in list order, or an empty list when nothing is selected.
   */
  public ArrayList<ShareItem> ensureToolbar() {
    ArrayList<ShareItem> items = Lists.newArrayList();
    for (ShareItem shareItem : adapter.getItems()) {
      if (shareItem.isSelected()) {
        items.add(shareItem);
      }
    }

    return items;
  }

  public long[] toLongArray(ArrayList<Long> item) {
    // Null and empty input both give null, which contactsLoader passes on to getContacts.
    if (item == null || item.isEmpty()) return null;
    long[] rv = new long[item.size()];
    for (int i = 0; i < item.size(); ++i) {
      rv[i] = item.get(i);
    }
    return rv;
  }

  public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ViewHolder> {
    /**
     * setItems stores the given list itself, and later inserts and removals change that same list.
     */
    private List<ShareItem> items;

    public ShareAdapter() {
      items = Lists.newArrayList();
    }

    public void setItems(List<ShareItem> items) {
      this.items = items;

      if (items.size() == 0) {
        _textViewNoContacts.setVisibility(View.VISIBLE);
      } else {
        _textViewNoContacts.setVisibility(View.GONE);
      }

      notifyDataSetChanged();
      updateSendButton();
    }

    public List<ShareItem> getItems() {
      return items;
    }

    /**
     * The new item sits at index 0, so scanning from 1 compares it only against older rows. It
     * removes at most the first older row whose contact matches by getLocalInitials (compared with
     * ==) or by address, and items without a contact are never removed here. Example: contact A at
     * index 3, re-added, moves to index 4 and is removed; the selected copy stays on top.
     */
    private void removeDuplicate(ShareItem item) {
      for (int i = 1; i < items.size(); i++) {
        if (item.getConversation() != null && items.get(i).getConversation() != null && item.getConversation().getLocalInitials() ==
            items.get(i).getConversation().getLocalInitials()) {
          items.remove(i);
          break;
        } else if (item.getConversation() != null && items.get(i).getConversation() != null &&
            item.getConversation().getAddress().equals(items.get(i).getConversation().getAddress())) {
          items.remove(i);
          break;
        }
      }
    }

    public void addGroup(ConversationInfo conversationInfo) {
      ShareItem shareItem = toShareItem(conversationInfo);
      // Groups picked from search start selected, as do contacts and emails.
      shareItem.setSelected(true);
      insertItem(shareItem);
    }

    public void addContact(Contact item) {
      ShareItem shareItem = new ShareItem(null, item, true);
      insertItem(shareItem);
    }

    public void addEmail(String email) {
      // Invalid addresses are ignored without any message.
      if (!Contact.isValidEmail(email)) return;

      ShareItem shareItem = new ShareItem(null, Contact.newBuilder(email).build(), true);
      shareItem.setEmail(true);
      insertItem(shareItem);
    }

    /**
     * Scrolls to the top so the newly picked recipient is visible.
     */
    private void insertItem(ShareItem shareItem) {
      items.add(0, shareItem);
      _textViewNoContacts.setVisibility(View.GONE);
      removeDuplicate(shareItem);
      notifyDataSetChanged();
      updateSendButton();
      _recyclerView.scrollToPosition(0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_composer_mixed, parent, false);
      return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ShareActivity.ShareAdapter.ViewHolder holder, int position) {
      holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    /**
     * Row for one recipient; a click anywhere on the row toggles its selection.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      private ShareItem item;

      @BindView(R.id.composer_contact_avatar_container) RelativeLayout contactAvatarContainer;
      @BindView(R.id.composer_contact_avatar) TextView textViewAvatar;
      @BindView(R.id.composer_contact_avatar_image) ImageView imageViewAvatar;
      @BindView(R.id.composer_contact_avatar_favorite_badge) ImageView imageViewFavoriteBadge;
      @BindView(R.id.composer_group_avatar_container) RelativeLayout groupAvatarContainer;
      @BindView(R.id.conversation_group_icon) ImageView imageViewGroupIcon;
      @BindView(R.id.composer_name_or_title) TextView textViewNameOrTitle;
      @BindView(R.id.composer_email_or_participants) TextView textViewEmailOrParticipants;
      @BindView(R.id.composer_contact_selected_check_mark) ImageView checkmarkView;

      public ViewHolder(View v) {
        super(v);
        v.setOnClickListener(this);
        ButterKnife.bind(this, v);
      }

      public void bind(ShareItem item) {
        this.item = item;

        checkmarkView.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);

        // Rows with a contact use the contact avatar layout; rows without one use the conversation
        // from getRecipient with the group icon.
        if (item.getConversation() != null) {
          Contact contact = item.getConversation();
          textViewNameOrTitle.setText(contact.getDisplayName());
          contactAvatarContainer.setVisibility(View.VISIBLE);
          if (item.isEmail()) {
            textViewAvatar.setVisibility(View.GONE);
            imageViewFavoriteBadge.setVisibility(View.GONE);
            imageViewAvatar.setVisibility(View.VISIBLE);
            imageViewAvatar.setImageDrawable(ContextCompat.getDrawable(ShareActivity.this.getApplicationContext(), R.drawable.email_avatar));
          } else {
            bindAvatar(textViewAvatar, imageViewAvatar, imageViewFavoriteBadge, contact);
          }
          groupAvatarContainer.setVisibility(View.GONE);
          textViewEmailOrParticipants.setVisibility(View.GONE);
        } else {
          ConversationInfo conversationInfo = item.getRecipient();
          textViewNameOrTitle.setText(conversationInfo.getDisplayName());
          groupAvatarContainer.setVisibility(View.VISIBLE);
          // The participants line shows only when the conversation has a non-blank title.
          if (StringUtils.isBlank(conversationInfo.getTitle())) {
            textViewEmailOrParticipants.setVisibility(View.GONE);
          } else {
            textViewEmailOrParticipants.setVisibility(View.VISIBLE);
            textViewEmailOrParticipants.setText(conversationInfo.getParticipants());
          }
          AvatarBinder.bindGroup(imageViewGroupIcon, conversationInfo);
          contactAvatarContainer.setVisibility(View.GONE);
        }
      }

      @Override public void onClick(View v) {
        // Selection is frozen once sending starts.
        if (sending) return;

        if (item.isSelected()) {
          item.setSelected(false);
        } else {
          item.setSelected(true);
        }
        checkmarkView.setVisibility(item.isSelected() ? View.VISIBLE: View.INVISIBLE);
        updateSendButton();
      }

      private void bindAvatar(TextView avatarView, ImageView avatarImageView,
                              ImageView avatarFavoriteBadge, Contact contact) {
        AvatarBinder.bindAvatar(avatarView, avatarImageView, contact);
        // Badge visibility comes from the local favorite flag for the contact id.
        avatarFavoriteBadge.setVisibility(
            dataManager.isFavorite(contact.getId()) ? View.VISIBLE : View.GONE);
      }
    }
  }

  /**
   * Splits media into items passing isDocumentMimeType, counted as imageCount, and the rest,
   * counted as otherCount.
   */
  private static class MediaCounts {
    private final int otherCount, imageCount;

    public MediaCounts(ArrayList<SharedMedia> sharedMedia) {
      int others = 0, images = 0;
      for (SharedMedia media : sharedMedia) {
        if (ImageService.isDocumentMimeType(media.getMimeType())) {
          images++;
        } else {
          others++;
        }
      }
      this.otherCount = others;
      this.imageCount = images;
    }

    public int getOtherCount() {
      return otherCount;
    }

    public int getTotalCount() {
      return otherCount + imageCount;
    }

    public int getImageCount() {
      return imageCount;
    }
  }

  private void watchSharingText() {
    // Every edit re-checks the send button, since blank text can disable it.
    _editTextSharing.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSendButton();
      }

      @Override public void afterTextChanged(Editable s) {
      }
    });
  }

  /**
   * The Glide load runs on the UI thread with disk caching off. The spinner is hidden as soon as
   * the request is set up, not when the image arrives.
   */
  private void loadImagePreview(final String url) {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        DrawableRequestBuilder<?> req = Glide.with(ShareActivity.this).load(url);
        req.centerCrop();
        req.diskCacheStrategy(DiskCacheStrategy.NONE);
        req.into(_imageViewMediaPreview);
        _progressBarMediaPreview.setVisibility(View.GONE);
      }
    });
  }

  private void showMediaThumbnail(final SharedMedia sharedMedia) {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        // Without a URI the preview area is hidden.
        if (sharedMedia.getUri() != null) {
          DrawableRequestBuilder<?> req = Glide.with(ShareActivity.this).load(sharedMedia.getUri());
          req.centerCrop();
          req.diskCacheStrategy(DiskCacheStrategy.NONE);
          req.into(_imageViewMediaPreview);
          _progressBarMediaPreview.setVisibility(View.GONE);
        } else {
          hideMediaPreview();
        }
      }
    });
  }

  private static String buildMapImageUrl(Context context, String url) {
    // Appends size and key parameters with &, so url must already carry a query string. Example: a
    // url ending in ?center=x becomes ...?center=x&size=480x300&key= followed by the string
    // resource.
    return url + "&size=480x300&key=" + context.getString(R.string.google_maps_key);
  }

  private void showImageResource(final int imageResId, final String label) {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        // The resource id is boxed so Glide loads it as a drawable resource.
        DrawableRequestBuilder<?> req = Glide.with(ShareActivity.this).load(Integer.valueOf(imageResId));
        req.diskCacheStrategy(DiskCacheStrategy.NONE);
        req.into(_imageViewMediaPreview);
        // Replaces any text in the message field with the file label.
        setSharingText(label);
        _progressBarMediaPreview.setVisibility(View.GONE);
        _textViewNumberOfMedia.setVisibility(View.GONE);
        _imageBackdropView.setVisibility(View.GONE);
      }
    });
  }

  protected void startSearch(String currentQuery) {
    // Both loaders run for each query; the people loader clears the loading state when it has no
    // result or the query is stale.
    searchAdapter.setLoadingMore(true);
    AccountManager.getInstance().getDispatcher().execute(conversationsLoader, currentQuery);
    AccountManager.getInstance().getDispatcher().execute(talkersLoader, currentQuery);
  }

  public void setSharingText(String text) {
    _editTextSharing.setText(StringUtils.nullToEmpty(text));
  }

  private void showScrim() {
    // The scrim appears only while the search view is still expanded.
    if (_scrimView != null && searchController != null && searchController.isExpanded()) {
      _scrimView.setVisibility(View.VISIBLE);
    }
  }

  private void hideScrim() {
    if (_scrimView != null) {
      _scrimView.setVisibility(View.GONE);
    }
  }

  private void hideMediaPreview() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        _frameLayoutMediaContainer.setVisibility(View.GONE);
      }
    });
  }

  private void showBitmap(final Bitmap bitmap) {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        _imageViewMediaPreview.setImageBitmap(bitmap);
        _progressBarMediaPreview.setVisibility(View.GONE);
      }
    });
  }

  private void hideSearchResults() {
    _listViewSearch.setVisibility(View.GONE);
  }

  private ShareItem toShareItem(ConversationInfo conversationInfo) {
    // Only one-to-one conversations get a fallback contact; findPeerParticipant must run off the
    // main thread.
    Contact fallback = (conversationInfo.isOneToOne()) ? findPeerParticipant(conversationInfo.getLocalId()) : null;
    return new ShareItem(conversationInfo, fallback);
  }

  public static Intent createForwardIntent(Context context, MessageInfo messageInfo, long conversationId) {
    // These extras match what onCreate and handleIncomingIntent read; ACTION_SEND with
    // extraMessageId selects the forward path.
    return new Intent(context, ShareActivity.class)
        .setAction(Intent.ACTION_SEND)
        .putExtra("composeBackTransition", true)
        .putExtra("extraConversationId", conversationId)
        .putExtra("extraMessageId", messageInfo.getLocalId());
  }

  public static Intent createForwardIntentWithDuration(Context context, MessageInfo messageInfo, long conversationId, String durationString) {
    Intent intent = createForwardIntent(context, messageInfo, conversationId);
    // The duration is read only for audio messages.
    intent.putExtra("extraDurationString", durationString);
    return intent;
  }

  private Contact findPeerParticipant(long conversationId) {
    AccountManager.assertNotOnMainThread();
    Contact peer = null;
    List<Contact> participants = dataManager.getConversationContacts(conversationId);
    long myId = dataManager.getOwnContactId();
    // Every participant other than the own contact is assigned, so with several others the last
    // one wins; null if there are none.
    for (Contact contact : participants) {
      if (contact.getId() != myId) {
        peer = contact;
      }
    }
    return peer;
  }

  private TaskScheduler.DebouncedTask<String, QueryResult> conversationsLoader = new TaskScheduler.DebouncedTask<String, QueryResult>() {
    @Override public QueryResult process(String s) {
      // Runs the local query off the UI thread; deliver drops results for a stale query.
      return dataManager.query(s, true);
    }

    @Override public void deliver(QueryResult result, String s) {
      if (isSearchMatch(s)) {
        searchAdapter.setSearchData(result);
        _listViewSearch.setVisibility(View.VISIBLE);
      }
    }
  };

  private TaskScheduler.DebouncedTask<String, TalkersEnvelope> talkersLoader = new TaskScheduler.ApiTask<String, TalkersEnvelope>() {
    @Override protected TalkersEnvelope compute(String text) throws ApiException {
      // Remote search is capped at 100 results.
      return AccountManager.getInstance().getApiClient().searchTalkers(text, 100);
    }

    @Override protected void deliverWithError(TalkersEnvelope result, String query, ApiException error) {
      // A null result or a stale query only clears the loading flag; otherwise people results are
      // shown.
      if (result != null && isSearchMatch(query)) {
        searchAdapter.setPeopleResults(result.getTalkers());
        _listViewSearch.setVisibility(View.VISIBLE);
      } else {
        searchAdapter.setLoadingMore(false);
      }
    }
  };

  /**
   * Lists recent conversations except the one the screen was opened from. With fewer than 20 rows,
   * it tops up with contacts from getContacts, passing the collected peer ids, until there
   * are 20. For example, 12 conversations leave room for at most 8 contacts.
   */
  TaskScheduler.DebouncedTask<Void, List<ShareItem>> contactsLoader = new TaskScheduler.DebouncedTask<Void, List<ShareItem>>() {
    @Override public List<ShareItem> process(Void aVoid) {
      List<ShareItem> shareItems = Lists.newArrayList();

      ArrayList<Long> participants = Lists.newArrayList();
      for (ConversationInfo conversationInfo : dataManager.getRecentConversationRecords()) {
        ShareItem shareItem = toShareItem(conversationInfo);
        // Peer ids are collected for every conversation, including the one left out below, before
        // being handed to getContacts.
        if (shareItem != null && null != shareItem.getConversation()) participants.add(shareItem.getConversation().getId());
        if (conversationInfo.getLocalId() != conversationId) {
          shareItems.add(shareItem);
        }
      }

      if (shareItems.size() < 20) {
        int previousSize = 20;
        long ids[] = toLongArray(participants);
        List<Contact> contacts = dataManager.getContacts(previousSize, ids);
        // Stops at 20 rows or when contacts run out; contacts are taken in the order returned.
        while (shareItems.size() < previousSize && contacts.size() > 0) {
          ShareItem shareItem = new ShareItem(null, contacts.remove(0));
          shareItems.add(shareItem);
        }
      }
      return shareItems;
    }

    @Override public void deliver(List<ShareItem> shareItems, Void aVoid) {
      // Delivery replaces the adapter list, so recipients added from search before this point are
      // dropped.
      adapter.setItems(shareItems);
    }
  };
}
