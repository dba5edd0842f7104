/*
 * Provides static logging in which each level has a tagged and a tag-less variant, all gated by
 * LOG_ENABLED. Each message goes to Logcat under the single tag "market" and, when
 * WRITE_LOCAL_FILE is also set, is appended as a line to market.log in external storage. write
 * opens the file stream lazily through init and reopens it after an error. Tag-less calls build
 * their tag from the caller's stack frame. Both flags start false, so nothing is logged until they
 * are set at runtime.
 */
package com.welleto.market.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Locale;

public class PBLog {
	static final int LOG_DISABLE = 0x20;
	static final int LOG_LEVEL_ERROR = 0x10;
	static final int LOG_LEVEL_WARN = 0x8;
	static final int LOG_LEVEL_INFO = 0x4;
	static final int LOG_LEVEL_DEBUG = 0x2;

    static final int LOG_LEVEL = 0;

    static final String LOG_FILE_NAME = "market.log";
    /**
     * %tF and %tT each consume an argument, which is why write passes the same Date twice (date,
     * then time of day), followed by level, tag and message.
     */
    static final String LOG_ENTRY_FORMAT = "[%tF %tT][%s][%s]%s";

    /**
     *控制是否打印Log信息
     * */
    
    public static boolean LOG_ENABLED = false;
    /**
     * 打印Log日志到文件
     */
    public static boolean WRITE_LOCAL_FILE = false;
    
    private static final String LOG_TAG_STRING = "market";

	public static void d(String tag, String msg) {
		if (!LOG_ENABLED)
			return;
		String s = genMsg(tag, msg);
		Log.d(LOG_TAG_STRING, s);
		// The file line receives the genMsg text, so the tag appears both in its own bracket and
		// at the start of the message.
		write("D", tag, s, null);
	}

	public static void d(String msg) {
		if (!LOG_ENABLED)
			return;
        String tag = genMsgTag();
        String log = tag + " | " + msg;
        Log.d(LOG_TAG_STRING, log);
        write("D", tag, msg, null);
	}

	public static void i(String tag, String msg) {
		if (!LOG_ENABLED)
			return;
		String s = genMsg(tag, msg);
		Log.i(LOG_TAG_STRING, s);
		write("I", tag, s, null);
	}

    public static void i(String msg) {
        if (!LOG_ENABLED)
            return;
        String tag = genMsgTag();
        String log = tag + " | " + msg;
        Log.i(LOG_TAG_STRING, log);
        write("I", tag, msg, null);
    }

	public static void w(String tag, String msg) {
		if (!LOG_ENABLED)
			return;
		String s = genMsg(tag, msg);
		Log.w(LOG_TAG_STRING, s);
		write("W", tag, s, null);
	}

    public static void w(String msg) {
        if (!LOG_ENABLED)
            return;
        String tag = genMsgTag();
        String log = tag + " | " + msg;
        Log.w(LOG_TAG_STRING, log);
        write("W", tag, msg, null);
    }

	public static void e(String tag, String msg) {
		if (!LOG_ENABLED)
			return;
		String s = genMsg(tag, msg);
		Log.e(LOG_TAG_STRING, s);
		write("E", tag, s, null);
	}

    public static void e(String msg) {
        if (!LOG_ENABLED)
            return;
        String tag = genMsgTag();
        String log = tag + " | " + msg;
        Log.e(LOG_TAG_STRING, log);
        write("E", tag, msg, null);
    }

	public static void e(String tag, String msg, Throwable error) {
		if (!LOG_ENABLED)
			return;
		String s = genMsg(tag, msg);
		Log.e(LOG_TAG_STRING, s, error);
		write("E", tag, s, error);
	}

    public static void e(String msg, Throwable error) {
        if (!LOG_ENABLED)
            return;
        String tag = genMsgTag();
        String log = tag + " | " + msg;
        Log.e(LOG_TAG_STRING, log, error);
        write("E", tag, msg, error);
    }

    /**
     * When the stream is missing or has recorded an error, initialized is reset so the next call
     * tries init again, and the current entry is dropped.
     */
    private static void write(String level, String tag, String message, Throwable t) {
        if (!WRITE_LOCAL_FILE)
            return;

        if (!initialized) init();

        if (logStream != null && !logStream.checkError()) {
            Date d = new Date();
            logStream.printf(LOG_ENTRY_FORMAT, d, d, level, tag, message);
            logStream.println();
            if (t != null) {
                t.printStackTrace(logStream);
                logStream.println();
            }
        } else {
            initialized = false;
        }
    }

    private final static String TAG = PBLog.class.getName();

	private static PrintStream logStream;
	private static boolean initialized = false;

	/**
	 * Synchronized so that concurrent first writes open a single stream. createNewFile does
	 * nothing if the file already exists, and the stream appends and flushes on each println. On
	 * failure initialized stays false and the error goes only to Logcat.
	 */
	public synchronized static void init() {
		if (!initialized) {
			try {
				File sdRoot = Environment.getExternalStorageDirectory().getAbsoluteFile();
				if (sdRoot != null) {
					File log = new File(sdRoot, LOG_FILE_NAME);
					log.createNewFile();
					Log.d(LOG_TAG_STRING, TAG + " : Log to file : " + log);
					// Closes a stream left from an earlier open before replacing it.
					if (logStream != null) logStream.close();
					logStream = new PrintStream(new FileOutputStream(log, true), true);
					initialized = true;
				}
			} catch (Exception e) {
                Log.e(LOG_TAG_STRING, "init log stream failed", e);
			} 
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (logStream != null) logStream.close();
	}

    /**
     * For example, tag "Net", thread "main" and message "ok" give "Net: [main]  : ok", with two
     * spaces before the colon.
     */
    private static String genMsg(String tag, String message) {
        String msg = tag + ": " + "[" + Thread.currentThread().getName() + "] ";

        msg += " : " + message;
        return msg;
    }

    private static String genMsgTag() {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        // Index 4 reaches the code that called the one-argument level method only when genMsgTag
        // is called directly from that method; an added wrapper shifts the reported frame.
        StackTraceElement stackTraceElement = thread.getStackTrace()[4];
        String methodName = stackTraceElement.getMethodName();
        String className = stackTraceElement.getClassName();
        int lineNum = stackTraceElement.getLineNumber();
        int dotIndex = className.lastIndexOf(".");
        // Keeps only the simple class name, so "a.b.Foo" becomes "Foo" and the result looks like
        // "Foo [main] [run 42]".
        String shortName = className.substring(dotIndex + 1, className.length());

        return String.format(Locale.getDefault(), "%s [%s] [%s %d]", shortName, threadName, methodName, lineNum);
    }
}
