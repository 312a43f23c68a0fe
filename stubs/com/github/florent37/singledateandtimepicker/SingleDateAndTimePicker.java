/*
 * Stand-in for SingleDateAndTimePicker (com.github.florent37:singledateandtimepicker), which no
 * registry serves: a date and time picker built from three framework NumberPickers (day, hour,
 * minute in steps). Only the members the app calls. The listener hears the user's changes; a
 * date before the minimum is moved up to the minimum.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {

	public interface Listener {
		void onDateChanged(String displayed, Date date);
	}

	/** How many days the day wheel offers from its first day. */
	private static final int DAYS = 366;

	private final NumberPicker dayPicker;
	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;
	private final DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	/** Midnight of the day wheel's first day. */
	private Calendar firstDay;
	private Date minDate;
	private int stepMinutes = 1;
	private Listener listener;

	public SingleDateAndTimePicker(Context context) {
		this(context, null);
	}

	public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		dayPicker = addPicker(2);
		hourPicker = addPicker(1);
		minutePicker = addPicker(1);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return String.format(Locale.US, "%02d", value);
			}
		});
		setStepMinutes(1);
		firstDay = startOfDay(Calendar.getInstance());
		fillDays();
		show(Calendar.getInstance());
	}

	private NumberPicker addPicker(float weight) {
		NumberPicker picker = new NumberPicker(getContext());
		picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
				onUserChange();
			}
		});
		addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
		return picker;
	}

	private static Calendar startOfDay(Calendar calendar) {
		Calendar day = (Calendar) calendar.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	private void fillDays() {
		String[] labels = new String[DAYS];
		Calendar day = (Calendar) firstDay.clone();
		for (int i = 0; i < DAYS; i++) {
			labels[i] = dayFormat.format(day.getTime());
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		dayPicker.setDisplayedValues(null);
		dayPicker.setMinValue(0);
		dayPicker.setMaxValue(DAYS - 1);
		dayPicker.setDisplayedValues(labels);
	}

	/** Sets the wheels to the date, minutes rounded down to the step. */
	private void show(Calendar date) {
		Calendar day = startOfDay(date);
		int index = 0;
		while (firstDay.before(day) && index < DAYS - 1) {
			day.add(Calendar.DAY_OF_MONTH, -1);
			index++;
		}
		dayPicker.setValue(index);
		hourPicker.setValue(date.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(date.get(Calendar.MINUTE) / stepMinutes);
	}

	/** Selects the date, or the minimum if the date is before it; the listener is not told. */
	public void selectDate(Calendar calendar) {
		Calendar date = (Calendar) calendar.clone();
		if (minDate != null && date.getTime().before(minDate)) {
			date.setTime(minDate);
		}
		Calendar day = startOfDay(date);
		if (day.before(firstDay) || (minDate == null && !day.equals(firstDay))) {
			// Without a minimum the wheel starts at the selected day.
			firstDay = day;
			fillDays();
		}
		show(date);
		if (minDate != null && getDate().before(minDate)) {
			// Rounding down to the step went below the minimum: take the next step.
			date.add(Calendar.MINUTE, stepMinutes);
			show(date);
		}
	}

	/** The first day offered becomes the minimum's day; a selection before the minimum moves up. */
	public void setMinDate(Date minDate) {
		Date selected = getDate();
		this.minDate = minDate;
		firstDay = startOfDay(calendarOf(minDate));
		fillDays();
		Calendar date = calendarOf(selected.before(minDate) ? minDate : selected);
		show(date);
	}

	/** Shows the minutes in steps of the given size, e.g. 5 gives 00, 05, ... 55. */
	public void setStepMinutes(int stepMinutes) {
		int minute = minutePicker.getValue() * this.stepMinutes;
		this.stepMinutes = stepMinutes;
		String[] labels = new String[(59 / stepMinutes) + 1];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = String.format(Locale.US, "%02d", i * stepMinutes);
		}
		minutePicker.setDisplayedValues(null);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(labels.length - 1);
		minutePicker.setDisplayedValues(labels);
		minutePicker.setValue(minute / stepMinutes);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** The date the wheels show. */
	public Date getDate() {
		Calendar date = (Calendar) firstDay.clone();
		date.add(Calendar.DAY_OF_MONTH, dayPicker.getValue());
		date.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
		date.set(Calendar.MINUTE, minutePicker.getValue() * stepMinutes);
		return date.getTime();
	}

	private static Calendar calendarOf(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	private void onUserChange() {
		Date date = getDate();
		if (minDate != null && date.before(minDate)) {
			date = minDate;
			show(calendarOf(date));
		}
		if (listener != null) {
			listener.onDateChanged(dayFormat.format(date) + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date), date);
		}
	}
}
