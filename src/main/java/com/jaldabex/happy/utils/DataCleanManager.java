/*
 * Measures and clears the app's cache directories. Both the size total and the clear pass cover
 * the internal cache, and they cover the external cache only when external storage is mounted. The
 * size is summed recursively in bytes, and getFormatSize turns it into a readable string. Clearing
 * deletes everything inside recursively but keeps the cache directories themselves.
 */
package com.jaldabex.happy.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存大小计算与清除
 */
public class DataCleanManager {

    /**
     * 缓存总大小（内部缓存 + 外部缓存）
     *
     * @return 格式化后的大小，如 0K、12.50KB、1.20MB
     */
    public static String getTotalCacheSize(Context context) throws Exception {
        long cacheSize = getFolderSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getExternalCacheDir can still return null here. getFolderSize counts null as 0
            // bytes.
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(cacheSize);
    }

    /**
     * 清除全部缓存（内部缓存 + 外部缓存）
     */
    public static void clearAllCache(Context context) {
        cleanDir(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cleanDir(context.getExternalCacheDir());
        }
    }

    /**
     * 删除目录下的所有内容，保留目录本身
     */
    private static void cleanDir(File dir) {
        // Null happens when the external cache directory is unavailable. Nothing is deleted then.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        // listFiles returns null on an I/O error or a missing permission, so that case ends
        // quietly.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteFile(child);
        }
    }

    /**
     * Works depth first: children go before their directory, because File.delete fails on a
     * non-empty directory. A failure on a child is ignored and shows up only as a false result for
     * the parent.
     */
    private static boolean deleteFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * 目录大小（字节）
     */
    public static long getFolderSize(File file) throws Exception {
        long size = 0;
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            // A plain file adds its byte length. A directory falls through to the recursive sum.
            return file.length();
        }
        File[] fileList = file.listFiles();
        if (fileList != null) {
            for (File f : fileList) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    /**
     * 格式化大小
     *
     * @param size 字节数
     */
    public static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        // Anything under 1024 bytes reports 0K, including 0 and negative values.
        if (kiloByte < 1) {
            return "0K";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Passing through Double.toString makes BigDecimal see the printed decimal, not the
            // exact binary value. For example, 12800 bytes is 12.5 KB and prints 12.50KB.
            BigDecimal result = new BigDecimal(Double.toString(kiloByte));
            return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result = new BigDecimal(Double.toString(megaByte));
            // Example: 1258291 bytes is 1.1999998 MB, which rounds half-up to 1.20MB.
            return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result = new BigDecimal(Double.toString(gigaByte));
            return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }
        // There is no larger unit, so 1024 TB and above still prints in TB.
        BigDecimal result = new BigDecimal(teraBytes);
        return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }
}
