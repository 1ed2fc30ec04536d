/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KB chunks.
 */
package com.calvatix.update.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class Utils {

    /** 文件内容的 MD5，小写十六进制 */
    public static String md5File(String path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        // Signum 1 makes BigInteger treat the digest as positive. %032x restores the leading zeros
        // that toString(16) would drop, so a digest starting with byte 0x0a begins "0a".
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }
}
