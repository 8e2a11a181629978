/*
 * Deletes single files, clears a directory of everything except listed paths, and reports free
 * space in KiB. folderCleanUp builds a CleanupFilter from the ignore list and lets listFiles apply
 * it to the parent directory of the given path. The filter compares canonical full paths against
 * that list. getAvailableSpace reads block counts from StatFs and uses the long-returning getters
 * on API 18 and later.
 */
package com.quarinor.speaker.otaservice.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.quarinor.speaker.otaservice.logger.Impl.LoggerFX;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * @brief 文件相关操作类
 */
public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();

    /**
     * Accepts an entry for deletion unless its canonical full path is in the ignore list. If the
     * directory itself is listed, every entry in it is rejected.
     */
    static class CleanupFilter implements FilenameFilter {
        private ArrayList<String> mIgnoreList;

        public CleanupFilter(String[] aIgnoreList) {
            mIgnoreList = new ArrayList<String>();

            // A null ignore list throws NullPointerException here. folderCleanUp catches it and
            // returns false.
            for (String s : aIgnoreList) {
                mIgnoreList.add(s);
            }
        }

        @Override
        public boolean accept(File file, String name) {
            try {
                // Joins the canonical directory path and name, so "/data/ota" and "x.bin" give
                // "/data/ota/x.bin", the form of the ignore entries.
                String str = file.getCanonicalPath() + File.separator + name;

                if (mIgnoreList.contains(str)) {
                    return false;
                }

                // Reached only for unlisted entries. Such an entry is still kept (false) when its
                // whole directory is in the ignore list.
                if (!mIgnoreList.contains(file.getCanonicalPath())) {
                    return true;
                }
            } catch (IOException e) {
                LoggerFX.e(TAG, "CleanupFilter: error,e=" + e.toString());
            }

            // Reached when the directory is listed or canonicalization failed. In both cases the
            // entry is left alone.
            return false;
        }

    }

    public FileUtil() {
    }

    /**
     * @brief 删除指定文件
     * @param apath
     *            :绝对路径，含文件名
     */
    public static boolean deleteFile(String apath) {
        File f = new File(apath);

        // A path that names a directory returns false without any deletion attempt.
        if (f.exists() && f.isFile()) {
            if (f.delete()) {
                Log.d(TAG, "delete file " + apath + "success!");
                return true;
            } else {
                Log.d(TAG, "delete file " + apath + "fail!");
                return false;
            }
        } else {
            Log.d(TAG, "delete file not exist：" + apath);
            return false;
        }
    }

    /**
     * @brief 清理文件夹内除指定文件外的文件
     * @param filePath
     *            :绝对路径，含文件名
     */
    public static boolean folderCleanUp(String filePath,String[] ignoreList) {
        boolean r=false;
        try {
            if (null == filePath) {
                return r;
            }

            // For a bare name such as "x.bin", getParent returns null and the File constructor
            // throws. The catch below turns that into false.
            File pathFile = new File(filePath);
            // Cleans the parent directory of filePath, not filePath itself.
            File parentDir = new File(pathFile.getParent());
            FilenameFilter cleanupFilter = new CleanupFilter(ignoreList);
            // listFiles also returns subdirectories. It returns null when the parent is not a
            // readable directory, and the loop then throws into the catch, giving false.
            File[] files = parentDir.listFiles(cleanupFilter);

            for (File file : files) {
                // The delete result is ignored, so r becomes true even if some entries, such as
                // non-empty subdirectories, were not removed.
                file.delete();
            }
            r=true;
        }catch (Exception e) {
            LoggerFX.e("SysOTAService","folderCleanUp:"+e.toString());
        }
        return r;
    }

    /**
     * @brief 获取某个目录的空闲空间
     * @param path 路径
     */
    public static long getAvailableSpace(String path) {
        if (path == null) {
            LoggerFX.e(TAG, "getAvailableSpace,bad parameter");
            return 0;
        }

        File pathFile = new File(path);

        // The storage state is only logged; an unmounted path still goes on to StatFs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            String s = Environment.getStorageState(pathFile);

            if (s.equals(Environment.MEDIA_MOUNTED)) {
                LoggerFX.e(TAG, "getAvailableSpace:" + path + " mounted");
            } else {
                LoggerFX.d(TAG, "getAvailableSpace:" + path + " unmounted");
            }
        }

        StatFs statfs = new StatFs(pathFile.getPath());
        long blockSize;
        long totalBlocks;
        long blockAvailable;
        long availableTotal;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statfs.getBlockSizeLong();
            totalBlocks = statfs.getBlockCountLong();
            blockAvailable = statfs.getAvailableBlocksLong();
        } else {
            blockSize = statfs.getBlockSize();
            totalBlocks = statfs.getBlockCount();
            blockAvailable = statfs.getAvailableBlocks();
        }

        // Free bytes equal the block size times the blocks available to the app. For example,
        // 4096-byte blocks with 1000 free give 4,096,000 bytes, which is returned as 4000 KiB.
        availableTotal = blockSize * blockAvailable;

        LoggerFX.d(TAG, "blockSize=" + blockSize + ",totalBlocks=" + totalBlocks + ",blockAvailable=" + blockAvailable + ",availableTotal="
                + availableTotal);

        // 以kb为单位
        return availableTotal / 1024;
    }
}
