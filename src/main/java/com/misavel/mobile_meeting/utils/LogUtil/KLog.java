/*
 * Logs each message twice. print joins the arguments with spaces and takes the caller's simple
 * class name as tag. It sends the line to logcat, then appends it with time and level to a file.
 * The file is written only after init has set its location; before that, messages reach logcat
 * only.
 */
package com.misavel.mobile_meeting.utils.LogUtil;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志：写到 android.util.Log，并追加到应用 files 目录下的日志文件（LogUploadActivity 上传该文件）
 */
public class KLog {
    private static final String LOG_FILE_NAME = "klog.txt";
    private static File logFile;

    /**
     * 在 Application 中调用，确定日志文件位置
     */
    public static void init(Context context) {
        logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
    }

    /**
     * 日志文件：{files 目录}/klog.txt，未 init 时为 null
     */
    public static File getLogFile() {
        return logFile;
    }

    public static void i(Object... msg) {
        print(Log.INFO, "I", msg);
    }

    public static void d(Object... msg) {
        print(Log.DEBUG, "D", msg);
    }

    public static void e(Object... msg) {
        print(Log.ERROR, "E", msg);
    }

    /**
     * 格式化输出 JSON 文本，无法解析时原样输出
     */
    public static void json(String json) {
        String text = json;
        try {
            // A null json makes trim throw, which is caught, so the text printed is "null". Text
            // that is neither an object nor an array, or that fails to parse, is printed
            // unchanged.
            String trimmed = json.trim();
            if (trimmed.startsWith("{")) {
                text = new JSONObject(trimmed).toString(4);
            } else if (trimmed.startsWith("[")) {
                text = new JSONArray(trimmed).toString(4);
            }
        } catch (Exception ignored) {
        }
        print(Log.DEBUG, "D", text);
    }

    private static void print(int priority, String level, Object... msg) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < msg.length; i++) {
            if (i > 0) builder.append(' ');
            builder.append(msg[i]);
        }
        String tag = callerTag();
        String text = builder.toString();
        Log.println(priority, tag, text);
        writeToFile(level, tag, text);
    }

    /**
     * 调用者的类名作为 TAG
     */
    private static String callerTag() {
        // Walks the stack from the innermost frame and skips KLog's own frames. For example,
        // a.b.Foo$1 gives the tag Foo.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String className = element.getClassName();
            if (!className.equals(KLog.class.getName())) {
                String simple = className.substring(className.lastIndexOf('.') + 1);
                int inner = simple.indexOf('$');
                return inner > 0 ? simple.substring(0, inner) : simple;
            }
        }
        return "KLog";
    }

    /**
     * Synchronized, so lines from different threads are appended whole, one after another. Each
     * call opens the file in append mode and closes it again, and a write failure is reported only
     * to logcat.
     */
    private static synchronized void writeToFile(String level, String tag, String text) {
        if (logFile == null) return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            writer.write(time + " " + level + "/" + tag + ": " + text + "\n");
        } catch (IOException e) {
            Log.e("KLog", "写日志文件失败：" + e.getMessage());
        }
    }
}
