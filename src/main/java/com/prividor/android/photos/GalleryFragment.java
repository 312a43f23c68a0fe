/*
 * Shows the device's images and videos as a horizontal strip of square tiles, where tapping a tile
 * previews it and offers send, plus edit for still images. onResume checks storage permission:
 * without it, it shows the permission prompt; with it, it queries MediaStore, switches between the
 * list and the empty state, and hands the cursor to GalleryAdapter. The adapter owns one
 * MediaPlayer, one MediaMetadataRetriever and one RenderScript shared by every tile. At most one
 * holder is attached to the player, tracked by playingHolder and playingUri, and selectedHolder
 * tracks the one tile showing send controls. onDestroy releases the adapter, after which none of
 * its resources may be used.
 */
package com.prividor.android.photos;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.renderscript.RenderScript;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.adapters.CursorRecyclerAdapter;
import com.prividor.android.conversation.keyboard.BaseKeyboardFragment;
import com.prividor.android.permissions.PermissionHelper;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.core.AccountManager;
import app.model.CameraModeEvent;
import app.model.OrientationChangedEvent;

/**
 * Gallery fragment to be shown on the attachment keyboard, this displays the
 * device's photos and videos, newest first.
 */
public class GalleryFragment extends BaseKeyboardFragment implements ImageService.ActivityLauncher {

    /**
     * These view fields are filled by ButterKnife.bind in onCreateView and nulled by unbinder in
     * onDestroyView, so they are only usable between those two calls.
     */
    @BindView(R.id.recycler_view_gallery)
    RecyclerView _recyclerView;
    @BindView(R.id.fragment_gallery_list)
    View _list;
    @BindView(R.id.fragment_gallery_empty)
    View _empty;
    @BindView(R.id.fragment_gallery_fab)
    View _fab;
    @BindView(R.id.linearLayout_no_gallery_permission)
    LinearLayout _linearLayoutNoGalleryPermissions;
    @BindView(R.id.button_allow_gallery_access)
    Button _buttonAllowGalleryAccess;
    private Unbinder unbinder;

    /**
     * Stays null while setupRecyclerView is skipped because the app is in the background; onResume
     * builds it later in that case.
     */
    private GalleryAdapter adapter;
    /**
     * The single tile currently showing send controls, or null; every holder reads and writes it,
     * so selecting one tile can deselect another.
     */
    private GalleryAdapter.ViewHolder selectedHolder;

    /**
     * Created in onCreateView; the send and edit buttons of the tiles queue attachments through
     * it.
     */
    private PhotoAndVideoSendingDelegate attachmentHelper;

