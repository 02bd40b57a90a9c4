/*
 * Static file helpers, grouped around three sets of shared static state. `getMimeType` picks a
 * MIME type from leading bytes, and `wrapHTMLBase64` uses it to build HTML data URIs. Asynchronous
 * writes queue bytes per canonical path in one ordered map, which a single lazily started writer
 * thread drains from the front. `watchPath` registers directories with one shared WatchService,
 * and a single polling thread passes filtered events to per-directory callbacks. `watchLogger`
 * supplies such a callback that records event kinds, which `queryFileChange` and
 * `getFileChangeIterator` later read, while the remaining methods build hashed folder paths and
 * walk directory trees.
 */
package io.gitee.thant.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * 文件增强工具类
 */
public class FileUtil extends FileUtils {
    
    /**
     * Sole instance, used to create the inner WatchItem from the static watcher thread; the
     * private constructor keeps others from being made.
     */
    private static final FileUtil _only = new FileUtil();
	
	private FileUtil() {
		
	}

    /**
     * 根据文件的标识前缀判断文件类型
     * 
     * @param imgDat 数据
     * @return 类型
     */
    public static String getMimeType(byte[] imgDat) {
        // Tests fixed signatures in order. The array needs at least three bytes, and at least four
        // unless the JPEG test matches, or indexing throws ArrayIndexOutOfBoundsException. The
        // WEBP branch also requires more than 11 bytes and reads bytes 8 to 11 with the default
        // charset.
        if(   (imgDat[0]& 0xFF) == 0xFF
                && (imgDat[1]& 0xFF) == 0xD8
                && (imgDat[2]& 0xFF) == 0xFF) {
            return "image/jpeg";
        }
        else if( (imgDat[0]& 0xFF) == 0x47
                && (imgDat[1]& 0xFF) == 0x49
                && (imgDat[2]& 0xFF) == 0x46
                && (imgDat[3]& 0xFF) == 0x38) {
            return "image/gif";
        }
        else if( (imgDat[0]& 0xFF) == 0x89
                && (imgDat[1]& 0xFF) == 0x50
                && (imgDat[2]& 0xFF) == 0x4E
                && (imgDat[3]& 0xFF) == 0x47) {
            return "image/png";
        }
        else if( (imgDat[0]& 0xFF) == 0x52
                && (imgDat[1]& 0xFF) == 0x49
                && (imgDat[2]& 0xFF) == 0x46
                && (imgDat[3]& 0xFF) == 0x46
                && imgDat.length > 11 && "WEBP".equals(new String(imgDat, 8, 4))) {
            return "image/webp";
        }
        else if( (imgDat[0]& 0xFF) == 0x49
                && (imgDat[1]& 0xFF) == 0x44
                && (imgDat[2]& 0xFF) == 0x33) {
            return "audio/mpeg";
        }

        // Fallback when no signature matches, so wrapHTMLBase64 still yields a well-formed data
        // URI.
        return "*/*";
    }

    /**
     * 将字节数据内容包装成HTML下植入的Base64格式内容
     * 
     * @param rawdata 原始数据
     * @return 符合HTML可识别的base64格式串
     */
    public static String wrapHTMLBase64(byte[] rawdata) {
        StringBuilder sb = new StringBuilder();
        // Produces data:<type>;base64,<payload>; for example, PNG bytes give
        // data:image/png;base64, followed by the encoded bytes.
        sb.append("data:").append(FileUtil.getMimeType(rawdata))
            .append(";base64,")
            .append(new String(Base64.getEncoder().encode(rawdata)));
        return sb.toString();
    }

