/*
 * Shows a dialog of email accounts to sign in with, ending in a row for another address and, while
 * no accounts are known and account access isn't granted, starting with a row that asks for
 * access. LoadAccountsTask builds contacts off the main thread and hands them to AccountAdapter,
 * whose holders call back into the fragment on a click. Picking an account disables the views,
 * marks its row so it shows a spinner, stores the contact and starts authorization. pendingSignIn
 * carries an access request from the first row over to onResume, and the contacts and selection
 * survive recreation through the saved state.
 */
package com.prividor.android.signup.welcome;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.api.Authorization;
import com.prividor.android.signup.WhyWorkEmailActivity;
import com.prividor.android.signup.WorkEmailAccountLookup;
import com.prividor.android.photos.AvatarTransformation;

import java.util.ArrayList;
import java.util.List;

import app.core.AccountManager;
import app.core.AppLogger;
import app.core.util.Lists;
import app.model.results.AuthorizeEmailEvent;
import app.prefs.ShowEmailSignInEvent;
import app.model2.Contact;
import app.util.ActivityTransitions;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

public class IdentitySelectorFragment extends DialogFragment
{
	public static final String TAG = IdentitySelectorFragment.class.getSimpleName();
	/**
	 * Bundle key for the selected row; onSaveInstanceState writes it and onCreate reads it back
	 * with -1 as the default.
	 */
	private static final String LIST_ADAPTER_POSITION_SELECTED = "list_adapter_position_selected";

	private class LoadAccountsTask extends AsyncTask<Void, Void, ArrayList<Contact>>
	{
		private List<String> emails = null;

		public LoadAccountsTask(List<String> emails) {
			this.emails = emails;
		}

		@Override
		protected ArrayList<Contact> doInBackground(Void... params)
		{
			// An empty list means no addresses were saved, so the device's account names are
			// looked up instead; only this task's field is replaced, so the fragment's list stays
			// empty and each later task repeats the lookup.
			if(emails.size() == 0) {
				final WorkEmailAccountLookup lookup = WorkEmailAccountLookup.create();
				emails = lookup.getAccountNames();
			}

			ArrayList<Contact> contacts = Lists.newArrayList();
			for(String email : emails) {
				// Each contact carries only its address, with name and avatar left null, so its
				// row falls back to the default email icon.
				Contact.ContactBuilder contactBuilder = Contact.newBuilder(email);
				contactBuilder.setAddress(email);
				contactBuilder.setFirstName(null);
				contactBuilder.setLastName(null);
				contactBuilder.setAvatarUrl(null);
				contacts.add(contactBuilder.build());
			}

			return contacts;
		}
		
		/**
		 * An empty result with account access granted during a pending sign-in is treated as no
		 * accounts found, so a message is shown and email sign-in is requested; any other result,
		 * even an empty one, replaces the adapter's contacts.
		 */
		@Override
		protected void onPostExecute(ArrayList<Contact> contacts)
		{
			//only show error when the permission was granted.
			if (contacts.isEmpty() && app.getPermissionManager().hasAccountsPermission() && pendingSignIn) {
				Toast.makeText(app.getContext(), R.string.signin_identitySelector_couldnt_find_accounts, Toast.LENGTH_LONG).show();
				app.getEventBus().post(new ShowEmailSignInEvent());
				// pendingSignIn is cleared on both branches so a later onResume doesn't start
				// another load.
				pendingSignIn = false;
			} else {
				pendingSignIn = false;
				accountAdapter.setContacts(contacts);
			}
		}
	}

	public static class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.IdentityViewHolder> {

		private final IdentitySelectorFragment fragment;
		/**
		 * Built once in the constructor and bound to the last row whatever the list holds.
		 */
		private final Contact otherEmailContact;
		/**
		 * The Google row is shown only when no accounts are known and access to them isn't granted.
		 */
		private boolean showGoogleRow() {
			return !(contacts.size() > 0 || AccountManager.getInstance().getPermissionManager().hasAccountsPermission());
		}

