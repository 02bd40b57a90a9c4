/*
 * Growable byte buffer: appends and setLength share one array and a length, growing the array on
 * demand, and toArrayRef hands out the first size() bytes.
 */
package io.gitee.thant.utils;

import java.util.Arrays;

/**
 * 可增长的字节缓存区
 */
public class ByteBuilder {
    private byte[] buf = new byte[64];

    private int len = 0;

    /**
     * Grows to the larger of need and double the size, so appending one byte to a full 64-byte
     * buffer gives 128.
     */
    private void ensure(int need) {
        if (need > buf.length) {
            byte[] nbuf = new byte[Math.max(need, buf.length * 2)];
            System.arraycopy(buf, 0, nbuf, 0, len);
            buf = nbuf;
        }
    }

    public ByteBuilder append(byte b) {
        ensure(len + 1);
        buf[len++] = b;
        return this;
    }

    public ByteBuilder append(byte[] b) {
        ensure(len + b.length);
        System.arraycopy(b, 0, buf, len, b.length);
        len += b.length;
        return this;
    }

    /**
     * 设置长度, 变长部分补 0
     */
    public ByteBuilder setLength(int newlen) {
        ensure(newlen);
        if (newlen > len) {
            // Zeroing matters after a shrink, since bytes past the old length may still hold
            // earlier data.
            Arrays.fill(buf, len, newlen, (byte) 0);
        }
        len = newlen;
        return this;
    }

    public int size() {
        return len;
    }

    /**
     * 长度为 size() 的内容, 缓存区刚好满时直接返回内部数组而不复制
     */
    public byte[] toArrayRef() {
        if (len == buf.length) {
            // The caller then shares the array, so writing to it changes the builder's content.
            return buf;
        }
        byte[] ret = new byte[len];
        System.arraycopy(buf, 0, ret, 0, len);
        return ret;
    }
}
