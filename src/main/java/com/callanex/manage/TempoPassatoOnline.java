/*
 * Keeps a minute-by-minute map of one day, 1440 flags, marking when something was online. feed
 * marks each text span, and wasOnline later asks whether any minute in a window, scaled to the
 * caller's units, was marked.
 */
package com.callanex.manage;

import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

public class TempoPassatoOnline {
    static final String TAG = "TempoPassatoOnline";
    private boolean[] onTimes;

    public TempoPassatoOnline() {
        onTimes = new boolean[24 * 60];
    }

    public void feed(String span){
        try {
            String startTime = span.split("-")[0].trim();
            // Seconds are ignored, so "08:15:40" gives 8*60+15 = 495.
            int start = (Integer.parseInt(startTime.split(":")[0]) * 60) + Integer.parseInt(startTime.split(":")[1]);

            String endTime = span.split("-")[1].trim();
            // An end of midnight is read as the end of the day, and "..." as the current clock
            // time, which covers a span that is still open.
            if (endTime.equals("00:00:00")) endTime = "23:59:59";
            else if (endTime.equals("...")) endTime = new SimpleDateFormat("HH:mm:ss").format(new Date());
            int end = (Integer.parseInt(endTime.split(":")[0]) * 60) + Integer.parseInt(endTime.split(":")[1]);
            onTimes[start] = true;
            // Marks start through end inclusive, so 495 to 497 sets three flags; when end is
            // before start, only start is set.
            while (start <= end) {
                onTimes[start++] = true;
            }
        } catch (NumberFormatException ex) {
            Timber.d("************************************************************************* feed(): " + "ERR " + ex);
        }
    }

    public boolean wasOnline(int startMin, float scale){
        // startMin is scaled by 100/scale into a minute index, and the window covers about
        // 100/scale minutes. With scale 50 and startMin 10, i is 20 and minutes 20 and 21 are
        // checked; going past the last minute returns false.
        int i = (int)(startMin * 100 / scale);
        int f = 0;
        while (f < (100.0f / scale)) {
            if (i + f >= onTimes.length) return false;
            if (onTimes[i + f++]) return true;
        }
        return onTimes[i];
    }

    public void show() {
        for (int i = 0; i < 24 * 60; i++) {
        }
    }

}
