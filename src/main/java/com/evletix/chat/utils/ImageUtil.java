/*
 * Loads image bytes for sending. downloadBytes reads the image at a URL, but for a PNG it first
 * re-encodes the local file at smallPath as a JPEG under rootDir/small. It then reads that JPEG
 * instead and deletes it afterwards.
 */
package com.evletix.chat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evletix.chat.activity2.UserManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 图片工具类
 *
 *
 */
public final class ImageUtil {

    /* 压缩jpg，返回bytes，如果压缩不成功，返回原始的，png,小文件压缩出来的更大 */
    public static byte[] downloadBytes(String picUrl, String smallPath) throws IOException {
        String newPath = null;
        InputStream is = null;
        try {
            // Only the URL's ending decides this; any other extension is read as it is.
            if (picUrl.endsWith("png")) {
                newPath = compressToSmallJpeg(smallPath);
                if (newPath != null) {
                    picUrl = "file://" + newPath;
                }
            }

            is = new URL(picUrl).openStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte tmp[] = new byte[1024];
            for (int i; (i = is.read(tmp)) != -1; ) {
                baos.write(tmp, 0, i);
            }
            baos.close();

            // 下载图片
            return baos.toByteArray();
        } finally {
            // Runs on success and on failure, so the temporary JPEG is deleted and the stream
            // closed either way.
            if (newPath != null) {
                new File(newPath).delete();
            }
            if (is != null) {
                is.close();
            }
        }
    }

    /* 把当前图片压缩成jpg head小图 返回本地路径 */
    private static String compressToSmallJpeg(String picPath) {
        String smallImagePath = StoragePaths.rootDir + "small" + File.separator;
        // The name is the user id plus the current time in milliseconds, so repeated calls collide
        // only within the same millisecond.
        String pictureName = UserManager.getInstance().userId.toString() + System.currentTimeMillis();
        Bitmap headBitmap = BitmapFactory.decodeFile(picPath);
        String path = smallImagePath + pictureName + ".jpg";
        FileUtil.createDirectory(smallImagePath);
        File file = new File(path);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
                if (headBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos)) {
                    bos.flush();
                }
            }
            // The path is returned even if compress returned false; only an IOException gives
            // null.
            return path;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
