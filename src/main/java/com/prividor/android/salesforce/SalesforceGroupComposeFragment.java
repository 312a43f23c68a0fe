/*
 * Builds a group-compose screen seeded from one Salesforce record. Each time the fragment resumes
 * it shows a loading view and runs a debounced API task that fetches the people tied to the record
 * id and type stored in the fragment arguments. Those people become contacts with negative ids.
 * They are split into an internal section and an external section behind a header, and shown in
 * the suggested list in place of the filtered contacts list. A failed fetch restores the filtered
 * list and reports the error. The inherited show/hide-results hooks swap the suggested list
 * against the search results, and a shared address-to-title map feeds the row view holder.
 */
package com.prividor.android.salesforce;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.adapters.CompositeAdapter;
import com.prividor.android.adapters.TextAdapter;
import com.prividor.android.adapters.ViewHolderAdapter;
import com.prividor.android.api.SalesforcePerson;
import com.prividor.android.api.SalesforcePersonsEnvelope;
import com.prividor.android.compose.SelectableContactsAdapter;
import com.prividor.android.contacts.ContactNameField;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.group.GroupComposeFragment;
import com.prividor.android.people.ContactsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.util.MapFactory;
import app.cache.query.ListCursor;
import app.database.tables.ContactTable.ContactSortHolder;
import app.model2.Contact;
import app.core.TaskScheduler.ApiTask;
import app.core.TaskScheduler.DebouncedTask;
import app.core.util.CollectionUtils;
import app.util.ErrorDialogs;
import app.util.KeyboardUtils;

public class SalesforceGroupComposeFragment extends GroupComposeFragment {
    @BindView(R.id.salesforce_loading)
    View _loadingSalesforceView;
    @BindView(R.id.compose_suggestedContacts_list)
    ListView _suggestedContactsList;

    /**
     * Created in onCreateView; the task callback, the result hooks and the click listener all
     * dereference it, so none of them may run before the view exists.
     */
    private SalesforceSectionAdapter composeAdapter;
  private Unbinder unbinder2;
    /**
     * Maps a contact address to its Salesforce title; buildTalkers adds or overwrites entries,
     * nothing here removes them, and the view holder reads them when binding rows.
     */
    private final Map<String, String> talkerTitles = MapFactory.newMap();
    /**
     * compute makes the API call with the request's id and type; deliverWithError receives the
     * envelope, or a null result together with the exception.
     */
    DebouncedTask<SalesforceRequest, SalesforcePersonsEnvelope> personsLoader =
            new ApiTask<SalesforceRequest, SalesforcePersonsEnvelope>() {
                @Override
                protected SalesforcePersonsEnvelope compute(SalesforceRequest params) throws ApiException {
                    return getApp().getApiClient()
                        .fetchSalesforceTalkers(params.salesforceId, params.salesforceType);
                }

                @Override
                protected void deliverWithError(SalesforcePersonsEnvelope result, SalesforceRequest params, ApiException exception) {
                    // Skips all UI work when isContentReady is false, because the bound views used
                    // below may not be available then.
                    if(!isContentReady()) {
                        return;
                    }

                    _loadingSalesforceView.setVisibility(View.GONE);
                    // On success the two lists are mutually exclusive: for example 2 internal and
                    // 0 external people makes hasPersons true, so the filtered list is hidden and
                    // the suggested list shown.
                    if(result != null) {
                        composeAdapter.updatePersons(result);
                        boolean hasPersons = composeAdapter.hasPersons();
                        filteredContactsList.setVisibility(hasPersons  ? View.GONE : View.VISIBLE);
                        _suggestedContactsList.setVisibility(hasPersons ? View.VISIBLE : View.GONE);
                    } else {
                        // On failure only the filtered list is restored and the suggested list
                        // keeps its visibility; the generic toast appears only when handleError
                        // returns false.
                        filteredContactsList.setVisibility(View.VISIBLE);
                        if(!ErrorDialogs.handleError(getActivity(), exception)) {
                            getApp().showToastResource(R.string.salesforce_cant_fetch_contacts);
                        }
                    }
                }
            };

    /**
     * Reads the record id and type that newInstance stored and hands a request to the dispatcher;
     * onResume calls it, so a fresh fetch starts on every resume.
     */
    private void dismissCreatingDialog() {
        SalesforceRequest params =
            new SalesforceRequest(getArguments().getString("salesforceId"),
                        getArguments().getString("salesforceType"));

        // The outcome arrives in deliverWithError, which also hides the loading view shown by onResume.
        getApp().getDispatcher().execute(personsLoader, params);

    }