    /**
     * Returns external-storage file rows whose media type is image or video, with id, path, media
     * type and MIME type, ordered by DATE_ADDED descending. loadInBackground is called directly,
     * so the query runs synchronously on the calling thread, which is the main thread when
     * onResume calls it.
     */
    private Cursor queryMedia() {
        final String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
        };
        final Uri queryUri = MediaStore.Files.getContentUri("external");
        CursorLoader cursorLoader = new CursorLoader(
                        getActivity(),
                        queryUri,
                        projection,
                        MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                                + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                        null,
                        MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
                );
                return cursorLoader.loadInBackground();
    }

    /**
     * In the background this returns early and leaves adapter untouched; otherwise each call
     * builds a new adapter and attaches it to the strip along with a scroll listener.
     */
    private void setupRecyclerView() {
        if (AccountManager.isAppBackground()) {
            return;
        }
        adapter = new GalleryAdapter(getActivity());
        // Tiles do not change the strip's own size, so the RecyclerView can skip relayout of
        // itself on item changes.
        _recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        _recyclerView.setLayoutManager(layoutManager);
        _recyclerView.setAdapter(adapter);
        // deselect while scrolling, and try to autoplay a visible video once scrolling stops
        _recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {

                // Runs on every scroll state change, including the start of a drag, so any open
                // preview closes as soon as the strip moves.
                if (selectedHolder != null) {
                    selectedHolder.hideSendControlsAndDeselect();
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onScrollIdle(recyclerView);
                }
            }
        });
    }

    /**
     * Looks for a video to play among fully visible tiles first, then among partly visible ones,
     * and stops playback if neither pass finds one. For example, if tiles 3 to 5 are fully visible
     * images and 2 and 6 are partly visible, the second pass over 2 to 6 starts tile 2 if it is a
     * video.
     */
    private void onScrollIdle(final RecyclerView recyclerView) {
        final LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        if(!tryPlayInRange(llm, llm.findFirstCompletelyVisibleItemPosition(), llm.findLastCompletelyVisibleItemPosition())) {
            if (!tryPlayInRange(llm, llm.findFirstVisibleItemPosition(), llm.findLastVisibleItemPosition())) {
                adapter.stopPlayback();
            }
        }
    }

    /**
     * Walks positions i to end and stops at the first tile that is already playing, leaving it
     * alone, or that is a video, which it starts. A start of -1 means the layout manager found no
     * such visible item, so the loop is skipped and the result is false.
     */
    private boolean tryPlayInRange(final LinearLayoutManager layoutManager, int i, final int end) {

        while(i != -1 && i <= end) {
            final View child = layoutManager.findViewByPosition(i);
            // The tag was set to the holder in the ViewHolder constructor, which is how a plain
            // child view leads back to its holder.
            final GalleryAdapter.ViewHolder vh = (GalleryAdapter.ViewHolder) child.getTag();
            // Checked before isVideo so that a video already playing is not restarted from the
            // beginning on every idle.
            if(adapter.isPlayingHolder(vh)) {
                return true;
            }
            if(vh != null && vh.isVideo()) {
                vh.playVideo();
                return true;
            }
            i++;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Frees the player, retriever and RenderScript that the adapter holds for the whole strip.
        if(adapter != null) {
            adapter.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bound view fields are null after this, so callbacks that run later must not touch
        // them.
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        final PermissionHelper permissionHelper = AccountManager.getInstance().getPermissionManager();

        // Without storage access, the prompt is shown and the button label matches what
        // onClickAllowGalleyAccess will do. The system request is only made automatically when the
        // rationale has not been shown.
        if (!permissionHelper.hasStorage()) {
            _linearLayoutNoGalleryPermissions.setVisibility(View.VISIBLE);
            _buttonAllowGalleryAccess.setText(
                    permissionHelper.isStorageStateChanged(this) ? R.string.open_app_info : R.string.allow
            );
            if (!permissionHelper.isStorageRationaleShown()) {
                permissionHelper.requestStoragePermissions(this);
            }
        } else {
            _linearLayoutNoGalleryPermissions.setVisibility(View.GONE);
            if (AccountManager.isAppBackground()) {
                return;
            }
            Cursor cursor = queryMedia();
            // A null cursor falls into the else branch, so the list is shown rather than the empty
            // state.
            if (cursor != null && cursor.getCount() == 0) {
                _list.setVisibility(View.GONE);
                _fab.setVisibility(View.GONE);
                _empty.setVisibility(View.VISIBLE);
            } else {
                _list.setVisibility(View.VISIBLE);
                _fab.setVisibility(View.VISIBLE);
                _empty.setVisibility(View.GONE);
            }
            // Background runs returned above, so setupRecyclerView always builds the adapter here
            // when onCreateView skipped it.
            if (adapter == null) {
                setupRecyclerView();
            }
            // A fresh query is handed over on every resume, so media added while the fragment was
            // paused appears.
            adapter.changeCursor(cursor);
        }
    }

    @OnClick(R.id.button_allow_gallery_access)
    public void onClickAllowGalleyAccess() {
        // Takes the same branch the button label was chosen by in onResume: open the app settings
        // when the storage state changed, otherwise ask again.
        final PermissionHelper permissionHelper = AccountManager.getInstance().getPermissionManager();
        if (permissionHelper.isStorageStateChanged(this)) {
            permissionHelper.openAppSettings(getActivity());
        } else {
            permissionHelper.requestStoragePermissions(this);
        }
    }

    @Override
    public void onEventMainThread(final OrientationChangedEvent event) {
        super.onEventMainThread(event);
        // Rebinding every tile makes applySquareLayout recompute the tile size for the new strip
        // dimensions.
        adapter.notifyDataSetChanged();
    }

    /**
     * Same rebind as on orientation change, but it tolerates an adapter that has not been built
     * yet.
     */
    public void updateLayoutHeight() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @OnClick(R.id.fragment_gallery_fab)
    public void onFabClicked() {
        // Opens the system picker through ImageService, with this fragment acting as the
        // ActivityLauncher.
        ImageService.pickImageOrVideo(this);
    }

    @OnClick(R.id.fragment_gallery_empty_button)
    public void onTakePictureButtonClicked() {
        // Asks for camera mode, passing the height from computeFragmentHeight so the camera view
        // can match it.
        AccountManager.getInstance().getEventBus().post(new CameraModeEvent(computeFragmentHeight()));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_gallery, container, false);
        // Binding must come before setupRecyclerView, which reads _recyclerView.
        unbinder = ButterKnife.bind(this, v);

        attachmentHelper = new PhotoAndVideoSendingDelegate();

        setupRecyclerView();

        return v;
    }

    /**
     * ERROR marks tiles whose video source could not be opened; onClick ignores them.
     */
    enum ItemType {
        IMAGE, GIF, VIDEO, ERROR
    }

    /**
     * Adapts the media cursor to tiles and owns the one shared player, so all playback state lives
     * here rather than in the holders.
     */
    public class GalleryAdapter extends CursorRecyclerAdapter<GalleryAdapter.ViewHolder> {

        private MediaPlayer mediaPlayer = new MediaPlayer();
        private MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        /**
         * Created from the fragment's activity, so the adapter can only be built while the
         * fragment is attached; every tile's BlurringView uses this instance.
         */
        private RenderScript renderScript = RenderScript.create(GalleryFragment.this.getActivity());
        // cleared in onViewRecycled(ViewHolder); gates video autoplay on bind
        private boolean autoPlay = true;
        /**
         * playingHolder is the holder the player is attached to; playingUri is its file, and
         * isPlayingHolder compares against it so a recycled holder bound to another file no longer
         * counts as playing.
         */
        private ViewHolder playingHolder;
        private Uri playingUri;

        public GalleryAdapter(final Context context) {
            // Starts without a cursor; onResume supplies one through changeCursor.
            super(context, null, 2);
        }

        /**
         * If a holder is playing, reloads its thumbnail at the current playback point, detaches
         * and hides the video view, clears the tracking and resets the player so playVideo can set
         * a new source.
         */
        private void stopPlayback() {
            if (playingHolder != null) {
                int pos = mediaPlayer.getCurrentPosition();
                // MediaPlayer reports milliseconds and the frame decoder takes microseconds, so
                // 1500 ms becomes 1,500,000; a zero or negative position falls back to the first
                // frame.
                pos = pos > 0 ? pos * 1000 : 0;
                playingHolder.loadBlurredImage(playingHolder._imageViewGalleryItem, playingHolder.imageUri, pos);
                playingHolder._videoViewGalleryItem.detachPlayer();
                playingHolder._videoViewGalleryItem.setVisibility(View.INVISIBLE);
                playingHolder = null;
                playingUri = null;
                mediaPlayer.reset();
            }
        }

        /**
         * Stops the player only if it is playing, then frees the player, retriever and RenderScript. Nothing
         * in the adapter should be used afterwards.
         */
        public void release() {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            try {
                metadataRetriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
            // The tiles' BlurringViews were given this RenderScript in their constructors, so they
            // cannot blur after this.
            renderScript.destroy();
        }

        @Override
        public void onViewRecycled(final ViewHolder holder) {
            super.onViewRecycled(holder);
            // Nothing sets autoPlay back to true, so after the first recycle, binding a video no
            // longer starts it; from then on, only scroll-idle handling and explicit calls start
            // playback.
            autoPlay = false;
        }

        @Override
        public void bindView(final ViewHolder viewHolder, final Cursor cursor) {
            viewHolder.bind(cursor);
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // viewType is ignored; every tile uses the same layout and switches between image,
            // video and error states when bound.
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_gallery, parent, false);
            return new ViewHolder(v);
        }

        public boolean isPlayingHolder(final ViewHolder holder) {
            // Matches by file URI, not by holder identity, and is false for a null holder or an
            // unbound one.
            return holder != null && holder.imageUri != null && holder.imageUri.equals(playingUri);
        }

        @Override
        protected void onContentChanged() {
            // content changes are ignored
        }

        /**
         * One square tile. Its item view carries the holder as a tag, and its state is set by bind
         * and changed by taps and playback.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            @BindView(R.id.list_item_gallery_errorView)
            View _errorViewGalleryItem;

            @BindView(R.id.list_item_gallery_blurringView)
            BlurringView _blurringView;

            @BindView(R.id.list_item_gallery_imageView)
            ImageView _imageViewGalleryItem;

            @BindView(R.id.list_item_gallery_videoView)
            GalleryVideoView _videoViewGalleryItem;

            @BindView(R.id.list_item_gallery_label)
            TextView _textViewGalleryLabel;

            @BindView(R.id.list_item_gallery_divider)
            View _viewGalleryDivider;

            @BindView(R.id.list_item_gallery_sendButton)
            FrameLayout _sendContainer;

            @BindView(R.id.list_item_gallery_sendButtonImage)
            View _sendButton;

            @BindView(R.id.list_item_gallery_editButton)
            ImageView _editContainer;

            /**
             * imageUri is the file URI built from the row's path in bind. mediaType is set by
             * bindImage, showVideoThumbnail or showError and stays null until one of them runs.
             */
            private Uri imageUri;
            private ItemType mediaType;

            public ViewHolder(final View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setTag(this);

                ButterKnife.bind(this, itemView);

                // Needs ButterKnife.bind above to have filled _blurringView first.
                _blurringView.setRenderScript(renderScript);
            }

            /**
             * For the playing video, captures the current frame as the blurred image and pauses playback.
             * restoreAfterPreview resumes it.
             */
            private void showBlur() {
                int pos = 0;
                // Only the holder attached to the player has a live frame to capture; other tiles
                // blur whatever image they already show.
                if(isVideo() && isPlayingHolder(this)) {
                    pos = mediaPlayer.getCurrentPosition();
                    pos = pos > 0 ? pos * 1000 : 0;
                    loadBlurredImage(_imageViewGalleryItem, imageUri, pos);
                    mediaPlayer.pause();
                }
                _textViewGalleryLabel.setVisibility(View.GONE);
                _blurringView.setVisibility(View.VISIBLE);
                _blurringView.setBlurredView(_imageViewGalleryItem);
                _blurringView.invalidate();
                // Scales the blur overlay from 1 toward 1.25 as the spring moves its value to 1;
                // for example, a value of 0.5 maps to a scale of 1.125. The low friction lets the
                // spring overshoot, which briefly pushes the scale past 1.25.
                final Spring spring = SpringSystem.create().createSpring();
                spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(200, 9));
                spring.addListener(new SimpleSpringListener() {
                    @Override
                    public void onSpringUpdate(final Spring spring) {
                        final float animatedValue = (float) spring.getCurrentValue();
                        final float mappedValue = animatedValue * .25f + 1;
                        _blurringView.setScaleX(mappedValue);
                        _blurringView.setScaleY(mappedValue);
                    }
                });
                spring.setEndValue(1);
            }

            /**
             * Leaves the blur and send controls as they are; the ERROR type alone makes onClick
             * ignore later taps.
             */
            private void showError() {
                _errorViewGalleryItem.setVisibility(View.VISIBLE);
                _imageViewGalleryItem.setVisibility(View.INVISIBLE);
                _videoViewGalleryItem.setVisibility(View.INVISIBLE);
                _textViewGalleryLabel.setVisibility(View.GONE);
                mediaType = ItemType.ERROR;
            }

            /**
             * Clears whatever a recycled tile showed before, so old content does not flash while
             * the new load runs.
             */
            private void setPlaceholder() {
                final Context context = AccountManager.getInstance().getContext();
                _imageViewGalleryItem.setImageResource(android.R.color.transparent);
                _imageViewGalleryItem.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.prividor_lightestGray));
            }

            /**
             * Items are square, sized to the height of the strip, and at most half its width so
             * that two show whole. If the strip is null, the previous layout params stay in place.
             */
            private void applySquareLayout() {
                final View container = _recyclerView;
                if (container != null) {
                    // The tiles are square, so two fit side by side. For example, a strip 300 high
                    // and 800 wide gives min(300, 400) = 300, and 300 by 500 gives 250. Before the
                    // strip is laid out, both measures are 0, so the tiles get size 0 until a
                    // later rebind.
                    final int itemSize = Math.min(container.getHeight(), container.getWidth() / 2);
                    final FrameLayout.LayoutParams params =
                            new FrameLayout.LayoutParams(itemSize, itemSize);
                    _imageViewGalleryItem.setLayoutParams(params);
                    _videoViewGalleryItem.setLayoutParams(params);
                    _blurringView.setLayoutParams(params);
                }
            }

            /**
             * Unlike hideSendControlsAndDeselect, this leaves the listeners, the blur and
             * selectedHolder alone; bind uses it only to reset what a recycled tile shows.
             */
            private void hideSendControls() {
                _sendContainer.setVisibility(View.INVISIBLE);
                _editContainer.setVisibility(View.INVISIBLE);
            }

            private void showVideoThumbnail() {
                _errorViewGalleryItem.setVisibility(View.INVISIBLE);
                _imageViewGalleryItem.setVisibility(View.VISIBLE);
                _videoViewGalleryItem.setVisibility(View.INVISIBLE);
                _textViewGalleryLabel.setVisibility(View.VISIBLE);
                // readDuration relies on bind having pointed metadataRetriever at this file just
                // before this call.
                _textViewGalleryLabel.setText(readDuration());
                loadBlurredImage(_imageViewGalleryItem, imageUri, 0);
                mediaType = ItemType.VIDEO;

                // Autoplays only while autoPlay is still set and no other tile holds the player.
                if(autoPlay && playingHolder == null) {
                    playVideo();
                }
            }

            private String readDuration() {
                long dur = 0;
                try {
                    // The retriever returns the duration in milliseconds as text. A missing or
                    // unparsable value makes parseLong throw NumberFormatException, which leaves 0
                    // and shows "00:00".
                    dur = Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (NumberFormatException ignored) {}
                return formatDuration(dur);
            }

            private void restoreAfterPreview() {
                // Resumes only the holder attached to the player whose video view is already
                // showing, which happens only after onPrepared has run.
                if(isVideo() && isPlayingHolder(this) && _videoViewGalleryItem.getVisibility() == View.VISIBLE) {
                    mediaPlayer.start();
                }
                final int visibility = (isVideo() || isGif()) ? View.VISIBLE : View.GONE;
                _textViewGalleryLabel.setVisibility(visibility);
                _blurringView.setVisibility(View.GONE);
                _blurringView.setBlurredView(null);
                _blurringView.invalidate();
            }

            private void bindImage(final Cursor cursor) {
                _errorViewGalleryItem.setVisibility(View.INVISIBLE);
                _imageViewGalleryItem.setVisibility(View.VISIBLE);
                _videoViewGalleryItem.setVisibility(View.INVISIBLE);

                final String mimeType = getMimeType(cursor);
                // GIFs are told apart from other images only by the MIME string; they get a label
                // but are otherwise shown as still images.
                if ("image/gif".equals(mimeType)) {
                    _textViewGalleryLabel.setVisibility(View.VISIBLE);
                    _textViewGalleryLabel.setText(R.string.gif);
                    mediaType = ItemType.GIF;
                } else {
                    _textViewGalleryLabel.setVisibility(View.GONE);
                    mediaType = ItemType.IMAGE;
                }

                loadImage(_imageViewGalleryItem, imageUri);
            }

            private void updateDivider(final Cursor cursor) {
                // Hides the divider on the last row; for example, with 10 rows, position 9 gets
                // GONE.
                final int visibility = cursor.getPosition() == cursor.getCount() - 1 ? View.GONE : View.VISIBLE;
                _viewGalleryDivider.setVisibility(visibility);
            }

            private String getDataPath(final Cursor cursor) {
                // These column lookups rely on the projection in queryMedia; a missing column
                // would give index -1.
                return cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            }

            private String getMimeType(final Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
            }

            private int getMediaType(final Cursor cursor) {
                return cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
            }

            public boolean isGif() {
                return this.mediaType == ItemType.GIF;
            }

            public boolean isVideo() {
                return this.mediaType == ItemType.VIDEO;
            }


            public void onEditClicked() {
                // Reached only from the edit button, which showSendControls wires up for still
                // images alone.
                attachmentHelper.queueAttachmentWithSize(false, imageUri, 2, 101);
            }

            public void playVideo() {
                // Runs before the fields below are reassigned, because stopPlayback works on the
                // previous holder and resets the player so setDataSource is allowed.
                stopPlayback();
                playingHolder = this;
                playingUri = imageUri;
                final GalleryVideoView.PlayerReadyCallback readyCallback = _videoViewGalleryItem.attachPlayer(mediaPlayer);
                try {
                    mediaPlayer.setDataSource(GalleryFragment.this.getActivity(), imageUri);
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer mp) {
                            readyCallback.onPlayerReady();
                            // The video view stays invisible until preparation finishes, so the
                            // thumbnail shows meanwhile.
                            _videoViewGalleryItem.setVisibility(View.VISIBLE);
                        }
                    });
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    // A source that cannot be opened turns the tile into the error state.
                    showError();
                }
            }

            public void showSendControls() {
                showBlur();
                _sendContainer.setVisibility(View.VISIBLE);
                // editing is only offered for still images
                if (isGif() || isVideo()) {
                    _editContainer.setVisibility(View.INVISIBLE);
                    _editContainer.setOnClickListener(null);
                } else {
                    _editContainer.setVisibility(View.VISIBLE);
                    _editContainer.setOnClickListener(v -> onEditClicked());
                }

                _sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Queues this tile's file and closes the preview in the same tap.
                        attachmentHelper.queueAttachment(false, imageUri);
                        hideSendControlsAndDeselect();
                    }
                });
                selectedHolder = ViewHolder.this;
                // Scrolls the selected tile into view so its controls are not cut off at the edge.
                _recyclerView.scrollToPosition(getLayoutPosition());
            }

            public void hideSendControlsAndDeselect() {
                restoreAfterPreview();
                _sendContainer.setVisibility(View.INVISIBLE);
                _editContainer.setVisibility(View.INVISIBLE);
                _sendButton.setOnClickListener(null);
                _editContainer.setOnClickListener(null);
                // Safe to call on a tile that is not selected; it simply resets its views.
                selectedHolder = null;
            }

            @Override
            public void onClick(final View v) {
                if(mediaType == ItemType.ERROR) {
                    return;
                }

                // de-select outstanding items
                if(selectedHolder != null && selectedHolder._sendContainer != _sendContainer) {
                    selectedHolder.hideSendControlsAndDeselect();
                }
                if (_sendContainer.getVisibility() != View.VISIBLE) {
                    showSendControls();
                } else {
                    hideSendControlsAndDeselect();
                }
            }

            public void bind(final Cursor cursor) {
                // Each bind recomputes the size, resets the image, rebuilds the URI and picks a
                // state. It ends by hiding the send controls, so a recycled tile never shows
                // another tile's controls.
                applySquareLayout();
                setPlaceholder();

                // DATA holds an absolute path, so the tile works from a file URI rather than a
                // content URI.
                imageUri = Uri.fromFile(new File(getDataPath(cursor)));

                // The query returns only images and videos, so everything that is not an image
                // goes down the video path. Any exception from the retriever, not just
                // IOException, produces the error tile.
                if(getMediaType(cursor) != MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                // Video?
                    try {
                        metadataRetriever.setDataSource(GalleryFragment.this.getActivity(), imageUri);
                        showVideoThumbnail();
                    } catch (Exception e) {
                    // show an error
                        showError();
                    }
                } else {
                    bindImage(cursor);
                }

                updateDivider(cursor);

                hideSendControls();
            }

            private void loadImage(final ImageView view, final Uri uri) {
                // No disk cache and no animation, so each bind decodes straight from the file and
                // shows it at once.
                final com.bumptech.glide.DrawableRequestBuilder<Uri> uriRequest = com.bumptech.glide.Glide.with(GalleryFragment.this.getActivity()).load(uri);
                uriRequest.dontAnimate();
                uriRequest.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
                uriRequest.into(view);
            }

            /**
             * Decodes the video frame at endTime microseconds, center-cropped, with no disk cache.
             * It is used with 0 for the thumbnail and with the current playback point when
             * playback pauses or stops.
             */
            private void loadBlurredImage(final ImageView view, final Uri uri, final int endTime) {
                final com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool = com.bumptech.glide.Glide.get((Context) GalleryFragment.this.getActivity()).getBitmapPool();
                final com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder transformation = new com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder(
                        new com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder(endTime), pool, com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
                final com.bumptech.glide.BitmapRequestBuilder<Uri, android.graphics.Bitmap> request = com.bumptech.glide.Glide.with(GalleryFragment.this.getActivity()).load(uri).asBitmap();
                request.centerCrop();
                request.videoDecoder(transformation);
                request.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
                request.into(view);
            }
        }
    }

    /**
     * Splits the milliseconds into whole hours, minutes and seconds, dropping fractions, and adds
     * the hours field only when it is nonzero. For example, 75,000 gives "01:15", and 3,725,000
     * gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, which is "01:02:05".
     */
    public static String formatDuration(long millis) {
        long hrs = TimeUnit.MILLISECONDS.toHours(millis);
        long min = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hrs);
        long sec = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        if(hrs > 0) {
            return String.format("%02d:%02d:%02d", hrs, min, sec);
        }
        return String.format("%02d:%02d", min, sec);
    }
}
