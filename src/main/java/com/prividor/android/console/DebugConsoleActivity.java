/*
 * Shows a debug menu as one list of five labelled sections of menu rows. Tapping a row opens
 * another console screen, opens an input dialog, or changes stored settings. DebugMenuAdapter
 * joins a SectionHeaderView and a MenuAdapter for each section into one CompositeAdapter, and
 * MenuAdapter draws each row through an ItemViewHolder. A tap goes from onListItemClick to
 * handleMenuItem, which switches on the MenuItem constant. The static preferences field is
 * assigned in the fragment's onCreate and read later by the upload-size dialog.
 */
package com.prividor.android.console;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.activity.BaseListFragment;
import com.prividor.android.activity.SingleFragmentActivity;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.adapters.CompositeAdapter;
import com.prividor.android.adapters.TextAdapter;
import com.prividor.android.conversation.MessageDeletionService;

import app.core.AccountManager;
import app.util.ActivityTransitions;
import app.util.DisplayUtils;
import app.util.SnackbarUtils;
import app.util.Toaster;

import org.joda.time.DateTime;

public class DebugConsoleActivity extends SingleFragmentActivity {
    /**
     * Static, so every instance of the class shares it. DebugConsoleFragment.onCreate assigns it
     * from the private "APP_PREFERENCES" file, and it stays null until then.
     */
    static SharedPreferences preferences;

    public static Intent createIntent(Context context) {
        return new Intent(context.getApplicationContext(), DebugConsoleActivity.class);
    }

    @Override
    protected Fragment ensureToolbar() {
        // Each call returns a new fragment; the menu it shows is built in the fragment's onCreate.
        return DebugConsoleFragment.newInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the left-to-right slide applies to leaving this
        // screen. It mirrors the right-to-left slide that handleMenuItem uses when it opens a
        // sub-screen.
        ActivityTransitions.slideLeftToRight(this);
    }

    public static class DebugConsoleFragment extends BaseListFragment {
        /**
         * Assigned in onCreate. It holds the whole list: 5 section headers plus 23 menu rows, 28
         * rows in all.
         */
        private DebugMenuAdapter menuAdapter;

        public static DebugConsoleFragment newInstance() {
            return new DebugConsoleFragment();
        }

        /**
         * Lets the user pick a date and time and stores it in milliseconds as the account setting
         * "firstLaunchTimestamp". The value starts from the current time, so its seconds and
         * milliseconds come from the moment OK is tapped.
         */
        private void showTimestampDialog() {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.date_time_picker_dialog);
            dialog.setTitle("Select a launch date");

            final TimePicker timePicker = dialog.findViewById(R.id.time_picker);

            final DatePicker datePicker = dialog.findViewById(R.id.date_picker);

            dialog.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read once, so the comparison and the fallback value both use the same
                    // instant.
                    final DateTime currentDate  = DateTime.now();
                    // Year and month are set before the day, so the picked day is applied to the
                    // picked month. DatePicker months count from 0 and Joda months from 1, hence
                    // the +1: picking March gives getMonth() == 2 and withMonthOfYear(3).
                    final DateTime dateTime = new DateTime()
                            .withHourOfDay(timePicker.getCurrentHour())
                            .withMinuteOfHour(timePicker.getCurrentMinute())
                            .withYear(datePicker.getYear())
                            .withMonthOfYear(datePicker.getMonth() + 1)
                            .withDayOfMonth(datePicker.getDayOfMonth());

                    // A pick later than now is replaced by now. For example, picking tomorrow
                    // stores currentDate's millis and shows the fallback toast instead of the day
                    // count.
                    if (dateTime.getMillis() > currentDate.getMillis()) {
                        getApp()
                                .requireAccountData()
                                .getSettings()
                                .putPairs(new Object[]{"firstLaunchTimestamp", currentDate.getMillis()});
                        Toaster.showShortToast(getActivity(), "Cannot set to future date; setting launch timestamp to now.");
                    } else {
                        getApp()
                                .requireAccountData()
                                .getSettings()
                                .putPairs(new Object[]{"firstLaunchTimestamp", dateTime.getMillis()});

                        // The day count is read through getDaysSinceFirstLaunch after the new
                        // timestamp has been stored.
                        Toaster.showShortToast(getActivity(), "App was launched " + getApp().requireAccountData().getDaysSinceFirstLaunch() + " day(s) ago.");
                    }

