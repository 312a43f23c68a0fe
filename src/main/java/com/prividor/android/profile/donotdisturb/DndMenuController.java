/*
 * Shows a three-choice do-not-disturb menu, turns the picked option into an end time, and saves
 * it. The dialog's option index goes into computeOptionTime, whose cases 0, 1 and 2 follow the
 * order in which showDoNotDisturbMenu adds the options. saveDoNotDisturb then chains three steps:
 * DndRemoteStore.setMute, DndPreferences.setDoNotDisturbUntil, and a DndTimeEvent posted on the
 * event bus. A null time clears the setting along the same path.
 */
package com.prividor.android.profile.donotdisturb;

import android.content.Context;

import com.prividor.android.R;
import com.prividor.android.widget.OptionsDialog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

import app.rx.SingleResultSubscriber;
import de.greenrobot.event.EventBus;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DndMenuController {

    private Context context;
    private EventBus eventBus;
    private DndPreferences preferences;
    private DndRemoteStore remoteStore;

    public DndMenuController(Context context, EventBus eventBus) {
        this.context = context;
        this.eventBus = eventBus;
        this.preferences = new DndPreferences();
        this.remoteStore = new DndRemoteStore();
    }

    public void showDoNotDisturbMenu() {
        OptionsDialog.Builder builder = OptionsDialog.builder(context);
        builder.setTitleRes(R.string.do_not_disturb_menu_title);
        builder.setMessageRes(R.string.do_not_disturb_menu_description);
        // Index 0 uses fixed text, while indices 1 and 2 are formatted from the times they will
        // actually produce, so the labels match what a later pick saves.
        builder.addOptionRes(R.string.do_not_disturb_menu_option_one_hour);
        builder.addOption(DndTextFormatter.getMenuOptionText(context, getOptionTime(1)));
        builder.addOption(DndTextFormatter.getMenuOptionText(context, getOptionTime(2)));
        builder.setOptionListener(new HourOptionListener());
        // Dismissing the dialog only posts a null-time event; it sends nothing to the server and
        // stores nothing.
        builder.setCancelListener(new ClearOption());
        builder.build().show();
    }

    public void clearDoNotDisturb() {
        saveDoNotDisturb(null);
    }

    private void postDndChanged(DateTime until) {
        eventBus.post(new DndTimeEvent(until));
    }

    private DateTime getOptionTime(int index) {
        return computeOptionTime(index, DateTime.now());
    }

    /**
     * Takes now as a parameter, so the result can be computed for any fixed instant; any index
     * other than 0 to 2 yields null.
     */
    DateTime computeOptionTime(int index, DateTime now) {
        switch (index) {
            case 0:
                return now.plusHours(1);
            case 1:
                // 8:00 in now's zone: at 07:30 this gives 08:00 today, at 09:00 it gives 08:00
                // tomorrow, and at exactly 08:00:00.000 it gives now itself, because isBefore is
                // strict.
                DateTime eightAm = now.withTime(8, 0, 0, 0);
                boolean eightAmHasPassed = eightAm.isBefore(now);
                return eightAmHasPassed ? eightAm.plusDays(1) : eightAm;
            case 2:
                // withDayOfWeek picks the Monday of now's Monday-to-Sunday week, so one week later
                // is the coming Monday; from Wednesday this lands five days ahead, from Sunday
                // 07:00 the next day, and from Sunday 09:00 the Monday eight days later.
                DateTime monday = now.withDayOfWeek(DateTimeConstants.MONDAY).withTime(8, 0, 0, 0);
                boolean isSunday = now.getDayOfWeek() == DateTimeConstants.SUNDAY;
                boolean haveMissedMonday = isSunday && now.getHourOfDay() >= 8;
                return haveMissedMonday ? monday.plusWeeks(2) : monday.plusWeeks(1);
        }
        return null;
    }

    /**
     * The PUT runs on the io thread, and the local value is stored there once it completes,
     * only when the returned flag is true. The event is posted on the main thread, also only
     * when the flag is true. An IOException skips both.
     */
    private void saveDoNotDisturb(final DateTime until) {
        remoteStore.setMute(until)
                .doOnSuccess(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (Boolean.TRUE.equals(aBoolean)) {
                            // A null until is stored as the -1 marker that DndPreferences reads
                            // back as inactive.
                            preferences.setDoNotDisturbUntil(until);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleResultSubscriber<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isSuccess) {
                        if (Boolean.TRUE.equals(isSuccess)) {
                            postDndChanged(until);
                        }
                    }
                });
    }

    private class HourOptionListener implements OptionsDialog.OptionListener {

        @Override
        public void onOptionSelected(int option) {
            DateTime until = getOptionTime(option);
            // withZone keeps the same instant and only changes the zone it carries; a null from an
            // unknown index passes through and clears the setting.
            until = until != null ? until.withZone(DateTimeZone.UTC) : until;
            saveDoNotDisturb(until);
        }
    }

    private class ClearOption implements OptionsDialog.CancelListener {

        @Override
        public void onCancel() {
            postDndChanged(null);
        }
    }
}
