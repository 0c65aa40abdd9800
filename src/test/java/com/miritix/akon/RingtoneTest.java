/*
 * Tests setting a track as the ringtone, notification sound or alarm sound from the Audio546137
 * context menu. Each test starts Device, mounts external storage and records SetRingtoneService's
 * RINGTONE_SET and ERROR local broadcasts in answers. The screen is launched with
 * TrackInfoTest.launch, and menu entries are found with TrackInfoTest.entry. assertSet checks the
 * last MediaStore insert and that the new default sound has the asset's bytes. The other tests
 * vary the storage permission, write-settings access, phone type, storage state and track type,
 * and check the refusals.
 */
package com.miritix.akon;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.miritix.akon.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static com.miritix.akon.TrackInfoTest.MORNING;
import static com.miritix.akon.TrackInfoTest.entry;
import static com.miritix.akon.TrackInfoTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The single permission the screen requests and the tests grant.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Filled in arrival order by the receiver; answer takes from the front.
     */
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void mountStorageAndListen() {

        Device.start();
        // Storage is mounted before every test; one test removes it to trigger the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.miritix.akon.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.miritix.akon.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {

        // Runs after every test, including those that never call TrackInfoTest.serve.
        TrackInfoTest.stop();
    }

    private String answer(long waitMs) {

        Device.settleUntil(() -> !answers.isEmpty(), waitMs);
        // Returns null when nothing arrived within waitMs. Otherwise it removes the first answer
        // and strips the service prefix, e.g. "com.miritix.akon.SetRingtoneService.RINGTONE_SET"
        // becomes "RINGTONE_SET".
        return answers.isEmpty() ? null : answers.remove(0).getAction().replace("com.miritix.akon.SetRingtoneService.", "");
    }

    private Uri sound(int type) {

        // The current default sound for the type. Tests expect null when nothing was set.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    private List<ShadowContentResolver.InsertStatement> inserts() {

        return shadowOf(app.getContentResolver()).getInsertStatements();
    }

    private static byte[] read(InputStream in) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte until -1, then closes the stream.
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    private void assertSet(int type, String folder, String flag) throws IOException {

        assertEquals("RINGTONE_SET", answer(5000));
        // Only the latest insert is checked: its RELATIVE_PATH must be the type's standard folder.
        ContentValues values = inserts().get(inserts().size() - 1).getContentValues();
        assertEquals(folder, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        for (String column : new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
            // Exactly one of the three flags is true (the one named by flag); the column name is
            // the failure message.
            assertEquals(column, column.equals(flag), values.getAsBoolean(column));
        }
        // The default sound's content must equal the morning_tone asset byte for byte, so
        // assertSet fits only screens whose row 0 plays that asset.
        assertArrayEquals(read(app.getAssets().open("Audio546137/morning_tone.wav")),
                read(app.getContentResolver().openInputStream(sound(type))));
    }

    @Test
    public void eachSoundEntryCopiesTheAssetToItsFolderAndMakesItTheDefault() throws IOException {

        shadowOf(app).grantPermissions(STORAGE);
        Audio546137 activity = launch(MORNING).get();
        activity.onContextItemSelected(entry(activity, 0, "Ringtone"));
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        activity.onContextItemSelected(entry(activity, 0, "Notification sound"));
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        activity.onContextItemSelected(entry(activity, 0, "Alarm sound"));
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
        // Each of the three settings inserted its own copy.
        assertEquals(3, inserts().size());
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedAndOnReturnTheRequestGoesOn() throws IOException {

        shadowOf(app).grantPermissions(STORAGE);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for WRITE_SETTINGS makes the screen find that it may not change system
        // settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio546137 activity = launch(MORNING).get();
        activity.onContextItemSelected(entry(activity, 0, "Alarm sound"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow the app to change system settings to set the sound?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming sends the user to the system screen for this package, as the next assertions
        // check.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals(Uri.parse("package:com.miritix.akon"), asked.intent.getData());
        // Nothing is set while the request waits for the user.
        assertNull(answer(1000));
        // Access is allowed before the result returns, so the pending alarm request can go on and
        // complete.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    /** Answers the screen's storage permission request as Android does. */
    private void answerStorageRequest(Audio546137 activity, int result) {

        // Robolectric records the permission request as an activity started for result. Replying
        // to that activity with names and results extras mimics the system's reply.
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is applied first so that the screen's own permission check agrees with the
            // reported result.
            shadowOf(app).grantPermissions(STORAGE);
        }
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void withoutStoragePermissionItIsAskedAndOnlyAGrantSetsTheSound() throws IOException {

        Audio546137 activity = launch(MORNING).get();
        activity.onContextItemSelected(entry(activity, 0, "Notification sound"));
        answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);
        // the refused request is forgotten: a stale grant for the same code sets nothing
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // No answer, no default sound and no insert: neither the denial nor the stale grant set
        // anything.
        assertNull(answer(1000));
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(inserts().isEmpty());

        // A fresh request from the menu, granted this time, does set the sound.
        activity.onContextItemSelected(entry(activity, 0, "Notification sound"));
        answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void liveStreamsNoPhoneAndNoStorageAreRefusedWithTheirToasts() throws IOException {

        shadowOf(app).grantPermissions(STORAGE);
        Audio546137 activity = launch(MORNING,
                new AudioItem(AudioItem.TrackType.stream, "http://127.0.0.1:9/live", "Akon Radio", "Live radio")).get();
        // Row 1 is a live stream, which is refused with a toast.
        activity.onContextItemSelected(entry(activity, 1, "Ringtone"));
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());

        // The entry is taken before the phone type becomes NONE. Afterwards the menu no longer
        // offers Ringtone, yet selecting the held item is still refused with a toast.
        MenuItem ringtone = entry(activity, 0, "Ringtone");
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(activity, 0, "Ringtone"));
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone: unable to set a ringtone", ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm sound is refused as well.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(entry(activity, 0, "Alarm sound"));
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        // None of the refusals reached the service or inserted anything.
        assertNull(answer(1000));
        assertTrue(inserts().isEmpty());
    }

    @Test
    public void aTrackThatCannotBeCopiedEndsInErrorAndSetsNothing() throws IOException {

        shadowOf(app).grantPermissions(STORAGE);
        // The server answers 404 to every request, so the url track cannot be copied.
        TrackInfoTest.serve(x -> TrackInfoTest.reply(x, 404, "gone"));
        Audio546137 activity = launch(new AudioItem(AudioItem.TrackType.url, TrackInfoTest.url("/gone.mp3"), "Gone", "Not there")).get();
        activity.onContextItemSelected(entry(activity, 0, "Ringtone"));
        Device.settleUntil(() -> !answers.isEmpty(), 5000);
        Intent error = answers.get(0);
        assertEquals("com.miritix.akon.SetRingtoneService.ERROR", error.getAction());
        // The error message names the track title "Gone".
        assertTrue(error.getStringExtra("com.miritix.akon.extra.ERROR_MESSAGE").contains("Gone"));
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        assertTrue(inserts().isEmpty());
    }
}