		/**
		 * -1 means nothing is selected and rows are clickable; any other value is the adapter
		 * position of the row whose sign-in is running.
		 */
		private int selectedPosition = -1;
		private ArrayList<Contact> contacts;

		public AccountAdapter(IdentitySelectorFragment fragment)
		{
			this.fragment = fragment;
			this.contacts = Lists.newArrayList();
			this.otherEmailContact = createOtherEmailContact();
		}

		private Contact createOtherEmailContact() {
			final Contact.ContactBuilder builder = new Contact.ContactBuilder(null);
			builder.setFirstName(AccountManager.getInstance().getContext().getString(R.string.signin_identitySelector_otherEmailAddress));
			return builder.build();
		}

		public ArrayList<Contact> getContacts() {
			return contacts;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
			// Every row is rebound because the selection changes clickability and spinner
			// visibility on all rows, not just the chosen one.
			notifyDataSetChanged();
		}

		public void setContacts(ArrayList<Contact> contacts) {
			// The list is stored as given, and getContacts returns that same list for the saved
			// state.
			this.contacts = contacts;
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			if(position == 0 && showGoogleRow()) {
				return 0;
			}else if(position == getItemCount()-1){
				return 2;
			}
			return 1;
		}

		@Override
		public int getItemCount() {
			// While the Google row shows there are no contacts, so the count is that row plus the
			// other-address row; otherwise it is one row per contact plus the other-address row,
			// so an empty list with access granted gives 1.
			return showGoogleRow() ? 2 : contacts.size()+1;
		}

