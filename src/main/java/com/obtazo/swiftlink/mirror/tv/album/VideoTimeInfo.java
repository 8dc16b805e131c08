/*
 * Carries a video's displayed width, height and duration in milliseconds, filled in by AlbumItem,
 * and formats the duration as a zero-padded clock string between spaces.
 */
package com.obtazo.swiftlink.mirror.tv.album;

public class VideoTimeInfo {
    public int width = 0;
    public int height = 0;
    public   long duration =0;

    public static String formatDuration(long _duration){
        // Rounds to the nearest whole second, so the seconds check below always adds 0. For
        // example, 61499 becomes 61000 and prints " 01:01 ", and 3725000 shows hours because h is
        // 1 and prints " 01:02:05 ".
        _duration = (_duration + 500) / 1000 * 1000;
        long h = _duration / (60 * 60 * 1000);
        long mr = _duration -  h * 60 * 60 * 1000;
        long m = mr / (60 * 1000);
        long sr = mr - m * 60 * 1000;
        long s = sr / 1000 + (sr % 1000 > 499 ? 1 : 0);

        String str = "";
        if (h > 0){
            str += "" + (h > 9 ? "" : "0") + h + ":";
        }
        str += "" + (m > 9 ? "" : "0") + m + ":";
        str += "" + (s > 9 ? "" : "0") + s;
        return " " + str + " ";
    }

    public String getDurationText(){
       return  formatDuration(duration);
    }
}
