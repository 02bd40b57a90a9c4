/*
 * Checks ByteUtil's digest, Base64, AES, gzip, padding, hex and copy helpers against fixed inputs
 * and expected bytes.
 */
package io.gitee.thant.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ByteUtilTest {
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void md5GivesDigestAndHex() {
        assertEquals(16, ByteUtil.MD5(bytes("abc")).length);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ByteUtil.MD5String(bytes("abc")));
        // a digest with a leading zero byte keeps 32 characters
        assertEquals("0cc175b9c0f1b6a831c399e269772661", ByteUtil.MD5String(bytes("a")));
    }

    @Test
    void base64EncodesAndDecodes() {
        assertEquals("YWJj", new String(ByteUtil.base64Encode(bytes("abc")), StandardCharsets.UTF_8));
        assertArrayEquals(bytes("abc"), ByteUtil.base64Decode(bytes("YWJj")));
    }

    @Test
    void aesRoundTripsWithAnyKeyAndRefusesAnother() {
        // A one-byte key still works, so the key is fitted to length before use.
        byte[] enc = ByteUtil.AESEncode(bytes("secret text"), bytes("k"));
        assertArrayEquals(bytes("secret text"), ByteUtil.AESDecode(enc, bytes("k")));
        // AESEncode gives the same bytes as cipher with this spec string and the key padded to 8
        // bytes by suitLength.
        assertArrayEquals(enc, ByteUtil.cipher("AES/ECB/PKCS5Padding:AES:128", bytes("secret text"),
            ByteUtil.suitLength(bytes("k"), 8, 'r', null), 1));
        // A different key fails to decrypt and surfaces as a RuntimeException.
        assertThrows(RuntimeException.class, () -> ByteUtil.AESDecode(enc, bytes("other")));
    }

    @Test
    void gzipCompressesAndDecompresses() {
        byte[] data = new byte[5000];
        byte[] gz = ByteUtil.compress(data);
        // Five thousand zero bytes compress to under 100 bytes.
        assertEquals(true, gz.length < 100);
        assertArrayEquals(data, ByteUtil.decompress(gz));
        // Empty input and bytes that are not gzip both give null rather than an exception.
        assertNull(ByteUtil.compress(new byte[0]));
        assertNull(ByteUtil.decompress(bytes("not gzip")));
    }

    @Test
    void padsCutsHexesAndCopies() {
        // With no filler, 'r' pads on the right with default bytes, here "!@#" for three missing;
        // longer input is cut to the length.
        assertEquals("ab!@#", new String(ByteUtil.suitLength(bytes("ab"), 5, 'r', null), StandardCharsets.UTF_8));
        // 'l' pads on the left by repeating the filler: three bytes from "xy" give "xyx".
        assertEquals("xyxab", new String(ByteUtil.suitLength(bytes("ab"), 5, 'l', bytes("xy")), StandardCharsets.UTF_8));
        assertEquals("abc", new String(ByteUtil.suitLength(bytes("abcdef"), 3, 'r', null), StandardCharsets.UTF_8));
        assertEquals("1f:ab", ByteUtil.toHexString(new byte[] { 0x1f, (byte) 0xAB }, ":"));
        assertEquals("1fab", ByteUtil.toHexString(new byte[] { 0x1f, (byte) 0xAB }, null));
        // Each byte gives two hex digits, so 0x01 stays "01" and 0x00 is "00".
        assertEquals("01ab00", ByteUtil.toHexString(new byte[] { 0x01, (byte) 0xAB, 0x00 }, null));
        assertEquals("01-ab-00", ByteUtil.toHexString(new byte[] { 0x01, (byte) 0xAB, 0x00 }, "-"));
        assertEquals("", ByteUtil.toHexString(new byte[0], "-"));
        // copy takes start inclusive and end exclusive; with one index it runs to the end, and a
        // start past the end gives an empty array.
        assertArrayEquals(bytes("bc"), ByteUtil.copy(bytes("abcdef"), 1, 3));
        assertArrayEquals(bytes("ef"), ByteUtil.copy(bytes("abcdef"), 4));
        assertArrayEquals(new byte[0], ByteUtil.copy(bytes("abc"), 5, 2));
    }
}
