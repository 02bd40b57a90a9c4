/*
 * Plain holder of a class, listener, method name and parameters, with no behavior.
 */
package io.gitee.thant.utils;

class Listen {
    public Class<?> cls;
	public Object listener;
	public String method;
    public Object params;
}
