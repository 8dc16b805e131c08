/*
 * Extracts a zip archive into a flat directory and builds a zip from files and folders. unzip
 * writes each file entry under its base name and returns the written files. zipFiles walks its
 * inputs through the recursive addToZip, which names entries by their path below the top-level
 * item.
 */
package app.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    // 解压缩，返回解压出来的文件
    public static ArrayList<File> unzip(File zipFile, String destDirPath) throws IOException {
        ArrayList<File> unzippedFiles = new ArrayList<>();
        File destDir = new File(destDirPath);
        if (!destDir.exists()) {
            // The result of mkdirs is not checked; if the directory still does not exist, the
            // FileOutputStream below throws.
            destDir.mkdirs(); // 确保目标目录存在
        }
        try (ZipFile file = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> zipEntries = file.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                // 跳过目录条目，只处理文件
                if (entry.isDirectory()) {
                    continue;
                }
                // Folders in the entry name are dropped, so a/x.txt and b/x.txt both go to
                // destDir/x.txt, the later overwriting the earlier, and the returned list holds
                // that File twice.
                String fullPath = new File(entry.getName()).getName(); // 仅取文件名
                File outFile = new File(destDir, fullPath); // 输出文件

                // 防止 Zip Slip 攻击（检查文件路径是否安全）
                String canonicalDestPath = destDir.getCanonicalPath();
                String canonicalFilePath = outFile.getCanonicalPath();
                // An entry whose base name is .. resolves to the parent of destDir, fails this
                // test and throws, ending extraction with earlier files left in place.
                if (!canonicalFilePath.startsWith(canonicalDestPath + File.separator)) {
                    throw new SecurityException("Unsafe zip entry: " + entry.getName());
                }

                try (InputStream in = file.getInputStream(entry);
                     OutputStream out = new FileOutputStream(outFile)) {
                    byte[] buffer = new byte[4096]; // 用字节缓冲区提升效率
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                }
                unzippedFiles.add(outFile); // 记录解压后的文件
            }
        }
        return unzippedFiles;
    }

    private static void addToZip(File file, ZipOutputStream zipOut, String baseDir) throws IOException {
        // No separator at the top level, so a folder logs holding a.txt gives the entry
        // logs/a.txt; folders get no entry of their own.
        String relativePath = baseDir + (baseDir.trim().length() == 0 ? "" : File.separator) + file.getName();
        // The path's ISO-8859-1 bytes are decoded as GB2312 before becoming the entry name.
        relativePath = new String(relativePath.getBytes("8859_1"), "GB2312");

        if (file.isDirectory()) {

            for (File childFile : file.listFiles()) {
                addToZip(childFile, zipOut, relativePath);
            }
            return;
        }

        // One 1 MiB array is both the copy buffer and the size of the BufferedInputStream.
        byte[] buf = new byte[1024 * 1024];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file), buf.length);
        try {
            ZipEntry zipEntry = new ZipEntry(relativePath);
            zipOut.putNextEntry(zipEntry);
            int bytesRead;
            while ((bytesRead = bufferedInputStream.read(buf)) != -1) {
                zipOut.write(buf, 0, bytesRead);
            }
        } finally {
            bufferedInputStream.close();
        }
        zipOut.flush();
        zipOut.closeEntry();
    }

    public static void zipFiles(File[] srcFiles, File destZipFile) throws IOException {

        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(destZipFile), 1024 * 1024);
        ZipOutputStream zipOut = new ZipOutputStream(bufferedOutputStream);

        try {
            for (File srcFile : srcFiles) {
                Log.d("Zip", "file length:" + srcFile.length() + " Path:" + srcFile.getName());

                // A missing path is skipped, as is any item whose length is 0 or less.
                if (!srcFile.exists() || srcFile.length() <= 0) continue; // 跳过不存在或空文件

                addToZip(srcFile, zipOut, "");
            }
        } finally {
            zipOut.close();
        }
    }
}
