/*
 * Holds one OTA request: its ReqType, the firmware URL, version, size and MD5, a numeric state
 * from the STATE_ constants, a progress value, a bin path and two untyped payloads, mReqinfo and
 * mPriv. The constructors and the obtainRequest factories fill different subsets of these fields
 * and leave the rest null or 0; setters can change any field afterward. Equality and hashing use
 * only the type and the URL, so requests that differ in state or version still match in sets and
 * lookups.
 */
package com.quarinor.speaker.otaservice.upgrade;

/**
 * Request is a abstract OTA command requester.
 */
public class Request {

    public enum ReqType {
        REQ_UPDATE_CHECK,
        REQ_UPDATE_NORMAL,
        REQ_UPDATE_FACTORY,
        REQ_UPDATE_DEBUG,
        REQ_UPDATE_DEBUG1,
        REQ_UPDATE_MQTT_BIND,       //Use mqtt bind update if needed
        REQ_UPDATE_MQTT_UNBIND,   //Use mqtt cancel bind update if needed
        REQ_MQTT_DETC_ONLINE, //online check update
        REQ_OTHERS
    }

    /**
     * mState starts at 0, which is STATE_IDLE, because no constructor assigns it. The values run
     * from 0 to 9 and from 16 to 21.
     */
    public static final int STATE_IDLE = 0;

    public static final int STATE_DOWNLOAD = 1;

    public static final int STATE_CHECKING = 2;

    public static final int STATE_CACHED = 3;

    public static final int STATE_DOWNLOAD_SUCCESS = 4;

    public static final int STATE_DOWNLOAD_FAILED = 5;

    public static final int STATE_SUCCESS = 6;

    public static final int STATE_FAILED = 7;

    public static final int STATE_ABORTED = 8;

    public static final int STATE_CANCELED = 9;

    public static final int STATE_STARTED = 16;

    public static final int STATE_STOPPED = 17;

    public static final int STATE_POSTED = 18;

    public static final int STATE_UPDATING = 19;

    public static final int STATE_UPDATE_SUCCESS = 20;

    public static final int STATE_UPDATE_FAILED = 21;

    protected ReqType mReqType;
    protected int mState;
    protected String mFwUrl;
    protected String mFwVer; //fw version
    protected long mFileSize;
    protected String mFileMd5;
    protected String mBinPath;
    /**
     * progress is stored exactly as given; neither the setter nor any constructor bounds it.
     */
    protected int progress;

    /**
     * mReqinfo and mPriv are opaque to this class: they are carried and returned, but equals,
     * hashCode and every to-string method ignore them.
     */
    protected Object mReqinfo;
    protected Object mPriv;

    /**
     * Only the type is set; every other field stays null or 0 until a setter runs.
     */
    public Request(ReqType type) {
        mReqType = type;
    }

    public Request(ReqType type, String url) {
        mReqType = type;
        mFwUrl = url;
    }

    /**
     * Describes the full firmware image but carries no payload; the next constructor sets the same
     * fields and adds mReqinfo.
     */
    public Request(ReqType type, String url, String ver, long size, String md5) {
        mReqType = type;
        mFwUrl = url;
        mFwVer = ver;
        mFileSize = size;
        mFileMd5 = md5;
    }

    public Request(ReqType type, String url, String ver, long size, String md5, Object reqInfo) {
        mReqType = type;
        mFwUrl = url;
        mFwVer = ver;
        mFileSize = size;
        mFileMd5 = md5;
        mReqinfo = reqInfo;
    }

    public Request(ReqType type, Object reqInfo) {
        mReqType = type;
        mReqinfo = reqInfo;
    }

    public Request(ReqType type, String url, Object info) {
        mReqType = type;
        mFwUrl = url;
        mReqinfo = info;
    }

    /**
     * A literal null selects the (ReqType, String) constructor, because it is the most specific
     * overload, so mFwUrl is set to null and mReqinfo stays null.
     */
    public static Request obtainRequest(ReqType type) {
        return new Request(type, null);
    }

    public static Request obtainRequest(ReqType type, Object info) {
        return new Request(type, info);
    }

    public static Request obtainRequest(ReqType type, String url, Object info) {
        return new Request(type, url, info);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because getClass is compared, a subclass instance never equals a plain Request, even
        // when the type and URL are the same.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Request request = (Request) o;

        if (mReqType != request.mReqType) {
            return false;
        }
        // Two null URLs are equal.
        return mFwUrl != null ? mFwUrl.equals(request.mFwUrl) : request.mFwUrl == null;

    }

    public String getBinPath() {
        return mBinPath;
    }

    public String getFileMd5() {
        return mFileMd5;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getFwUrl() {
        return mFwUrl;
    }

    public String getFwVer() { return mFwVer; }

    public Object getPriv() {
        return mPriv;
    }

    public int getProgress() {
        return progress;
    }

    public ReqType getReqType() {
        return mReqType;
    }

    public Object getReqinfo() {
        return mReqinfo;
    }

    public int getState() {
        return mState;
    }

    @Override
    public int hashCode() {
        // Same fields as equals, combined as 31 * typeHash + urlHash; a null URL counts as 0 and a
        // null type throws here.
        int result = mReqType.hashCode();
        result = 31 * result + (mFwUrl != null ? mFwUrl.hashCode() : 0);
        return result;
    }

    public void setBinPath(String binPath) {
        mBinPath = binPath;
    }

    public void setFileMd5(String md5) {
        mFileMd5 = md5;
    }

    public void setFileSize(long size) {
        mFileSize = size;
    }

    public void setFwUrl(String url) {
        mFwUrl = url;
    }

    public void setFwVer(String ver) { mFwVer = ver; }
    public void setPriv(Object priv) {
        mPriv = priv;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setReqType(ReqType reqType) {
        mReqType = reqType;
    }

    public void setReqinfo(Object reqinfo) {
        mReqinfo = reqinfo;
    }

    public void setState(int state) {
        mState = state;
    }

    /**
     * Shows only the type and version, for example
     * Request{mReqType=REQ_UPDATE_NORMAL,version='1.1'}; a null version prints as null.
     */
    public String toCommonString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Request{");
        sb.append("mReqType=").append(mReqType);
        sb.append(",version='").append(mFwVer).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Shows the type alone, for logs that need no firmware details.
     */
    public String toSimpleString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Request{");
        sb.append("mReqType=").append(mReqType);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Includes the URL, MD5 and path, but leaves out progress, mReqinfo and mPriv.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Request{");
        sb.append("mReqType=").append(mReqType);
        sb.append(", mState=").append(mState);
        sb.append(", mFwUrl='").append(mFwUrl).append('\'');
        sb.append(", mFwVer='").append(mFwVer).append('\'');
        sb.append(", mFileSize=").append(mFileSize);
        sb.append(", mFileMd5='").append(mFileMd5).append('\'');
        sb.append(", mBinPath='").append(mBinPath).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
