/*
 * Runs OTA update requests on one background handler thread: the public methods only post
 * messages, and the handler checks each new request against the pending ones, then either sends a
 * JSON update-check POST or starts a file download through xUtils. Accepted requests are kept in
 * mRequests, together with their listener and the cancel handle that the dispatch returns. The
 * network callbacks set the request's state, tell its listener, and remove the entry when it
 * succeeds or fails. mRequests is shared by the handler thread and those callbacks, so each access
 * to it is made under its lock. After recycle() quits the thread, no further message is processed.
 */
package com.quarinor.speaker.otaservice.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.quarinor.speaker.otaservice.logger.Impl.LoggerFX;
import com.quarinor.speaker.otaservice.upgrade.Interface.OtaUpgrader;
import com.quarinor.speaker.otaservice.upgrade.Interface.RequestListener;
import com.quarinor.speaker.otaservice.upgrade.Request.ReqType;
import com.quarinor.speaker.otaservice.upgrade.UpgradeRequest.Priority;
import com.quarinor.speaker.otaservice.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CacheCallback;
import org.xutils.common.Callback.Cancelable;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.ProgressCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class UpgraderManagerDefault implements OtaUpgrader {

    private static final String TAG = "SysOTAService";

    /**
     * First-stage message for every posted request. The codes from 1001 to 1006 are the
     * second-stage dispatch messages that MSG_NEW_REQ re-posts by request type.
     */
    private static final int MSG_NEW_REQ = 1000;

    private static final int MSG_NEW_UPGRADER_REQ = 1001;

    private static final int MSG_NEW_CHECK_UPDATE = 1002;

    private static final int MSG_NEW_FACTORY_UPDATE = 1003;

    private static final int MSG_NEW_DEBUG_UPDATE = 1004;

    private static final int MSG_NEW_OTHERS_UPDATE = 1005;

    private static final int MSG_NEW_DEBUG1_UPDATE = 1006;

    /**
     * Control messages. Each carries no request, except MSG_CANCEL_REQ, whose obj is the
     * LocalReqInfo to cancel.
     */
    private static final int MSG_CANCEL_ALL_REQ = 1100;

    private static final int MSG_STOP_ALL_REQ = 1101;

    private static final int MSG_START_ALL_REQ = 1102;

    private static final int MSG_CANCEL_REQ = 1104;

    private static final int MSG_CFG_CHANGED = 1200;

    private static final int MSG_NOTICY_USER = 2000;

    /**
     * Compared with the "status" field inside the JSON body of a check response, not with the HTTP
     * status line.
     */
    private static final int LOCAL_HTTP_OK = 200;

    private static final boolean DEBUG = true;

    /**
     * Receives the string body of an update-check POST and turns it into the UpgradeRequest that
     * is stored as the request's reqinfo.
     */
    class LocalCacheCallback implements CacheCallback<String> {

        private LocalReqInfo reqInfo;

        public LocalCacheCallback(LocalReqInfo req) {
            this.reqInfo = req;
        }

        @Override
        public boolean onCache(String result) {
            return false;
        }

        @Override
        public void onCancelled(CancelledException cex) {
            LoggerFX.d(TAG, "onCancelled req:" + reqInfo.req.toSimpleString() + ",e=" + cex);
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            LoggerFX.d(TAG, "onError req:" + reqInfo.req.toSimpleString() + ",Throwable:" + ex + ",b=" + isOnCallback);
            // The same lock is held while the handler thread iterates mRequests, so removal here
            // cannot race the duplicate scan or the cancel loops. The failure is reported with
            // code 0 and a null detail.
            synchronized (UpgraderManagerDefault.this.mRequests) {
                // The check failed, so any earlier parse result is cleared and the listener sees
                // no reqinfo.
                reqInfo.req.setReqinfo(null);
                reqInfo.req.setState(Request.STATE_FAILED);
                reqInfo.li.onReqFailed(reqInfo.req, 0, null);
                if (UpgraderManagerDefault.this.mRequests.contains(reqInfo)) {
                    UpgraderManagerDefault.this.mRequests.remove(reqInfo);
                }
            }
        }

        @Override
        public void onFinished() {
            LoggerFX.d(TAG, "onFinished req:" + reqInfo.req.toSimpleString());
        }

        @Override
        public void onSuccess(String result) {
            LoggerFX.d(TAG, "onSuccess Str:" + result);

            // The status check only logs. A non-200 status or unparsable JSON still reaches the
            // parse below and still ends in STATE_SUCCESS.
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.getInt("status");
                if (status == LOCAL_HTTP_OK) {
                    LoggerFX.d(TAG, "http OK: " + status);
                } else {
                    LoggerFX.d(TAG, "http error: " + status);
                }
            } catch (JSONException e) {
                LoggerFX.e(TAG, "onSuccess: error,e=" + e.toString());
            }

            UpgradeRequest rs = UpdateUtil.parseCheckResponse(result);

            if (rs != null) {
                LoggerFX.e(TAG, "onSuccess,request:" + rs);
            } else {
                LoggerFX.d(TAG, "onSuccess Str:" + result);
            }
            synchronized (UpgraderManagerDefault.this.mRequests) {
                // rs may be null when the response can't be parsed. Listeners must check reqinfo
                // rather than rely on STATE_SUCCESS alone.
                reqInfo.req.setReqinfo(rs);
                reqInfo.req.setState(Request.STATE_SUCCESS);
                reqInfo.li.onReqComplete(reqInfo.req, null);
                // The entry may already be gone if a cancel message removed it first, so removal
                // is made conditional.
                if (UpgraderManagerDefault.this.mRequests.contains(reqInfo)) {
                    UpgraderManagerDefault.this.mRequests.remove(reqInfo);
                }
            }
        }

    }

    /**
     * Progress callback for one GET download to the request's bin path. It moves the request
     * through STARTED, DOWNLOAD and then SUCCESS or FAILED.
     */
    class LocalFileCallback implements ProgressCallback<File> {

        private LocalReqInfo reqInfo;

        /**
         * Last percentage reported to the listener, kept as a float so that fractional progress
         * builds up between reports.
         */
        private float progress = 0;

        public LocalFileCallback(LocalReqInfo req) {
            this.reqInfo = req;
            progress = 0;
        }

        @Override
        public void onCancelled(CancelledException cex) {
            LoggerFX.d(TAG, "onCancelled:req=" + reqInfo.req.toSimpleString());
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            LoggerFX.d(TAG, "onError:throwable=" + ex + ",b=" + isOnCallback + ",req=" + reqInfo.req.toSimpleString());
            synchronized (UpgraderManagerDefault.this.mRequests) {
                reqInfo.req.setState(Request.STATE_FAILED);
                reqInfo.li.onReqFailed(reqInfo.req, 0, null);
                if (UpgraderManagerDefault.this.mRequests.contains(reqInfo)) {
                    UpgraderManagerDefault.this.mRequests.remove(reqInfo);
                }
            }
        }

        @Override
        public void onFinished() {
            LoggerFX.d(TAG, "onFinished:req=" + reqInfo.req.toSimpleString());
        }

        /**
         * total is the total size and current the bytes loaded so far.
         */
        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            // report progress only when it advanced by at least one percent
            float p = current * 100.0F / total;
            // Example: total 2000 and current 30 give p=1.5, which is reported as 1. Then current
            // 40 gives 2.0, only 0.5 past the last report, so it is skipped. Then current 50 gives
            // 2.5, which is reported as 2.
            if (p - progress >= 1) {
                progress = p;
                synchronized (UpgraderManagerDefault.this.mRequests) {
                    // Each report moves the state to STATE_DOWNLOAD, so listeners see STARTED,
                    // then DOWNLOAD several times, then the final state.
                    reqInfo.req.setState(Request.STATE_DOWNLOAD);
                    reqInfo.li.onReqProgress(reqInfo.req, (int) progress);
                }
            }
        }

        @Override
        public void onStarted() {
            LoggerFX.d(TAG, "onStarted req:" + reqInfo.req.toSimpleString());

            synchronized (UpgraderManagerDefault.this.mRequests) {
                reqInfo.req.setState(Request.STATE_STARTED);
                reqInfo.li.onReqEvent(Request.STATE_STARTED, 0, 0, reqInfo.req);
            }
        }

        @Override
        public void onSuccess(File result) {
            LoggerFX.d(TAG, "onSuccess:file=" + result.getAbsolutePath() + ",req=" + reqInfo.req.toSimpleString());
            // Unlike the check path, reqinfo is left as it is. The listener locates the file
            // through the request's own bin path.
            synchronized (UpgraderManagerDefault.this.mRequests) {
                reqInfo.req.setState(Request.STATE_SUCCESS);
                reqInfo.li.onReqComplete(reqInfo.req, null);
                if (UpgraderManagerDefault.this.mRequests.contains(reqInfo)) {
                    UpgraderManagerDefault.this.mRequests.remove(reqInfo);
                }
            }
        }

        @Override
        public void onWaiting() {
            LoggerFX.d(TAG, "onWaiting:req=" + reqInfo.req.toSimpleString());
        }
    }

    /**
     * Ties a Request to its listener and its network handle. equals is not overridden, so
     * mRequests.contains and remove match by identity, not by Request.equals.
     */
    class LocalReqInfo {
        public LocalReqInfo(Request req, RequestListener li) {
            this.req = req;
            this.li = li;
        }

        public RequestListener li;

        public Request req;

        /**
         * Null until a dispatch case stores the handle that xUtils returns. restartAll replaces it
         * with the new download's handle.
         */
        public Cancelable cancel;
    }

    /**
     * Bound to the "Upgrader" thread's looper, so messages run one at a time in posting order, and
     * two requests are never screened at once.
     */
    final class WorkHandler extends Handler {

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            // First stage: decide whether the request is accepted, then re-post it as a
            // type-specific message. A rejected request gets STATE_ABORTED and never enters mRequests.
            case MSG_NEW_REQ:
                boolean requestNew = true;
                LocalReqInfo reqInfo = (LocalReqInfo)msg.obj;
                Request request = reqInfo.req;
                LoggerFX.e(TAG, "MSG_NEW_REQ request " + request.toSimpleString());

                // The type is read once here and later picks the second-stage message code.
                ReqType rqType = request.getReqType();

                synchronized (UpgraderManagerDefault.this.mRequests) {
                    for (LocalReqInfo e : mRequests) {
                        if (e.req.equals(request)) {
                            LoggerFX.e(TAG, "request " + request.toString() + " already in work,ignore");
                            break;
                        }
                    }
                }
                // Scans every accepted entry. requestNew stays true only if no entry blocks the
                // request.
                synchronized (UpgraderManagerDefault.this.mRequests) {
                    for (Iterator<LocalReqInfo> it = UpgraderManagerDefault.this.mRequests.iterator(); it.hasNext();) {
                        LocalReqInfo r = it.next();
                        Request req = r.req;
                        // An entry of another type blocks the new request only through the URL
                        // check below. An entry of the same type, other than REQ_UPDATE_NORMAL,
                        // blocks it outright.
                        if (req.getReqType().equals(request.getReqType())) {
                            if (req.getReqType() != Request.ReqType.REQ_UPDATE_NORMAL) {
                                LoggerFX.e(TAG, "ignore Req:" + request.toCommonString() + ",duplicate to " + req.toCommonString());
                                requestNew = false;
                                break;
                            }
                            // For normal updates, both requests' reqinfo are cast to
                            // UpgradeRequest to compare priorities, so a normal request must carry
                            // a non-null UpgradeRequest there.
                            UpgradeRequest req1 = (UpgradeRequest)request.getReqinfo();
                            UpgradeRequest req2 = (UpgradeRequest)req.getReqinfo();
                            Priority p1 = req1.getPriority();
                            Priority p2 = req2.getPriority();

                            boolean newCome = SystemUtil.isVersionNew(request.getFwVer(), req.getFwVer());
                            // The new normal request is ignored if it shares the URL or version
                            // string, is not judged newer by SystemUtil.isVersionNew(new,
                            // existing), or has a priority no higher than the existing one.
                            if (req.getFwUrl().equals(request.getFwUrl()) || req.getFwVer().equals(request.getFwVer()) || !newCome || p1.compareTo(p2) <= 0) {
                                LoggerFX.e(TAG, "ignore Req:" + request.toCommonString() + ",duplicate to " + req.toCommonString());
                                requestNew = false;
                                break;
                            }

                            // Reaching here means p1 > p2 already holds, so the older entry is
                            // always replaced. The loop goes on, so each older normal entry that
                            // this request beats is removed.
                            if (p1.compareTo(p2) > 0) {
                                // The replaced download, if it was dispatched, is aborted and
                                // reported with STATE_CANCELED before removal, so its listener learns why
                                // it stopped.
                                if (r.cancel != null) {
                                    r.cancel.cancel();
                                }
                                r.li.onReqEvent(Request.STATE_CANCELED, 0, 0, r.req);
                                it.remove();
                                LoggerFX.e(TAG, "cancel Req:" + r.req.toCommonString());
                            }
                        }
                        // This also runs for entries of other types, so two requests for the same
                        // firmware URL never coexist, whatever their types.
                        if (req.getFwUrl().equals(request.getFwUrl())) {
                            LoggerFX.e(TAG, "ignore Req:" + request.toCommonString() + ",duplicate to " + req.toCommonString());
                            requestNew = false;
                            break;
                        }
                    }
                }
                if (requestNew) {
                    // The entry is added before the dispatch message is sent, so later MSG_NEW_REQ
                    // scans and cancelReqeust already see it while the dispatch waits in the
                    // queue.
                    synchronized (mRequests) {
                        mRequests.add(reqInfo);
                    }
                    // The dispatch is queued behind any messages already waiting, instead of
                    // running inline, so a later request or cancel can act on this entry first.
                    if (rqType == ReqType.REQ_UPDATE_CHECK) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_CHECK_UPDATE, reqInfo));
                    } else if (rqType == ReqType.REQ_UPDATE_NORMAL) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_UPGRADER_REQ, reqInfo));
                    } else if (rqType == ReqType.REQ_UPDATE_FACTORY) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_FACTORY_UPDATE, reqInfo));
                    } else if (rqType == ReqType.REQ_UPDATE_DEBUG) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_DEBUG_UPDATE, reqInfo));
                    } else if (rqType == ReqType.REQ_UPDATE_DEBUG1) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_DEBUG1_UPDATE, reqInfo));
                    } else {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_OTHERS_UPDATE, reqInfo));
                    }
                } else {
                    // Only rejected requests get STATE_ABORTED. Their entry is never stored, so no
                    // later cancel will reach them.
                    reqInfo.li.onReqEvent(Request.STATE_ABORTED, 0, 0, reqInfo.req);
                }
                break;

            case MSG_NEW_UPGRADER_REQ:
                reqInfo = (LocalReqInfo)msg.obj;
                request = reqInfo.req;
                // A request replaced before this dispatch ran is not started.
                synchronized (UpgraderManagerDefault.this.mRequests) {
                    if (!UpgraderManagerDefault.this.mRequests.contains(reqInfo)) {
                        break;
                    }
                }
                Cancelable cc = null;
                UpgradeRequest upgradeRequest = null;
                // A normal request may be an UpgradeRequest itself, or may carry one in reqinfo.
                // In both cases its type decides whether a download starts.
                if (request instanceof UpgradeRequest) {
                    upgradeRequest = (UpgradeRequest)request;
                } else {
                    upgradeRequest = (UpgradeRequest)request.getReqinfo();
                }

                UpdateType tp = upgradeRequest.getUpgradeType();
                // Only these five update types start a download. For any other type, the entry
                // stays in mRequests with a null handle and no event, and cancel-all or stop-all
                // later drops it without notice.
                if (tp == UpdateType.UPDATE_TYPE_HTPP_NORMAL || tp == UpdateType.UPDATE_TYPE_MQTT_NORMAL || tp == UpdateType.UPDATE_TYPE_FULL_COMPULSORY
                        || tp == UpdateType.UPDATE_TYPE_PART_COMPULSORY || tp == UpdateType.UPDATE_TYPE_SILENT) {
                    // The download uses the UpgradeRequest's URL and bin path, which may be a
                    // different object from the Request that the listener sees.
                    cc = downLoadFile(upgradeRequest, new LocalFileCallback(reqInfo));
                    synchronized (UpgraderManagerDefault.this.mRequests) {
                        reqInfo.cancel = cc;
                        // STATE_POSTED is set after downLoadFile returns, so it follows the handle
                        // being stored.
                        request.setState(Request.STATE_POSTED);
                        reqInfo.li.onReqEvent(Request.STATE_POSTED, 0, 0, request);
                    }
                }

                break;

            case MSG_NEW_CHECK_UPDATE:
                LocalReqInfo reqInfo2 = (LocalReqInfo)msg.obj;
                request = reqInfo2.req;
                // checkUpdate returns null if the POST threw. The entry is still marked posted but has
                // no handle to cancel.
                cc = checkUpdate(request, new LocalCacheCallback(reqInfo2));
                synchronized (UpgraderManagerDefault.this.mRequests) {
                    reqInfo2.cancel = cc;
                    request.setState(Request.STATE_POSTED);
                    reqInfo2.li.onReqEvent(Request.STATE_POSTED, 0, 0, request);
                }
                break;

            // The factory, debug and debug1 cases download the UpgradeRequest held in reqinfo.
            // Unlike the normal case, they neither filter by update type nor re-check that the
            // entry is still in mRequests.
            case MSG_NEW_FACTORY_UPDATE:
                LocalReqInfo reqInfo3 = (LocalReqInfo)msg.obj;
                request = reqInfo3.req;
                UpgradeRequest oreq3 = (UpgradeRequest)request.getReqinfo();
                Cancelable cancel3 = downLoadFile(oreq3, new LocalFileCallback(reqInfo3));
                synchronized (UpgraderManagerDefault.this.mRequests) {
                    reqInfo3.cancel = cancel3;
                    request.setState(Request.STATE_POSTED);
                    reqInfo3.li.onReqEvent(Request.STATE_POSTED, 0, 0, request);
                }
                break;

            case MSG_NEW_DEBUG_UPDATE:
                LocalReqInfo reqInfo4 = (LocalReqInfo)msg.obj;
                request = reqInfo4.req;
                UpgradeRequest oreq4 = (UpgradeRequest)request.getReqinfo();
                Cancelable cancel4 = downLoadFile(oreq4, new LocalFileCallback(reqInfo4));
                synchronized (UpgraderManagerDefault.this.mRequests) {
                    reqInfo4.cancel = cancel4;
                    request.setState(Request.STATE_POSTED);
                    reqInfo4.li.onReqEvent(Request.STATE_POSTED, 0, 0, request);
                }
                break;

            case MSG_NEW_DEBUG1_UPDATE:
                LocalReqInfo reqInfo5 = (LocalReqInfo)msg.obj;
                request = reqInfo5.req;
                UpgradeRequest oreq5 = (UpgradeRequest)request.getReqinfo();
                Cancelable cancel5 = downLoadFile(oreq5, new LocalFileCallback(reqInfo5));
                synchronized (UpgraderManagerDefault.this.mRequests) {
                    reqInfo5.cancel = cancel5;
                    request.setState(Request.STATE_POSTED);
                    reqInfo5.li.onReqEvent(Request.STATE_POSTED, 0, 0, request);
                }
                break;

            // Afterwards mRequests is always empty. STATE_CANCELED goes only to entries that have a
            // handle and are not aborted, idle or canceled; the rest are dropped without notice.
            case MSG_CANCEL_ALL_REQ:
                synchronized (UpgraderManagerDefault.this.mRequests) {
                    for (Iterator<LocalReqInfo> it = UpgraderManagerDefault.this.mRequests.iterator(); it.hasNext();) {
                        LocalReqInfo e = it.next();
                        Request req2 = e.req;
                        // An entry with a null handle is removed here even if its state is active,
                        // because there is nothing to cancel.
                        if (req2.getState() == Request.STATE_ABORTED || req2.getState() == Request.STATE_IDLE || req2.getState() == Request.STATE_CANCELED || e.cancel == null) {
                            it.remove();
                        } else {
                            e.cancel.cancel();
                            req2.setState(Request.STATE_CANCELED);
                            e.li.onReqEvent(Request.STATE_CANCELED, 0, 0, e.req);
                            it.remove();
                        }
                    }
                }
                break;

            // Unlike cancel-all, this keeps the stopped entries (STATE_STOPPED) in the list so
            // restartAll can start them again. Aborted or idle entries, or without a handle, are
            // dropped.
            case MSG_STOP_ALL_REQ:
                synchronized (UpgraderManagerDefault.this.mRequests) {
                    for (Iterator<LocalReqInfo> it = UpgraderManagerDefault.this.mRequests.iterator(); it.hasNext();) {
                        LocalReqInfo e = it.next();
                        Request req2 = e.req;
                        // Canceled entries are not in this drop list, so a canceled entry that
                        // still has a handle is cancelled again and marked STATE_STOPPED.
                        if (req2.getState() == Request.STATE_ABORTED || req2.getState() == Request.STATE_IDLE || e.cancel == null) {
                            it.remove();
                        } else {
                            e.cancel.cancel();
                            req2.setState(Request.STATE_STOPPED);
                            e.li.onReqEvent(Request.STATE_STOPPED, 0, 0, e.req);
                        }
                    }
                }
                break;

            // After stopAll, the surviving entries are STATE_STOPPED with their old handle, so
            // they pass this filter and download again.
            case MSG_START_ALL_REQ:
                synchronized (UpgraderManagerDefault.this.mRequests) {
                    for (Iterator<LocalReqInfo> it = UpgraderManagerDefault.this.mRequests.iterator(); it.hasNext();) {
                        LocalReqInfo e = it.next();
                        Request req2 = e.req;
                        // The filter tests only the state and the handle, so entries still posted
                        // or downloading also get a second, fresh download and a new handle.
                        if (req2.getState() == Request.STATE_ABORTED || req2.getState() == Request.STATE_IDLE || req2.getState() == Request.STATE_CANCELED || e.cancel == null) {
                            it.remove();
                        } else {
                            // Restarts from the Request's own URL and bin path as a GET download,
                            // whatever type the request had. Canceled entries are not restarted
                            // but removed.
                            e.cancel = downLoadFile(req2, new LocalFileCallback(e));
                            req2.setState(Request.STATE_POSTED);
                            e.li.onReqEvent(Request.STATE_POSTED, 0, 0, e.req);
                        }
                    }
                }
                break;

            case MSG_CANCEL_REQ:
                LocalReqInfo reqInfo6 = (LocalReqInfo)msg.obj;
                synchronized (UpgraderManagerDefault.this.mRequests) {
                    // The handle is null if cancellation arrives before the dispatch message ran.
                    // STATE_CANCELED and removal still happen.
                    if (reqInfo6.cancel != null) {
                        reqInfo6.cancel.cancel();
                    }
                    reqInfo6.req.setState(Request.STATE_CANCELED);
                    reqInfo6.li.onReqEvent(Request.STATE_CANCELED, 0, 0, reqInfo6.req);
                    // The removal matches by identity, so only this entry is removed, even if
                    // another entry holds an equal Request.
                    UpgraderManagerDefault.this.mRequests.remove(reqInfo6);
                }
                break;

            case MSG_CFG_CHANGED:
                break;

            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    private Handler mHandler = null;

    private HandlerThread mUpgraderThread = null;

    /**
     * Every read or write goes through synchronized on this list, because the xUtils callbacks
     * touch it too.
     */
    private ArrayList<LocalReqInfo> mRequests = null;

    private Context mContext = null;

    /**
     * Used only as the list's initial capacity. More entries can be added, and nothing here limits
     * the number of requests.
     */
    private static final int MAX_REQUEST_COUNT = 2;

    /**
     * The thread is started before the handler is built, because getLooper() needs a running
     * HandlerThread, and every WorkHandler message then runs on it.
     */
    public UpgraderManagerDefault(Context context) {
        this.mContext = context;
        mUpgraderThread = new HandlerThread("Upgrader");
        mUpgraderThread.start();
        mHandler = new WorkHandler(mUpgraderThread.getLooper());
        mRequests = new ArrayList<LocalReqInfo>(MAX_REQUEST_COUNT);
    }

    /**
     * Exceptions thrown while posting are caught and logged here, and null is returned in their
     * place, so the caller stores a null handle.
     */
    private Cancelable checkUpdate(Request request, LocalCacheCallback cbk) {
        RequestParams param = getCheckParam(request.getFwUrl());
        Cancelable ccb = null;
        try {
            ccb = x.http().post(param, cbk);
        } catch (Exception e) {
            LoggerFX.e(TAG, "checkUpdate: error,e=" + e.toString());
        }
        return ccb;
    }

    /**
     * Plain GET that saves to the request's bin path. Unlike checkUpdate, it does not catch
     * exceptions, so one thrown here reaches handleMessage.
     */
    private Cancelable downLoadFile(Request request, LocalFileCallback cbk) {
        RequestParams params = new RequestParams(request.getFwUrl());
        params.setSaveFilePath(request.getBinPath());
        return x.http().get(params, cbk);
    }

    /**
     * Builds the check body as a JSON object with keys hardware_version, rom_version, device_type,
     * model and device_mac. If a put fails, the body keeps the keys added before the failure.
     */
    private RequestParams getCheckParam(String url) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hardware_version", SystemUtil.getHwVersion());
            jsonObject.put("rom_version", SystemUtil.getRomVersion());
            jsonObject.put("device_type", SystemUtil.getDeviceType());
            jsonObject.put("model", SystemUtil.getDeviceMode());
            jsonObject.put("device_mac", SystemUtil.getMacAddr());
        } catch (JSONException e) {
            LoggerFX.e(TAG, "getCheckParam: error,e=" + e.toString());
        }
        RequestParams params = new RequestParams(url);
        // Sends the object as a JSON content body, not as form fields.
        params.setAsJsonContent(true);
        params.setBodyContent(jsonObject.toString());
        LoggerFX.d(TAG, "CheckUpdate param: url:" + url + ",body={" + jsonObject.toString() + "}");
        return params;
    }

    @Override
    public void cancelAllReqeust() {
        // Asynchronous: requests already queued are screened and dispatched before the cancel
        // runs.
        mHandler.sendEmptyMessage(MSG_CANCEL_ALL_REQ);
    }

    @Override
    public void cancelReqeust(Request req) {
        // Matches with Request.equals and posts one cancel per matching entry. A request still
        // waiting for its MSG_NEW_REQ is not in the list yet, so it is not cancelled.
        synchronized (mRequests) {
            for (LocalReqInfo e : mRequests) {
                if (e.req.equals(req)) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CANCEL_REQ, e));
                }
            }
        }
    }

    @Override
    public void postReqeust(Request req, RequestListener li) {
        // Returns at once. The listener later gets STATE_ABORTED if the request is rejected, or
        // STATE_POSTED once it is dispatched.
        LocalReqInfo reqInfo = new LocalReqInfo(req, li);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_REQ, reqInfo));
    }

    @Override
    public void recycle() {
        if (mUpgraderThread != null) {
            // Looper.quit discards pending messages, and messages sent afterwards are not handled,
            // so queued requests and cancels never run.
            mUpgraderThread.getLooper().quit();
        }
    }

    @Override
    public void restartAll() {
        // Asynchronous as well: restarts each surviving entry that holds a handle, as described in
        // MSG_START_ALL_REQ.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_ALL_REQ));
    }

    @Override
    public void stopAll() {
        // Stopped entries stay in mRequests with STATE_STOPPED, so restartAll can pick them up
        // again.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_ALL_REQ));
    }
}
