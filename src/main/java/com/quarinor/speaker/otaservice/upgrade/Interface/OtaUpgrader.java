/*
 * Declares the contract for posting a Request with a RequestListener, cancelling one or all
 * requests, stopping, restarting and releasing.
 */
package com.quarinor.speaker.otaservice.upgrade.Interface;

import com.quarinor.speaker.otaservice.upgrade.Request;

public interface OtaUpgrader {
    public void postReqeust(Request aRequest, RequestListener aListener);

    public void cancelReqeust(Request aRequest);

    public void cancelAllReqeust();

    public void stopAll();

    public void restartAll();

    public void recycle();
}
