package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lambda.downloader.activities.VideoPlayerActivity;
import com.lambda.downloader.dialogs.MediaScanHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text, clipboard and file helpers shared by the browsers and the download dialog.
 */
public class FileUtils {
    private static final Random random = new Random();

    /**
     * Text of the primary clip's first item, or "" when the clipboard holds none.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) return "";
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return "";
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    public static void copyToClipboard(Activity activity, String text) {
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Group 1 of the first match of regex in text, or "" when nothing matches.
     */
    public static String findFirst(String text, String regex) {
        if (text == null) return "";
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() && matcher.group(1) != null ? matcher.group(1) : "";
    }

    /**
     * Group 1 of every match of regex in text, in order.
     */
    public static ArrayList<String> findAll(String text, String regex) {
        ArrayList<String> found = new ArrayList<>();
        if (text == null) return found;
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            if (matcher.group(1) != null) found.add(matcher.group(1));
        }
        return found;
    }

    /**
     * Undoes the escaping of an URL scraped from HTML ("&amp;") or from page JSON
     * (backslash-escaped "&" and "/").
     */
    public static String normalizeUrl(String url) {
        return url.replace("&amp;", "&").replace("\\u0026", "&").replace("\\/", "/");
    }

    /**
     * Starts the app, or opens its store page when it is not installed.
     */
    public static void openApp(String packageName, Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) {
            launch = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(launch);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * A file base name without extension, from the current time and a random number.
     */
    public static String randomName() {
        return System.currentTimeMillis() + "_" + random.nextInt(10000);
    }

    /**
     * Opens a downloaded file as the gallery does: .mp4 in the in-app player, others as images.
     */
    public static void openFile(String path, Activity activity) {
        if (path.endsWith(".mp4")) {
            Intent player = new Intent(activity, VideoPlayerActivity.class);
            player.putExtra("videoUrl", path);
            player.putExtra("streamed", false);
            activity.startActivity(player);
        } else {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(Uri.fromFile(new File(path)), "image/jpg");
            activity.startActivity(view);
        }
    }

    public static void shareFile(String path, Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        share.setType(path.endsWith(".mp4") ? "video/*" : "image/jpg");
        activity.startActivity(Intent.createChooser(share, "Send video via:"));
    }

    /**
     * Hands the file to the media scanner so the gallery lists it.
     */
    public static void registerDownloadedFile(File file, Activity activity) {
        if (activity == null) return;
        MediaScanHelper.scanFile(activity.getApplicationContext(), file.getAbsolutePath());
    }
}