                    // Both branches reach this line, so every tap on OK closes the dialog.
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        public void onResume() {
            super.onResume();
            // getActivity() is null once the fragment is detached, hence the check before setting
            // the title.
            ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
            if (toolbarActivity != null) {
                toolbarActivity.setToolbarTitle("Debug Console");
            }
        }

        /**
         * Reads a whole number of megabytes and saves it as the int "MAX_FILE_UPLOAD_SIZE" in the
         * static preferences. The item's label becomes the dialog title.
         */
        private void showMaxFileSizeDialog(final MenuItem item) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.set_max_file_upload_size_dialog);
            dialog.setTitle(item.getLabel());

            final EditText maxFileSizeField = dialog.findViewById(R.id.max_file_size);

            dialog.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Relies on preferences having been assigned in onCreate().
                    SharedPreferences.Editor editor = preferences.edit();
                    String sizeText = maxFileSizeField.getText().toString();
                    int size;
                    // Example: "25" stores 25. Input such as "", "2.5" or "25MB" throws
                    // NumberFormatException, shows a hint and leaves the dialog open so the user
                    // can correct it.
                    try {
                        size = Integer.parseInt(sizeText);
                    } catch (NumberFormatException e) {
                        Toaster.showShortToast(getActivity(), "Enter a whole number of megabytes");
                        return;
                    }
                    editor.putInt("MAX_FILE_UPLOAD_SIZE", size);
                    // apply() writes to disk in the background, while later reads from the same
                    // preferences already see the new value.
                    editor.apply();
                    dialog.dismiss();

