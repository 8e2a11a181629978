/*
 * Declares the callbacks through which a request reports generic events, failure with a code and
 * message, progress as a percent, and completion with its response.
 */
package com.quarinor.speaker.otaservice.upgrade.Interface;

import com.quarinor.speaker.otaservice.upgrade.Request;

public interface RequestListener {
    public void onReqEvent(int what, int arg1, int arg2, Object obj);

    public void onReqFailed(Request aRequest, int errorCode, String errorMsg);

    public void onReqProgress(Request aRequest, int aPercent);

    public void onReqComplete(Request aRequest, Object aResponse);
}
