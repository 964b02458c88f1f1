/*
 * Checks MainActivity against a real filesystem. Each test wipes and rebuilds /vendor and /system,
 * with /system/vendor linked to /vendor, together with the app's data folder, then seeds the
 * module files that case needs. It starts the activity with a chosen brand and model and compares
 * screen text, the picture's resource name, files on disk and the reboot log. Assets are compared
 * byte for byte with src/main/assets. Reboot requests land in the file named by BOX_REBOOTS, one
 * line each, so its existence or line count shows how many were asked for.
 */
package com.example.jeyunwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Runs the app on the stand-in box: this machine's /vendor, /system/vendor and /data (README). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Ends in a slash so asset names can be appended directly.
     */
    private static final String APP = "/data/data/com.example.jeyunwifi/";
    private static final String OK = "系統檢測可正常操作";
    private static final String SORRY = "抱歉!! 無法操作!!";
    /**
     * Deleted before every test, so its existence means a reboot was asked for during that test.
     */
    private final File reboots = new File(System.getenv("BOX_REBOOTS"));

    @Before
    public void layEmptyBox() throws Exception {
        assertTrue("stubs/ must come first on PATH", System.getenv("PATH").startsWith(new File("stubs").getAbsolutePath()));
        // Order matters: the old tree and the reboot log go first, then fresh folders, then the
        // link, so /system/vendor and /vendor name the same files.
        sh("rm -rf /vendor /system " + APP + " " + reboots
                + " && mkdir -p /vendor/modules /vendor/etc/wifi /system " + APP + " && ln -s /vendor /system/vendor");
    }

    private static void sh(String script) throws Exception {
        // Script output goes to the test's console, and any nonzero exit fails the test at once.
        assertEquals(0, new ProcessBuilder("sh", "-c", script).inheritIO().start().waitFor());
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    private static String asset(String name) throws Exception {
        // The path is relative to the working directory, so these tests assume they run from the
        // module root.
        return read("src/main/assets/" + name);
    }

    private static MainActivity start(String brand, String model) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
        // setup() takes the activity through create, start and resume, so everything it does on
        // launch has finished when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String picture(MainActivity activity) {
        ImageView image = activity.findViewById(R.id.imageView3);
        // Returns null when no drawable is set, otherwise its resource entry name, such as ubox9.
        return image.getDrawable() == null ? null
                : activity.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** Model 9 asks for its reboot 5 s after the button, off the UI thread. */
    private void awaitReboot() throws Exception {
        // Polls every 100 ms for up to 10 s.
        for (int i = 0; i < 100 && !reboots.exists(); i++) Thread.sleep(100);
        assertTrue(reboots.exists());
    }

    @Test
    public void startOnModel9BoxExtractsAssetsAndStagesDriver() throws Exception {
        // With the stock sprdwl_ng.ko present, the box counts as model 9 even though brand and
        // model are only any.
        sh("echo stock > /vendor/modules/sprdwl_ng.ko");
        MainActivity activity = start("any", "any");
        assertEquals("ubox9", picture(activity));
        assertTrue(text(activity, R.id.textView).startsWith(OK));
        assertEquals("安裝驅動", text(activity, R.id.button));
        assertEquals("解除安裝", text(activity, R.id.button2));
        for (String name : new String[]{"8723bs_5.ko", "8723bu_6.ko", "8821cu_7.ko", "sprdwl_8821cu_9.ko", "test_usb_new3.sh",
                "p2p_supplicant_overlay_ublink.conf", "wpa_supplicant_overlay_ublink.conf"}) {
            assertEquals(asset(name), read(APP + name));
            assertTrue(new File(APP + name).canExecute());
        }
        assertEquals(asset("wpa_supplicant_overlay_ublink.conf"), read("/vendor/etc/wifi/wpa_supplicant_overlay_ublink.conf"));
        assertEquals(asset("p2p_supplicant_overlay_ublink.conf"), read("/vendor/etc/wifi/p2p_supplicant_overlay_ublink.conf"));
        // The model 9 driver is also staged under the name 8821cu.ko.
        assertEquals(asset("sprdwl_8821cu_9.ko"), read("/vendor/modules/8821cu.ko"));
    }

    @Test
    public void startPicksModelByBrandAndModel() throws Exception {
        // Each row is a model string, the expected picture, and the module asset that must appear
        // under its own name in /vendor/modules.
        String[][] boxes = {{"X9", "ubox7", "8821cu_7.ko"}, {"X900", "ubox5", "8723bs_5.ko"}, {"X950", "ubox6", "8723bu_6.ko"}};
        for (String[] box : boxes) {
            MainActivity activity = start("Unblocktech", box[0]);
            assertEquals(box[1], picture(activity));
            assertTrue(text(activity, R.id.textView).startsWith(OK));
            assertEquals(asset(box[2]), read("/vendor/modules/" + box[2]));
        }
    }

    @Test
    public void unsupportedBoxShowsErrorAndButtonsDoNothing() throws Exception {
        // One row fails on the brand and the other on the model; both must leave the buttons
        // inert.
        for (String[] box : new String[][]{{"Other", "X9"}, {"Unblocktech", "X1"}}) {
            MainActivity activity = start(box[0], box[1]);
            assertTrue(text(activity, R.id.textView).startsWith("錯誤:請先安裝Magisk!"));
            activity.findViewById(R.id.button).performClick();
            assertTrue(text(activity, R.id.textView).startsWith(SORRY));
            activity.findViewById(R.id.button2).performClick();
            assertTrue(text(activity, R.id.textView).startsWith(SORRY));
        }
        assertEquals("jeyn_icon", picture(start("Other", "X9")));
        // Across both boxes nothing was staged and no reboot was logged.
        assertEquals(0, new File("/vendor/modules").list().length);
        assertFalse(reboots.exists());
    }

    @Test
    public void extractedAssetIsNotOverwritten() throws Exception {
        // A file already in the data folder is left as it was when the activity starts.
        sh("echo older > " + APP + "test_usb_new3.sh");
        start("Other", "X9");
        assertEquals("older\n", read(APP + "test_usb_new3.sh"));
    }

    @Test
    public void installOnModel9SwapsModuleAndReboots() throws Exception {
        sh("echo stock > /vendor/modules/sprdwl_ng.ko");
        MainActivity activity = start("any", "any");
        activity.findViewById(R.id.button).performClick();
        assertTrue(text(activity, R.id.textView).startsWith("外掛USB網卡驅動安裝完成"));
        assertEquals("stock\n", read("/vendor/modules/sprdwl_ng_BAK.ko"));
        assertEquals(asset("sprdwl_8821cu_9.ko"), read("/vendor/modules/sprdwl_ng.ko"));
        awaitReboot();
    }

    @Test
    public void uninstallOnModel9RestoresStockModuleAndReboots() throws Exception {
        // usb marks the installed driver and stock marks the backup, so the checks can tell which
        // one ends up in place.
        sh("echo usb > /vendor/modules/sprdwl_ng.ko && echo stock > /vendor/modules/sprdwl_ng_BAK.ko");
        MainActivity activity = start("any", "any");
        activity.findViewById(R.id.button2).performClick();
        assertTrue(text(activity, R.id.textView).startsWith("恢復原廠內建網卡驅動完成"));
        assertEquals("stock\n", read("/vendor/modules/sprdwl_ng.ko"));
        assertFalse(new File("/vendor/modules/sprdwl_ng_BAK.ko").exists());
        awaitReboot();
    }

    @Test
    public void installOnModel9WithoutBackupShowsErrorAndDoesNotReboot() throws Exception {
        // Without the link, /system/vendor is missing, and install must then show the toast and
        // never reboot.
        sh("echo stock > /vendor/modules/sprdwl_ng.ko && rm /system/vendor");
        MainActivity activity = start("any", "any");
        activity.findViewById(R.id.button).performClick();
        assertEquals("Error: Please install Magisk first!!", ShadowToast.getTextOfLatestToast());
        assertFalse(reboots.exists());
    }

    @Test
    public void installOnModel7BacksUpStockModuleOnlyOnceAndUninstallRestoresIt() throws Exception {
        sh("echo stock > /vendor/modules/8821cu.ko");
        MainActivity activity = start("Unblocktech", "X9");
        activity.findViewById(R.id.button).performClick();
        // The second install must not replace the backup with the driver that is already
        // installed.
        activity.findViewById(R.id.button).performClick();
        assertEquals("stock\n", read("/vendor/modules/8821cu_BAK.ko"));
        assertEquals(asset("8821cu_7.ko"), read("/vendor/modules/8821cu.ko"));
        activity.findViewById(R.id.button2).performClick();
        assertEquals("stock\n", read("/vendor/modules/8821cu.ko"));
        // Three clicks give three log lines, so each install and the uninstall asks for exactly
        // one reboot.
        assertEquals(3, Files.readAllLines(reboots.toPath()).size());
    }

    @Test
    public void checkRootPathSUFindsSuInItsFolders() throws Exception {
        // The freshly wiped tree has no su in the searched folders, and copying the stub into
        // /vendor/bin makes the check pass.
        assertFalse(MainActivity.checkRootPathSU());
        sh("mkdir -p /vendor/bin && cp stubs/su /vendor/bin/su");
        assertTrue(MainActivity.checkRootPathSU());
    }

    @Test
    public void runCmdAndExecRootCommandRunAsRoot() {
        // Output starts with a header naming the command, followed by stderr and then stdout; a
        // command that prints nothing yields the fixed no-response line.
        assertEquals("#### CMD: echo out; echo err >&2 ####\nerr\nout\n", MainActivity.runCmd("echo out; echo err >&2"));
        assertEquals("#### CMD: true ####\nNo response message!\n", MainActivity.runCmd("true"));
        // Returns the command's exit status, and the first check proves the command runs as uid 0
        // under the stubbed su.
        assertEquals(0, MainActivity.execRootCommand("id -u | grep -qx 0"));
        assertEquals(1, MainActivity.execRootCommand("false"));
    }
}