    /**
     * 异步文件写入
     */
    private static Thread logWriter = null;
	/**
	 * Buffer size of 100 KiB at which a path's pending data is moved ahead of smaller buffers.
	 */
	private static final int outmax = 100*1024;
    /**
     * Pending writes keyed by canonical path in insertion order. Byte 0 of each value is the
     * append flag (1 append, 0 overwrite) and the rest is data. This map's monitor also guards
     * logWriter.
     */
    private static final Map<String, ByteBuilder> buffer = new LinkedHashMap<>();
    public static void ansyncWriteStringToFile(File file, byte[] data, boolean append) {
        String path = null;
        // The canonical path merges different spellings of one file into one entry; if it cannot
        // be resolved, the data is dropped without notice.
        try {path = file.getCanonicalPath();} catch(Exception e1) {}
        if(null==path) return;
        
        synchronized(buffer) {
            ByteBuilder bb = buffer.get(path);
            if(null==bb) {
                bb = new ByteBuilder().append((byte)(append?1:0));
                buffer.put(path, bb);
            }
            
            // An overwrite call discards data still pending for the path and resets the flag. For
            // example, append, overwrite, append before a flush yields one overwrite holding the
            // last two chunks.
            if(!append) bb.setLength(0).append((byte) 0);
            bb.append(data);
			// Once this buffer reaches outmax, smaller entries ahead of it are moved to the map's
			// end, so the writer (which always takes the first entry) reaches the large one
			// sooner. For example, order A, B, C with C full becomes C, A, B.
			if(bb.size()>=outmax) {
				Map<String, ByteBuilder> tmp = null;
				Iterator<Map.Entry<String, ByteBuilder>> it = buffer.entrySet().iterator();
				while(null!=it && it.hasNext()) {
					Map.Entry<String, ByteBuilder> item = it.next();
					String k = item.getKey();
					if(path.equals(k)) break;
					ByteBuilder v = item.getValue();
					if(v.size()<outmax) {
						it.remove();
						if(null==tmp) tmp = new LinkedHashMap<>();
						tmp.put(k, v);
					}
				}
				if(null!=tmp) {
					System.out.println(tmp.size()+" skiped.");
					buffer.putAll(tmp);
				}
			}
            
            // The writer is created under the buffer lock, so at most one runs; it clears
            // logWriter under the same lock before exiting, so a later call starts a new one.
            if(null==logWriter) {// 开启
                System.out.println("fileWriter thread created.");
                logWriter = new Thread("logWriter") {
                    @Override
                    public void run() {
                        int cnt = 0;
                        while(true) {
                            File fp = null;
                            boolean append = false;
                            byte[] content = null;
                            // Tries for about ten seconds (1000 rounds of 10 ms) to take the first
                            // entry. Taking removes it, so later writes to that path start a fresh
                            // buffer with their own flag.
                            putin:for (int times = 0; times < 1000; times++) {
								synchronized(buffer) {
									Iterator<Map.Entry<String, ByteBuilder>> it = buffer.entrySet().iterator();
									if(null!=it && it.hasNext()) {
										Map.Entry<String, ByteBuilder> item = it.next();
										fp = new File(item.getKey());
										content = item.getValue().toArrayRef();
										append = 1 == content[0];
										it.remove();
										break putin;
                                    }
                                }
                                
                                try{Thread.sleep(10);}catch(Exception e){}
                            }

                            // Rechecks under the lock, so data added after the last look keeps the
                            // thread alive instead of being left with no writer.
                            if(null == fp || null == content) {
                                synchronized(buffer) {
                                    if(buffer.size() > 0) continue;
                                    logWriter = null;
									System.out.println("fileWriter thread dead. deal="+cnt);
								}
								break;
                            }
                            
                            try{
                                // Offset 1 skips the flag byte; a failed write is printed and its
                                // data is lost.
                                FileUtils.writeByteArrayToFile(fp, content, 1, content.length - 1, append);
                                cnt++;
                            }catch(Exception e){e.printStackTrace();}
                        }
                    }
                };
                logWriter.start();
            }
        }
    }

    /**
     * 异步文件写入
     */
	public static void ansyncWriteStringToFile(File file, String data, String encode, boolean append) {
		// An unknown charset name makes the call a silent no-op.
		byte[] ba = null; try{ba = data.getBytes(encode);}catch(Exception e){}
		if(null==ba) return;
		ansyncWriteStringToFile(file, ba, append);
	}
	
	/**
	 * 生成并散列UUID字串
	 * 
	 * @return 路径串
	 */
	public static String hashOfUUID() {
		return hashOfID(StringUtil.getUUID());
	}
	
	/**
	 * 对URI(或标识)进行文件夹散列
	 * 
	 * @param id 文件全路径或URI
	 * @return 相对路径串
	 */
	public static String hashOfID(String id) {
		StringBuilder sb = new StringBuilder();
		// A 32-character id gives five two-character slices. For example,
		// 0123456789abcdef0123456789abcdef becomes 67/ab/ef/23/ef with / as separator.
		if(32==id.length()) { // UUID
			sb.append(id.substring(6, 8)).append(File.separatorChar)
			.append(id.substring(10, 12)).append(File.separatorChar)
			.append(id.substring(14, 16)).append(File.separatorChar)
			.append(id.substring(18, 20)).append(File.separatorChar)
			.append(id.substring(30))
			;
			return sb.toString();
		}
		// Other ids are cut into two-character folders, the last possibly one character: abcde
		// gives ab/cd/e. An empty id returns itself.
		for(int i=0;i<id.length();i+=2) {
			sb.append(File.separatorChar).append((i+2)>id.length()?id.substring(i):id.substring(i, i+2));
		}
		return sb.length()>0?sb.substring(1):id;
	}

