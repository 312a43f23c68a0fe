/*
 * Offers the user a dialog for how long voice assist should stay on, and applies the choice. A
 * chosen option index becomes an end time through optionToTime, is moved to UTC and goes to
 * applyVoiceAssist. That method records it, starts or stops VoiceAssistService, posts a
 * DateTimeHolder on the event bus and sends it to the server in the background. turnOff takes the
 * same path with null, meaning off, while cancelling the dialog only posts a null event.
 */
package com.prividor.android.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.prividor.android.R;
import com.prividor.android.widget.OptionsDialog;

import app.rx.SingleResultSubscriber;
import app.util.TimeFormats;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.schedulers.Schedulers;

public class VoiceAssistManager {

	/**
	 * Sentinel end time for the "always" option; VoiceAssistStrings recognises it with isEqual.
	 */
	public static final DateTime ALWAYS_TIME = TimeFormats.farFuture();

	private Context context;
	private VoiceAssistPrefs store;
	private VoiceAssistRepository repository;
	private de.greenrobot.event.EventBus eventBus;

	public VoiceAssistManager(Context context, de.greenrobot.event.EventBus eventBus) {
		this.context = context;
		this.eventBus = eventBus;
		store = new VoiceAssistPrefs();
		repository = new VoiceAssistRepository();
	}

	/**
	 * The intent carries the start instant (now) and the end instant as epoch milliseconds. From
	 * API 26 on, the service is launched with startForegroundService, which requires the service
	 * to promote itself to the foreground soon after.
	 */
	private void startVoiceAssistService(DateTime until) {
		Intent intent = VoiceAssistService.createIntent(
				context,
				DateTime.now().getMillis(),
				until.getMillis());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	private void stopVoiceAssistService() {
		Intent intent = new Intent(context, VoiceAssistService.class);
		context.stopService(intent);
	}

	public void showMenu() {
		OptionsDialog.Builder builder = OptionsDialog.builder(context);
		builder.setTitleRes(R.string.voice_assist_menu_title);
		builder.setMessageRes(R.string.voice_assist_menu_description);
		builder.addOption(context.getString(R.string.voice_assist_menu_option_one_hour));
		builder.addOption(untilLabel());
		builder.addOption(context.getString(R.string.voice_assist_menu_option_always));
		builder.setOptionListener(new OptionSelectionListener());
		builder.setCancelListener(new TurnOffListener());

		OptionsDialog alertDialog = builder.build();
		alertDialog.show();
	}

	public void turnOff() {
		applyVoiceAssist(null);
	}

	private void postVoiceAssistChanged(DateTime until) {
		eventBus.post(new DateTimeHolder(until));
	}

	private DateTime optionToTime(int option) {
		return optionToTime(option, DateTime.now());
	}

	// Option indices follow the order of the entries added in showMenu()
	DateTime optionToTime(int option, DateTime now) {
		// Case 1 targets 17:00 on the day of now. At 09:30 it returns 17:00 today; at 18:30 that
		// time has passed, so it rolls to 17:00 tomorrow. Unknown indices give null, which means
		// off.
		switch (option) {

			case 0: {
				return now.plusHours(1);
			}

			case 1: {
				DateTime untilTime = now.withTime(17, 0, 0, 0);
				if (untilTime.isBefore(now)) {
					untilTime = untilTime.plusDays(1);
				}

				return untilTime;
			}

			case 2: {
				return ALWAYS_TIME;
			}

			default: {
				return null;
			}
		}
	}

	private String untilLabel() {
		// Uses the same 17:00 boundary, so from 17:00 onwards the label reads as tomorrow.
		boolean pastEvening = DateTime.now().getHourOfDay() >= 17;
		int untilTimeTextRes = pastEvening
				? R.string.voice_assist_menu_option_until_time_tomorrow
				: R.string.voice_assist_menu_option_until_time_today;

		return context.getString(untilTimeTextRes, VoiceAssistStrings.timeFormatText(context));
	}

	private class OptionSelectionListener implements OptionsDialog.OptionListener {
		@Override
		public void onOptionSelected(int option) {
			DateTime until = optionToTime(option);
			if (until != null) {
				until = until.withZone(DateTimeZone.UTC);
			}

			applyVoiceAssist(until);
		}
	}

	private class TurnOffListener implements OptionsDialog.CancelListener {
		@Override
		public void onCancel() {
			postVoiceAssistChanged(null);
		}
	}

	/**
	 * The stored value and the service are updated before the event goes out, so listeners see the
	 * new state. The server call is subscribed on the IO scheduler to keep the network off the
	 * caller's thread.
	 */
	private void applyVoiceAssist(DateTime until) {
		store.setUntilTime(until);
		if (until == null) {
			stopVoiceAssistService();
		} else {
			startVoiceAssistService(until);
		}

		postVoiceAssistChanged(until);

		repository.updateVoiceAssist(until)
				.subscribeOn(Schedulers.io())
				.subscribe(new SingleResultSubscriber());
	}

}
