/*
 * Manages per-conversation storage under StoragePaths.rootDir. Each conversation gets
 * rootDir/<userId>/p_<chatId> for chat type 1, or g_<chatId> otherwise, with images and voice
 * subfolders. The save methods build that path with getUserDirPath, create it with
 * createParentDirs, write the file and return its path, and deleteUserDir removes the whole
 * directory. The class also reports free external storage.
 */
package com.evletix.chat.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.talk.ChatMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具类
 *
 *
 */
public final class FileUtil {

    /**
     * 查询手机当前剩余空间
     *
     * @return   空间大小以 MB为单位
     */
    public static int getAvailableSpaceMb() {
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        StatFs statFs = new StatFs(sdcard);
        long blockSize = statFs.getBlockSize();
        long blockavailable = statFs.getAvailableBlocks();
        // Free space in whole MB, minus 15 MB of headroom: 4096-byte blocks with 256000 available
        // give 1000 - 15 = 985. With less than 15 MB free the result is negative.
        long availableMB = blockSize * blockavailable / 1024 / 1024 - 15;
        return (int) availableMB;
    }
    
    /** 用户标识路径, 用于图片、录音等存储 */
    public static String getUserDirPath(int chatId, int chatType) {
        //type :1 用户  其他 群
        String type = "p_";
        if (chatType == 1) {
            type = "p_";
        } else {
            type = "g_";
        }
        String dirName = type + String.valueOf(chatId);
        // The path depends on the current UserManager userId: chatId 42 with type 1 ends in
        // <userId>/p_42.
        return StoragePaths.rootDir + UserManager.getInstance().userId + File.separator + dirName;
    }


    /** 保存bitmap对象到本地文件 SD卡下 */
    public static String saveBitmap(Bitmap bitmap, String pictureName, int chatId, int chatType) {

        String imagePath = getUserDirPath(chatId, chatType) + File.separator + "images";
        try {
            createParentDirs(imagePath);
            File file = new File(imagePath, pictureName);
            // An existing file of the same name is replaced, and the bitmap is written as a JPEG
            // at quality 90.
            if (file.exists()) {
                file.delete();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned even when writing failed, so callers should check that the file
        // exists.
        return imagePath + File.separator + pictureName;
    }

    /** 保存文件到本地 根据type来决定放在images文件夹下还是voice文件夹下 */
    public static String saveBytes(byte[] bytes, String fileName, int chatId, int chatType, int type) {
        String path = getUserDirPath(chatId, chatType) + File.separator;
        if (type == ChatMessage.TYPE_IMAGE) {
            path = path + "images";
        } else {
            path = path + "voice";
        }
        createParentDirs(path);
        // Bytes go to a temporary name first, with '-' added until the name is unused, and are
        // then renamed to fileName. The final name therefore appears only after the write has
        // finished without throwing.
        File file = new File(path, fileName + "_temp");
        while (file.exists()) {
            file = new File(path, file.getName() + "-");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            out.flush();
            file.renameTo(new File(path, fileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path + "/" + fileName;
    }

    /** 递归删除目录及目录下的所有文件 */
    private static void deleteRecursively(File file) {
        // Children are deleted before their directory because File.delete fails on a non-empty
        // directory. listFiles returns null on an I/O error, which is treated like an empty
        // directory.
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File files[] = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
            } else {
                for (File f : files) {
                    deleteRecursively(f);
                }
                file.delete();
            }
        }
    }

    public static boolean createDirectory(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return false;
        }

        File file = new File(dir);
        if (file.exists()) {
            return true;
        }

        // True if the directory already existed or mkdirs created it; false for an empty path or a
        // failed create.
        return file.mkdirs();
    }

    /* 删除底层调用保存本地的文件夹 */
    public static void deleteUserDir(int chatId, int chatType) {

        String type = "p_";
        if (chatType == 1) {
            type = "p_";
        } else {
            type = "g_";
        }
        String dirName = type + String.valueOf(chatId);
        // Builds the same path as getUserDirPath; the two must stay in step, or the wrong
        // directory is removed.
        String userDirPath = StoragePaths.rootDir + UserManager.getInstance().userId + File.separator + dirName;
        File userDir = new File(userDirPath);
        deleteRecursively(userDir);
    }

    /**
     * 创建文件的所有父目录
     *
     * @param filePath
     */
    public static void createParentDirs(String filePath) {
        String path = "";
        int index = 0;
        // Walks the path one prefix at a time, ending each at a separator, and creates any prefix
        // that is missing. The last prefix is filePath itself, so it is made a directory too:
        // /a/b/c creates /a/, /a/b/ and /a/b/c. Callers therefore pass directory paths.
        while (!filePath.equals(path)) {
            String subPath = filePath.substring(index, filePath.length());
            if (subPath.indexOf(File.separator) < 0) {
                index += subPath.length();
            } else {
                index += subPath.indexOf(File.separator) + 1;
            }

            path = filePath.substring(0, index);
            if (!path.equals("")) {
                File fPath = new File(path);
                if (!fPath.exists()) {
                    fPath.mkdirs();
                }
            }
        }
    }

    /** 判断文件是否存在 */
    public static boolean isFileExists(String path) {
        File fp = new File(path);
        // Both branches return exists(), so the result is true for directories as well as files.
        if (fp.isFile()) {
            return fp.exists();
        } else {
            return fp.exists();
        }
    }
}
