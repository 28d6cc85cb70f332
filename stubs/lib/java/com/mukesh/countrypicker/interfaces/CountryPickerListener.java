/*
 * Stand-in for the country picker's listener (com.mukesh.countrypicker), which no registry serves:
 * see CountryPicker.
 */
package com.mukesh.countrypicker.interfaces;

public interface CountryPickerListener {

    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
