/*
 * Runs each request on the IntentService worker thread: it works out the shared folder and media
 * store values for the sound kind, copies the track's audio from the app's assets or from its URL,
 * registers it and sets it as the default. The way the file reaches the media store depends on the
 * Android version. Success or failure is broadcast locally as RINGTONE_SET or ERROR, and a toast
 * reports it on the main thread.
 */
package com.mivorio.dev693396.app725108;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio to the shared
 * folder of that kind of sound, adds it to the media store and sets it as the default.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev693396.app725108.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // The sound kind defaults to ringtone when the intent carries none.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the ERROR broadcast and is replaced only when every step succeeds, so any
        // failure sends ERROR.
        Intent result = new Intent(PREFIX + "ERROR");
        String message;
        try {
            // Alarm and notification get their own folders; any other value, ringtone included,
            // goes to the ringtones folder.
            String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file takes the last path segment of the track's uri as its name, and its MIME
            // type is guessed from that name's extension.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Each of the three known kinds sets exactly one of these flags.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            File file = null;
            // From Android 10 the media store writes the shared folders; before it the file is
            // written there and then registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(folderName);
                directory.mkdirs();
                file = new File(directory, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // On older versions the media store entry is made only after the file is written,
                // below.
                uri = null;
            }
            // Bundled tracks are read from the assets folder, with the playlist folder as a prefix
            // when one is given; remote tracks are downloaded from their URL.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            // On older versions the written file is registered by its path only now.
            if (file != null) {
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A null uri from either insert is turned into an error, so nothing is set as the
            // default.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", uri.toString());
            message = getString(R.string.ringtone_set, item.title);
        } catch (IOException | RuntimeException e) {
            message = getString(R.string.error_setting_ringtone, item != null ? item.title : "");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String toast = message;
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper to be
        // shown.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
            }
        });
    }
}
