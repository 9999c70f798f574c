/*
 * Callback pair for POST calls: a success result string or an error string.
 */
package com.bw.sinsimliberty.Class;

public interface VolleyCallback {
    void onSuccessResponse(String result);
    void onFailerResponse(String error);
}
