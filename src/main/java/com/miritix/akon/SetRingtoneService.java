package com.miritix.akon;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);

        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent broadcast;

        try {

            File file = this.copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, this.addToMediaStore(file, item, type));

            broadcast = new Intent(BROADCAST_RINGTONE_SET);

            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);

        } catch (Exception ex) {

            broadcast = new Intent(BROADCAST_ERROR);

            broadcast.putExtra(EXTRA_ERROR_MESSAGE, "Unable to set " + (item != null ? item.title : "track") + ": " + ex);
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the public folder of the sound type, under the last part of its media
     * path. A partly written copy is deleted.
     */
    private File copy(AudioItem item, String assetFolder, int type) throws IOException {

        String folder;

        switch (type) {

            case RingtoneManager.TYPE_NOTIFICATION:

                folder = Environment.DIRECTORY_NOTIFICATIONS;

                break;

            case RingtoneManager.TYPE_ALARM:

                folder = Environment.DIRECTORY_ALARMS;

                break;

            default:

                folder = Environment.DIRECTORY_RINGTONES;

                break;
        }

        File directory = Environment.getExternalStoragePublicDirectory(folder);

        if (!directory.isDirectory() && !directory.mkdirs()) {

            throw new IOException("Cannot create " + directory);
        }

        File file = new File(directory, Uri.parse(item.mediaPath).getLastPathSegment());

        InputStream in;

        if (item.isAsset()) {

            boolean hasAssetFolder = assetFolder != null && assetFolder.length() > 0;

            in = this.getAssets().open(hasAssetFolder ? assetFolder + "/" + item.mediaPath : item.mediaPath);

        } else if (item.isRemote()) {

            in = new URL(item.mediaPath).openStream();

        } else {

            in = new FileInputStream(item.mediaPath);
        }

        try {

            OutputStream out = new FileOutputStream(file);

            try {

                byte[] buffer = new byte[8192];

                int count;

                while ((count = in.read(buffer)) != -1) {

                    out.write(buffer, 0, count);
                }

            } finally {

                out.close();
            }

        } catch (IOException ex) {

            file.delete();

            throw ex;

        } finally {

            in.close();
        }

        return file;
    }

    /**
     * Adds the copy to the media store flagged as the given sound type, replacing an earlier entry
     * for the same file.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {

        String path = file.getAbsolutePath();

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));

        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, path);

        values.put(MediaStore.MediaColumns.TITLE, item.title);

        values.put(MediaStore.MediaColumns.SIZE, file.length());

        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");

        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);

        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);

        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);

        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);

        this.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        Uri uri = this.getContentResolver().insert(contentUri, values);

        if (uri == null) {

            throw new IllegalStateException("The media store did not take " + path);
        }

        return uri;
    }
}
