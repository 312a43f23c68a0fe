/*
 * Lists the ways to join a group call, the internet first and then each of the account's phone
 * numbers. The tapped choice is saved into the account's store, then the confirmation step is
 * requested through the event bus.
 */
package com.prividor.android.calling;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.prividor.android.R;

import java.util.ArrayList;
import java.util.List;

import app.cache.query.ConversationStore;
import app.core.AccountManager;
import app.model2.PhoneNumberInfo;
import app.prefs.ShowGroupCallConfirmationEvent;

/**
 * The group call step that chooses how to join: over the internet, or by phone from one of the
 * account's numbers. The choice is saved and the confirmation step comes back.
 */
public class GroupCallingPhoneSelectionFragment extends ListFragment {
	public static final String TAG = GroupCallingPhoneSelectionFragment.class.getName();

	/**
	 * Kept from onViewCreated so a click position maps back to the same list the rows were built
	 * from.
	 */
	private List<PhoneNumberInfo> phoneNumbers;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		phoneNumbers = AccountManager.getInstance().requireAccountData().getPhoneNumbers();
		List<String> rows = new ArrayList<>();
		rows.add(getString(R.string.group_call_number_confirmation_group_voip));
		for (PhoneNumberInfo phone : phoneNumbers) {
			// A location, when present, follows the number after two spaces.
			rows.add(phone.getLocation() == null ? phone.getPhoneNumber() : phone.getPhoneNumber() + "  " + phone.getLocation());
		}
		setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		ConversationStore store = AccountManager.getInstance().requireAccountData();
		// Only row 0 sets the flag. A phone row clears it and saves its number, with the position
		// shifted by one for the internet row: position 2 saves phoneNumbers.get(1).
		store.setGroupCallEnabled(position == 0);
		if (position > 0) {
			store.setSelectedGroupPhoneNumber(phoneNumbers.get(position - 1).getPhoneNumber());
		}
		AccountManager.getInstance().getEventBus().post(new ShowGroupCallConfirmationEvent());
	}
}
