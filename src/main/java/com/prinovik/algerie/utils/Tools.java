package com.prinovik.algerie.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

public class Tools {

    // Layer III bitrates in kbit/s by bitrate index: MPEG 2 and 2.5, then MPEG 1.
    private static final int[][] BITRATES = {
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}};

    public static String Get_DOWNLOAD_PATH(Context context) {
        return context.getExternalFilesDir(null) + "/Enregistrements";
    }

    // "mm:ss" of an MP3 file: its audio bytes (after an ID3v2 tag) over the bitrate of its first
    // Layer III frame header. A file with no such header gives "00:00".
    public static String FileMp3Duration(String path) {
        long seconds = 0;
        try (FileInputStream file = new FileInputStream(path)) {
            byte[] tag = new byte[10];
            long position = 0;
            if (file.read(tag) == 10 && tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3') {
                position = 10 + ((tag[6] & 0x7F) << 21 | (tag[7] & 0x7F) << 14 | (tag[8] & 0x7F) << 7 | (tag[9] & 0x7F));
            }
            file.getChannel().position(position);
            InputStream in = new BufferedInputStream(file);
            int header = 0;
            for (int b = in.read(); b != -1; b = in.read(), position++) {
                header = header << 8 | b;
                int bitrate = BITRATES[header >> 19 & 1][header >> 12 & 15];
                // 11 sync bits, then layer bits 01 (Layer III).
                if ((header & 0xFFE60000) == 0xFFE20000 && bitrate > 0) {
                    seconds = (file.getChannel().size() - position + 3) * 8 / (bitrate * 1000L);
                    break;
                }
            }
        } catch (Exception e) {
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    // Popup menus show no icons: each item's icon is put in front of its title instead.
    public static void insertMenuItemIcons(Context context, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
            icon.setBounds(0, 0, size, size);
            SpannableStringBuilder title = new SpannableStringBuilder("   " + item.getTitle());
            title.setSpan(new ImageSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(title);
        }
    }
}
