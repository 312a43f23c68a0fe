/*
 * Lets the user choose when a status should clear and returns that choice to the calling activity.
 * Each preset button stores a ClearTimeFrame and leaves at once through onBackPressed. The custom
 * button shows a date-time picker instead, and picker changes keep customClearDate updated as a
 * UTC ISO-8601 string. onBackPressed always sets RESULT_OK with the chosen frame, and adds the
 * custom date only for CUSTOM. A non-empty custom date passed in the launch extras preselects
 * CUSTOM.
 */
package com.prividor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.core.util.StringUtils;

public class ClearTimeSelectionActivity extends AppCompatActivity {
    @BindView(R.id.date_time_picker)
    SingleDateAndTimePicker _dateTimePicker;
    @BindView(R.id.clearTime_actionbar)
    Toolbar _toolbar;
    /**
     * UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" string, filled from the launch extras or by
     * updateCustomDate; it is sent back only when the frame is CUSTOM.
     */
    private String customClearDate;
    /**
     * Default reported when the user leaves without picking anything, for example with back or up.
     */
    private ClearTimeFrame clearTimeFrame = ClearTimeFrame.DONT_CLEAR;

    private void setupToolbar() {
        setSupportActionBar(this._toolbar);
        ViewCompat.setElevation(this._toolbar, getResources().getDimension(R.dimen.toolbar_elevation));
        ViewCompat.setTranslationZ(this._toolbar, getResources().getDimension(R.dimen.toolbar_translation_z));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.change_status);
        }
        this._toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClearTimeSelectionActivity.this.onBackPressed();
            }
        });
    }

    // Current time rounded up to the next five-minute step, seconds and millis cleared.
    private Calendar getRoundedCalendar() {
        Calendar instance = Calendar.getInstance();
        // Fields 12, 13 and 14 are Calendar.MINUTE, SECOND and MILLISECOND. At 10:07:42 the minute
        // is 7, 7 % 5 = 2, so 3 is added, giving 10:10:00.000. At exactly 10:10 it adds 5 and
        // gives 10:15, so the result is always strictly later than now. At 10:58 it rolls over to
        // 11:00.
        instance.add(12, 5 - (instance.get(12) % 5));
        instance.set(13, 0);
        instance.set(14, 0);
        return instance;
    }

    private void setupDateTimePicker() {
        // The earliest selectable time is the next five-minute step, so past times cannot be
        // scrolled to; it matches the step size set below.
        this._dateTimePicker.setMinDate(getRoundedCalendar().getTime());
        this._dateTimePicker.setStepMinutes(5);
        this._dateTimePicker.selectDate(getRoundedCalendar());
        // Each scroll goes through updateCustomDate, which either records the date or snaps the
        // picker back to the minimum.
        this._dateTimePicker.setListener((displayed, date) -> updateCustomDate(date));
    }

    public enum ClearTimeFrame {
        DONT_CLEAR(R.string.don_t_clear),
        MINUTES_15(R.string.minutes_15),
        MINUTES_30(R.string.minutes_30),
        HOUR_1(R.string.hour_1),
        HOURS_2(R.string.hours_2),
        TODAY(R.string.today),
        CUSTOM(R.string.custom);
        
        private final int labelResId;

        ClearTimeFrame(int labelResId) {
            this.labelResId = labelResId;
        }

        public int getLabelResId() {
            return this.labelResId;
        }

        /**
         * Adds the frame's offset to the current local time and formats it in UTC. DONT_CLEAR and
         * CUSTOM fall to the final branch and return null, so callers must use the custom date
         * extra for CUSTOM.
         */
        public String getClearTimestamp() {
            Calendar instance = Calendar.getInstance();
            // The literal 'Z' is accurate only because the formatter's zone is set to UTC on the
            // next line.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            ClearTimeFrame clearTimeFrame = MINUTES_30;
            if (this == clearTimeFrame) {
                instance.add(12, 30);
                return simpleDateFormat.format(Long.valueOf(instance.getTimeInMillis()));
            } else if (this == HOUR_1) {
                // Field 10 is Calendar.HOUR; adding to it moves the instant forward by whole
                // hours, the same as HOUR_OF_DAY would.
                instance.add(10, 1);
                return simpleDateFormat.format(Long.valueOf(instance.getTimeInMillis()));
            } else if (this == HOURS_2) {
                instance.add(10, 2);
                return simpleDateFormat.format(Long.valueOf(instance.getTimeInMillis()));
            } else if (this == TODAY) {
                // Field 11 is HOUR_OF_DAY, so this is 23:59:59 local time with the current
                // milliseconds kept. In a UTC+2 zone it formats as 21:59:59 UTC on the same date.
                instance.set(11, 23);
                instance.set(12, 59);
                instance.set(13, 59);
                return simpleDateFormat.format(Long.valueOf(instance.getTimeInMillis()));
            } else if (this == MINUTES_15) {
                instance.add(12, 15);
                return simpleDateFormat.format(Long.valueOf(instance.getTimeInMillis()));
            } else {
                return null;
            }
        }
    }

    @OnClick({R.id.rb_30min})
    public void click30Min(View view) {
        // Preset handlers store the frame and then finish through onBackPressed, which is where
        // the result intent is built.
        this.clearTimeFrame = ClearTimeFrame.MINUTES_30;
        onBackPressed();
    }

    @OnClick({R.id.rb_1hour})
    public void click1Hour(View view) {
        this.clearTimeFrame = ClearTimeFrame.HOUR_1;
        onBackPressed();
    }

    @OnClick({R.id.rb_2hrs})
    public void click2Hours(View view) {
        this.clearTimeFrame = ClearTimeFrame.HOURS_2;
        onBackPressed();
    }

    /**
     * Unlike the presets this does not leave; the user confirms by going back, and the picked date
     * is read from customClearDate then.
     */
    @OnClick({R.id.rb_custom})
    public void clickCustom(View view) {
        // The picker is reset and customClearDate is filled at once, so CUSTOM
        // has a date even if the user never scrolls.
        this._dateTimePicker.setVisibility(View.VISIBLE);
        this._dateTimePicker.selectDate(getRoundedCalendar());
        updateCustomDate(getRoundedCalendar().getTime());
        this.clearTimeFrame = ClearTimeFrame.CUSTOM;
    }

    @OnClick({R.id.rb_doNotClear})
    public void clickDoNotClear(View view) {
        this.clearTimeFrame = ClearTimeFrame.DONT_CLEAR;
        onBackPressed();
    }

    @OnClick({R.id.rb_today})
    public void clickToday(View view) {
        this.clearTimeFrame = ClearTimeFrame.TODAY;
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The enum is Serializable, so it travels as a Serializable extra and the receiver must
        // cast it back.
        intent.putExtra("com.prividor.extra.CLEAR_TIME_FRAME_EXTRA", this.clearTimeFrame);
        if (this.clearTimeFrame == ClearTimeFrame.CUSTOM) {
            intent.putExtra("com.prividor.extra.CUSTOM_CLEAR_DATE_EXTRA", this.customClearDate);
            // Both branches report success, so leaving never cancels.
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_clear_time_selection);
        ButterKnife.bind(this);
        // A non-empty incoming date preselects CUSTOM. The picker itself still opens at the
        // rounded current time, not at this date.
        if (getIntent().getExtras() != null) {
            String string = getIntent().getExtras().getString("com.prividor.extra.CUSTOM_CLEAR_DATE_EXTRA");
            if (!StringUtils.isEmpty(string)) {
                this.clearTimeFrame = ClearTimeFrame.CUSTOM;
                this.customClearDate = string;
            }
        }
        // The picker and toolbar are set up only after ButterKnife.bind, because the bound view
        // fields are null until then.
        setupDateTimePicker();
        setupToolbar();
    }

    private void updateCustomDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A date earlier than the next five-minute step resets the picker to that step and returns
        // without changing customClearDate. The bound is recomputed on every call, so it moves as
        // time passes.
        if (date.before(getRoundedCalendar().getTime())) {
            this._dateTimePicker.setMinDate(getRoundedCalendar().getTime());
            this._dateTimePicker.selectDate(getRoundedCalendar());
            return;
        }
        // The picker's current date is formatted, not the parameter, so after a selectDate call
        // the stored value follows what the picker shows.
        this.customClearDate = simpleDateFormat.format(this._dateTimePicker.getDate());
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ClearTimeSelectionActivity.class);
    }

    /**
     * The bundle's entries are copied into the intent; onCreate looks only for the custom clear
     * date key.
     */
    public static Intent createIntentWithExtras(Context context, Bundle bundle) {
        Intent intent = new Intent(context, ClearTimeSelectionActivity.class);
        intent.putExtras(bundle);
        return intent;
    }
}
