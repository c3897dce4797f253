/*
 * Holds the string keys used for intent extras, the permission that broadcasts require, and a
 * helper that decodes the launcher icon.
 */
package com.zenlerel.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenlerel.opus.R;

public class IntentKeys {
    /**
     * Catches Error as well as Exception, so a failed decode, an out-of-memory one included,
     * returns null instead of crashing.
     */
    public static Bitmap loadLauncherIcon(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher, options);
        } catch (Error | Exception ignored) {
        }
        return bitmap;
    }

    public static String fromActivityKey = "from_activity";
    public static String stopNeededKey = "stop_needed";
    public static String fileNameKey = "file_name";
    public static String isOpusKey = "is_opus";
    public static String idKey = "id";
    public static String folderNameKey = "folder_name";
    public static String isPlayingKey = "is_playing";
    // signature-level permission (declared in the manifest) that the app's own receivers require
    public static String broadcastPermission = "com.zenlerel.opus.permission.BROADCAST";
}
