package com.cn.dortara.jsgzlibrary.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Appends timestamped lines to dortara_log.txt in the app's files dir.
public class LogWriter {
    public static final String FILE_NAME = "dortara_log.txt";

    public static synchronized void writeLog(Context context, String msg) {
        if (context == null) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + msg + "\n";
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME), true), "UTF-8")) {
            w.write(line);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
