/*
 * Shows the stored account authorization as a two-line list, where each row pairs a column label
 * with one field value. setUpAdapter fetches the account and flattens it into 13 strings with
 * buildAuthorizationRow. It then derives the matching labels from the authorization table's column
 * names through getColumnLabel. The adapter places labels in the header text and values in the
 * footer text by position, and refresh sets a fixed toolbar title.
 */
package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.util.Lists;
import app.database.tables.AuthorizationTable;
import app.database.tables.SqlUtils;
import app.model2.AuthorizationInfo;
import app.util.ActivityTransitions;

import com.prividor.android.R;
import com.prividor.android.activity.BaseListFragment;
import com.prividor.android.activity.SingleFragmentActivity;
import com.prividor.android.activity.ToolbarActivity;

import java.util.List;

public class AuthorizationConsoleActivity extends SingleFragmentActivity {
	public static Intent createIntent(Context context) {
		return new Intent(context, AuthorizationConsoleActivity.class);
	}

	@Override
	protected Fragment ensureToolbar() {
		return new AuthorizationDetailsFragment();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The slide runs after the default back handling, so it applies as this screen exits.
		ActivityTransitions.slideLeftToRight(this);
	}

	public static final class AuthorizationDetailsFragment extends
			BaseListFragment {

		private List<String> buildAuthorizationRow(AuthorizationInfo authorization) {
			// The value order must follow authorizationColumns from index 1 onward, because
			// setUpAdapter pairs value k with column k+1. Null enum fields become null strings.
			List<String> rows = Lists.newList();
			rows.add(Long.toString(authorization.getId()));
			rows.add(authorization.getAddress());
			rows.add(authorization.getAccessToken());
			rows.add(authorization.getVerificationStatus() == null ? null
					: authorization.getVerificationStatus().toString());
			rows.add(authorization.getSchemeType() == null ? null
					: authorization.getSchemeType().toString());
			rows.add(Boolean.toString(authorization.isConfirmAddress()));
			rows.add(Boolean.toString(authorization.isRequireProfile()));
			rows.add(authorization.getState());
			rows.add(authorization.getSuccessUrl());
			rows.add(authorization.getFailureUrl());
			rows.add(Boolean.toString(authorization.isCodeModeSupported()));
			rows.add(Boolean.toString(authorization.isSsoSupported()));
			rows.add(Boolean.toString(authorization.isGoogleAuthSupported()));
			return rows;
		}

		private String getColumnLabel(String column) {
			// A column with no label here falls back to its qualified name itself.
			String label = column;

			// Labels exist for more columns than the 13 values shown; authUrl, for example, has a
			// label but no value in buildAuthorizationRow.
			if (column.equals(SqlUtils.qualify("authorizations", "remoteId"))) {
				label = "Remote ID";
			} else if (column.equals(SqlUtils.qualify("authorizations",
					"emailAddress"))) {
				label = "Email Address";
			} else if (column.equals(SqlUtils.qualify("authorizations",
					"authenticationToken"))) {
				label = "Authentication Token";
			} else if (column.equals(SqlUtils.qualify("authorizations",
					"state"))) {
				label = "State";
			} else if (column.equals(SqlUtils.qualify("authorizations",
					"schemeType"))) {
				label = "Scheme Type";
			} else if (column.equals(SqlUtils.qualify("authorizations",
					"confirmAddress"))) {
				label = "Confirm Address";
			} else if (column.equals(SqlUtils.qualify("authorizations",
					"requireProfile"))) {
				label = "Require Profile";
			} else if (column.equals(SqlUtils.qualify("authorizations",
					"authUrl"))) {
				label = "Auth Url";
			} else if (column.equals(SqlUtils.qualify("authorizations",
					"successUrl"))) {
				label = "Success Url";
			} else if (column.equals(SqlUtils.qualify("authorizations",
					"failureUrl"))) {
				label = "Failure Url";
			} else if (column.equals(SqlUtils.qualify("authorizations",
					"supports_code_mode"))) {
				label = "Supports Code Mode";
			} else if (column.equals(SqlUtils.qualify("authorizations",
					"supports_sso"))) {
				label = "Supports SSO";
			} else if (column.equals(SqlUtils.qualify("authorizations",
					"supports_google_auth"))) {
				label = "Supports Google Auth";
			}

			return label;
		}

		@Override
		public void setUpAdapter(Bundle savedInstanceState) {
			super.setUpAdapter(savedInstanceState);

			// buildAuthorizationRow reads this object directly, so the account must not be null.
			AuthorizationInfo authorization = getStore()
					.getAccount();
			List<String> headers = Lists.newList();
			List<String> footers = buildAuthorizationRow(authorization);

			// Starts at 1, skipping the first column, and takes one header per value: the columns
			// after the 13 values shown have no value here.
			for (int i = 1; i <= footers.size(); i++) {
				// With 13 values, the loop reads authorizationColumns[1] through [13], so the
				// array needs at least 14 entries.
				headers.add(getColumnLabel(AuthorizationTable.authorizationColumns[i]));
			}

			// The headers become the adapter's items, so the list has one row per label.
			setListAdapter(new AuthorizationDetailsAdapter(getContextOrApp(),
					headers, footers));
		}

		@Override
		public void refresh() {
			super.refresh();
			ToolbarActivity activity = (ToolbarActivity) getActivity();
			if (activity != null) {
				// The title is fixed, unlike the other console lists, which show a count.
				activity.setToolbarTitle("Authorization Details");
			}
		}
	}

	public static class AuthorizationDetailsAdapter extends
			ArrayAdapter<String> {
		private List<String> footers;

		public AuthorizationDetailsAdapter(Context context, List<String> headers, List<String> footers) {
			super(context,
					R.layout.list_item_console_contact_details,
					R.id.list_item_header, headers);
			this.footers = footers;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView footerText = (TextView) view
					.findViewById(R.id.list_item_footer_text);
			// Expects footers to have at least as many entries as headers; a shorter list would
			// throw at this lookup.
			footerText.setText(footers.get(position));
			return view;
		}
	}
}
