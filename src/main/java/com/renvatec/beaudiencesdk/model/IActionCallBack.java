package com.renvatec.beaudiencesdk.model;

/**
 * Outcome of one SDK action (advertising id lookup, coverage ping, collection).
 */
public interface IActionCallBack {
    void onSuccess(Object response);
    void onFail(String message);
}
