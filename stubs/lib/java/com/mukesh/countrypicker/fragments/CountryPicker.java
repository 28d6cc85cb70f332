/*
 * Stand-in for the country picker dialog (com.mukesh.countrypicker), which no registry serves. It
 * lists every country java.util.Locale knows, by name, with its dial code from libphonenumber;
 * countries handed to newInstance come first. A tap reports the country to the listener.
 */
package com.mukesh.countrypicker.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mukesh.countrypicker.interfaces.CountryPickerListener;
import com.mukesh.countrypicker.models.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A dialog that lists countries with their dial codes. newInstance stores the given countries in
 * the arguments bundle; onCreateView rebuilds them and appends every country Locale knows; a tap
 * passes the chosen country to the listener set by setListener. Unlike the library's dialog, it
 * has no search field and no flags.
 */
public class CountryPicker extends DialogFragment {

    private CountryPickerListener mListener = null;
    private final List<Country> mCountries = new ArrayList<>();

    public static CountryPicker newInstance(String dialogTitle) {
        return newInstance(dialogTitle, new ArrayList<Country>());
    }

    public static CountryPicker newInstance(String dialogTitle, ArrayList<Country> countries) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("title", dialogTitle);
        ArrayList<String> codes = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> dialCodes = new ArrayList<>();
        for (Country country : countries) {
            codes.add(country.getCode());
            names.add(country.getName());
            dialCodes.add(country.getDialCode());
        }
        args.putStringArrayList("codes", codes);
        args.putStringArrayList("names", names);
        args.putStringArrayList("dialCodes", dialCodes);
        picker.setArguments(args);
        return picker;
    }

    /**
     * Every country Locale knows, sorted by name, each with its dial code ("+420"), or none where
     * libphonenumber has no code for it.
     */
    private static List<Country> getAllCountries() {
        List<Country> countries = new ArrayList<>();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        for (String code : Locale.getISOCountries()) {
            Country country = new Country();
            country.setCode(code);
            country.setName(new Locale("", code).getDisplayCountry());
            int dialCode = phoneNumberUtil.getSupportedRegions().contains(code) ? phoneNumberUtil.getCountryCodeForRegion(code) : 0;
            country.setDialCode(dialCode > 0 ? "+" + dialCode : null);
            countries.add(country);
        }
        countries.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return countries;
    }

    public void setListener(CountryPickerListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        getDialog().setTitle(args.getString("title"));

        mCountries.clear();
        List<String> codes = args.getStringArrayList("codes");
        for (int i = 0; i < codes.size(); i++) {
            Country country = new Country();
            country.setCode(codes.get(i));
            country.setName(args.getStringArrayList("names").get(i));
            country.setDialCode(args.getStringArrayList("dialCodes").get(i));
            mCountries.add(country);
        }
        mCountries.addAll(getAllCountries());

        List<String> labels = new ArrayList<>();
        for (Country country : mCountries) {
            labels.add(country.getDialCode() == null ? country.getName() : country.getName() + " (" + country.getDialCode() + ")");
        }

        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = mCountries.get(position);
                if (mListener != null) {
                    // Passes 0 as the flag drawable resource, where the library's picker passes
                    // the country's flag image.
                    mListener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode(), 0);
                }
            }
        });
        return list;
    }
}