    /**
     * 使用系统默认的分隔符将多个目录串合并成路径
     * 
     * @param parts 目录串
     */
    public static String buildPath(String... parts) {
        StringBuilder sb = new StringBuilder();
        // Each part is prefixed with the separator and the leading one is stripped: (a, b) gives
        // a/b, no parts give an empty string, and ("", b) gives /b.
        for(int i=0;i<parts.length;i++){
            sb.append(File.separatorChar).append(parts[i]);
        }

        String path = sb.toString();
        return path.startsWith(File.separator)?path.substring(1):path;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public class WatchItem {
        /**
         * Absolute path of the watched directory; name is the file name relative to it, and type
         * the event kind name such as ENTRY_CREATE.
         */
        public final String path;
        public final String name;
        public final String type;
        WatchItem(String path, String name, String type) {
            this.path = path; this.name = name; this.type = type;
        }
    }

    // ENTRY_CREATE: 文件新建
    // ENTRY_DELETE：文件删除
    // ENTRY_MODIFY：文件修改
    private static WatchService wsrv = null;
	private static Thread _watcher = null;
	/**
	 * Keyed by watched absolute directory: element 0 is the compiled filter Pattern or null,
	 * element 1 the callback. The watcher looks it up by the key's watchable path.
	 */
	private static final Map<Path, Object[]> watchDef = new ConcurrentHashMap<>();
    /**
     * 监听路径
     */
    public static synchronized void watchPath(String pathstr, String filter, Consumer<WatchItem> callback) {
        // Absolute keys let a relative and an absolute spelling of one directory share one
        // definition.
        Path path = Paths.get(pathstr).toAbsolutePath();
        if(null==wsrv) {
            try {
                wsrv = FileSystems.getDefault().newWatchService();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        synchronized(wsrv) {
            // An empty filter accepts every file; otherwise the case-insensitive regex needs to
            // match only part of the file name.
            final Pattern pattern = StringUtil.isEmpty(filter)?null:Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
            // A repeat call for the same directory replaces its filter and callback but registers
            // it only once.
            final boolean exists = watchDef.containsKey(path);
            final Object[] dat = new Object[] {pattern, callback};
            watchDef.put(path, dat);
            if(!exists) {
                try {
                    path.register(wsrv, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 事件轮询线程
        if(null==_watcher || !_watcher.isAlive()) {
            // Started only when none is alive; one thread serves every registered directory.
            _watcher = new Thread("_watcher") {
                @Override
                public void run() {
                    // The poll timeout grows by 1 ms per idle round up to 100 ms and returns to 1
                    // after an event, so the wsrv lock is held briefly and registrations in
                    // watchPath wait little.
                    int waitlen = 1;
                    WatchKey key = null;
                    boolean loop = true;
					while(loop) {
						key = null;
						synchronized(wsrv) {
                            // Interruption closes the service and ends the loop, after which
                            // _watcher is cleared.
                            try { key = wsrv.poll(waitlen, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {
                                try { wsrv.close(); } catch (IOException e1) { }
                                loop = false;
                                continue;
                            }
                        } if(key==null) {
                            if(waitlen<100) waitlen++;
                            continue;
                        }
                        
                        waitlen = 1;
                        WatchEvent<?>[] array = null;
                        Path dir = (Path) key.watchable();
						array = key.pollEvents().toArray(new WatchEvent[] {});
						// Events are copied before reset; without reset the key stops signalling
						// and the directory goes silent.
						key.reset();
						for (WatchEvent<?> event : array) {
                            Path p = (Path)event.context();
                            if(null==p) continue; // OVERFLOW 没有文件名
                            Object[] dat = watchDef.get(dir);
                            Pattern pn = (Pattern)dat[0]; Consumer<WatchItem> call = (Consumer<WatchItem>)dat[1];
                            if(null==pn || pn.matcher(p.toString()).find()) {
                                if(null!=call) {
                                    try {
                                        final WatchItem obj = _only.new WatchItem(dir.toAbsolutePath().toString(), p.toString(), event.kind().name());
                                        // Callback exceptions are swallowed so one failing handler
                                        // does not stop the watcher thread.
                                        call.accept(obj);
                                    } catch(Exception e) { }
                                }
                            }
                        }
                    }
                    
                    _watcher = null;
                }
            };
            _watcher.start();
        }
    }

    /**
     * The one consumer watchLogger hands out; callbackhandle is its optional hook, and
     * _watchLoggerMap maps lower-cased full file paths to the set of event kinds seen.
     */
    private static Consumer<WatchItem> handle = null;
    private static BiFunction<String, String, Boolean> callbackhandle = null;
    private static ConcurrentHashMap<String, Object> _watchLoggerMap = null;
    /**
     * 日志文件监视
     */
    public static Consumer<WatchItem> watchLogger(BiFunction<String, String, Boolean> custom) {
        // A null argument keeps any earlier hook; a non-null one replaces it for the shared
        // consumer.
        if(null!=custom) callbackhandle = custom;
        if(null==handle) {
            handle = new Consumer<WatchItem>() {
                @Override
                public void accept(WatchItem watch) {
                    if(null==_watchLoggerMap) {
                        _watchLoggerMap = new ConcurrentHashMap<>();
                    }
                    
                    // Directory, separator and name, lower-cased; queryFileChange callers must
                    // build paths the same way.
                    String key = (watch.path+File.separatorChar+watch.name).toLowerCase();
                    final String type = watch.type;
                    _watchLoggerMap.compute(key, (k,v)->{
                        if(null==v) v = ConcurrentHashMap.newKeySet();
                        ((Set<String>)v).add(type);
                        return v;
                    });

                    if(null!=callbackhandle) {
                        // A hook returning false discards everything recorded for this file,
                        // including earlier events.
                        if(!callbackhandle.apply(key, type)) {
                            _watchLoggerMap.remove(key);
                        }
                    }
                }
            };
        }

        return handle;
    }

    /**
     * 查询文件是否更变 
     */
    public static boolean queryFileChange(String path, String type, boolean remove) {
        // False until the first event arrives, since the map is created lazily.
        if(null==_watchLoggerMap || null==path) return false;
        path = path.toLowerCase();
        // With remove, the record is consumed, so the next query sees only later changes. A null
        // type matches any kind, otherwise a name such as ENTRY_MODIFY.
        Set<String> set = (Set<String>)(remove?_watchLoggerMap.remove(path):_watchLoggerMap.get(path));
        if(null==set) return false;
        return null==type || set.contains(type);
    }

    public static Iterator<Map.Entry<String, Object>> getFileChangeIterator() {
        // Null before any event; otherwise it iterates the live concurrent map.
        if(null==_watchLoggerMap) return null;
        return _watchLoggerMap.entrySet().iterator();
    }
    
    /**
     * 遍历指定目录下的所有文件
     * 
     * @param curpath 文件或目录
     * @param ff 文件过滤器
     * @param func 遍历文件时对应处理的函数
     * @param priority 线程优先级: 1～10 (默认1)
     * 
     * @return func为空则返回null
     */
    public static Thread ansyncFileList(File curpath, FileFilter ff, Consumer<File> func, int priority) {
        if(null==func) return null;
        // Out-of-range priorities fall back to MIN_PRIORITY (1).
        if(priority<Thread.MIN_PRIORITY || priority>Thread.MAX_PRIORITY) priority=Thread.MIN_PRIORITY;
        Thread thd = new Thread("fileLister"+System.currentTimeMillis()) {
            @Override
            public void run() {
                // Yield is on here, giving up the CPU after each file.
                fileList(curpath, ff, func, true);
            }
        };
        thd.setPriority(priority);
        thd.start();
        return thd;
    }

    /**
     * 遍历指定目录下的所有文件
     * 
     * @param curpath 文件或目录
     * @param ff 文件过滤器
     * @param func 遍历文件时对应处理的函数
     * @param yeild 是否主动放弃线程CPU资源
     */
    public static void fileList(File curpath, FileFilter ff, Consumer<File> func, boolean yeild) {
        // Depth-first walk. The filter applies only to children, so the starting path is visited
        // even if ff rejects it, and a rejected directory is not descended into.
        if(!curpath.exists()) return;

        if(curpath.isFile()) {
            func.accept(curpath);
            if(yeild) Thread.yield();
        }
        
        if(curpath.isDirectory()) {
            File[] chdA = curpath.listFiles(ff);
            for(int i=0;null!=chdA && i<chdA.length;i++) { // 不可读的目录为 null
                fileList(chdA[i], ff, func, yeild);
            }
        }
    }
}
