/*
 * Verifies a file against an expected MD5 string. checkMd5 hashes the file through createMd5 and
 * compares the hex text exactly, logging both values on a mismatch. createMd5 returns null for a
 * missing file or any read error, and checkMd5 treats that as a mismatch. A singleton instance
 * exists, but both methods are static.
 */
package com.quarinor.speaker.otaservice.util;

import android.util.Log;

import com.quarinor.speaker.otaservice.logger.Impl.LoggerFX;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * @brief 文件md5sum检测
 */
public class Otamd5check  {
    private static final Otamd5check single = new Otamd5check();
    private static final String TAG="SysOTAService";

    private Otamd5check() {
    }

    /**
     * @brief 计算aFilePath的MD5值,检查其是否与aMd5相等
     * @param aMd5: 用于比对的md5
     * @param aFilePath: 文件路径，计算这个文件的MD5值
     * @return 相等返回true，否则false
     */
    public static boolean checkMd5(String aMd5, String aFilePath) {
        String fileMd5 = createMd5(aFilePath);

        // The comparison is case-sensitive, so an expected value in uppercase hex fails against
        // the lowercase digest built here.
        if (fileMd5 != null && aMd5.compareTo(fileMd5) == 0) {
            return true;
        }

        Log.e(TAG, "check file md5sum failed: file md5" + "=\"" + fileMd5 + "\"" + ",while ok md5" + "=\"" + aMd5 + "\"");
        return false;
    }

    /**
     * @brief 计算aFile的md5值
     * @param aFile：需要计算MD5的文件
     */
    static public String createMd5(String aFile) {
        // 创建具有指定算法名称的信息摘要
        MessageDigest md5;
        // 创建以文件路径为参数的File对象,如果不存在这个文件，返回null
        File outputFile = new File(aFile);
        FileInputStream fis;
        // 用于保存文件的数据
        byte[] buffer = new byte[1024];

        if (!outputFile.exists()) {
            return null;
        }

        int numRead;

        try {
            // 创建MD5信息摘要
            md5 = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(outputFile);
            // 依次读取文件中的数据，每次读取1024字节

            while ((numRead = fis.read(buffer, 0, 1024)) != -1) {
                // 将指定位数的文件数据更新到摘要
                md5.update(buffer, 0, numRead);
            }

            fis.close();
        } catch (Exception e) {
            LoggerFX.e("SysOTAService", "createMd5: error,e=" + e.toString());
            return null;
        }

        // 完成摘要计算
        byte[] b = md5.digest();

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < b.length; i++) {
            // Each byte becomes exactly two lowercase hex digits, so the result is always 32
            // characters long.
            sb.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /**
     * @brief 获取单例方法
     */
    public static Otamd5check getInstance() {
        return single;
    }
}
