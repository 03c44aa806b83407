/*
 * Static helpers for display text: duration and date formatting, simple HTML rendering with list
 * items turned into bullets, log tags within the 23-character limit, and TextView setters that
 * hide the view when the text is empty.
 */
package com.telvetro.core.etc;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import org.joda.time.DateTime;

public class FormatUtils {
    /**
     * Takes milliseconds and drops the remainder. Example: 3725000 ms is 3725 s, giving 1:02:05,
     * and 125000 ms gives 02:05. Durations of 100 hours or more are capped at 99:59:59.
     */
    public static String formatDuration(int videoDuration) {
        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

        int totalSeconds = videoDuration / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            if (hours > 99) {
                hours = 99;
                minutes = 59;
                seconds = 59;
            }
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    public static Spanned htmlToSpanned(String html) {
        // hack to display list html tags
        html = convertListTags(html);
        return fromHtml(html);
    }

    /**
     * Each li becomes a line break and a bullet, and list boundaries become breaks, so ordered
     * lists get bullets rather than numbers. Null content throws NullPointerException.
     */
    protected static String convertListTags(String content) {
        if (content.contains("<ul>")) {
            content = content.replace("<ul>", "<br>").replace("<li>", "<br> \u2022 ").replace("</li>", "").replace("</ul>", "<br>");

        }

        if (content.contains("<ol>")) {
            content = content.replace("<ol>", "<br>").replace("<li>", "<br> \u2022 ").replace("</li>", "").replace("</ol>", "<br>");
        }

        return content;
    }

    public static String buildLogTag(String simpleName) {
        StringBuilder logTag = new StringBuilder();
        logTag.append("MB-");
        // log tags have a max of 23 chars so we have to trim the size somehow
        String tag = (simpleName.length() + 3 + 1 > 23) ? simpleName.substring(0, 19) + "." : simpleName;
        logTag.append(tag);
        return logTag.toString();
    }

    public static void setTextOrHide(TextView textView, String optionalText) {

        // Off the main thread the call does nothing, since views may only be changed on the UI
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // TODO: throw exception?
            return;
        }

        if (optionalText != null && optionalText.length() > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(optionalText);

        } else {
            textView.setVisibility(View.GONE);

        }
    }

    /**
     * Return a string corresponding to the date passed, formatted according
     * to the medium date format determined by the user's preferences (locale).
     *
     * @param context the context, used to access the system resources
     * @param date    the date to format
     * @return the formatted date for display
     */
    public static String formatDate(Context context, DateTime date) {

        // The DateTime is converted through its epoch milliseconds, so the output uses the
        // device's default time zone rather than the DateTime's own zone.
        java.text.DateFormat formatter = android.text.format.DateFormat.getMediumDateFormat(context);
        return formatter.format(new Date(date.getMillis()));
    }

    public static Spanned fromHtml(String html){
        Spanned result;
        // FROM_HTML_MODE_LEGACY keeps the behaviour of the one-argument form, which is deprecated
        // from API 24.
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    public static void setHtmlTextOrHide(TextView textView, String optionalText) {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            // TODO: throw exception?
            return;
        }

        if (optionalText != null && optionalText.length() > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(htmlToSpanned(optionalText));

        } else {
            textView.setVisibility(View.GONE);

        }
    }
}
