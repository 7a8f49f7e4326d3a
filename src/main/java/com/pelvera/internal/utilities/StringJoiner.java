/*
 * Joins strings with a delimiter, skipping null and empty ones; addString returns this so calls
 * chain, format builds and caches the joined text, and getFormattedString returns that cache,
 * which is null until format runs.
 */
package com.pelvera.internal.utilities;

import java.util.ArrayList;

public class StringJoiner {
    private ArrayList<String> mFields;
    private String mDelimeter;
    private String mFormattedString;

    public StringJoiner(String delimiter) {
        mFields = new ArrayList<String>();
        mDelimeter = delimiter;
    }

    public StringJoiner addString(String string) {
        if(string != null && !string.equals("")) {
            mFields.add(string);
        }
        return this;
    }

    public String format() {
        String concatenatedString = "";

        // With delimiter ", " and fields "a", "b" this gives "a, b"; no fields gives "".
        for(int i = 0; i < mFields.size(); i++) {
            if(i == 0) {
                concatenatedString = mFields.get(i);
            } else {
                concatenatedString = concatenatedString + mDelimeter + mFields.get(i);
            }
        }

        mFormattedString = concatenatedString;

        return mFormattedString;
    }

    public String getFormattedString() {
        return mFormattedString;
    }
}
