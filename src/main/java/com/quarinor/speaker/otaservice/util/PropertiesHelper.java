/*
 * Reads and updates key=value files through java.util.Properties. readProperties logs every entry,
 * and readValue returns one value or an empty string. writeProperties loads the whole file, sets
 * one key, rewrites the file and syncs it to disk. Each method opens its own streams and closes
 * them in finally; errors are logged, not thrown.
 */
package com.quarinor.speaker.otaservice.util;

import android.util.Log;

import com.quarinor.speaker.otaservice.logger.Impl.LoggerFX;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * @brief 一些针对config文件的操作
 */

public class PropertiesHelper {
    private static final String TAG = PropertiesHelper.class.getSimpleName();

    /**
     * @brief 从文件输出整个文件内容,用于调试
     * @param path 文件名
     */
    public static void readProperties(String path) {
        Properties pro = new Properties();
        InputStream in = null;

        try {
            in = new BufferedInputStream(new FileInputStream(path));
            pro.load(in);

            Enumeration en = pro.propertyNames();

            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                String property = pro.getProperty(key);
                // Key and value are concatenated with no separator, so "a" with value "1" logs as
                // "a1".
                Log.i(TAG, key + property);
            }

        } catch (Exception e) {
            LoggerFX.e(TAG, "readProperties: error,e=" + e.toString());
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                LoggerFX.e(TAG, "readProperties: error,e=" + e.toString());
            }
        }
    }

    /**
     * @brief 从文件中读取指定key值
     * @param path  文件名
     * @param key   文件中与key相对应的字段名
     *
     * @return val 返回key值对应的字段值的字符串
     */
    public static String readValue(String path, String key) {
        Properties pro = new Properties();
        InputStream in = null;
        // Stays empty when the file is missing or unreadable or lacks the key. Callers cannot tell
        // those cases apart from a stored empty value.
        String value = "";

        try {
            in = new BufferedInputStream(new FileInputStream(path));

            if (null == in) {
                return value;
            }

            pro.load(in);
            value = pro.getProperty(key, "");
            Log.i(TAG, "key:" + key + "   " + "value:" + value);

        } catch (Exception e) {
            LoggerFX.e(TAG, "readValue: error,e=" + e.toString());
        } finally {
            try {
                if (null != in) {

                    in.close();
                }
            } catch (IOException e) {
                LoggerFX.e(TAG, "readValue: error,e=" + e.toString());
            }
        }

        return value;
    }

    /**
     * @brief 配置文件的更新写入
     * @param path  文件名
     * @param key  ：需更新写入的字段名
     * @param value  ：需更新写入的字段值
     */
    public static void writeProperties(String path, String key, String value) {

        Properties pro = new Properties();
        InputStream in = null;
        OutputStream out = null;

        try {
            File sFile = new File(path);

            if (!sFile.exists()) {
                // Creating an empty file lets the load below read zero entries instead of throwing
                // FileNotFoundException.
                sFile.createNewFile();
            }

            in = new FileInputStream(path);
            pro.load(in);
            // Opening the output stream truncates the file, so it must come after load has read
            // the old contents. Reversing the order would lose every other key.
            out = new FileOutputStream(path);

            pro.setProperty(key, value);
            // store rewrites all entries in hash order after a comment line and a timestamp line.
            // Comments and ordering from the old file are not kept.
            pro.store(out, "Update '" + key + "' value");
            // force flush onto disk
            out.flush();
            ((FileOutputStream)out).getFD().sync();

        } catch (IOException e) {
            Log.e(TAG, "Visit " + path + " for updating " + key + " value error");
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                LoggerFX.e(TAG, "writeProperties: error,e=" + e.toString());
            }

            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
                LoggerFX.e(TAG, "writeProperties: error,e=" + e.toString());
            }
        }
    }
}
