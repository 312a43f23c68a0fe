/*
 * Shows every region that libphonenumber supports, labelled with its localised country name and
 * calling code and sorted by that name. A tap stores the region code as the temporary phone
 * country and posts an event to return to number entry.
 */
package com.prividor.android.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.prividor.android.R;
import com.prividor.android.activity.BaseListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.prefs.ShowEnterPhoneNumberEvent;

/**
 * Lists the countries with their calling codes. The chosen country is kept as the phone country,
 * and EditProfileActivity goes back to the phone number step, which takes it up on resume.
 */
public class SelectPhoneCodeFragment extends BaseListFragment {
    public static final String TAG = SelectPhoneCodeFragment.class.getSimpleName();

    /**
     * Region codes in the same order as the list rows, so a clicked position indexes straight into
     * this list.
     */
    private final List<String> regions = new ArrayList<>();

    @Override
    public void setUpAdapter(Bundle savedInstanceState) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The list is cleared first so that setting the adapter up again does not append
        // duplicates.
        regions.clear();
        regions.addAll(phoneUtil.getSupportedRegions());
        // The sort uses display names in the default locale, ignoring case, not the region codes.
        // Positions therefore follow alphabetical country names.
        Collections.sort(regions, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                return countryName(first).compareToIgnoreCase(countryName(second));
            }
        });
        // Labels are built after sorting, in the same order as regions, which keeps row positions
        // and region indexes aligned.
        List<String> labels = new ArrayList<>();
        for (String region : regions) {
            labels.add(getString(R.string.select_phone_code_item, countryName(region), phoneUtil.getCountryCodeForRegion(region)));
        }
        setListAdapter(new ArrayAdapter<>(getContextOrApp(), android.R.layout.simple_list_item_1, labels));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The region code itself is stored, not the label or the calling code.
        getApp().getAccountPrefs().setTempPhoneCountry(regions.get(position));
        getApp().getEventBus().post(new ShowEnterPhoneNumberEvent(1));
    }

    private static String countryName(String region) {
        // A Locale built from only a region yields that country's name in the device's default
        // language.
        return new Locale("", region).getDisplayCountry();
    }
}
