/*
 * Robolectric tests that drive RootToggleActivity and RootTileService against real files under
 * /dev/.magisk. A test that needs Magisk first lays a copied magisk file with an su symbolic link
 * to it. It then clicks the switch or tile and polls the disk until su is removed or relinked. The
 * static paths and those files are the state shared between tests, and removeMagisk deletes them
 * after each test so the next one starts without Magisk. Small helpers find the help button, read
 * the status text, start a tile listening and check its state and label.
 */
package com.zenvodex.modifier;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RootToggleTest {
    /**
     * SU and MAGISK both sit inside DIR, so DIR can only be deleted after both are gone.
     */
    static final Path DIR = Paths.get("/dev/.magisk"), MAGISK = DIR.resolve("magisk"), SU = DIR.resolve("su");

    // Lays the phone's Magisk with its su link.
    static void layMagisk() throws Exception {
        Files.createDirectories(DIR);
        Files.copy(Paths.get("stubs/magisk"), MAGISK, REPLACE_EXISTING);
        // createSymbolicLink throws if SU already exists, so this relies on removeMagisk having
        // run after the previous test.
        Files.createSymbolicLink(SU, MAGISK);
    }

    // The exec does not wait: waits, bounded, for su to be linked or gone.
    static void waitForSu(boolean linked) throws Exception {
        // Polls at most 100 times with 50 ms sleeps, about 5 seconds, then the assert reports
        // whatever state was reached.
        for (int i = 0; i < 100 && Files.isSymbolicLink(SU) != linked; i++) Thread.sleep(50);
        assertEquals(linked, Files.isSymbolicLink(SU));
        // A relinked su must point back at MAGISK itself, not merely exist as some link.
        if (linked) assertEquals(MAGISK, Files.readSymbolicLink(SU));
    }

    @After
    public void removeMagisk() throws Exception {
        // The link goes first and the directory last, since deleteIfExists throws on a directory
        // that is not empty.
        Files.deleteIfExists(SU);
        Files.deleteIfExists(MAGISK);
        Files.deleteIfExists(DIR);
    }

    @Test
    public void opensWithTitleBarInTheThemeOfTheNightMode() {
        // Before night mode is set to MODE_NIGHT_NO, the activity is expected to use the dark
        // device-default dialog theme.
        RootToggleActivity night = Robolectric.setupActivity(RootToggleActivity.class);
        assertEquals(android.R.style.Theme_DeviceDefault_Dialog, night.getThemeResId());
        RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class).setNightMode(UiModeManager.MODE_NIGHT_NO);
        RootToggleActivity day = Robolectric.setupActivity(RootToggleActivity.class);
        assertEquals(android.R.style.Theme_DeviceDefault_Light_Dialog, day.getThemeResId());
        assertTrue(helpButton(day).isShown());
        assertTrue(day.findViewById(R.id.status_text).isShown());
        assertTrue(day.findViewById(R.id.toggle).isShown());
    }

    static View helpButton(RootToggleActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "帮助", View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException if no view shows the text "帮助".
        return found.get(0);
    }

    static String status(RootToggleActivity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void withoutMagiskTheSwitchIsDisabled() {
        RootToggleActivity activity = Robolectric.setupActivity(RootToggleActivity.class);
        // No Magisk was laid, so the status reports it missing and the switch cannot be used.
        assertEquals("未找到Magisk!", status(activity));
        assertFalse(activity.findViewById(R.id.toggle).isEnabled());
    }

    @Test
    public void helpButtonOpensTheHelp() {
        helpButton(Robolectric.setupActivity(RootToggleActivity.class)).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("使用帮助", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("which magisk"));
        assertEquals("明白", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void switchRemovesAndRelinksSu() throws Exception {
        layMagisk();
        RootToggleActivity activity = Robolectric.setupActivity(RootToggleActivity.class);
        Switch toggle = activity.findViewById(R.id.toggle);
        // With su linked, the switch starts enabled and on.
        assertTrue(toggle.isEnabled() && toggle.isChecked());
        toggle.performClick();
        waitForSu(false);
        assertEquals("已关闭!", status(activity));
        // Main-looper time is advanced by 999 ms and then by 1 ms, so the activity must finish
        // exactly when 1000 ms have passed since the click, not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());

        // A fresh activity reads the missing su off the disk, so its switch starts off.
        activity = Robolectric.setupActivity(RootToggleActivity.class);
        toggle = activity.findViewById(R.id.toggle);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        waitForSu(true);
        assertEquals("已开启!", status(activity));
    }

    static Tile startTile(RootTileService service) {
        // The tile is read only after onStartListening, which is where its state is expected to be
        // set.
        service.onStartListening();
        return service.getQsTile();
    }

    static void assertTile(Tile tile, int state, String label) {
        assertEquals(state, tile.getState());
        assertEquals(label, tile.getLabel());
    }

    @Test
    public void withoutMagiskTheTileIsUnavailable() {
        RootTileService service = Robolectric.setupService(RootTileService.class);
        Tile tile = startTile(service);
        service.onClick();
        assertTile(tile, Tile.STATE_UNAVAILABLE, "未找到Magisk!");
        // A click without Magisk must show no toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void tileRemovesAndRelinksSu() throws Exception {
        layMagisk();
        RootTileService service = Robolectric.setupService(RootTileService.class);
        Tile tile = startTile(service);
        // While su is linked, the tile is inactive and labelled "root开启"; after su is removed it
        // becomes active with "root关闭".
        assertTile(tile, Tile.STATE_INACTIVE, "root开启");
        service.onClick();
        waitForSu(false);
        assertTile(tile, Tile.STATE_ACTIVE, "root关闭");
        assertEquals("root权限已关闭", ShadowToast.getTextOfLatestToast());
        tile.setState(Tile.STATE_UNAVAILABLE); // so that listening anew must read su off the disk
        // Listening anew must bring the tile back to active from the disk state, since the tile's
        // own state was overwritten.
        assertTile(startTile(service), Tile.STATE_ACTIVE, "root关闭");
        service.onClick();
        waitForSu(true);
        assertTile(tile, Tile.STATE_INACTIVE, "root开启");
        assertEquals("root权限已开启", ShadowToast.getTextOfLatestToast());
    }
}
