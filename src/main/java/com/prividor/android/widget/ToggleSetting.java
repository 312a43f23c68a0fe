/*
 * A settings row with an icon, a label and a switch, where the icon and label can come from XML
 * attributes. Constructors inflate the row and read the attributes; onFinishInflate then finds the
 * child views, applies those values and hooks the switch. Switch changes are pushed as Booleans
 * into the Observable from stateChanges. showDetails and hideDetails swap the single label for a
 * two-line primary and secondary version.
 */
package com.prividor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.core.util.StringUtils;

import com.prividor.android.R;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;

public class ToggleSetting extends RelativeLayout {

	AppCompatImageView icon;
	TextView label;
	LinearLayout detailsContainer;
	TextView primaryText;
	TextView secondaryText;
	Switch toggleSwitch;

	private Drawable iconDrawable;
	private String labelText;
	/**
	 * Holds only the emitter of the latest stateChanges subscription, so a new subscription stops
	 * earlier subscribers from receiving values.
	 */
	private Emitter<Boolean> emitter;

	public ToggleSetting(Context context) {
		super(context);
		inflateLayout(context);
	}

	public ToggleSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
		readAttributes(context, attrs);
	}

	public ToggleSetting(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflateLayout(context);
		readAttributes(context, attrs);
	}

	public Observable<Boolean> stateChanges() {
		return Observable.create(new Action1<Emitter<Boolean>>() {
			@Override
			public void call(Emitter<Boolean> emitter) {
				ToggleSetting.this.emitter = emitter;
			}
		}, Emitter.BackpressureMode.LATEST);
	}

	/**
	 * Runs after construction when the view is inflated from XML, so iconDrawable and labelText
	 * from readAttributes are ready to apply.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		icon = findViewById(R.id.setting_icon);
		label = findViewById(R.id.setting_label);
		detailsContainer = findViewById(R.id.setting_label_with_details);
		primaryText = findViewById(R.id.setting_label_with_details_primary);
		secondaryText = findViewById(R.id.setting_label_with_details_secondary);
		toggleSwitch = findViewById(R.id.setting_switch);

		if (iconDrawable != null) {
			icon.setBackground(iconDrawable);
		}

		if (!StringUtils.isBlank(labelText)) {
			label.setText(labelText);
		}

		toggleSwitch.setOnCheckedChangeListener(new CheckedListener());
	}

	public void setChecked(boolean isChecked) {
		// Before onFinishInflate this does nothing. A change that reaches the switch is also
		// emitted through CheckedListener.
		if (toggleSwitch != null) {
			toggleSwitch.setChecked(isChecked);
		}
	}

	public void showDetails(String text) {
		label.setVisibility(GONE);
		detailsContainer.setVisibility(VISIBLE);
		// The current label text becomes the primary line, so the label must be set first.
		primaryText.setText(label.getText());
		secondaryText.setText(text);
	}

	public void hideDetails() {
		detailsContainer.setVisibility(GONE);
		label.setVisibility(VISIBLE);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToggleSetting);
		// Indices 0 and 1 are the icon and label entries of R.styleable.ToggleSetting.
		int iconId = a.getResourceId(0, 0);
		// Resource id 0 means the icon attribute is absent, which gives no drawable.
		iconDrawable = iconId != 0 ? ContextCompat.getDrawable(context, iconId) : null;
		labelText = a.getString(1);
		// The TypedArray goes back to the pool and must not be read after this.
		a.recycle();
	}

	private void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.toggle_setting, this);
	}

	private class CheckedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			if (emitter != null) {
				emitter.onNext(isChecked);
			}
		}
	}
}
