package io.gitee.thant.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 字节处理工具类
 */
public class ByteUtil {
  /**
   * 将源值加密产生摘要值
   * @param source 原值
   * @return 摘要值
   */
  public static byte[] MD5(byte[] source) {
    byte[] secretBytes = null;

    try {
      // 生成一个MD5加密计算摘要
      MessageDigest md = MessageDigest.getInstance("md5");
      // 计算md5函数
      secretBytes = md.digest(source);
    } catch (Exception e) {
      secretBytes = null;
    }

    return secretBytes;
  }

  /**
   * 摘要值转换字符串表示 (32 位固定长度)
   * @param source 原值
   * @return 实际值
   */
  public static String MD5String(byte[] source) {
    byte[] md5 = ByteUtil.MD5(source);
    if (null == md5) {
      return null;
    }
    StringBuilder sb = new StringBuilder(32);

    // 16进制数字
    String md5code = new BigInteger(1, md5).toString(16);
    // 如果生成数字未满32位，需要前面补0
    for (int i = 32 - md5code.length(); i > 0; i--) {
      sb.append('0');
    }
    sb.append(md5code);

    return sb.toString();
  }

  /**
   * BASE64 编码
   * @param source 原值
   * @return 编码值
   */
  public static byte[] base64Encode(byte[] source) {
    return Base64.getEncoder().encode(source);
  }

  /**
   * BASE64 解码
   * @param source 编码值
   * @return 原值
   */
  public static byte[] base64Decode(byte[] source) {
    return Base64.getDecoder().decode(source);
  }

  /**
   * AES 加密
   * @param source 原始值
   * @param key 密匙
   * @return AES 加密值
   */
  public static byte[] AESEncode(byte[] source, byte[] key) {
    return cipher("AES/ECB/PKCS5Padding:AES:128", source, suitLength(key, 8, 'r', null), Cipher.ENCRYPT_MODE);
  }

  /**
   * AES 解密
   * @param source AES 加密值
   * @param key 密匙
   * @return 原始值
   */
  public static byte[] AESDecode(byte[] source, byte[] key) {
    return cipher("AES/ECB/PKCS5Padding:AES:128", source, suitLength(key, 8, 'r', null), Cipher.DECRYPT_MODE);
  }

  /**
   * 加密
   * @param def 加密问法 METHOD:SECRET_KEY_TYPE:SECRET_KEY_SIZE
   * @param source 原始值
   * @param encryptKey 密匙
   * @param mode 模数, 1 加密, 2 解密
   * @return 加密值或解密值
   */
  public static byte[] cipher(String def, byte[] source, byte[] encryptKey, int mode) {
    String[] defA = StringUtil.split(def, ":");
    String method = defA[0];
    String keytype = defA[1];
    int keysz = Integer.valueOf(defA[2]);

    try {
      // 密匙由摘要值适应为 keysz / 8 字节
      byte[] secretkey = suitLength(ByteUtil.MD5(encryptKey), keysz / 8, 'r', null);
      Cipher cipher = Cipher.getInstance(method);
      cipher.init(mode, new SecretKeySpec(secretkey, keytype));

      return cipher.doFinal(source);
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * 适应长度
   * @param s 字符串
   * @param len 新长度
   * @param dir 对齐方向，l 左对齐, r 右对齐
   * @param padA 补充的字符串
   * @return 适应长度的子串
   */
  public static byte[] suitLength(byte[] s, int len, char dir, byte[] padA) {
    if (len == s.length) {
      return s;
    }

    int cpos, epos, bpos;
    final byte[] buf = new byte[len];

    if (s.length > len) { // 直接截取
      System.arraycopy(s, 0, buf, 0, len);
    } else {
      if (null == padA || 0 == padA.length) { // 默认的补充符号数组
        padA = new byte[] { '!', '@', '#', '$', '%', '^', '&', '*', 'x', 'w', 'f' };
      }

      // 左还是右填补位移
      if ('r' == dir || 'R' == dir) {
        cpos = 0;
        bpos = s.length;
        epos = len;
      } else {
        cpos = len - s.length;
        bpos = 0;
        epos = cpos;
      }
      System.arraycopy(s, 0, buf, cpos, s.length);

      // 循环填充字符使其达到指定长度
      for (int j = 0, i = bpos; i < epos; j++, i++) {
        buf[i] = padA[j % padA.length];
      }
    }

    return buf;
  }

  /**
   * 字节数组转换为十六进制字符串
   * @param s 字节数组
   * @param join 连接符号, 为空不连接
   * @return 十六进制字符串
   */
  public static String toHexString(byte[] s, String join) {
    StringBuilder sb = new StringBuilder();
    if (s != null && s.length > 0) {
      sb.append(String.format("%02x", s[0] & 0xFF));
      if (StringUtil.isEmpty(join)) {
        for (int i = 1; i < s.length; i++) {
          sb.append(String.format("%02x", s[i] & 0xFF));
        }
      } else {
        for (int i = 1; i < s.length; i++) {
          sb.append(join).append(String.format("%02x", s[i] & 0xFF));
        }
      }
    }

    return sb.toString();
  }

  /**
   * 复制原始字节数组
   * @param s 原始字节数组
   * @param begin 起始位置
   * @param end 结束位置
   * @return 截取的子串，不包含结束位置的符号
   */
  public static byte[] copy(byte[] s, int begin, int end) {
    if (begin < 0) {
      begin = 0;
    } else if (begin >= s.length) {
      begin = s.length;
    }

    if (end <= 0 || end > s.length) {
      end = s.length;
    }

    int len = end - begin;
    byte[] t = null;

    if (len > 0) {
      t = new byte[len];
      System.arraycopy(s, begin, t, 0, len);
    } else {
      t = new byte[0];
    }

    return t;
  }

  /**
   * 复制原始字节数组
   * @param s 原始字节数组
   * @param begin 起始位置
   * @return 截取的子串
   */
  public static byte[] copy(byte[] s, int begin) {
    return copy(s, begin, 0);
  }

  /**
   * 将字节数组压缩
   * @param sour 原字节数组
   * @return 压缩后的字节数组
   */
  public static byte[] compress(byte[] sour) {
    if (null != sour && sour.length > 0) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
        gzip.write(sour);
      } catch (Exception e) {
        LogHelper.error(e);
        return null;
      }

      return out.toByteArray();
    }

    return null;
  }

  /**
   * 将字节数组解压缩
   * @param sour 原字节数组
   * @return 解压缩后的字节数组
   */
  public static byte[] decompress(byte[] sour) {
    if (sour != null && sour.length > 0) {
      byte[] buf = new byte[1024];
      InputStream in = new ByteArrayInputStream(sour);
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      try (GZIPInputStream gzip = new GZIPInputStream(in, buf.length)) {
        int offset;
        while ((offset = gzip.read(buf)) != -1) {
          out.write(buf, 0, offset);
        }
      } catch (Exception e) {
        LogHelper.error(e);
        return null;
      }

      return out.toByteArray();
    }

    return null;
  }
}
