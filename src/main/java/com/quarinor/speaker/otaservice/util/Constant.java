/*
 * Holds integer codes for upgrade types (factory reset, boot check, notify) and upgrade states
 * (preparing, downloading, upgrading, end). The two sets share the values 1 to 3, so a code means
 * nothing unless you know which set it comes from.
 */
package com.quarinor.speaker.otaservice.util;

/**
 * @brief OTA升级中，升级类型和升级状态的枚举类型定义
 */
public class Constant {
    /**
     * @brief 升级类型，外部接口中，标记升级类型参数用。1-恢复出厂设置；2－检查新版本，若是,则升级；3-通知可用的新版本
     */
    public static final int UPGRADE_TYPE_FACTORY           = 1;
    public static final int UPGRADE_TYPE_BOOTCHECK         = 2;
    public static final int UPGRADE_TYPE_NOTIFY            = 3;

    /**
     * @brief 升级状态，标记升级过程中的流程状态,端上不需要处理这个状态
     */
    public static final int UPGRADE_STATE_PREPARING  = 1;
    public static final int UPGRADE_STATE_DOWNLOADING  = 2;
    public static final int UPGRADE_STATE_UPGRADING    = 3;
    public static final int UPGRADE_STATE_END          = 4;
}
