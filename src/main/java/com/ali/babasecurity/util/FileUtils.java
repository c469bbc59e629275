/*
 * Static helpers for files on the device: unpacking a zip archive into a directory, copying a
 * bundled asset into the app's databases directory (either only when absent or overwriting),
 * deleting files and directory trees recursively, moving a file by copy-then-delete, and reading
 * an asset as one string. Unzip checks each entry's resolved path against the target directory
 * before writing anything. The move copies the bytes, compares MD5 digests from SecurityUtils,
 * reports a mismatch or an I/O failure through StatisticsFacade, and deletes the source only when
 * the digests agree. Errors are caught and printed inside the methods, so callers learn of failure
 * only through the returned count, flag or text where there is one.
 */
package com.ali.babasecurity.util;

import android.content.Context;
import android.text.TextUtils;

import com.ali.babasecurity.analytics.StatisticsFacade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件工具类
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * 解压zip包到目标目录
     *
     * @return 解压出的文件数
     */
    public static int unzip(String targetPath, String zipFilePath) {
        // Counts only regular files written; directory entries and skipped entries add nothing,
        // and an exception part way through still returns the number of files finished so far.
        int unzipFileNum = 0;
        try {
            final ZipFile zipFile = new ZipFile(zipFilePath);
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                // Entries whose name holds a parent-directory step are dropped before any path is
                // built from them.
                if (entry.getName().contains("../")) {
                    continue;
                }
                // Entry names are appended to targetPath as they are, so targetPath must end with
                // a separator; e.g. target "/data/x/" and entry "a/b.txt" give "/data/x/a/b.txt",
                // which is kept only if its canonical path starts with the canonical target.
                if (!isInsideTarget(targetPath, new File(targetPath + entry.getName()))) {
                    continue;
                }
                if (entry.isDirectory()) {
                    new File(targetPath + entry.getName()).mkdirs();
                    continue;
                } else {
                    BufferedInputStream bi = new BufferedInputStream(zipFile.getInputStream(entry));
                    File file = new File(targetPath + entry.getName());
                    // create directory if it does not exist.
                    File parentFile = file.getParentFile();
                    // Parent directories are made here because an archive may list a file before,
                    // or without, an entry for its directory.
                    if (parentFile != null && !parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, 2048);
                    byte data[] = new byte[2048];
                    int count = 0;
                    // Copies the entry in 2048-byte chunks until read returns -1 at the end of the
                    // entry's data.
                    do {
                        count = bi.read(data, 0, 2048);
                        if (count != -1) {
                            bos.write(data, 0, count);
                        } else {
                            break;
                        }
                    } while (true);
                    bos.flush();
                    bos.close();
                    bi.close();
                    unzipFileNum++;

                }
            }
            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unzipFileNum;
    }

    /**
     * Compares canonical paths, so symbolic links and "." or ".." steps are resolved before the
     * prefix test. The separator is re-added to the base when the caller's targetPath ended with
     * one, because getCanonicalPath drops a trailing separator; e.g. "/data/x/" becomes base
     * "/data/x/" again, so a sibling such as "/data/xy/z" does not match.
     */
    private static boolean isInsideTarget(String targetPath, File file) throws IOException {
        String base = new File(targetPath).getCanonicalPath();
        if ((targetPath.endsWith("/") || targetPath.endsWith(File.separator))
                && !base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * 如果databases目录下还没有该文件，则把assets目录下的同名文件copy到/data/data/package_name/databases目录下
     *
     * @param context
     * @param filename
     */
    public static void copyAssetToDatabaseIfAbsent(Context context, String filename) {
        // getDatabasePath gives the file's path inside the app's databases directory; only that
        // immediate parent is created, with mkdir rather than mkdirs.
        File targetDir = context.getDatabasePath(filename);
        File parentFile = targetDir.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdir();
        }
        // An existing file of any size is left untouched, so a newer asset is never copied over it
        // here; copyAssetToDatabase is the overwriting variant.
        if (!targetDir.exists()) {
            try {
                InputStream is = context.getAssets().open(filename);
                FileOutputStream fos = new FileOutputStream(targetDir);
                byte[] buffer = new byte[1024];
                int len = 0;
                // Copies in 1024-byte chunks; a read result of 0 or -1 ends the loop.
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A copy cut short must not stay, or it would count as present from now on.
                targetDir.delete();
            }
        }
    }

    /**
     * 删除目录及其中的内容
     *
     * @param dir
     * @return 目录是否删除成功
     */
    public static boolean deleteDir(File dir) {
        // Returns false for null or for anything that is not a directory, plain files included.
        // Children go first, files directly and subdirectories by recursion, because File.delete
        // removes only empty directories; the result is just that of deleting dir itself, so a
        // child that could not be removed makes it false.
        if (dir != null) {
            if (dir.isDirectory()) {
                File[] listFiles = dir.listFiles();
                if (listFiles != null && listFiles.length > 0) {
                    for (File file : listFiles) {
                        if (file != null) {
                            if (file.isFile()) {
                                file.delete();
                            } else {
                                deleteDir(file);
                            }
                        }
                    }
                }
                return dir.delete();
            }
        }
        return false;
    }

    /**
     * 把assets目录下的文件覆盖copy到/data/data/package_name/databases目录下
     *
     * @param context
     * @param filename
     */
    public static void copyAssetToDatabase(Context context, String filename) {
        File targetDir = context.getDatabasePath(filename);
        File parentFile = targetDir.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdir();
        }
        // The old file is removed first so the copy starts fresh; if the copy then fails, the
        // catch deletes the partial file and no database file remains at all.
        if (targetDir.exists()) {
            targetDir.delete();
        }
        try {
            InputStream is = context.getAssets().open(filename);
            FileOutputStream fos = new FileOutputStream(targetDir);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            fos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            targetDir.delete();
        }

    }

    /**
     * 删除文件或目录
     *
     * @param file
     * @return 是否删除成功
     */
    public static boolean deleteFile(File file) {
        // Unlike deleteDir, a plain file is accepted and deleted directly. A directory is emptied
        // by recursion before its own delete, whose result is returned; null, or a path that is
        // neither file nor directory such as one that does not exist, gives false.
        if (file != null) {
            if (file.isFile()) {
                return file.delete();
            } else if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                if (listFiles != null && listFiles.length > 0) {
                    for (File tmpFile : listFiles) {
                        if (tmpFile != null) {
                            deleteFile(tmpFile);
                        }
                    }
                }
                return file.delete();
            }
        }
        return false;

    }

    /**
     * move file
     *
     * @param srcPath  src full path
     * @param destPath dest full path
     * @return is move success
     */
    public static boolean moveFile(String srcPath, String destPath) {
        // Becomes true only after the copy matches the source and the source has been deleted.
        boolean move = false;
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(destPath)) {
            return false;
        }

        File srcFile = new File(srcPath);
        File dstFile = new File(destPath);

        // Refuses to overwrite: an existing destination, or a missing source, fails before
        // anything is written.
        if (!srcFile.exists() || dstFile.exists()) {
            return false;
        }

        File parent = dstFile.getParentFile();
        // Missing parent directories are created; if that fails, nothing is copied.
        if (!parent.exists() && !parent.mkdirs()) {
            return false;
        }

        try {
            InputStream is = new FileInputStream(srcPath);
            FileOutputStream fos = new FileOutputStream(destPath);

            byte[] buffer = new byte[1024];

            int len = 0;

            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }

            fos.flush();

            fos.close();

            is.close();

            // =============检查文件合法性============
            boolean isSameFile = false;
            String srcFileNewMd5 = "";
            String dstFileNewMd5 = "";
            // =======被拷贝文件合法性校验=======================

            srcFileNewMd5 = SecurityUtils.getFileMd5(srcFile);
            dstFileNewMd5 = SecurityUtils.getFileMd5(dstFile);

            // The copy counts as good only when the destination exists and its MD5 hex string
            // equals the source's; otherwise the details go to the analytics event and false is
            // returned with the copied destination still in place.
            if (dstFile.exists() && srcFileNewMd5.equals(dstFileNewMd5)) {
                isSameFile = true;

            } else {
                isSameFile = false;

                // 设置错误日志
                StringBuilder desc = new StringBuilder();
                desc.append("dst file:" + dstFile + " exist?" + dstFile.exists()).append("\n");
                desc.append("dst file md5:" + dstFileNewMd5 + " src file md5:" + srcFileNewMd5
                    + " same?" + dstFile.exists()).append("\n");

                HashMap<String, String> messageMap = new HashMap<String, String>(1);

                messageMap.put("device_id", deviceId);

                messageMap.put("description", desc.toString());

                StatisticsFacade.trackEvent("mv_failed_srouce_file_exist", messageMap);
            }
            if (isSameFile) {
                move = true;
            } else {
                return false;
            }
            if (move) {
                // If the source cannot be deleted, the copy is removed again so the file does not
                // end up in two places, and the move reports false.
                boolean sourceDeleted = srcFile.delete();
                if (!sourceDeleted) {
                    dstFile.delete();
                    return false;

                }
            }

        } catch (IOException e) {
            // ===============报错上报统计================
            try {
                // On an I/O error the message and each stack frame, one per line, are sent under
                // the same event name as a digest mismatch; any failure while reporting is caught
                // so it cannot escape.
                String msg = e.getMessage();
                StackTraceElement[] st = e.getStackTrace();

                StringBuilder desc = new StringBuilder();
                desc.append(msg).append("\n");
                for (int i = 0; i < st.length; i++) {
                    desc.append(st[i].toString()).append("\n");
                }

                HashMap<String, String> messageMap = new HashMap<String, String>(1);

                messageMap.put("device_id", deviceId);

                messageMap.put("description", desc.toString());

                StatisticsFacade.trackEvent("mv_failed_srouce_file_exist", messageMap);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // ===============报错上报统计================
            e.printStackTrace();
        }

        // False after an I/O error, since move is set only once the copy and the digest check have
        // completed.
        return move;
    }

    private static final HashMap<String, String> cache = new HashMap<String, String>(1);

    /**
     * Used as the device_id value in both analytics reports sent by moveFile.
     */
    private static String deviceId = "";

    /**
     * 读取assets目录下的文本文件，各行直接拼接（不含换行符）
     */
    public static String readAsset(Context context, String filename) {
        // Lines are joined without their line breaks, so a file holding "a", newline, "b" reads as
        // "ab"; after an I/O error the text read so far, possibly empty, is returned.
        String text = "";

        try {
            InputStream is = context.getAssets().open(filename);
            // Decodes with the platform default charset.
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);

            String line = "";
            while ((line = reader.readLine()) != null) {
                text += line;
            }

            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text;
    }

}
