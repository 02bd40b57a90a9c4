package io.gitee.thant.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 注册或触发事件(可在多线程中使用)
 */
public class EventUtil {
    /**监听事件的参数名称*/
    public static final String listenparam = "__EventUtils.ListenParam__";
    /**触发参数的参数名称*/
    public static final String triggerparam = "__EventUtils.TriggerParam__";
    /**waitfor的线程注册表*/
    private static ConcurrentHashMap<String, List<Thread>> _binds = new ConcurrentHashMap<String, List<Thread>>();
    /**事件监听注册表*/
    private static ConcurrentHashMap<String, List<Listen>> _listens = new ConcurrentHashMap<String, List<Listen>>();
    /**事件注册表*/
    private static ConcurrentHashMap<String, Event> _events = new ConcurrentHashMap<String, Event>();
    /**事件触发池*/
    private static ConcurrentHashMap<String, Object> _posts = new ConcurrentHashMap<String, Object>();
    
    /**事件触发队列的工作线程*/
    private static Thread _worker;
    
    /**
     * 注册当前线程信息到表中
     * @param evtname 事件名称
     * @param thd 当前线程信息
     */
    private static synchronized void bindWait(String evtname, Thread thd) {
        List<Thread> lst = _binds.get(evtname);
        if (null==lst) {
            lst = new ArrayList<Thread>(1);
            _binds.put(evtname, lst);
        }
        lst.add(thd);
    }
    
    /**
     * 注册监听器到表中
     * @param evtname 事件名称
     * @param lsn 事件的回调
     */
    private static void bindListen(String evtname, Listen lsn) {
        List<Listen> lst = _listens.get(evtname);
        if (null==lst) {
            lst = new ArrayList<Listen>(1);
            _listens.put(evtname, lst);
        }
        lst.add(lsn);
    }
    
    /**
     * 当前线程等待事件触发
     * <p>事件触发前, 此调用会持续阻塞. 该函数需要在特定的线程中可被调用, 可以单独启动线程调用 此函数, 也可以放在 thread方法中替代 return
     * @param evtname 监听的事件名称
     * @param timeout 等待超时时长, 超时时长内未触发则被认为是执行失败
     * @return 是否被触发
     */
    public static boolean waitFor(String evtname, long timeout) {
        // A timeout of 0 or less skips the time check and waits until notified. An event
        // triggered before this call returns true at once while its flag stays set.
        long t = System.currentTimeMillis();
        Thread thd = Thread.currentThread();
        Event evt = getEvent(evtname);//判断事件是否已经被触发过
        bindWait(evtname, thd);
        // notify() takes this same Thread lock before notifyAll, so a notify issued after the flag
        // check waits until this thread is inside wait().
        synchronized (thd) {
            while (!evt.flag) {
                if (timeout>0 && System.currentTimeMillis()-t>=timeout) return false;
                try {
                    thd.wait(Math.max(timeout, 0));//超时后下一轮循环返回false
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    thd.interrupt();//保留中断状态
                    return false;
                }
            }//end while
            return true;
        }
    }
    
    /**
     * 注册事件监听器
     * @param evtname 事件名称
     * @param ins 对应的实例, 用这个实例注册方法的回调(如果使用类进行注册, 那么该类中的方法必须为静态方法可被调用. 否则取ins的方法 , 方法不能是静态的
     * @param method 执行的方法名字, 参数必须为 Map<String, Object> 后续每次调用会将params参数转换为此
     * @param params 传递参数
     */
    public static void on(String evtname, Object ins, String method, Object params) {
        // Removing first keeps one listener per instance or class per event; a second on()
        // replaces the first.
        off(evtname, ins);//删除以前的监听方法
        Listen ls = new Listen();
        // With a Class the method is invoked with a null target, so it must be static.
        if (ins instanceof Class) {
            ls.cls = (Class<?>)ins;
            ls.listener = null;
        } else {
            ls.cls = ins.getClass();
            ls.listener = ins;
        }
        ls.method = method;
        ls.params = params;
        bindListen(evtname, ls);
    }
    
    /**
     * 删除指定的事件曾经注册的监听实例
     * <p>如果一次关联过多个实例, 需要全部解除, 那么必须一次一次的指定ins参数调用此函数
     * @param evtname 事件名字
     * @param ins 对应的实例, 可以为null, 为null会删除该事件所有的注册(将该事件的关联列表删除)
     */
    public static void off(String evtname, Object ins) {
        List<Listen> lst = _listens.get(evtname);
        if (null==lst) return;
        if (null!=ins) {
            for (int i=0;i<lst.size();i++) {
                Listen ls = lst.get(i);
                // Matched by identity against the class or the instance, and only the first match
                // is removed.
                if (ls.cls==ins || ls.listener==ins) {
                    lst.remove(i);
                    break;
                }
            }//end for
            if (lst.size()<=0) _listens.remove(evtname);
        } else {
            _listens.remove(evtname);
        }
    }
    
