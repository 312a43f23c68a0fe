/*
 * Shows a conversation's file messages as a list. The first page comes from GalleryFileManager's
 * cached items, and further pages load in the background when the user stops scrolling near the
 * end. onScroll records scroll positions for onScrollStateChanged to read. Loads run on the io
 * scheduler and land on the main thread through FilesSubscriber, which replaces the list and
 * switches between the list and an empty-state layout. Tapping a row opens the file's preview, and
 * subscriptions are dropped in onStop.
 */
package com.prividor.android.conversation.actionpanel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.conversation.GalleryFileManager;
import com.prividor.android.files.ContentDetailActivity;
import com.prividor.android.photos.ImageService;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.ViewCompat;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.model2.Contact;
import app.model2.MessageInfo;
import app.rx.ApiSubscriber;
import app.cache.query.ConversationStore;
import app.util.TimeFormats;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ConversationFilesActivity extends ToolbarActivity implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {
    /**
     * Number of rows from the end of the loaded list within which an idle stop loads the next
     * page.
     */
    private static int prefetchOffset = 10;
    @BindView(R.id.files_list_view) ListView filesListView;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.empty_files_layout) RelativeLayout emptyFilesLayout;
    /**
     * Shared with the adapter, replaced by each delivered page and indexed by onItemClick.
     */
    List<MessageInfo> files;
    FileAdapter adapter;
    CompositeSubscription subscriptions;
    Unbinder unbinder;
    long conversationId;
    /**
     * Last values reported by onScroll, read later by onScrollStateChanged.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;

    private void setUpToolbar() {
        setSupportActionBar(toolbar);
        ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.toolbar_elevation));
        ViewCompat.setTranslationZ(toolbar, getResources().getDimension(R.dimen.toolbar_translation_z));
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.files_gallery_title);
        }
        // The navigation arrow behaves like the back button.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private void loadMoreFiles() {
        getSubscriptions().add(GalleryFileManager.getInstance().loadMoreFiles(conversationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FilesSubscriber()));
    }

    private void setUpList() {
        // Starts from the manager's cached file items instead of a fresh load.
        files = GalleryFileManager.getInstance().getFileItems();
        adapter = new FileAdapter(this, files);
        filesListView.setAdapter(adapter);
        filesListView.setOnItemClickListener(this);
        filesListView.setOnScrollListener(this);
    }

    private void refreshList() {
        // A null or empty list shows the empty-state layout and hides the list.
        if (files != null && files.size() > 0) {
            adapter.setFiles(files);
            filesListView.setVisibility(View.VISIBLE);
            emptyFilesLayout.setVisibility(View.GONE);
        } else {
            emptyFilesLayout.setVisibility(View.VISIBLE);
            filesListView.setVisibility(View.GONE);
        }
    }

    CompositeSubscription getSubscriptions() {
        // Created lazily because onStop discards the old composite after unsubscribing it.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        return subscriptions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_files_layout);
        // Binding has to happen before any view field below is used.
        unbinder = ButterKnife.bind(this);
        conversationId = getIntent().getLongExtra("conversationId", 0);

        // finish the activity if no conversation_id is passed
        if (conversationId == 0) {
            // Without a conversation id nothing else is set up; the return skips the toolbar, the
            // list and analytics.
            finish();
            return;
        }

        setUpToolbar();

        setUpList();

        refreshList();

        AnalyticsEvents.trackFileGalleryView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes the activity's list, which matches the adapter's list after each
        // setFiles.
        MessageInfo message = files.get(i);
        if (message != null && message.getContentPreviewUrl() != null) {
            Intent intent = ContentDetailActivity.createIntentForUrlAndName(this, message.getContentPreviewUrl(), message.getContentName());
            startActivity(intent);
        } else {
            // A null entry, or one without a preview URL, only shows a toast.
            Toast.makeText(this, "Invalid File", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int newFirstVisibleItem, int newVisibleItemCount, int newTotalItemCount) {
        firstVisibleItem = newFirstVisibleItem;
        visibleItemCount = newVisibleItemCount;
        totalItemCount = newTotalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stops loading once the loaded rows reach the manager's file count.
        if (totalItemCount >= GalleryFileManager.getInstance().getFileCount()) {
            return;
        }

        // Loads when the last visible row falls within prefetchOffset of the end while the list is
        // idle (state 0). For example, first 38, visible 5 and total 50 give 43 > 40, so a stop
        // loads the next page.
        if ((firstVisibleItem + visibleItemCount > totalItemCount - prefetchOffset) && (scrollState == 0)) {
            loadMoreFiles();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Subscriptions exist only once a load has been started.
        if (subscriptions != null && subscriptions.hasSubscriptions()) {
            subscriptions.unsubscribe();
            // an unsubscribed composite rejects new work, so start a fresh one next time
            subscriptions = null;
        }
    }

    public static Intent newIntent(Context context, long conversationId) {
        return new Intent(context, ConversationFilesActivity.class)
                .putExtra("conversationId", conversationId);
    }

    private class FilesSubscriber extends ApiSubscriber<List<MessageInfo>> {
        @Override
        public void onNext(List<MessageInfo> messages) {
            // A null page is ignored and the current list stays on screen.
            if (messages == null) {
                return;
            }
            files = messages;
            refreshList();
        }

        @Override
        public void onError(Throwable throwable) {
            super.onError(throwable);
        }
    }


    public class FileAdapter extends ArrayAdapter<MessageInfo> {
        /**
         * Also passed to ArrayAdapter, but getCount and getView read only this field, which
         * setFiles replaces.
         */
        private List<MessageInfo> files = new ArrayList<MessageInfo>();
        private Context context;

        public FileAdapter(Context context, List<MessageInfo> messageFiles) {
            super(context, 0, messageFiles);
            this.context = context;
            files = messageFiles;
        }

        public void setFiles(List<MessageInfo> files) {
            this.files = files;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates only when no recycled row is passed in, and stores a holder in the tag so
            // later calls skip findViewById.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_item_file, parent, false);
                view.setTag(new FileViewHolder(view));
            }
            FileViewHolder vh = (FileViewHolder) view.getTag();
            MessageInfo file = files.get(position);
            vh.nameView.setText(file.getContentName());
            vh.detailsView.setText(formatDetails(file));
            // The icon view may be absent from the row layout, so it is set only when found.
            if (vh.iconView != null) {
                vh.iconView.setImageResource(ImageService.getIconForMimeType(file.getContentType()));
                vh.iconView.setVisibility(View.VISIBLE);
            }

            return view;
        }

        /**
         * Builds "time - contact name" and drops the name part when the contact lookup finds
         * nothing.
         */
        private String formatDetails(MessageInfo file) {
            StringBuilder details = new StringBuilder();
            details.append(TimeFormats.formatMessageTime(context, file.getTimestamp(), false));
            ConversationStore db = AccountManager.getInstance().requireAccountData();
            Contact contact = db.getContactById(Long.valueOf(file.getContactId()));
            if (contact != null) {
                details.append(" - ").append(contact.getDisplayName());
            }
            return details.toString();
        }

        public class FileViewHolder {
            TextView nameView;
            TextView detailsView;
            ImageView iconView;

            public FileViewHolder(View view) {
                nameView = view.findViewById(R.id.list_item_file_name);
                detailsView = view.findViewById(R.id.list_item_file_details);
                iconView = view.findViewById(R.id.list_item_file_icon);
            }
        }

    }
}
