/*
 * Builds a dialog from a custom layout that shows an optional title, message and list of options.
 * Builder gathers the strings and the two listeners, and build passes it to the constructor. The
 * constructor inflates the layout into an AlertDialog and fills and reveals each section only when
 * there is content for it. Picking an option reports its index to OptionListener and dismisses the
 * dialog, while cancelling reports to CancelListener; show must be called to display it.
 */
package com.prividor.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.core.util.StringUtils;

import com.prividor.android.R;

import java.util.ArrayList;

public class OptionsDialog {

	private final AlertDialog dialog;
	private final View contentView;
	private Context context;

	public interface CancelListener {
		void onCancel();
	}

	public interface OptionListener {
		void onOptionSelected(int option);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private ArrayList<String> options = new ArrayList<>();
		private OptionListener optionListener;
		private CancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addOption(String title) {
			options.add(title);
			return this;
		}

		public Builder setTitleRes(int titleRes) {
			this.title = context.getString(titleRes);
			return this;
		}

		public Builder setMessageRes(int messageRes) {
			this.message = context.getString(messageRes);
			return this;
		}

		/**
		 * addOption and addOptionRes append to the same list, so mixing them keeps the call order
		 * and thus the indices.
		 */
		public Builder addOptionRes(int titleRes) {
			options.add(context.getString(titleRes));
			return this;
		}

		public Builder setOptionListener(OptionListener listener) {
			this.optionListener = listener;
			return this;
		}

		public Builder setCancelListener(CancelListener listener) {
			this.cancelListener = listener;
			return this;
		}

		public OptionsDialog build() {
			return new OptionsDialog(this);
		}
	}

	public OptionsDialog(Builder builder) {
		this.context = builder.context;
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.wordy_menu_dialog, null);

		dialog = new AlertDialog.Builder(context)
				.setView(contentView)
				.create();

		setTitle(builder.title);
		setMessage(builder.message);
		setOptions(builder.options, builder.optionListener);
		setCancelListener(builder.cancelListener);
	}

	public void show() {
		dialog.show();
	}

	private void setTitle(String title) {
		// A blank or null title leaves the title view as the layout defines it.
		if (StringUtils.isBlank(title)) return;

		TextView titleView = contentView.findViewById(R.id.dialog_title);
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
	}

	private void setMessage(String message) {
		if (StringUtils.isBlank(message)) return;

		TextView messageView = contentView.findViewById(R.id.dialog_message);
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
	}

	private void setOptions(ArrayList<String> options, final OptionListener listener) {
		if (options.isEmpty()) return;

		final ListView listView = contentView.findViewById(R.id.dialog_options);

		// The position passed on click is the index in the order options were added, so the first
		// added option is 0.
		final String[] optionsArray = options.toArray(new String[options.size()]);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				context,
				android.R.layout.simple_list_item_1,
				optionsArray);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				listener.onOptionSelected(i);
				// The listener runs before the dialog closes. A dismiss is not a cancel, so a
				// selection never reaches CancelListener.
				dialog.dismiss();
			}
		});

		listView.setVisibility(View.VISIBLE);
	}

	private void setCancelListener(final CancelListener listener) {
		// Touching outside cancels even when no listener is given; only back presses and outside
		// taps reach CancelListener.
		dialog.setCanceledOnTouchOutside(true);

		if (listener == null) return;

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				listener.onCancel();
			}

		});
	}

	public static Builder builder(Context context) {
		return new Builder(context);
	}
}
