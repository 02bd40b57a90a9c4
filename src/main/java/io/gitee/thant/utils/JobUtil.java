/*
 * Runs callbacks at listed time points using two background loops on one thread pool. addJob
 * builds a task, computes its first time and inserts it into _waitqueue, which stays sorted by
 * next time. timeloop moves due tasks to _runqueue, then requeues or drops them. runloop submits
 * each to the pool, storing the callback's return value or exception trace in the task's result.
 * Each loop waits on its queue's monitor and wakes on notify.
 */
package io.gitee.thant.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * 定时任务工具
 * <ul>
 * <li>cron：Cron表达式定义(下次执行时间暂未计算)</li>
 * <li>其它：时间列表定义，日期格式取自定义类型中'='之后的部分，
 * 定义内容为逗号分隔的时间点，如：2020-01-01 08:00:00,2021-08-08 04:00:00</li>
 * </ul>
 */
public class JobUtil {

	class TimeTask {
		String id = StringUtil.getUUID();
		
		/**
		 * Reference time for finding the next point; nextt is when the task is due, 0 meaning
		 * none.
		 */
		long lastt = 0L;
		long nextt = 0L;
		long exect = 0L; // 执行时间
		String deftype;
		String define;
		long[] defdtA; // 定义时间列表
		Map<String, Object> params;
		Function<Map<String, Object>, Object> callback;
		Object result;
		
		TimeTask(String type, String def, Object taskparam, Function<Map<String, Object>, Object> func) {
			this.deftype = type;
			this.define = def;
			this.defdtA = null;
			this.callback = func;
			this.result = null;

			// A null param leaves params null; a Map is used as is; a brace-enclosed string is
			// parsed as JSON; any other value is stored under key value.
			if(null!=taskparam) {
				if(taskparam instanceof Map) {
					this.params = (Map<String, Object>) taskparam;
				} else if(taskparam instanceof String && ((String)taskparam).startsWith("{") && ((String)taskparam).endsWith("}")) {
					AJson jsn = new AJson((String)taskparam);
					this.params = (Map) jsn.get("/");
				} else {
					this.params = new HashMap<>();
					this.params.put("value", taskparam);
				}
			}
		}
	}

	/**
	 * Waiting tasks sorted by nextt ascending, guarded by their own monitor.
	 */
	private static final List<TimeTask> _waitqueue = new ArrayList<>();
	/**
	 * Due tasks handed from timeloop to runloop, guarded by their own monitor.
	 */
	private static final List<TimeTask> _runqueue = new ArrayList<>();
	private static ThreadPoolExecutor _pool = null;

	/**
	 * Single instance, needed to create the inner TimeTask from the static addJob.
	 */
	private static final JobUtil _only = new JobUtil();
	
	private static long calcNextTime(final TimeTask task) {
		String type = task.deftype;
		// cron yields 0, so addJob drops such a task.
		switch (type) {
			case "cron":
				
				break;
		
			default:
				return calcListNextTime(task);
		}
		
		return 0L;
	}

	private static long calcListNextTime(final TimeTask task) {
		String define = task.define;
		
		// Times are parsed once and cached sorted; a parse error returns 0 without caching, so the
		// task is dropped.
		if(null==task.defdtA) {
			String[] sdtA = StringUtil.split(define, ",");
			long[] dtA = new long[sdtA.length];
			String fmt = StringUtil.getPart(task.deftype, '=', 1);
			SimpleDateFormat sdf = new SimpleDateFormat(fmt);
			for(int i=0;i<sdtA.length;i++) {
				try {
					dtA[i] = sdf.parse(sdtA[i]).getTime();
				} catch (Exception e) {e.printStackTrace(); return 0L;}
			}
			
			Arrays.sort(dtA);
			task.defdtA = dtA;
		}
		
		// Returns the first time strictly after lastt. For example, with times 08:00 and 12:00 and
		// lastt 09:00 it returns 12:00; after 12:00 fires it returns 0 and the task leaves the
		// queue.
		for(int i=0;i<task.defdtA.length;i++) {
			if(task.lastt<task.defdtA[i]) return task.defdtA[i];
		}
		
		return 0L;
	}
	
