/*
 * Reads device identity and version data from system properties and sysfs. It also decides whether
 * an update fits in free storage and whether a version is newer. isSpaceEnoughForUpdate takes the
 * KiB figure for the target file's directory from FileUtil.getAvailableSpace. isVersionNew
 * compares only the fourth dot-separated field of two version strings.
 */
package com.quarinor.speaker.otaservice.util;

import android.os.SystemProperties;
import android.text.TextUtils;

import com.quarinor.speaker.otaservice.logger.Impl.LoggerFX;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * @brief 平台信息相关类
 */

public class SystemUtil {
    /**
     * Matches "1.0.", then 1 to 4 digits, then exactly 4 digits. The dots are unescaped, so they
     * match any character.
     */
    private static final String VER_REGEX = "1.0.([0-9]{1,4}).([0-9]{4})";

    public SystemUtil() {
    }

    /**
     * @brief 获取 hw版本
     */
    public static String getHwVersion() {
        String ret = SystemProperties.get("ro.build.fxhwmodel", "V3.0.0");

        if ((ret == null) || ret.equals("")) {
            ret = "V3.0.0";
        }

        return ret;
    }

    /**
     * @brief 获取软件的版本
     * 版本号包括四位：主版本号.子版本号.Build号.Build时间
     */
    public static String getRomVersion() {
        String ret = SystemProperties.get("ro.build.version.incremental");

        if ((ret == null) || ret.equals("")) {
            ret = "00";
        }

        ret = "1.0.0." + ret;

        return ret;
    }

    /**
     *@brief 获取mac地址
     */
    public static String getMacAddr() {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
            String line = "";
            String strMAC = "";

            // Returns the first non-blank line, trimmed, or "" when the file holds no such line.
            do {
                line = reader.readLine();

                if (!TextUtils.isEmpty(line)) {
                    strMAC = line.trim();
                    break;
                }
            } while (line != null);

            return strMAC;

        } catch (IOException ex) {
            LoggerFX.e("SysOTAService", "getMacAddr: error,e=" + ex.toString());
            return "";
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                LoggerFX.e("SysOTAService", "getMacAddr: error,e=" + ex.toString());
            }
        }
    }

    public static String getDeviceId() {
        String ret = SystemProperties.get("ro.deviceid");

        if (ret == null) {
            ret = "";
        }

        return ret;
    }

    public static String getDeviceType() {
        return "quarinor_echo";
    }

    public static String getDeviceMode() {
        return "R1";
    }

    /**
     * @brief 判断剩余空间是否够用
     * @param path 检测空间的路径
     * @param aUpGradeSize 划分空间大小
     * @return 够用的话返回true，否则false
     */
    public static boolean isSpaceEnoughForUpdate(String path, long aUpGradeSize) {
        long applySpace = 0;
        long availableSpace = 0;
        // Asks for 20% more than the package size. For example, 10,485,760 bytes needs 1.2 ×
        // 10,485,760 / 1024 = 12288 KiB; the product is computed in float.
        float rk = 1.2f;

        if ((path == null) || (aUpGradeSize == 0)) {
            return false;
        }

        // 判断path所在文件夹的剩余空间
        File pathFile = new File(path);
        // A path without a parent yields null, so getAvailableSpace returns 0 and only a request
        // rounding to 0 KiB can pass.
        String pathString = pathFile.getParent();

        availableSpace = FileUtil.getAvailableSpace(pathString);
        // KB
        applySpace = (long) (rk * aUpGradeSize / 1024);

        if (availableSpace >= applySpace) {
            return true;
        } else {
            // The logged request is in bytes while the available figure is in KiB.
            LoggerFX.e("SysOTAService", "isSpaceEnoughForUpdate:" + "available=" + availableSpace + ",while request=" + (long) (rk * aUpGradeSize));
            return false;
        }
    }

    /**
     *@brief 比较当前版本与升级包中版本
     *@param nowVersion 当前版本
     *@param preVersion 待比较版本
     */
    public static boolean isVersionNew(String nowVersion, String preVersion) {
        int now,
            pre;

        if ((nowVersion == null) || (preVersion == null) || nowVersion.equals("") || preVersion.equals("")) {
            LoggerFX.d("SysOTAService", "isVersionNew bad prarmeter,now=" + nowVersion + ",pre=" + preVersion);
            return false;
        }

        // Only one string has to match. If the other has fewer than four fields, the index below
        // throws and the result is false.
        if (nowVersion.matches(VER_REGEX) || preVersion.matches(VER_REGEX)) {
            String[] nowSplit = nowVersion.split("\\.");
            String[] preSplit = preVersion.split("\\.");
            // 只比较版本号中的build number

            try {
                // Field index 3 is compared numerically. For example, now "1.0.0.1235" against pre
                // "1.0.0.1234" gives true, and equal values give false.
                now = Integer.valueOf(nowSplit[3]);
                pre = Integer.valueOf(preSplit[3]);
            } catch (Exception e) {
                LoggerFX.d("SysOTAService", "isVersionNew error: e=" + e.toString());
                return false;
            }

            if ((now > pre)) {
                return true;
            }

            LoggerFX.d("SysOTAService", "isVersionNew nowInt=" + now + ",preint=" + pre);
            return false;
        } else {
            LoggerFX.d("SysOTAService", "isVersionNew bad version format");
        }

        return false;
    }
}