    /**
     * 获取事件对象
     * @param evtname 一般表示事件的名字
     * @return
     */
    private static Event getEvent(String evtname) {
        // Events are created on first use with flag false, so waitFor or resetEvent on an unseen
        // name creates it.
        Event evt = _events.get(evtname);
        if (null==evt) {
            evt = new Event();
            evt.name = evtname;
            Event had = _events.putIfAbsent(evtname, evt);
            if (null!=had) evt = had;
        }
        return evt;
    }
    
    /**
     * 唤醒所有的等待该事件的线程(并从_binds删除)
     * @param evtname 事件名称
     */
    private static synchronized void notify(String evtname) {
        List<Thread> lst = _binds.get(evtname);
        if (lst!=null) {
            for (int i=0;i<lst.size();i++) {
                Thread thd = lst.get(i);
                synchronized (thd) {
                    thd.notifyAll();
                }
            }
            // Waiters are woken once per trigger; each waitFor call registers again.
            _binds.remove(evtname);
        }
    }
    
    /**
     * 触发所有注册该事件的监听器
     * <p>监听器方法回调参数为: Map<String, Object>, 其中key为listen参数中定义的key, params是注册事件时的参数

     * @param evtname 事件名字
     * @param params 触发事件携带的参数
     */
    private static void handle(String evtname, Object params) {
        List<Listen> lst = _listens.get(evtname);
        if (lst!=null) {
            lst = new ArrayList<Listen>(lst);//回调中 on/off 不影响本次遍历
            Map<String, Object> args = new HashMap<String, Object>();
            args.put(triggerparam, params);
            for (int i=0;i<lst.size();i++) {
                Listen ls = lst.get(i);
                try {
                    // The method must be public and take one Map parameter.
                    Method mtd = ls.cls.getMethod(ls.method, Map.class);
                    // One args map is shared by all listeners; listenparam is overwritten for each
                    // one.
                    args.put(listenparam, ls.params);
                    mtd.invoke(ls.listener, args);
                } catch (Exception e) {
                    // A failing listener is printed and skipped so the rest still run.
                    e.printStackTrace();
                }
            }//end for
        }
    }
    
    /**
     * 触发指定的事件
     * @param evtname 事件名称
     * @param params 事件参数
     */
    public static void trigger(String evtname, Object params) {
        // The flag is set before waking waiters and stays true until resetEvent. Listeners run on
        // the caller's thread.
        getEvent(evtname).flag = true;//设置为true
        notify(evtname);
        handle(evtname, params);
    }
    
    /**
     * 投递事件, 该调用会将投递的事件加入一个队列, 由队列线程负责处理
     * @param evtname 事件名称
     * @param params 事件参数
     */
    public static void post(String evtname, Object params) {
        // Posts are keyed by event name, so several posts of one event before the worker runs
        // collapse to the last params.
        _posts.put(evtname, Optional.ofNullable(params));//跟新值, 包装后可投递 null 参数
        if (null==_worker) {
            _worker = new Thread() {
                @Override
                public void run() {//处理并清空posts
                    // The worker holds the _posts lock except while in wait(), so triggers fired
                    // by post run on the worker thread.
                    synchronized (_posts) {
                        while (!Thread.interrupted()) {
                            // Each post is taken out as it is triggered, so one put while the
                            // loop runs is kept for the next round instead of being cleared.
                            for (Map.Entry<String, Object> item : _posts.entrySet()) {
                                trigger(item.getKey(), ((Optional<?>) _posts.remove(item.getKey())).orElse(null));
                            }//end for
                            try {
                                _posts.wait();
                            } catch (InterruptedException e) {
                                break;//外部执行close
                            }
                        }
                    }
                }//end run
            };//end thread
            _worker.start();
        } else {
            synchronized (_posts) {
                _posts.notify();
            }
        }
    }
    
    /**
     * 重置事件的触发状态, waitfor将被重新生效
     * @param evtname 事件名称
     */
    public static void resetEvent(String evtname) {
        getEvent(evtname).flag = false;
    }
    
    /**
     * 当不再使用事件通知时, 释放事件列表
     */
    public static void close() {
        if (_worker!=null) {//销毁工作线程
            // The interrupt ends the worker's wait; the next post starts a new worker.
            _worker.interrupt();
            _worker = null;
        }
    }
}
