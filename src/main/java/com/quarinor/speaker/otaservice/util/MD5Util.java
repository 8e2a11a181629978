/*
 * Computes the lowercase hex MD5 of a stream by feeding 1024-byte chunks to MessageDigest until
 * read returns -1. The caller keeps ownership of the stream and must close it.
 */
package com.quarinor.speaker.otaservice.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @brief MD5相关计算类
 */
public class MD5Util {
    private static final String TAG = "Otamd5check";
    public static String getMD5ByInputStream(InputStream aIs) throws NoSuchAlgorithmException, IOException {
            StringBuffer sb = new StringBuffer();
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[1024];
            int len;

            while ((len = aIs.read(bytes)) != -1)
                md.update(bytes, 0, len);

            byte[] digest = md.digest();

            for (int i = 0; i < digest.length; i++)
                sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));

            return sb.toString();
        }
}
