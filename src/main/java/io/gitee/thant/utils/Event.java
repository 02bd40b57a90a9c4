package io.gitee.thant.utils;

/**
 * 事件
 */
class Event {
    /**是否已经被触发*/
    public boolean flag = false;
    /**事件名称*/
    public String name;
}