		@Override
		public IdentityViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			// Every type uses the same row layout; only the holder class, and so the binding and
			// click behaviour, differs.
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_identity, viewGroup, false);
			switch(viewType) {
				case 0:
					return new GoogleViewHolder(view, fragment);
				case 2:
					return new OtherEmailViewHolder(view, fragment);
				default:
					return new IdentityViewHolder(view, fragment);
			}

		}

		@Override
		public void onBindViewHolder(IdentityViewHolder holder, int position)
		{
			final Contact nextContact;
			if(position == getItemCount()-1) {
				nextContact = otherEmailContact;
			}else{
				// Only the Google row can fall past the contacts here, and it gets null, which
				// GoogleViewHolder.bind ignores.
				nextContact = position < contacts.size() ? contacts.get(position) : null;
			}
			holder.bind(nextContact, selectedPosition);
		}

		public class IdentityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
		{
			@BindView(R.id.identityName)
			TextView _name;

			@BindView(R.id.identityEmail)
			TextView _email;

			@BindView(R.id.identityImageView)
			ImageView _avatar;

			@BindView(R.id.identityProgressBar)
			ProgressBar _progressBar;

			protected View rowView;
			private Contact contact;
			private final IdentitySelectorFragment fragment;

			public IdentityViewHolder(View itemView, IdentitySelectorFragment fragment)
			{
				super(itemView);
				ButterKnife.bind(this, itemView);
				rowView = itemView;
				itemView.setOnClickListener(this);
				this.fragment = fragment;
			}

			public void bind(Contact contact, int selectedPosition)
			{
				this.contact = contact;
				// The selection is applied before the contact's fields, so the rebind after
				// setSelectedPosition refreshes spinner and clickability on every row.
				updateProgress(selectedPosition);
				// Avatar
				if(this.contact.getAvatarUrl() != null)
				{
					// A contact with an avatar URL loads it with the email icon as placeholder and
					// the avatar transformation applied; without one, the email icon itself is
					// shown.
					final DrawableTypeRequest<String> request = Glide.with(rowView.getContext()).load(this.contact.getAvatarUrl());
					request.placeholder(R.drawable.sign_in_email);
					request.transform(new AvatarTransformation(AccountManager.getInstance().getContext()));
					request.into(this._avatar);
				} else {
					Glide.with(rowView.getContext()).load(Integer.valueOf(R.drawable.sign_in_email)).into(this._avatar);
				}

				// Name and email are hidden rather than left empty when missing, and made visible
				// again otherwise, because a reused holder may still carry the previous row's
				// visibility.
				if(!this.contact.getFullName().isEmpty())
				{
					this._name.setText(this.contact.getFullName());
					this._name.setVisibility(View.VISIBLE);
				}
				else
				{
					this._name.setVisibility(View.GONE);
				}

				if(this.contact.getAddress() != null)
				{
					this._email.setText(this.contact.getAddress());
					this._email.setVisibility(View.VISIBLE);
				}
				else
				{
					this._email.setVisibility(View.GONE);
				}
			}

			public void updateProgress(int selectedPosition) {
				// While any row is selected every row stops accepting clicks, so a second account
				// can't be picked during a running sign-in.
				if(selectedPosition < 0) {
					rowView.setClickable(true);
				}else{
					rowView.setClickable(false);
				}
				// Example: selection 2 shows the spinner on the row at position 2 and hides it,
				// keeping its space, on the rest; with -1 no row matches.
				if(getAdapterPosition() == selectedPosition) {
					_progressBar.setVisibility(View.VISIBLE);
				} else {
					_progressBar.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onClick(View view)
			{
				final AccountManager app = AccountManager.getInstance();
				// Views are disabled and the row selected before authorization starts, and the
				// contact is stored so it is in the saved state if the fragment is recreated
				// meanwhile.
				fragment.disableViews();
				fragment.selectPosition(getAdapterPosition());
				fragment.setContactInfo(contact);
				// When the tracker reports itself available, authorization goes through Google;
				// otherwise an email authorization event is posted for the contact.
				if(app.getTracker().isAvailable(app.getContext())) {
					AppLogger.logResourceMessage(R.string.screen_signup_googleAuth);
					app.authorizeWithGoogle(contact);
				}else{
					app.getEventBus().post(new AuthorizeEmailEvent(contact, Authorization.SSO_AND_CODE_MODE_AND_SF_SCHEMES));
				}
			}
		}

		public class GoogleViewHolder extends IdentitySelectorFragment.AccountAdapter.IdentityViewHolder {
			public GoogleViewHolder(View itemView, IdentitySelectorFragment fragment) {
				super(itemView, fragment);
			}

			@Override
			public void bind(Contact contact, int listPosition)
			{
				// updateProgress isn't called here, so this row never shows the spinner and bind
				// leaves it clickable even while another row is selected.
				Glide.with(rowView.getContext()).load(Integer.valueOf(R.drawable.sign_in_google)).into(_avatar);
				_name.setText(R.string.signin_identitySelector_use_google_account);
				_name.setVisibility(View.VISIBLE);
				_email.setVisibility(View.GONE);
				this.rowView.setClickable(true);
				_progressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onClick(View view)
			{
				// pendingSignIn is set before access is requested so that onResume, when the
				// fragment resumes after the request, loads the accounts or falls back to email
				// sign-in.
				AccountAdapter.this.fragment.setPendingSignIn(true);
				AccountManager.getInstance().getPermissionManager().requestContacts(AccountAdapter.this.fragment);
			}
		}

		/**
		 * Last row of the list; it binds like a contact row, but a click only posts the email
		 * sign-in event without selecting the row or disabling views.
		 */
		public class OtherEmailViewHolder extends IdentityViewHolder {
			public OtherEmailViewHolder(View itemView, IdentitySelectorFragment fragment) {
				super(itemView, fragment);
			}

			@Override
			public void onClick(View view) {
				AccountManager.getInstance().getEventBus().post(new ShowEmailSignInEvent());
			}
		}
	}

	private Unbinder unbinder;
	@BindView(R.id.emailList)
	RecyclerView _recyclerView;
	private AccountAdapter accountAdapter;
	@BindView(R.id.signinWhyWorkEmail)
	View _whyWorkEmailView;
	/**
	 * Set when account access is requested from the Google row and cleared once LoadAccountsTask
	 * delivers its result.
	 */
	private boolean pendingSignIn;
	private AccountManager app;
	/**
	 * Addresses handed to each LoadAccountsTask; saved and restored with the instance state and
	 * never null after onCreate.
	 */
	private ArrayList<String> emailAddresses;

	/**
	 * contact the user has selected for login
	 */
	private Contact contactInfo;

	private void disableViews()
	{
		// The bound views are null once onDestroyView unbinds them, so each is checked before use.
		if (_recyclerView != null)
		{
			_recyclerView.setEnabled(false);
		}

		if (_whyWorkEmailView != null)
		{
			_whyWorkEmailView.setEnabled(false);
		}
	}

	public void enableViewsAndClearSelection()
	{
		// Resetting the selection to -1 hides the spinner and makes every row clickable again.
		accountAdapter.setSelectedPosition(-1);

		if (_recyclerView != null)
		{
			_recyclerView.setEnabled(true);
		}
		if (_whyWorkEmailView != null)
		{
			_whyWorkEmailView.setEnabled(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys must match the ones read in onCreate.
		outState.putStringArrayList("email_saved_instance", emailAddresses);
		outState.putParcelable("contact_info_saved_instance", contactInfo);
		outState.putParcelableArrayList("list_of_contact_info_saved_instance", accountAdapter.getContacts());
		outState.putInt(LIST_ADAPTER_POSITION_SELECTED, accountAdapter.getSelectedPosition());
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		unbinder.unbind();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppLogger.logResourceMessage(R.string.screen_signup_emailSelector);
		// An authorization still running when the dialog resumes keeps the views disabled.
		if (app.isPendingAuthorization())
		{
			disableViews();
		}
		if (pendingSignIn) {
			if (app.getPermissionManager().hasAccountsPermission()) {
				new LoadAccountsTask(emailAddresses).execute();
			} else {
				// access to the accounts was denied, fall back to the email sign-in
				app.getEventBus().post(new ShowEmailSignInEvent());
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title bar is removed here, before the dialog's content is set, which the window
		// feature request requires.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}


	@OnClick(R.id.signinWhyWorkEmail)
	public void onClickWhyWorkEmail(View view)
	{
		Intent intent = WhyWorkEmailActivity.createIntent(getActivity(), 3);
		startActivity(intent);
		ActivityTransitions.enterFromBottom(getActivity());
	}


	public void setPendingSignIn(boolean pendingSignIn)
	{
		this.pendingSignIn = pendingSignIn;
	}

	public void setContactInfo(Contact contact)
	{
		this.contactInfo = contact;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = AccountManager.getInstance();
		accountAdapter = new AccountAdapter(this);
		// Stays -1 unless a saved selection exists, so a fresh dialog starts with no row selected.
		int selectedPosition = -1;
		if(savedInstanceState != null) {
			emailAddresses = savedInstanceState.getStringArrayList("email_saved_instance");
			contactInfo = savedInstanceState.getParcelable("contact_info_saved_instance");
			final ArrayList<Contact> contacts = savedInstanceState.getParcelableArrayList("list_of_contact_info_saved_instance");
			// Restored contacts replace the empty list the adapter starts with, so a recreated
			// dialog shows them without reloading.
			accountAdapter.setContacts(contacts);
			selectedPosition = savedInstanceState.getInt(LIST_ADAPTER_POSITION_SELECTED, -1);
		}
		if(selectedPosition != -1) {
			accountAdapter.setSelectedPosition(selectedPosition);
		}
		if(emailAddresses == null) {
			emailAddresses = Lists.newArrayList();
		}
		// A count of 1 means no contacts with account access granted, so accounts are loaded now;
		// without access the count is 2 and loading waits for the Google row.
		if(accountAdapter.getItemCount() == 1) {
			new LoadAccountsTask(emailAddresses).execute();
		}
	}

	public void selectPosition(int position) {
		accountAdapter.setSelectedPosition(position);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_identity_selector, container, false);
		// Binding fills _recyclerView and _whyWorkEmailView and wires the click handler; the
		// returned unbinder is released in onDestroyView.
		unbinder = ButterKnife.bind(this, v);;
		_recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
		_recyclerView.setHasFixedSize(true);
		_recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		// The adapter was created in onCreate, so contacts loaded or restored before the view
		// existed show as soon as it is attached.
		_recyclerView.setAdapter(accountAdapter);
		return v;
	}
}