    @Override
    protected void hideResults() {
        super.hideResults();
        // Once the inherited results are hidden, saveUnsavedContacts restores either the suggested
        // list or the no-contacts state, unless the suggested list is already showing.
        if(_suggestedContactsList.getVisibility() != View.VISIBLE) {
            saveUnsavedContacts();
        }
    }

    @Override
    protected void refreshAdapter() {
        // Only the composite suggestion adapter is notified here.
        composeAdapter.notifyDataSetChanged();
    }


    @Override
    protected void showResults() {
        super.showResults();
        // When inherited results appear over a visible suggested list, setupListeners hides it so
        // only one list shows at a time.
        if(_suggestedContactsList.getVisibility() == View.VISIBLE) {
            setupListeners();
        }
    }

    /**
     * Only hides the suggested list; showResults depends on exactly that.
     */
    public void setupListeners() {
        _suggestedContactsList.setVisibility(View.GONE);
    }


    /**
     * Shows the suggested list and hides the no-contacts state when either section has people,
     * otherwise does the reverse; it reads composeAdapter, so it must run after onCreateView.
     */
    public void saveUnsavedContacts() {
        if(composeAdapter.hasPersons()) {
            _suggestedContactsList.setVisibility(View.VISIBLE);
            hideNoContacts();
        } else {
            _suggestedContactsList.setVisibility(View.GONE);
            showNoContacts();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbinder2 comes from the ButterKnife.bind call in onCreateView; unbinding nulls the
        // loading view and suggested list, so nothing may touch them afterwards.
        unbinder2.unbind();
    }


    @Override
    public void onResume() {
        super.onResume();

        _groupName.clearFocus();
        KeyboardUtils.hideKeyboard(getView());

        // The loading view stays up and the filtered list stays hidden until deliverWithError
        // changes them.
        _loadingSalesforceView.setVisibility(View.VISIBLE);
        filteredContactsList.setVisibility(View.GONE);

        dismissCreatingDialog();
    }

    /**
     * salesforceName becomes both the default group name and the external section header text;
     * salesforceId and salesforceType form the fetch request.
     */
    public static SalesforceGroupComposeFragment newInstance(String salesforceName, String salesforceId,
                                                             String salesforceType, String externalId) {
        SalesforceGroupComposeFragment f = new SalesforceGroupComposeFragment();
        Bundle args = new Bundle();
        args.putString("salesforceName", salesforceName);
        args.putString("salesforceId", salesforceId);
        args.putString("salesforceType", salesforceType);
        args.putString("salesforceExternalId", externalId);

        // The key names here are the ones read back through getArguments().
        f.setArguments(args);
        return f;
    }

    /**
     * Attaches composeAdapter, so this must run after the adapter is created in onCreateView.
     */
    private void initSuggestedList(View view) {
        _suggestedContactsList = view.findViewById(R.id.compose_suggestedContacts_list);
        _suggestedContactsList.setAdapter(composeAdapter);
        _suggestedContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = composeAdapter.getItem(position);
                // The section header row is not a Contact, so clicks on it are ignored and only
                // contact rows toggle a recipient.
                if(item instanceof Contact) {
                    toggleRecipient((Contact)item);
                }
            }
        });
        KeyboardUtils.hideKeyboardOnScroll(_suggestedContactsList);
    }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The inherited view is built first, and binding then fills this class's two view fields from
    // it.
    View view  = super.onCreateView(inflater, container, savedInstanceState);

    unbinder2  = ButterKnife.bind(this, view);

      // Both section adapters receive the same recipients list; salesforceName is formatted into
      // the external header text.
      composeAdapter = new SalesforceSectionAdapter(getContextOrApp(), getRecipients(), getArguments().getString("salesforceName"));

      initSuggestedList(view);

      _groupName.setText(getArguments().getString("salesforceName"));
      recipientsEditText.setHint(R.string.salesforce_group_recipients_hint);

      return view;
  }

    /**
     * Rows show the name ordered by last name and, when talkerTitles has an entry for the
     * contact's address, show that title in the email view.
     */
    public class SalesforceContactViewHolder extends SelectableContactsAdapter.SelectableContactViewHolder {

        public SalesforceContactViewHolder(View view, SalesforceContactsAdapter adapter) {
            super(view, adapter);
        }

        @Override
        public void bind(Contact data) {
            super.bind(data);
            ContactsAdapter.bindTitle(title, data, ContactNameField.LAST_NAME);
            String talkerTitle = talkerTitles.get(data.getAddress());
            if(talkerTitle != null) {
                TextView email = this.email;
                // The null check covers a row layout that has no email view.
                if(email != null) {
                    email.setText(talkerTitle);
                }
            }
        }
    }

    private class SalesforceContactsAdapter extends SelectableContactsAdapter {
      public SalesforceContactsAdapter(Context context, List<Contact> contacts, int mode) {
          super(context, contacts, mode);
      }

      @Override
      public ViewHolderAdapter.Binder<Contact> createHolder(View convertView) {
          return new SalesforceContactViewHolder(convertView, this);
      }

      @Override
      public long getItemId(int position) {
        // Built talkers carry negative ids that are distinct across both sections, because the
        // external ids start below the last internal id.
        return ((Contact)getItem(position)).getId();
      }

      @Override
      protected boolean isContactSelected(Contact person) {
          // Matches by address as well as by the base check, because talkers carry generated
          // negative ids rather than stored ones.
          return super.isContactSelected(person) || containsTalkerId(person.getAddress());
      }

        private boolean containsTalkerId(String address) {
            // Linear scan of the adapter's contacts list on each call.
            for(Contact talker : contacts) {
                if(talker.getAddress().equals(address)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class SalesforceSectionAdapter extends CompositeAdapter {
        private final SalesforceContactsAdapter internalAdapter;
        private final TextAdapter sectionHeader;
        private final SalesforceContactsAdapter externalAdapter;

        /**
         * Sections are ordered internal, header, external. The header starts hidden, and both
         * sections get the same list and mode.
         */
        public SalesforceSectionAdapter(Context context, List<Contact> selected, String salesforceAccountType) {
            internalAdapter = new SalesforceContactsAdapter(context, selected, 3);
            String externalSectionName = context.getString(R.string.salesforce_compose_separator, salesforceAccountType);
            sectionHeader = new TextAdapter(context,
                R.layout.list_item_composer_section_header,
                R.id.list_item_composer_section_header_text);
            sectionHeader.setText(externalSectionName);
            sectionHeader.hide();
            externalAdapter = new SalesforceContactsAdapter(context, selected, 3);

            setAdapters(internalAdapter, sectionHeader, externalAdapter);
        }

        public void updatePersons(final SalesforcePersonsEnvelope input) {
            // Null lists become empty. With 3 internal people that validate, the internal ids are
            // -1, -2 and -3, and the external ids start at -1 - 3 = -4.
            List<Contact> internal = buildTalkers(CollectionUtils.orEmptyList(input.getInternal()), -1);
            List<Contact> external = buildTalkers(CollectionUtils.orEmptyList(input.getExternal()), -1 - internal.size());

            // Each call replaces both sections' contents with cursors over the newly built lists.
            internalAdapter.setSelection(new ContactSortHolder(new ListCursor<>(internal), null));
            externalAdapter.setSelection(new ContactSortHolder(new ListCursor<>(external), null));

            // The header is shown only when there is at least one external person.
            if(external.size() > 0) {
                sectionHeader.show();
            } else {
                sectionHeader.hide();
            }
        }

        public boolean hasPersons() {
            // The header row is not counted, so a visible header alone never makes this true.
            return (internalAdapter.getCount() + externalAdapter.getCount()) > 0;
        }

        // Built contacts get decreasing negative ids, starting at initId.
        private List<Contact> buildTalkers(List<SalesforcePerson> person, long initId) {
            List<Contact> talkers = new ArrayList<>(person.size());

            for(SalesforcePerson talkerPerson : person) {
                // People without a talker, or whose contact fails validContact, are dropped
                // without using up an id, so ids stay contiguous.
                if(talkerPerson.getTalker() == null) {
                    continue;
                }
                Contact.ContactBuilder talkerContact = Contact.builderFrom(talkerPerson.getTalker());
                talkerContact.setId(initId);
                Contact talker = talkerContact.build();
                if(talker.validContact()) {
                    talkers.add(talker);
                    // A title is recorded only for contacts that are kept, keyed by their address.
                    talkerTitles.put(talker.getAddress(), talkerPerson.getTitle());
                    initId--;
                }
            }

            return talkers;
        }
    }

    /**
     * Immutable pair of record id and type, passed through the dispatcher to compute.
     */
    private static class SalesforceRequest {
        final String salesforceId;
        final String salesforceType;

        private SalesforceRequest(String salesforceId, String salesforceType) {
            this.salesforceId = salesforceId;
            this.salesforceType = salesforceType;
        }
    }
}
