/*
 * Connects ClearTimeSelectionActivity to its layout for ButterKnife. It assigns the picker and
 * toolbar fields and attaches a debounced click listener to each of the six choice buttons, each
 * calling the matching handler. The button views are kept so that unbind can detach their
 * listeners and release every reference.
 */
package com.prividor.android.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

public class ClearTimeSelectionActivity_ViewBinding implements Unbinder {
    private ClearTimeSelectionActivity target;
    private View doNotClearView;
    private View thirtyMinView;
    private View oneHourView;
    private View twoHoursView;
    private View todayView;
    private View customView;

    /**
     * Runs during ButterKnife.bind(this) in onCreate, after setContentView, so the required ids
     * must already be in the inflated layout. The activity is captured as final so the anonymous
     * listeners can call its handlers.
     */
    public ClearTimeSelectionActivity_ViewBinding(final ClearTimeSelectionActivity clearTimeSelectionActivity, View view) {
        this.target = clearTimeSelectionActivity;
        clearTimeSelectionActivity._dateTimePicker = Utils.findRequiredViewAsType(view, R.id.date_time_picker, "field '_dateTimePicker'", SingleDateAndTimePicker.class);
        clearTimeSelectionActivity._toolbar = Utils.findRequiredViewAsType(view, R.id.clearTime_actionbar, "field '_toolbar'", Toolbar.class);
        View doNotClear = Utils.findRequiredView(view, R.id.rb_doNotClear, "method 'clickDoNotClear'");
        this.doNotClearView = doNotClear;
        // DebouncingOnClickListener routes clicks to doClick and drops a second click that lands
        // before the first is handled, so a preset cannot report its result twice.
        doNotClear.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                clearTimeSelectionActivity.clickDoNotClear(v);
            }
        });
        View thirtyMin = Utils.findRequiredView(view, R.id.rb_30min, "method 'click30Min'");
        this.thirtyMinView = thirtyMin;
        thirtyMin.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                clearTimeSelectionActivity.click30Min(v);
            }
        });
        View oneHour = Utils.findRequiredView(view, R.id.rb_1hour, "method 'click1Hour'");
        this.oneHourView = oneHour;
        oneHour.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                clearTimeSelectionActivity.click1Hour(v);
            }
        });
        View twoHours = Utils.findRequiredView(view, R.id.rb_2hrs, "method 'click2Hours'");
        this.twoHoursView = twoHours;
        twoHours.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                clearTimeSelectionActivity.click2Hours(v);
            }
        });
        View today = Utils.findRequiredView(view, R.id.rb_today, "method 'clickToday'");
        this.todayView = today;
        today.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                clearTimeSelectionActivity.clickToday(v);
            }
        });
        View custom = Utils.findRequiredView(view, R.id.rb_custom, "method 'clickCustom'");
        this.customView = custom;
        custom.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                clearTimeSelectionActivity.clickCustom(v);
            }
        });
    }

    @Override
    public void unbind() {
        ClearTimeSelectionActivity clearTimeSelectionActivity = this.target;
        if (clearTimeSelectionActivity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        clearTimeSelectionActivity._dateTimePicker = null;
        clearTimeSelectionActivity._toolbar = null;
        this.doNotClearView.setOnClickListener(null);
        this.doNotClearView = null;
        this.thirtyMinView.setOnClickListener(null);
        this.thirtyMinView = null;
        this.oneHourView.setOnClickListener(null);
        this.oneHourView = null;
        this.twoHoursView.setOnClickListener(null);
        this.twoHoursView = null;
        this.todayView.setOnClickListener(null);
        this.todayView = null;
        this.customView.setOnClickListener(null);
        this.customView = null;
    }
}
