/*
 * Sends error messages and stack traces to standard error.
 */
package io.gitee.thant.utils;

/**
 * 错误日志, 输出到标准错误
 */
public class LogHelper {
    public static void error(String msg) {
        System.err.println(msg);
    }

    public static void error(Throwable e) {
        e.printStackTrace();
    }
}
