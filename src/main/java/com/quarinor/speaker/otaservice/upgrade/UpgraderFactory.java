package com.quarinor.speaker.otaservice.upgrade;

import android.content.Context;

import com.quarinor.speaker.otaservice.upgrade.Interface.OtaUpgrader;

public class UpgraderFactory {
    private static final int UPGRADER_TYPE_DEFAULT = 0;

    /**
     * get the upgrader to handle the request
     *
     * @param context     Context
     * @param upgraderType int
     * @return Upgrader
     */
    public static OtaUpgrader getUpgrader(final Context context, final int upgraderType) {
        if (upgraderType == UPGRADER_TYPE_DEFAULT) {
            return new UpgraderManagerDefault(context);
        } else {
            return new UpgraderManagerDefault(context);
        }
    }
}
