/*
 * Stores one Serializable object per file name in the app's private files directory, using Java
 * serialization. readObject returns null when the file is absent or cannot be read. If the stored
 * class no longer matches, it deletes the file, so later reads stop at the existence check.
 * saveObject replaces any earlier content and reports whether the write and flush finished.
 */
package com.welleto.market.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SerializableDiskCache {

    private SerializableDiskCache() {
    }

    /**
     * @param className 对象类名称
     * @param context   上下文对象
     * @description 获得缓存数据
     */
    public static Serializable readObject(final String className, final Context context) {
        if (!isExistDataCache(className, context)) {
            return null;
        }
        Serializable serializable = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = context.openFileInput(className);
            ois = new ObjectInputStream(fis);
            serializable = (Serializable) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            // Only an InvalidClassException deletes the file; other read errors leave it in place
            // for the next attempt.
            if (e instanceof InvalidClassException) {
                File data = context.getFileStreamPath(className);
                data.delete();
            }
        } finally {
            try {
                // Closing the object stream also closes the file stream beneath it, so the second
                // close has no effect.
                if (ois != null) ois.close();
                if (fis != null) fis.close();
            } catch (Exception ignored) {

            }
        }
        return serializable;
    }

    /**
     * @param ser   可序列化的实体类
     * @param file  缓存的文件名
     * @param activity 上下文对象
     * @description 保存一个可序列化的实体类到缓存文件里面
     */
    public static boolean saveObject(final Serializable ser, final String file, final Context activity) {
        boolean b = false;
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE truncates an existing file, so each save fully replaces the earlier
            // object.
            fos = activity.openFileOutput(file, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(ser);
            oos.flush();
            // Set only after writeObject and flush succeed; a later failure during close does not
            // change it.
            b = true;
        } catch (Exception e) {
        } finally {
            try {
                if (oos != null) oos.close();
                if (fos != null) fos.close();
            } catch (Exception ignored) {

            }
        }
        return b;
    }

    /**
     * @param cachefile 判断缓存是否存在的名称
     * @param context   上下文对象
     * @description 判断缓存是否存在
     */
    private static boolean isExistDataCache(final String cachefile, final Context context) {
        boolean exist = false;
        File data = context.getFileStreamPath(cachefile);
        if (data.exists()) {
            exist = true;
        }
        return exist;
    }

}
