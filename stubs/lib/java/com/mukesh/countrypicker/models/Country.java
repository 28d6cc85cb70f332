/*
 * Stand-in for the country picker's country (com.mukesh.countrypicker), which no registry serves:
 * see CountryPicker.
 */
package com.mukesh.countrypicker.models;

public class Country {

    private String code;
    private String name;
    private String dialCode;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDialCode() { return dialCode; }
    public void setDialCode(String dialCode) { this.dialCode = dialCode; }
}