                    // The toast echoes the typed text rather than the parsed int, so typing "007"
                    // stores 7 but reports "007MB".
                    Toaster.showShortToast(getActivity(), "Maximum Upload Size set to " + sizeText + "MB");
                }
            });
            dialog.show();
        }


        /**
         * Only MenuItem rows act; section header rows produce no action.
         */
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);

            Object item = l.getItemAtPosition(position);

            if (item instanceof MenuItem) {
                handleMenuItem((MenuItem)item);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // While the adapter is being built, its SectionHeaderView instances call this
            // fragment's getContextOrApp().
            menuAdapter = new DebugMenuAdapter();
            setListAdapter(menuAdapter);

            //Storing the preferences here
            preferences = getActivity().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        }

        /**
         * Dispatches a tapped row. Most items open a console screen with startActivity and then
         * apply a right-to-left slide. MAX_FILE_UPLOAD_SIZE and SET_FIRST_LAUNCH_TIMESTAMP open
         * dialogs, and several other items act without leaving this screen. A null item returns
         * without effect.
         */
        protected void handleMenuItem(MenuItem menuItem) {
            if (menuItem == null) {
                return;
            }
            switch (menuItem) {
                case ALL_TALKERS:
                    startActivity(AllContactsInDatabaseActivity.createIntent(getActivity()));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case IN_DOMAIN_TALKERS:
                    // The same screen serves both domain items: true lists in-domain talkers and
                    // false lists external ones, and that screen sets its title from this flag.
                    startActivity(DomainTalkersActivity.createIntent(getActivity(), true));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case EXTERNAL_TALKERS:
                    startActivity(DomainTalkersActivity.createIntent(getActivity(), false));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case RELEVANT_TALKERS:
                    startActivity(RelevantTalkersActivity.newIntent(getActivity()));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case FAVORITE_TALKERS:
                    startActivity(FavoriteTalkersActivity.newIntent(getActivity()));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case AUTHORIZATION:
                    startActivity(AuthorizationConsoleActivity.createIntent(getActivity()));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case CONTACT_INFO:
                    // Opens contact details for the current account's email address, taken from
                    // the store.
                    startActivity(ContactDetailsActivity.newIntent(getActivity(), getStore().getEmailAddress()));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case PERMISSIONS:
                    startActivity(PermissionsConsoleActivity.newIntent(getActivity()));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case ALL_CONVERSATIONS:
                    startActivity(AllConversationsActivity.createIntent(getActivity()));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case OFFICIAL_GROUPS:
                    startActivity(OfficialGroupsActivity.newIntent(getActivity()));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case ARCHIVED_CONVERSATIONS:
                    startActivity(ArchivedConversationsActivity.createIntent(getActivity()));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case ALL_MESSAGES:
                    startActivity(AllMessagesActivity.createIntent(getActivity(), 0L));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case MAX_FILE_UPLOAD_SIZE:
                    showMaxFileSizeDialog(menuItem);
                    break;
                case SYNCHRONIZATION:
                    startActivity(SynchronizationConsoleActivity.newIntent(getActivity()));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case FIREBASE_CLOUD_MESSAGING:
                    startActivity(FCMStatusActivity.newIntent(getActivity()));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case REAL_TIME_SETTINGS:
                    startActivity(MqttStatusActivity.newIntent(getActivity()));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case EDIT_HOMEBASE_URL:
                    startActivity(EditHomebaseUrlActivity.createIntent(getActivity()));
                    ActivityTransitions.slideRightToLeft(getActivity());
                    break;
                case RESET_ALL_INBOX_BANNERS:
                    // Resets four stored values together. Banner status, next eligible banner time
                    // and next meeting id become 0, and the "nextMeetingNueViewed" setting becomes
                    // false.
                    getStore().setInviteBannerStatus(0);
                    getStore().setNextEligibleBannerTime(0L);
                    getStore().setNextMeetingId(0L);
                    getStore().getSettings().putPairs(new Object[]{"nextMeetingNueViewed", false});

                    Toaster.showShortToast(getContextOrApp(), "All inbox snackbars marked as not yet shown.");
                    break;
                case CLEAR_SALESFORCE_CACHE:
                    // The timestamp is zeroed in every case. The confirmation snackbar appears
                    // only while the app is in the foreground and the fragment still has a view.
                    getStore().setSalesforceCacheTimestamp(0L);

                    if (!AccountManager.isAppBackground()) {
                        View view = getView();
                        if (view != null) {
                            SnackbarUtils.showSnackbar(view, R.string.debugPanel_salesforce_reset_cache);
                        }
                    }
                    break;
                case SET_FIRST_LAUNCH_TIMESTAMP:
                    showTimestampDialog();
                    break;
                case ENABLE_PUBLIC_EMAIL_DOMAIN_FLAG:
                    getStore().setPersonalEmailDomain(true);
                    Toaster.showShortToast(getContextOrApp(), "You have been marked as a user from a public email domain");
                    break;
                case RUN_EXPIRED_MESSAGE_DELETION_TASK:
                    Intent intent = new Intent(getActivity(), MessageDeletionService.class);
                    // startService returns before the service does its work, so the toast appears
                    // as soon as the start request is made.
                    getActivity().startService(intent);
                    Toaster.showShortToast(getContextOrApp(), "Expired messages deleted from device");
                    break;
                case PTT_SETTINGS:
                    break;
            }
        }

        /**
         * Holds the text view of one menu row. ButterKnife fills _textView from the row's view,
         * and the matching view binding clears it again on unbind.
         */
        public static class ItemViewHolder {
            @BindView(R.id.list_item_drawer_menu_text)
            TextView _textView;

            public ItemViewHolder(View view) {
                ButterKnife.bind(this, view);
            }

            public void bindItem(Context context, MenuItem menuItem) {
                // _textView is null after the binding's unbind(), and then this method does
                // nothing. A null item clears the text and hides the view with GONE so it takes no
                // space.
                if (_textView != null) {
                    if (menuItem != null) {
                        _textView.setText(menuItem.getLabel());
                        _textView.setVisibility(View.VISIBLE);
                    } else {
                        _textView.setText(null);
                        _textView.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Shows a fixed array of MenuItem constants, one row each, in the order passed to the
         * constructor.
         */
        public static class MenuAdapter extends BaseAdapter {
            private final LayoutInflater inflater;
            private final MenuItem[] items;

            public MenuAdapter(MenuItem... items) {
                this.items = items;
                // Inflates with the context from AccountManager, not the context of the list it
                // fills.
                inflater = LayoutInflater.from(AccountManager.getInstance().getContext());
            }

            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public long getItemId(int position) {
                // The enum ordinal serves as the row id. Ids therefore stay distinct across
                // sections but change if MenuItem constants are reordered.
                return getItem(position).ordinal();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused only when its tag is an ItemViewHolder. Any other
                // view, or no view, is replaced by a newly inflated row with a fresh holder in its
                // tag.
                if (convertView == null || !(convertView.getTag() instanceof ItemViewHolder)) {
                    convertView = inflater.inflate(R.layout.list_item_drawer_menu, parent, false);
                    convertView.setTag(new ItemViewHolder(convertView));
                }

                ((ItemViewHolder)convertView.getTag()).bindItem(AccountManager.getInstance().getContext(), getItem(position));
                // Hides the layout's divider on every row, whether reused or new.
                convertView.findViewById(R.id.list_item_drawer_menu_divider).setVisibility(View.GONE);
                return convertView;
            }

            @Override
            public MenuItem getItem(int position) {
                // Indexes straight into the array, so a position outside 0 to getCount() - 1
                // throws ArrayIndexOutOfBoundsException.
                return items[position];
            }
        }

        /**
         * Each constant appears in exactly one section of DebugMenuAdapter, and its label is the
         * text shown in its row.
         */
        public enum MenuItem {
            ALL_TALKERS("All Talkers"),
            IN_DOMAIN_TALKERS("In Domain Talkers"),
            EXTERNAL_TALKERS("External Talkers"),
            RELEVANT_TALKERS("Relevant Talkers"),
            FAVORITE_TALKERS("Favorite Talkers"),
            AUTHORIZATION("Authorization"),
            CONTACT_INFO("Contact Info"),
            PERMISSIONS("Permissions"),
            ALL_CONVERSATIONS("All Conversations"),
            OFFICIAL_GROUPS("Official Groups"),
            ARCHIVED_CONVERSATIONS("Archived Conversations"),
            ALL_MESSAGES("All Messages"),
            MAX_FILE_UPLOAD_SIZE("Set Max File Upload Size"),
            SYNCHRONIZATION("Synchronization"),
            FIREBASE_CLOUD_MESSAGING("FCM Status"),
            REAL_TIME_SETTINGS("Real Time Settings"),
            EDIT_HOMEBASE_URL("Edit Homebase Url"),
            RESET_ALL_INBOX_BANNERS("Reset All Inbox Banners"),
            CLEAR_SALESFORCE_CACHE("Clear Salesforce Cache"),
            SET_FIRST_LAUNCH_TIMESTAMP("Set First Launch Timestamp"),
            ENABLE_PUBLIC_EMAIL_DOMAIN_FLAG("Enable Public Email Domain Flag"),
            RUN_EXPIRED_MESSAGE_DELETION_TASK("Run Expired Message Deletion Task"),
            PTT_SETTINGS("Push to talk settings");

            private final String label;
            MenuItem(String label) {
                this.label = label;
            }

            public String getLabel() {
                return label;
            }
        }

        /**
         * An inner class rather than a static one because its constructor calls the fragment's
         * getContextOrApp(). Each header is a single row whose text is set with setText.
         */
        public class SectionHeaderView extends TextAdapter {
            public SectionHeaderView() {
                super(getContextOrApp(), R.layout.drawer_section_header, R.id.drawer_section_header_text, R.id.drawer_section_header_subheader_text);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Takes the row from TextAdapter and restyles it: light gray background, divider
                // hidden, and header font set through DisplayUtils.setFontFromResource with 6.
                convertView = super.getView(position, convertView, parent);
                convertView.setBackgroundColor(ContextCompat.getColor(AccountManager.getInstance().getContext(), R.color.prividor_lightGray));
                convertView.findViewById(R.id.drawer_section_header_divider).setVisibility(View.GONE);
                TextView header = convertView.findViewById(R.id.drawer_section_header_text);
                DisplayUtils.setFontFromResource(header, 6);
                return convertView;
            }
        }

        /**
         * Lays out the list as five header-then-items pairs: TALKERS (5 rows), CURRENT USER (3),
         * CONVERSATIONS (5), SYNCHRONIZATION (1) and OTHER (9). Each of the 23 MenuItem constants
         * appears once, so the list has 28 rows.
         */
        public class DebugMenuAdapter extends CompositeAdapter {

            private SectionHeaderView talkersHeader;
            private MenuAdapter       talkersItems;

            //user header stuff
            private SectionHeaderView userHeader;
            private MenuAdapter       userItems;

            //conversations header stuff
            private SectionHeaderView conversationsHeader;
            private MenuAdapter       conversationsItems;

            //sync header stuff
            private SectionHeaderView syncHeader;
            private MenuAdapter       syncItems;

            //other stuff
            private SectionHeaderView otherHeader;
            private MenuAdapter       otherItems;

            public DebugMenuAdapter() {
                super();
                talkersHeader = new SectionHeaderView();
                talkersHeader.setText("TALKERS");
                talkersItems = new MenuAdapter(MenuItem.ALL_TALKERS, MenuItem.IN_DOMAIN_TALKERS, MenuItem.EXTERNAL_TALKERS, MenuItem.RELEVANT_TALKERS, MenuItem.FAVORITE_TALKERS);

                userHeader = new SectionHeaderView();
                userHeader.setText("CURRENT USER");
                userItems = new MenuAdapter(MenuItem.AUTHORIZATION, MenuItem.CONTACT_INFO, MenuItem.PERMISSIONS);

                conversationsHeader = new SectionHeaderView();
                conversationsHeader.setText("CONVERSATIONS");
                conversationsItems = new MenuAdapter(MenuItem.ALL_CONVERSATIONS, MenuItem.OFFICIAL_GROUPS, MenuItem.ARCHIVED_CONVERSATIONS, MenuItem.ALL_MESSAGES, MenuItem.MAX_FILE_UPLOAD_SIZE);

                syncHeader = new SectionHeaderView();
                syncHeader.setText("SYNCHRONIZATION");
                syncItems = new MenuAdapter(MenuItem.SYNCHRONIZATION);

                otherHeader = new SectionHeaderView();
                otherHeader.setText("OTHER");
                otherItems = new MenuAdapter(MenuItem.FIREBASE_CLOUD_MESSAGING, MenuItem.REAL_TIME_SETTINGS, MenuItem.EDIT_HOMEBASE_URL, MenuItem.RESET_ALL_INBOX_BANNERS, MenuItem.CLEAR_SALESFORCE_CACHE, MenuItem.SET_FIRST_LAUNCH_TIMESTAMP, MenuItem.ENABLE_PUBLIC_EMAIL_DOMAIN_FLAG, MenuItem.RUN_EXPIRED_MESSAGE_DELETION_TASK, MenuItem.PTT_SETTINGS);

                // The argument order is the on-screen order, so moving a pair here moves that
                // section.
                setAdapters(talkersHeader, talkersItems,
                            userHeader, userItems,
                            conversationsHeader, conversationsItems,
                            syncHeader, syncItems,
                            otherHeader, otherItems);
            }
        }
    }
}
