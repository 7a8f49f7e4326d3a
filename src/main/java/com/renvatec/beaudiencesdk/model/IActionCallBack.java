package com.renvatec.beaudiencesdk.model;

/**
 * Outcome of one SDK action (advertising id lookup, coverage ping, collection).
 */
public interface IActionCallBack {
    void onStieSuccess(Object response);
    void onStieFail(String message);
}
