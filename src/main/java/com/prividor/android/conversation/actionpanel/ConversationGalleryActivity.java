/*
 * Shows a conversation's photos and videos in a three-column grid. It starts from
 * GalleryFileManager's cached gallery items, loads the first page on resume when the list is
 * empty, and loads further pages when scrolling stops near the end. Loads run on the io scheduler
 * and deliver on the main thread through AttachmentsSubscriber, which replaces the list and
 * switches between the grid and an empty-state layout. The loading flag keeps a second page
 * request from starting while one is in flight. Tapping an item opens a detail screen, and a file
 * or photo chosen there can go on to markup, whose success is returned to this activity's caller.
 */
package com.prividor.android.conversation.actionpanel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.conversation.GalleryFileManager;
import com.prividor.android.files.ContentDetailActivity;
import com.prividor.android.photos.PhotoDetailActivity;
import com.prividor.android.photos.PhotoMarkupActivity;
import com.prividor.android.photos.VideoDetailActivity;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.ViewCompat;

import app.core.AnalyticsEvents;
import app.model2.MessageInfo;
import app.rx.ApiSubscriber;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ConversationGalleryActivity extends ToolbarActivity implements ImageGridAdapter.ItemClickListener {
    /**
     * 27 items, which is nine rows in the three-column grid.
     */
    private static int prefetchThreshold = 3 * 9;
    @BindView(R.id.grid_view) RecyclerView gridView;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.empty_attachments_layout)RelativeLayout emptyAttachmentsLayout;
    CompositeSubscription subscriptions;
    ImageGridAdapter adapter;
    private long conversationId;
    private int columnWidth;
    private List<MessageInfo> attachments = new ArrayList<>();
    /**
     * True from loadNextPage until AttachmentsSubscriber receives a page or an error.
     */
    private boolean loading = false;

    private void setUpToolbar() {
        setSupportActionBar(toolbar);
        ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.toolbar_elevation));
        ViewCompat.setTranslationZ(toolbar, getResources().getDimension(R.dimen.toolbar_translation_z));
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.photos_and_videos_gallery_title);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private int getColumnWidth() {
        return columnWidth;
    }

    private void loadNextPage() {
        loading = true;

        getSubscriptions().add(GalleryFileManager.getInstance().loadMoreGallery(conversationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AttachmentsSubscriber()));
    }

    private void computeColumnWidth() {
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Uses integer division: 480 dpi gives 480 / 160 * 2 = 6 px, while 420 dpi gives 2 * 2 = 4
        // px.
        int gutter = metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT * 2;

        // Screen width minus two gutters, split three ways: a screen 1080 px wide at 480 dpi gives
        // (1080 - 12) / 3 = 356 px.
        columnWidth = (metrics.widthPixels - (2 * gutter)) / 3;
    }

    private void setUpGrid() {
        // Must run before the adapter is built, because the adapter takes the width.
        computeColumnWidth();
        GridLayoutManager glm = new GridLayoutManager(this, 3);
        gridView.setLayoutManager(glm);
        // Stays hidden until refreshGrid finds items.
        gridView.setVisibility(View.GONE);
        adapter = new ImageGridAdapter(this, getColumnWidth(), this);
        gridView.setAdapter(adapter);

        // setup our attachments
        attachments = GalleryFileManager.getInstance().getGalleryItems();
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                super.onScrollStateChanged(recyclerView, scrollState);

                GridLayoutManager manager = GridLayoutManager.class.cast(recyclerView.getLayoutManager());
                // Adds the child count to the first completely visible position and compares the
                // sum with the item count minus prefetchThreshold. With 12 children and 60 items,
                // position 20 gives 32 >= 33, which is false, while position 21 gives 33 and loads
                // when idle.
                int firstPos = manager.getChildCount();
                int totalItemCount = manager.getItemCount();
                int visibleItemCount = manager.findFirstCompletelyVisibleItemPosition();

                if ((firstPos + visibleItemCount) >= totalItemCount - prefetchThreshold) {
                    if ((scrollState == 0) && !loading) {
                        // near the end and idle, load the next page
                        loadNextPage();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dX, int dY) {
                super.onScrolled(recyclerView, dX, dY);
            }
        });
    }

    private void refreshGrid() {
        if (attachments == null || attachments.isEmpty()) {
            emptyAttachmentsLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            adapter.setItems(attachments);
            gridView.setVisibility(View.VISIBLE);
            emptyAttachmentsLayout.setVisibility(View.GONE);
        }
    }

    CompositeSubscription getSubscriptions() {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        return subscriptions;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 32 is the request code used for the file and photo detail screens. On success, the
        // returned data URI goes to markup under request 31.
        if (requestCode == 32) {
            if (resultCode == Activity.RESULT_OK) {
                startActivityForResult(PhotoMarkupActivity.createIntentWithConversation(data.getData(),
                        true, "Conversation Gallery", conversationId), 31);
            }
        } else {
            // A successful markup result goes to this activity's caller and the gallery closes.
            if (requestCode == 31) {
                if (resultCode == Activity.RESULT_OK) {
                    setResult(resultCode, data);
                    finish();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_grid_view);
        ButterKnife.bind(this);
        conversationId = getIntent().getLongExtra("conversationId", 0);

        // finish the activity if no conversation_id is passed
        if (conversationId == 0) {
            // Ends setup early, so the grid is never built.
            finish();
            return;
        }

        setUpToolbar();
        setUpGrid();
        refreshGrid();

        AnalyticsEvents.trackPhotoGalleryView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only unsubscribes, because no further loads are started after destruction.
        if (subscriptions != null && subscriptions.hasSubscriptions()) {
            subscriptions.unsubscribe();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads the first page whenever the list is empty on resume, including after an empty page
        // was delivered.
        if (attachments.size() <= 0) {
            getSubscriptions().add(GalleryFileManager.getInstance().loadGallery(conversationId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new AttachmentsSubscriber()));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static Intent newIntent(Context context, long conversationId) {
        return new Intent(context, ConversationGalleryActivity.class)
                .putExtra("conversationId", conversationId);
    }

    @Override
    public void onItemClick(MessageInfo messageFile) {
        // An item without a body shows an "Invalid Message" dialog.
        if (messageFile == null || messageFile.getBody() == null || messageFile.getBody().isEmpty()) {
            // No message info, show an error
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage("Invalid Message");
            builder.show();
            return;
        }

        if (messageFile.isVideo()) {
            // Videos open without a request code, so they never lead to markup.
            Intent detailIntent = VideoDetailActivity.createIntentForMessageId(this, messageFile.getLocalId(), messageFile);
            startActivity(detailIntent);
        } else if (messageFile.isFile()) {
            Intent detailIntent = ContentDetailActivity.createIntentForMessage(this, messageFile);
            startActivityForResult(detailIntent, 32);
        } else {
            Intent detailIntent = PhotoDetailActivity.createIntent(this, messageFile.getLocalId(), messageFile);
            startActivityForResult(detailIntent, 32);
        }
    }

    private class AttachmentsSubscriber extends ApiSubscriber<List<MessageInfo>> {
        @Override
        public void onNext(List<MessageInfo> messages) {
            // Cleared before the null check so that a null page still allows the next load.
            loading = false;

            if (messages == null) {
                return;
            }

            // have list data, add them.
            attachments = messages;
            refreshGrid();
        }

        @Override
        public void onError(Throwable throwable) {
            // Also cleared here so that a failed page does not block later loads.
            loading = false;

            super.onError(throwable);
        }
    }
}
