/*
 * Describes one firmware upgrade as a Request, adding an update type, a priority and an optional
 * start/end time window. Every constructor first calls super with REQ_UPDATE_NORMAL and the
 * firmware URL. It then lets initReqtypeAndPriority replace the request type and pick a default
 * priority from the update type. It stores any explicit priority or times, and calls setReqinfo
 * with the request itself last.
 */
package com.quarinor.speaker.otaservice.upgrade;

public class UpgradeRequest extends Request {
    /**
     * Priority
     */
    public enum Priority {
        /**
         * Only NORMAL and HIGH are ever chosen by initReqtypeAndPriority. LOW and IMMEDIATE appear
         * only through the priority constructors or setPriority.
         */
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    private UpdateType upgradeType;

    private Priority priority;
    /**
     * Both stay 0 when a constructor without a time window is used.
     */
    private long startTime;
    private long endTime;

    public UpgradeRequest(final UpdateType upgradeType, final String fwUrl) {
        super(ReqType.REQ_UPDATE_NORMAL, fwUrl);
        this.upgradeType = upgradeType;
        initReqtypeAndPriority(this, upgradeType);
        setReqinfo(this);
    }

    public UpgradeRequest(final UpdateType upgradeType, final String fwUrl,
        final long startTime, final long endTime) {
        super(ReqType.REQ_UPDATE_NORMAL, fwUrl);
        this.upgradeType = upgradeType;
        initReqtypeAndPriority(this, upgradeType);
        this.startTime = startTime;
        this.endTime = endTime;
        setReqinfo(this);
    }

    public UpgradeRequest(final UpdateType upgradeType, final String fwUrl, final Priority priority) {
        super(ReqType.REQ_UPDATE_NORMAL, fwUrl);
        this.upgradeType = upgradeType;
        initReqtypeAndPriority(this, this.upgradeType);
        // The caller's priority must be assigned after initReqtypeAndPriority, which always writes
        // a default. Swapping the two lines would lose the supplied value.
        this.priority = priority;
        setReqinfo(this);
    }

    public UpgradeRequest(final UpdateType upgradeType, final String fwUrl, final Priority priority,
        final long startTime, final long endTime) {
        super(ReqType.REQ_UPDATE_NORMAL, fwUrl);
        this.upgradeType = upgradeType;
        initReqtypeAndPriority(this, upgradeType);
        this.priority = priority;
        this.startTime = startTime;
        this.endTime = endTime;
        setReqinfo(this);
    }

    /**
     * OTHERS, DEBUG, DEBUG1 and FACTORY each map to their own request type. The HTTP/MQTT normal
     * and both compulsory types map to REQ_UPDATE_NORMAL. SILENT also maps to REQ_UPDATE_NORMAL
     * but with HIGH priority, and any other type falls back to REQ_UPDATE_NORMAL with NORMAL
     * priority. For example, a request parsed with update_type "0" ends up with REQ_UPDATE_NORMAL
     * and HIGH priority.
     */
    private void initReqtypeAndPriority(final UpgradeRequest request, final UpdateType updateType) {
        if (updateType == UpdateType.UPDATE_TYPE_OTHERS) {
            request.setReqType(ReqType.REQ_OTHERS);
            request.priority = Priority.NORMAL;
        } else if (updateType == UpdateType.UPDATE_TYPE_DEBUG) {
            request.setReqType(ReqType.REQ_UPDATE_DEBUG);
            request.priority = Priority.NORMAL;
        } else if (updateType == UpdateType.UPDATE_TYPE_DEBUG1) {
            request.setReqType(ReqType.REQ_UPDATE_DEBUG1);
            request.priority = Priority.NORMAL;
        } else if (updateType == UpdateType.UPDATE_TYPE_FACTORY) {
            request.setReqType(ReqType.REQ_UPDATE_FACTORY);
            request.priority = Priority.NORMAL;
        } else if (updateType == UpdateType.UPDATE_TYPE_HTPP_NORMAL
            || updateType == UpdateType.UPDATE_TYPE_MQTT_NORMAL
            || updateType == UpdateType.UPDATE_TYPE_FULL_COMPULSORY
            || updateType == UpdateType.UPDATE_TYPE_PART_COMPULSORY) {
            request.setReqType(ReqType.REQ_UPDATE_NORMAL);
            request.priority = Priority.NORMAL;
        } else if (updateType == UpdateType.UPDATE_TYPE_SILENT) {
            request.setReqType(ReqType.REQ_UPDATE_NORMAL);
            request.priority = Priority.HIGH;
        } else {
            request.setReqType(ReqType.REQ_UPDATE_NORMAL);
            request.priority = Priority.NORMAL;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final UpgradeRequest that = (UpgradeRequest) o;

        if (upgradeType != that.upgradeType) {
            return false;
        }

        return true;
    }

    public long getEndTime() {
        return endTime;
    }

    public Priority getPriority() {
        return priority;
    }

    public long getStartTime() {
        return startTime;
    }

    public UpdateType getUpgradeType() {
        return upgradeType;
    }

    public void setEndTime(final long endTime) {
        this.endTime = endTime;
    }

    public void setPriority(final Priority priority) {
        this.priority = priority;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    public void setUpgradeType(final UpdateType upgradeType) {
        this.upgradeType = upgradeType;
    }

    /*
     * 用于打印日志，只输出升级类型和版本
     */
    @Override
    public String toCommonString() {
        return "UpgradeRequest{"
            + "upgradeType=" + upgradeType + ",version=" + getFwVer()
            + '}';
    }

    /*
     * 用于打印日志，只输出升级类型
     */
    @Override
    public String toSimpleString() {
        return "UpgradeRequest{"
            + "upgradeType=" + upgradeType
            + '}';
    }

    @Override
    public String toString() {
        // Unlike the two shorter forms, this includes the Request fields and the priority and time
        // window, so it is the one used for the full parse log in UpdateUtil.
        return "UpgradeRequest{" + super.toString() + "upgradeType=" + upgradeType
            + ", priority=" + priority + ", startTime=" + startTime + ", endTime="
            + endTime + '}';
    }
}
