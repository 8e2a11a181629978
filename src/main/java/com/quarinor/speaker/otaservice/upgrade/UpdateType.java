package com.quarinor.speaker.otaservice.upgrade;

/**
 * 升级类型描述
 * 根据后台下发的升级服务参数
 */

public enum UpdateType {
    UPDATE_TYPE_HTPP_NORMAL,            // 1. HTTP静态更新
    UPDATE_TYPE_MQTT_NORMAL,            // 2. MQTT静态更新
    UPDATE_TYPE_SILENT,                 // 3. 局部静默更新
    UPDATE_TYPE_FULL_COMPULSORY,        // 4. 全量强制更新
    UPDATE_TYPE_PART_COMPULSORY,        // 5. 局部强制更新
    UPDATE_TYPE_FACTORY,                // 6. 工厂测试更新
    UPDATE_TYPE_DEBUG,                  // 7. 接口升级测试
    UPDATE_TYPE_DEBUG1,                 // 8. 接口升级测试
    UPDATE_TYPE_OTHERS,                 // 9. 其他类型
}
