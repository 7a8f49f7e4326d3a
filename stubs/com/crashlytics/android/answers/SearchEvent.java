/*
 * Stand-in for Answers' SearchEvent (com.crashlytics.android.answers): a search query with custom
 * attributes, as the app fills it.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class SearchEvent {
    final Map<String, String> mAttributes = new LinkedHashMap<>();

    public SearchEvent putQuery(String query) {
        mAttributes.put("query", query);
        return this;
    }

    public SearchEvent putCustomAttribute(String key, String value) {
        // A custom attribute named "query" overwrites the query here; Answers keeps the two apart.
        mAttributes.put(key, value);
        return this;
    }
}
