package com.ellador.lagudianpiesesha;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of RINGTONE_TYPE (1 ringtone, 2 notification, 4 alarm, as in
 * RingtoneManager): copies it, an asset under AUDIO_FOLDER or the file its URL names, into the
 * shared folder for that kind of sound, adds it to the media store and sets it. Broadcasts
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ellador.lagudianpiesesha.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store makes the file in the shared folder and opens it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = null;
            }
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } finally {
                in.close();
                out.close();
            }
            if (uri == null)
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null)
                throw new IOException("The media store did not take " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
