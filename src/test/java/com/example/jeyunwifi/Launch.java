/*
 * Runs MainActivity once under Robolectric and prints what its screen shows, for use by hand
 * rather than as a set of assertions. The optional -Dbrand and -Dmodel set the reported device
 * before the activity starts, and -Dpress picks which button to click. Comparing the size of the
 * file named by BOX_REBOOTS before and after the click tells whether a reboot was requested.
 */
package com.example.jeyunwifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start: Robolectric hosts the app on the stand-in box (README), as a launcher would. Sets the
 * box's brand and model from -Dbrand and -Dmodel, starts MainActivity, presses the button that
 * -Dpress names (install or uninstall), and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // Shell commands the activity runs must find the stubs/ tools before any real ones, so the
        // run stops unless stubs/ heads PATH.
        assertTrue("stubs/ must come first on PATH", System.getenv("PATH").startsWith(new File("stubs").getAbsolutePath()));
        if (System.getProperty("brand") != null) ShadowBuild.setBrand(System.getProperty("brand"));
        if (System.getProperty("model") != null) ShadowBuild.setModel(System.getProperty("model"));
        File reboots = new File(System.getenv("BOX_REBOOTS"));
        // Reboot requests grow this file, so its length here is the baseline; a missing file reads
        // as length 0.
        long before = reboots.length();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String press = System.getProperty("press", "");
        if (press.equals("install")) activity.findViewById(R.id.button).performClick();
        if (press.equals("uninstall")) activity.findViewById(R.id.button2).performClick();
        // Waits at most 100 × 100 ms = 10 s for the file to grow, and only after a press, since
        // the reboot request can come well after the click.
        for (int i = 0; i < 100 && !press.isEmpty() && reboots.length() == before; i++) {
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        ImageView image = activity.findViewById(R.id.imageView3);
        // A resource id of 0 stands for no drawable and is printed as none.
        int picture = image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
        System.out.println("picture: " + (picture == 0 ? "none" : activity.getResources().getResourceEntryName(picture)));
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.textView)).getText());
        System.out.println("button: " + ((TextView) activity.findViewById(R.id.button)).getText());
        System.out.println("button2: " + ((TextView) activity.findViewById(R.id.button2)).getText());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("reboot asked: " + (reboots.length() > before));
    }
}
