/*
 * Converts objects to and from Java serialization bytes, logging any exception through LogHelper
 * and returning null instead of throwing.
 */
package io.gitee.thant.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java 序列化工具类
 */
public class SerializeUtil {
    /**
     * 序列化对象
     * @param obj 可序列化的对象
     * @return 字节数组, 失败时为 null
     */
    public static byte[] writeObject(Object obj) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream closes before toByteArray is read, so its buffered bytes are flushed into out
        // first.
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(obj);
        } catch (Exception e) {
            LogHelper.error(e);
            return null;
        }
        return out.toByteArray();
    }

    /**
     * 反序列化对象
     * @param dat 字节数组
     * @return 对象, 失败时为 null
     */
    public static Object readObject(byte[] dat) {
        // Any failure, including a class that cannot be found at read time, yields null.
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(dat))) {
            return ois.readObject();
        } catch (Exception e) {
            LogHelper.error(e);
            return null;
        }
    }
}
