/*
 * Drives the ringtone context menu of the Audio436533 screen under Robolectric and checks what
 * reaches SetRingtoneService. Each test launches the screen with both service bindings in place
 * and picks menu items through onContextItemSelected. It then drains the application's
 * started-service queue to find the ringtone service intent. The success test runs that intent
 * through onHandleIntent itself and checks the copied file, the MediaStore insert, the
 * RINGTONE_SET broadcast and the stored system default. The other tests assert that refusals end
 * in a toast or a declined permission, with no service started.
 */
package com.velleto.songsofadele;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
    /**
     * Prefix of the service's broadcast action and extra names, as in P + "RINGTONE_SET" and P +
     * "URI".
     */
    private static final String P = "com.velleto.songsofadele.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio436533 activity;

    @Before
    public void setUp()
    {
        // Clears the static current playlist so a playlist built by one test cannot leak into the
        // next screen launch.
        Audio436533_PlaylistManager.setCurrentPlaylist(null);
        // Leaves the media authority with no provider, so the shadow resolver records MediaStore
        // inserts as InsertStatements, which the success test reads back.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Storage is mounted by default; checksToastAndSetNothing unmounts it for one case and
        // then restores it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The bindings are registered before launch so the screen's bindService calls connect to
        // these instances.
        StartScreen.bindAudioService();
        StartScreen.bindCacheService();
        activity = StartScreen.launch().get();
    }

    @After
    public void tearDown()
    {
        Audio436533_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int group, int index)
    {
        // The item id is the row index and the group id is the action, so select(2, 1) asks for
        // row 1 with group 2.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        idle();
    }

    private Intent ringService()
    {
        Intent intent;
        // Pops started-service intents until one names SetRingtoneService, discarding the others.
        // It returns null once the queue runs dry, which is how the refusal tests show that
        // nothing was started.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    private void setCanWriteSettings(boolean allowed)
    {
        // MODE_ERRORED stands for refusal and MODE_ALLOWED for grant, keyed by this process's uid
        // and package.
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsTrackAsEachDefaultSound() throws Exception
    {
        final List<Intent> set = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                set.add(intent);
            }
        }, filter);
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both arrays are indexed together with the group: group i + 1 pairs with types[i] and
        // dirs[i].
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        for (int i = 0; i < 3; i++)
        {
            // For i = 1 this selects row 1 in group 2, which must copy tone2.wav into the
            // notifications folder and become the default notification sound.
            select(i + 1, i);
            Intent intent = ringService();
            // Calls onHandleIntent directly on the test thread, so the copy and insert finish
            // before the asserts.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            idle();
            // Relies on each pass adding exactly one insert, so statement i belongs to this pass.
            ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(i);
            File file = new File(insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(dirs[i]), file.getParentFile());
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/audio/tone" + (i + 1) + ".wav")),
                    Files.readAllBytes(file.toPath()));
            // One broadcast per pass: after pass i the receiver holds i + 1 intents.
            assertEquals(i + 1, set.size());
            String uri = set.get(i).getStringExtra(P + "URI");
            // The broadcast URI must be a row under the table URI the insert went to.
            assertTrue(uri.startsWith(insert.getUri() + "/"));
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]).toString());
        }
    }

    private void toastOnly(int text, Object... args)
    {
        // Compares against the formatted string, so the arguments must match the ones the screen
        // passes; only the latest toast is checked.
        assertEquals(activity.getString(text, args), ShadowToast.getTextOfLatestToast());
        assertNull(ringService());
    }

    @Test
    public void checksToastAndSetNothing()
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, group 2 is refused before any permission step, and the message
        // names the notification sound.
        select(2, 0);
        toastOnly(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no phone radio, setting a ringtone (group 1) is refused with the wifi message.
        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        toastOnly(R.string.unable_to_set_ringtone_on_wifi);

        // Builds a one-track playlist whose track is marked live, then broadcasts PLAYLIST_LOADED
        // so the screen shows it as row 0.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.storageKey = "Audio436533/playlist_861690_750743_436533";
        expander.ownerClassName = Audio436533.class.getName();
        expander.state = Playlist.PlaylistExpander.ExpanderState.READY;
        expander.addTracks(new String[]{ "http://127.0.0.1/live" }, new String[]{ "Live" }, new String[]{ "" }, new String[]{ "live" });
        Audio436533_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent loaded = new Intent("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_LOADED");
        LocalBroadcastManager.getInstance(app).sendBroadcast(loaded.addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        select(3, 0);
        toastOnly(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound));
    }

    @Test
    public void refusedPermissionSetsNothing()
    {
        // First case: writing settings is refused, so the ringtone choice shows a dialog whose
        // positive button opens the write-settings screen for this package.
        setCanWriteSettings(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(1, 0);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Cancelling that screen must start no service.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(ringService());

        // Second case: settings are writable but storage is denied, so the screen requests exactly
        // that permission at runtime; a denied answer also starts nothing.
        setCanWriteSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(2, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{ PackageManager.PERMISSION_DENIED });
        idle();
        assertNull(ringService());
    }
}
