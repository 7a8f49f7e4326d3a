/*
 * Under Gson's default naming, the JSON keys must match these names, m prefix included.
 */
package com.garlano.ituner.data.api;

/**
 * One radio_app_list_detail entry of the /radios reply.
 */
public class RadioListDetail {
    public int mListId;
    public int mRadioId;
    public int mRank;
}
