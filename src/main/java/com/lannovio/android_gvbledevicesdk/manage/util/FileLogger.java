/*
 * Appends level-prefixed, timestamped lines to one fixed file on external storage, and AppLogger
 * writes through it. logError and logInfo add an "e | " or "i | " prefix, then appendToFile stamps
 * the line with TimeUtil.formatNow and writes it in append mode.
 */
package com.lannovio.android_gvbledevicesdk.manage.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 写文件日志
 */
public class FileLogger {

    public static void logError(String err) {
        writeToDefaultFile("e | " + err, "e");
    }

    public static void logInfo(String info) {
        writeToDefaultFile("i | " + info, "i");
    }

    private static void writeToDefaultFile(String log, String mode) {
        String filepath="/mnt/sdcard/goetc.txt";
        appendToFile(filepath, log, mode);
    }

    private static void appendToFile(String filepath, String log, String mode) {
        File file = new File(filepath);
        if (file.exists()) {
            if(file.isFile()) {
                //log file is deleted once it exceeds 1M
                if(file.length() > 1024 * 1024) {
                    file.delete();
                }
            }
        }
        try {
            String change_line = "";
            // An empty log writes only a line break; the public methods never pass one, since each
            // adds a prefix.
            if(log.length() > 0) {
                String date = TimeUtil.formatNow("yyyy/MM/dd HH:mm:ss.SSS");
                change_line = "<" + date + "> ";
                change_line += log + "\r\n";
            }else {
                change_line = "\r\n";
            }
            FileWriter fp = new FileWriter(filepath, true);
            try {
                fp.write(change_line);
                fp.flush();
            } finally {
                fp.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
