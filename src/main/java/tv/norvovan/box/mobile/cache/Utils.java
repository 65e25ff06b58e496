package tv.norvovan.box.mobile.cache;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class Utils {

    /**
     * 递归删除目录下早于指定时间修改的文件及子目录
     * @param dir 将要删除的文件目录
     * @param currentTime files last modified before this time are deleted
     * @return the number of deleted entries
     */
    public static int clearCacheFolder(File dir, long currentTime) {
        // A null or non-directory argument deletes nothing and returns 0.
        if (dir != null && dir.isDirectory()) {
            File[] children = dir.listFiles();
            // listFiles returns null when the directory cannot be read.
            if (children == null) {
                return 0;
            }
            int deletedFiles = 0;
            // An exception ends the walk early; the count so far is still returned.
            try {
                for (File child : children) {
                    if (child.isDirectory()) {
                        // Children are cleared first, because File.delete fails on a directory
                        // that is not empty.
                        deletedFiles += clearCacheFolder(child, currentTime);
                    }

                    // Strictly earlier: an entry modified exactly at currentTime is kept.
                    if (child.lastModified() < currentTime) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return deletedFiles;
        }

        return 0;
    }

    /**
     * Sums the sizes of all files and folders below the directory.
     */
    public static long getDirSize(File dir) {
        long size = 0L;
        if (dir != null && dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children == null) {
                return 0L;
            }
            int count = children.length;

            for (int i = 0; i < count; ++i) {
                File child = children[i];
                long childSize;
                if (child.isFile()) {
                    childSize = child.length();
                } else {
                    // Entries that are neither file nor directory are skipped.
                    if (!child.isDirectory()) {
                        continue;
                    }

                    // File.length is unspecified for directories, so this adds whatever the
                    // platform reports for the folder entry itself.
                    size += child.length();   //记录本层文件夹大小
                    childSize = getDirSize(child);
                }

                size += childSize;
            }
        }

        return size;
    }

    /**
     * @param context 上下文
     * @return 外部Cach存储目录
     */
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * 根据当前系统版本，判断版本兼容 - Determine if the current system is compatible with the specified VERSION_CODES.
     *
     * @param versionCode Build.VERSION_CODES中的常量
     * @return 系统版本大于等于指定的版本时返回true，否则返回false
     */
    public static boolean isMethodsCompat(int versionCode) {
        int currentVersion = Build.VERSION.SDK_INT;
        // For example, SDK_INT 26 with versionCode 24 returns true.
        return currentVersion >= versionCode;
    }
}
