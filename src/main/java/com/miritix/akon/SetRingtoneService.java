/*
 * Each intent is handled on the IntentService's worker thread, one at a time. onHandleIntent reads
 * the track and sound type, store copies the track into the public folder for that type and
 * registers it in the media store, and the returned entry becomes the system default. Any
 * exception along the way becomes an error broadcast carrying the track's title. Results go
 * through LocalBroadcastManager, so only receivers in this app get them.
 */
package com.miritix.akon;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset of
 * AUDIO_FOLDER, a local file, or a download of a remote file) into the public Ringtones,
 * Notifications or Alarms folder, adds it to the media store with the matching flag and sets it
 * as the default of RINGTONE_TYPE. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.miritix.akon.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";

    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";

    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public static final String EXTRA_ERROR_MESSAGE = "com.miritix.akon.extra.ERROR_MESSAGE";

    public SetRingtoneService() {

        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Null when the extra is missing; store then throws, and the catch below reports it as
        // "the track".
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);

        // A missing type extra means the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent broadcast;

        try {

            Uri uri = this.store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);

            // Writing the system default may be refused; like every other failure, that is caught
            // below and reported.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            broadcast = new Intent(BROADCAST_RINGTONE_SET);

            // Echoes the type, so receivers know which default changed.
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);

        } catch (Exception ex) {

            // The message includes the exception's class and message through its toString.
            broadcast = new Intent(BROADCAST_ERROR);

            broadcast.putExtra(EXTRA_ERROR_MESSAGE, "Unable to set " + (item != null ? item.title : "the track") + ": " + ex);
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the public folder of the sound type, under the last part of its media
     * path, and adds it to the media store flagged as that type. From Android 10 on the media
     * store places the file; before that it is written directly and registered by its path. A
     * copy that fails is removed again.
     *
     * @return the media store entry of the copy
     */
    private Uri store(AudioItem item, String assetFolder, int type) throws IOException {

        // Any type other than notification or alarm, TYPE_ALL for example, goes to the Ringtones
        // folder.
        String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

        // The copy is named after the last path segment: "sounds/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.mediaPath).getLastPathSegment();

        // The type comes from the extension: "bell.mp3" gives "mp3" and "audio/mpeg"; an unknown
        // extension also falls back to "audio/mpeg" below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.TITLE, item.title);

        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");

        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);

        // Each flag is set only for its own type, so for TYPE_ALL none of them is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);

        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);

        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // Keeps the copy out of music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = this.getContentResolver();

        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // Opened before the version branch, so the outer finally closes it on both paths and on
        // every failure.
        InputStream in = this.open(item, assetFolder);

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);

                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);

                // pending: hidden from other apps until the copy is complete
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                // The media store picks the file's place from DISPLAY_NAME and RELATIVE_PATH.
                Uri uri = resolver.insert(contentUri, values);

                if (uri == null) {

                    throw new IOException("The media store did not take " + name);
                }

                try {

                    // copy closes the output stream even when the copy fails.
                    copy(in, resolver.openOutputStream(uri));

                } catch (IOException ex) {

                    // Removes the half-written entry, so a failed copy leaves nothing behind.
                    resolver.delete(uri, null, null);

                    throw ex;
                }

                // Cleared so that the update changes only IS_PENDING, which makes the finished
                // file visible.
                values.clear();

                values.put(MediaStore.MediaColumns.IS_PENDING, 0);

                resolver.update(uri, values, null, null);

                return uri;
            }

            // Before Android 10 the file is written into the public folder directly and then
            // registered by its path.
            File directory = Environment.getExternalStoragePublicDirectory(folder);

            // Fails only when the folder is missing and cannot be created.
            if (!directory.isDirectory() && !directory.mkdirs()) {

                throw new IOException("Cannot create " + directory);
            }

            File file = new File(directory, name);

            try {

                // A file of the same name in that folder is overwritten.
                copy(in, new FileOutputStream(file));

            } catch (IOException ex) {

                // Deletes the partial copy before rethrowing.
                file.delete();

                throw ex;
            }

            String path = file.getAbsolutePath();

            // DATA carries the file path used to register it.
            values.put(MediaStore.MediaColumns.DATA, path);

            values.put(MediaStore.MediaColumns.SIZE, file.length());

            // an earlier entry for the same file is replaced
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

            // Inserted after the delete above, so the path has a single entry.
            Uri uri = resolver.insert(contentUri, values);

            if (uri == null) {

                throw new IOException("The media store did not take " + path);
            }

            return uri;

        } finally {

            // Closes the input on every path; copy closes only the output.
            in.close();
        }
    }

    /**
     * Opens the track: an asset in the playlist's asset folder, a remote file by its URL, else a
     * local file.
     */
    private InputStream open(AudioItem item, String assetFolder) throws IOException {

        if (item.isAsset()) {

            // Asset paths are resolved against the playlist's asset folder that the caller passed
            // in.
            return this.getAssets().open(item.getAssetPath(assetFolder));
        }

        // Any item that is neither an asset nor remote is read as a local file path.
        return item.isRemote() ? new URL(item.mediaPath).openStream() : new FileInputStream(item.mediaPath);
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {

        // Reads in 8 KB chunks until end of stream.
        try {

            byte[] buffer = new byte[8192];

            int count;

            while ((count = in.read(buffer)) != -1) {

                out.write(buffer, 0, count);
            }

        } finally {

            // Only the output is closed here; the caller keeps ownership of the input.
            out.close();
        }
    }
}
