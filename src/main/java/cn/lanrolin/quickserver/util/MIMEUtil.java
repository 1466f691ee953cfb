/*
 * Maps a file name to a MIME type, asking the JDK's built-in file name map first and falling back
 * to a small table of extensions that map may lack.
 */
package cn.lanrolin.quickserver.util;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 根据文件名获取MIME类型
 * */
public class MIMEUtil {
    /**JDK未包含的常用类型*/
    private static final Map<String, String> fallbackMap = new HashMap<>();

    static {
        fallbackMap.put("css", "text/css");
        fallbackMap.put("js", "application/javascript");
        fallbackMap.put("json", "application/json");
        fallbackMap.put("svg", "image/svg+xml");
        fallbackMap.put("ico", "image/x-icon");
        fallbackMap.put("woff", "font/woff");
        fallbackMap.put("woff2", "font/woff2");
    }

    /**获取MIME类型,未知时返回application/octet-stream*/
    public static String getMIMEType(String fileName) {
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        if (null != mimeType) {
            return mimeType;
        }
        // The extension is the lower-cased text after the last dot, so app.JS yields js; a name
        // without a dot is used whole, and anything unmatched becomes application/octet-stream.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return fallbackMap.getOrDefault(extension, "application/octet-stream");
    }
}
