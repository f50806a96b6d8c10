/*
 * Robolectric tests drive the screen's row context menu to set a track as ringtone, notification
 * or alarm sound. They check the outcome through three things: the local broadcasts sent under the
 * service's action prefix, the default sound Uri that RingtoneManager reports, and the toasts and
 * dialogs shown. Before each test, launch() starts the screen, records every broadcast action with
 * the prefix stripped, and grants storage permission, so a test that needs a denial must revoke it
 * itself. The helpers build a menu item as a long press would and select it, answer the latest
 * dialog, and reply to the permission request with a result intent.
 */
package com.ellador.lagudianpiesesha;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * The receiver strips this prefix, so an action of PREFIX + "ERROR" is recorded as "ERROR".
     */
    private static final String PREFIX = "com.ellador.lagudianpiesesha.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The permission request intent carries the requested names under this key, and
     * answerPermission sends them back under the same key in its result.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * Filled in arrival order by the receiver for the whole test, so a test that picks several
     * times clears it between picks.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Audio472980 activity;

    @Before
    public void launch() {
        activity = AppHost.launch().get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // With storage granted from the start, a pick runs straight through without a permission
        // request; storagePermissionDeniedOrGrantedAfterRationale denies it explicitly.
        shadowOf(AppHost.app).grantPermissions(STORAGE);
    }

    /** The item of a group in a row's context menu, built as Android builds it on a long press. */
    private MenuItem item(int row, int group) {
        // Calling createContextMenu on the row's view fills the builder with that row's items, and
        // the first item of the asked group is returned. The result is null when the menu has no
        // such group, as for group 1 once telephony is gone.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private void pick(MenuItem item) {
        // The screen's handler is called directly, with no menu shown, and the app is settled
        // before the test looks at any result.
        activity.onContextItemSelected(item);
        AppHost.settle();
    }

    private void answerDialog(String message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking that the dialog is showing and has the exact message makes a wrong or missing
        // dialog fail the test instead of being clicked.
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        AppHost.settle();
    }

    private void allowWriteSettings(boolean allowed) {
        // The tests treat MODE_ERRORED as the user having refused the write-settings permission
        // for this app's uid and package.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the storage permission request the screen made, as Android's permission screen does. */
    private void answerPermission(int requestCode, int result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request code is the sound type asked for: 2 for a notification and 3 for an alarm in
        // the tests below.
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.intent.getStringArrayExtra(NAMES));
        // The grant is made before the result is delivered, so a permission check that runs after
        // the result already sees it.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(AppHost.app).grantPermissions(STORAGE);
        // The results array lines up by index with the names array, so one result answers the
        // single storage permission.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(NAMES, new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        AppHost.settle();
    }

    private static Uri defaultSound(int type) {
        // A fresh test starts with no defaults, so null here means the code set nothing for that
        // type.
        return RingtoneManager.getActualDefaultRingtoneUri(AppHost.app, type);
    }

    // Ringtone, notification and alarm items each copy the track into that type's shared
    // folder and make the media-store entry the type's default sound.
    @Test
    public void contextMenuMakesTrackEachTypeOfDefaultSound() {
        // Both arrays are indexed by group - 1, so group 1 goes with TYPE_RINGTONE and
        // DIRECTORY_RINGTONES, 2 with notifications, and 3 with alarms.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int group = 1; group <= 3; group++) {
            pick(item(1, group));
            // Each pick must send exactly one RINGTONE_SET, and the list is cleared so the next
            // group's check starts empty.
            assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
            broadcasts.clear();
            Uri uri = defaultSound(types[group - 1]);
            // The DATA column of the media-store entry gives the path of the copied file, whose
            // folder and size are then checked.
            try (Cursor cursor = AppHost.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                File copy = new File(cursor.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[group - 1]), copy.getParentFile());
                assertEquals(31800, copy.length());
            }
        }
    }

    // No storage, a live stream, and a ringtone without telephony each end in their
    // toast with nothing set (without telephony the menu has no ringtone item).
    @Test
    public void checksRefuseWithTheirToasts() {
        // With storage unmounted, the notification pick on row 0 stops at the storage check with
        // its toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(item(0, 2));
        assertEquals("No storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is the live stream, and group 3 is the alarm item.
        pick(item(3, 3));
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // The ringtone item is captured while telephony exists, because once the phone type is
        // NONE the row's menu no longer builds it. Picking this stale item then reaches the
        // screen's own telephony check.
        MenuItem ringtone = item(0, 1);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(0, 1));
        pick(ringtone);
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());
        // None of the three refusals may leave a default sound behind.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
            assertNull(defaultSound(type));
    }

    // Storage permission: a denial sets nothing and drops the pending request; with the
    // rationale, Cancel asks nothing and OK asks with the request type as code; a grant sets it.
    @Test
    public void storagePermissionDeniedOrGrantedAfterRationale() {
        shadowOf(AppHost.app).denyPermissions(STORAGE);
        pick(item(0, 2));
        // The request code 2 shows that the request was for a notification.
        answerPermission(2, PackageManager.PERMISSION_DENIED);
        // The write-settings result is the one place a pending request is retried.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        AppHost.settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(broadcasts.isEmpty());
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        // With the rationale flag set, the screen shows its explanation dialog before it asks for
        // the permission.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        String rationale = "Storage permission is needed to save the sound.";
        pick(item(1, 3));
        answerDialog(rationale, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        pick(item(1, 3));
        answerDialog(rationale, DialogInterface.BUTTON_POSITIVE);
        // The code 3 matches the alarm item that was retried after OK.
        answerPermission(3, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
        assertNotNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    // Write settings: Cancel opens nothing; the screen (request 50) left refused sets nothing,
    // and once it grants, the request is retried and the sound set.
    @Test
    public void writeSettingsRefusedThenGranted() {
        // Storage is already granted in launch(), so this refusal is the only thing blocking the
        // ringtone pick.
        allowWriteSettings(false);
        String ask = "Permission to change system settings is needed to set the sound.";
        pick(item(0, 1));
        answerDialog(ask, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The first round leaves the setting refused and must set nothing. The second round grants
        // it, and the request must then be retried from the result.
        for (boolean granted : new boolean[]{false, true}) {
            pick(item(0, 1));
            answerDialog(ask, DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(50, screen.requestCode);
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.intent.getAction());
            // The settings screen is opened for this app's own package.
            assertEquals("package:com.ellador.lagudianpiesesha", screen.intent.getDataString());
            // The settings screen always returns RESULT_CANCELED; only the setting tells.
            allowWriteSettings(granted);
            shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
            AppHost.settle();
            // A default ringtone exists after the result only in the round where the setting was
            // granted.
            assertEquals(granted, defaultSound(RingtoneManager.TYPE_RINGTONE) != null);
        }
        // Across both rounds only the granted one broadcasts.
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
    }

    // Failure: a track that cannot be fetched (the remote track, no server) broadcasts ERROR
    // and sets nothing.
    @Test
    public void uncopyableTrackBroadcastsError() {
        // Row 2 is the remote track, and its notification pick has to fetch it.
        pick(item(2, 2));
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }
}