	private static void timeloop() {
		while(true) {
			long now = System.currentTimeMillis();
			synchronized (_waitqueue) {
				List<TimeTask> fired = new ArrayList<>(_waitqueue.size());
				// Because the queue is sorted, due tasks form a prefix, and the scan stops at the
				// first one not yet due.
				int i=0; for(i=0;i<_waitqueue.size();i++) {
					final TimeTask task = _waitqueue.get(i);
					if(now<task.nextt) break;
					fired.add(task);
				}

				// Shifts the remaining tasks to the front and truncates the tail, removing the
				// fired prefix.
				if(i>0) {
					int j=0;
					for(;i<_waitqueue.size();i++,j++) {
						_waitqueue.set(j, _waitqueue.get(i));
					}
					for(i=_waitqueue.size()-1;i>=j;i--) _waitqueue.remove(i);
				}

				// 计算下次时间并按序放回等待队列
				if(fired.size()>0) {
					for(i=0;i<fired.size();i++) {
						final TimeTask task = fired.get(i);
						task.lastt = task.nextt;
						task.nextt = calcNextTime(task);
						if(0!=task.nextt) {
							int j=0; for(j=0;j<_waitqueue.size();j++) {
								// Inserting after tasks with equal time keeps their order stable.
								if(_waitqueue.get(j).nextt>task.nextt) break;
							}
							_waitqueue.add(j, task);
						}
					}

					synchronized(_runqueue) {
						_runqueue.addAll(fired);
						_runqueue.notify();						
					}
				}

				// 等待
				try {
					if(_waitqueue.size()>0) {
						long wt = _waitqueue.get(0).nextt - System.currentTimeMillis();
						// Sleeps until the earliest task is due, at most 60 s; addJob's notify
						// cuts the wait short, and an already-due task loops at once.
						if(wt>0) _waitqueue.wait(wt>60000?60000:wt);
					} else {
						_waitqueue.wait(60000); // 60s轮询
					}
				} catch (InterruptedException e) {e.printStackTrace(); break;}
			}
		}
	}
	
	private static void runloop() {
		while(true) {
			synchronized (_runqueue) {
				List<TimeTask> errqueue = new ArrayList<>(_runqueue.size());
				for(int i=0;i<_runqueue.size();i++) {
					final TimeTask fired = _runqueue.get(i);
					try {
						_pool.execute(new Runnable() {
							@Override
							public void run() {
								try{
									fired.result = fired.callback.apply(fired.params);
								}catch(Exception e){fired.result = StringUtil.getTrace(e);}
							}
						});
					} catch (RejectedExecutionException e) { e.printStackTrace(); errqueue.add(fired); }
				}
				
				_runqueue.clear();
				
				// 等待
				try {
					// Rejected submissions are kept and retried after up to 10 s; otherwise the
					// loop waits until timeloop notifies.
					if(errqueue.size()>0) {
						_runqueue.addAll(errqueue);
						_runqueue.wait(10000);
					} else {
						_runqueue.wait();
					}
				} catch (InterruptedException e) {e.printStackTrace(); break;}
			}
		}
	}
	
	public static synchronized void init(int keepalive, int maxnum) {
		if(null==_pool) {
			// timeloop and runloop hold two threads forever, hence the offsets of 2. Up to 10 jobs
			// queue before extra threads start, and beyond the maximum, submissions are rejected.
			_pool = new ThreadPoolExecutor(2+keepalive, 2+maxnum, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(10));
			_pool.execute(new Runnable() {@Override public void run() {timeloop();}});
			_pool.execute(new Runnable() {@Override public void run() {runloop();}});
		}
	}
	
	/**
	 * 添加定时任务, 添加时已过去的时间点被略过
	 * @param type 定义类型, 如 list=yyyy-MM-dd HH:mm:ss
	 * @param define 逗号分隔的时间点
	 * @param param 回调参数: Map, "{...}" JSON 串, 或放在 "value" 下的其它值
	 * @param callback 每个时间点执行的回调
	 */
	public static void addJob(String type, String define, Object param, Function<Map<String, Object>, Object> callback) {
		// Starts the pool on first use; later init calls do nothing.
		init(5, 10);
		TimeTask task = _only.new TimeTask(type, define, param, callback);
		// Now is the reference, so time points already past are skipped; a task with no future
		// time is not queued.
		task.lastt = System.currentTimeMillis();
		task.nextt = calcNextTime(task);
		if(0==task.nextt) return;
		synchronized (_waitqueue) {
			int i=0; for(i=0;i<_waitqueue.size();i++) {
				if(_waitqueue.get(i).nextt>task.nextt) break;
			}
			_waitqueue.add(i, task);
			_waitqueue.notify();
		}
	}
	/**
	 * 删除以该定义添加的等待中的任务
	 */
	public static void removeJob(String define) {
		synchronized (_waitqueue) {
			// Only waiting tasks are removed; ones already handed to _runqueue still run.
			_waitqueue.removeIf(task -> task.define.equals(define));
		}
	}
}
