package util;

import java.util.ArrayList;

/**
 * Helpers for media URLs and m3u8 playlists.
 */
public class MediaUtils {

    /**
     * The text trimmed, or "" for null.
     */
    public static String cleanUrl(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * ".mp4" when the URL's path (the part before any query) names an .mp4 file, else ".jpg".
     */
    public static String getExtension(String url) {
        if (url == null) return ".jpg";
        int query = url.indexOf('?');
        String path = (query >= 0 ? url.substring(0, query) : url).toLowerCase();
        return path.contains(".mp4") ? ".mp4" : ".jpg";
    }

    /**
     * The segment lines of an m3u8 playlist, trimmed, in order. Tag and comment lines (starting
     * with "#") and blank lines are left out.
     */
    public static ArrayList<String> parseUrls(String playlist) {
        ArrayList<String> urls = new ArrayList<>();
        if (playlist == null) return urls;
        for (String line : playlist.split("\r?\n|\r")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) urls.add(line);
        }
        return urls;
    }

    /**
     * "protocol://host", to which a relative segment path starting with "/" is appended.
     */
    public static String buildBaseUrl(String protocol, String host) {
        return protocol + "://" + host;
    }
}
