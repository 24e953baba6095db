/*
 * Holds one setting's value, type, range and access letter; isValid picks a range matcher by type,
 * with an unknown or null type falling to FormatMatcher and a null range read as empty.
 */
package com.zebra.sdk.settings;

import app.settings.parse.DecimalRangeMatcher;
import app.settings.parse.FormatMatcher;
import app.settings.parse.LengthRangeMatcher;
import app.settings.parse.ListMatcher;
import app.settings.parse.LongRangeMatcher;
import app.settings.parse.ValueMatcher;

/**
 * Stand-in for the printer SDK's setting record, read by Jackson from one entry of the printer's
 * "allconfig" reply ({"value":..,"type":..,"range":..,"access":..}). Range checks hand on to the
 * tree's matchers in app.settings.parse.
 */
public class Setting {
    public String value;
    public String type;
    public String range;
    public String access;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRange() {
        return range;
    }

    public boolean isReadOnly() {
        return "R".equalsIgnoreCase(access);
    }

    public boolean isWriteOnly() {
        return "W".equalsIgnoreCase(access);
    }

    public boolean isValid(String candidate) {
        String r = range == null ? "" : range;
        ValueMatcher matcher;
        if ("enum".equals(type)) {
            matcher = new ListMatcher(r);
        } else if ("integer".equals(type)) {
            matcher = new LongRangeMatcher(r);
        } else if ("double".equals(type) || "decimal".equals(type)) {
            matcher = new DecimalRangeMatcher(r);
        } else if ("string".equals(type)) {
            matcher = new LengthRangeMatcher(r);
        } else {
            matcher = new FormatMatcher(r);
        }
        return matcher.matches(candidate);
    }
}
