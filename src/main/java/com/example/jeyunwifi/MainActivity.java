/*
 * Installs and removes replacement USB Wi-Fi kernel modules on a rooted device through su shells.
 * On creation the activity unpacks bundled assets into its data directory. It then picks a box
 * model from the presence of a vendor module, or else from Build.BRAND and Build.MODEL, copies
 * that model's files into /vendor as root, and records the choice in the static UBmodel. The
 * install and uninstall handlers branch on UBmodel alone, so onCreate must run first, and each
 * handled model ends in a device reboot. Commands reach su two ways: runCmd captures their output,
 * execRootCommand returns only the exit code.
 */
package com.example.jeyunwifi;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {
    private static final String LOG_TAG = "";
    private static final String TAG = "SettingsFragment";
    private Process proc ;
    private static String scriptFileName;
    private static boolean root_if = false;
    // Detected box model: 9, 7, 6, 5, or 0 when unsupported
    private static byte UBmodel = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TextView textView = findViewById(R.id.textView);
        TextView installButton = findViewById(R.id.button);
        TextView uninstallButton = findViewById(R.id.button2);
        ImageView modelImage = findViewById(R.id.imageView3);

        // Assets must be unpacked before the copies below, which read them from getShellPath().
        this.initFile();

        try {
            this.proc = Runtime.getRuntime().exec("su");
            this.proc.getOutputStream().close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        installButton.setText("安裝驅動");
        uninstallButton.setText("解除安裝");


        String sDriverpath = "/vendor/modules/sprdwl_ng.ko";
        File sFDir = new File(sDriverpath);
        // The presence of sprdwl_ng.ko alone selects model 9; brand and model are checked only
        // when it is absent.
        if (sFDir.exists())
        {
            UBmodel=9;
            // Runs before the copies below, which write under /vendor; the other models' branches
            // copy without it.
            runCmd("remount");
            runCmd("cp " + getShellPath() + "p2p_supplicant_overlay_ublink.conf /vendor/etc/wifi/p2p_supplicant_overlay_ublink.conf");
            runCmd("cp " + getShellPath() + "wpa_supplicant_overlay_ublink.conf /vendor/etc/wifi/wpa_supplicant_overlay_ublink.conf");
            runCmd("cp " + getShellPath() + "sprdwl_8821cu_9.ko /vendor/modules/8821cu.ko");
            modelImage.setImageResource(R.drawable.ubox9);
            // From here the final check tests that the wpa overlay copy landed, not that the
            // driver module did.
            sFDir = new File("/vendor/etc/wifi/wpa_supplicant_overlay_ublink.conf");
        }
        else {
            // Brand Unblocktech with a model other than X9, X900 or X950 sets no model here and
            // leaves sFDir at the missing sprdwl_ng.ko path, so the check below forces UBmodel to
            // 0.
            if ("Unblocktech".equals(Build.BRAND)) {
                if ("X9".equals(Build.MODEL)) {
                    UBmodel=7;
                    modelImage.setImageResource(R.drawable.ubox7);
                    runCmd("cp " + getShellPath() + "8821cu_7.ko /vendor/modules/8821cu_7.ko");
                    sDriverpath = "/vendor/modules/8821cu_7.ko";
                    sFDir = new File(sDriverpath);
                }
                if ("X900".equals(Build.MODEL)) {
                    UBmodel=5;
                    modelImage.setImageResource(R.drawable.ubox5);
                    runCmd("cp " + getShellPath() + "8723bs_5.ko /vendor/modules/8723bs_5.ko");
                    sDriverpath = "/vendor/modules/8723bs_5.ko";
                    sFDir = new File(sDriverpath);
                }
                if ("X950".equals(Build.MODEL)) {
                    UBmodel=6;
                    modelImage.setImageResource(R.drawable.ubox6);
                    runCmd("cp " + getShellPath() + "8723bu_6.ko /vendor/modules/8723bu_6.ko");
                    sDriverpath = "/vendor/modules/8723bu_6.ko";
                    sFDir = new File(sDriverpath);
                }

            }
            else {
                modelImage.setImageResource(R.drawable.jeyn_icon);
                UBmodel=0;
            }
        }


        // sFDir now points at the file the chosen branch just copied, or at the absent
        // sprdwl_ng.ko, so a failed root copy shows the error text and sets UBmodel to 0, which
        // makes both handlers show only a message.
        if (!sFDir.exists()) {
            textView.setText("錯誤:請先安裝Magisk! Youtube影片教學請找[範例頻道],定期會提供新的教學!");
            UBmodel=0;
        }
        else {
            textView.setText("系統檢測可正常操作!!   Youtube影片教學請找[範例頻道],定期會提供新的教學!");

        }

    }


    /**
     * Looks for an su binary in five fixed directories and returns true at the first hit. An
     * exception while checking ends the loop and returns false even if later directories were not
     * tried.
     */
    public static boolean checkRootPathSU() {
        String[] pathArr = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        for (int i = 0; i < pathArr.length; i++) {
            try {
                if (new File(pathArr[i] + "su").exists()) {
                    Log.i("", "find su in : " + pathArr[i]);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return false;
    }


    /**
     * Unpacks seven bundled assets into getShellPath() and marks each one readable and executable,
     * inside a su shell that is also given a root remount command.
     */
    private void initFile() {
        DataOutputStream os = null;
        try {
            Process process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // Goes to the shell's input; the asset copies below run in this app process through
            // Java file calls, not through this shell.
            os.writeBytes("mount -o remount,rw / \n");
            // writeFileToStorage opens the asset named by scriptFileName, so the field must hold
            // the matching name before each pair of calls.
            scriptFileName = "8723bs_5.ko";
            writeFileToStorage(getShellPath() + scriptFileName);
            setFileExecutable(getShellPath() + scriptFileName);
            scriptFileName = "8723bu_6.ko";
            writeFileToStorage(getShellPath() + scriptFileName);
            setFileExecutable(getShellPath() + scriptFileName);
            scriptFileName = "8821cu_7.ko";
            writeFileToStorage(getShellPath() + scriptFileName);
            setFileExecutable(getShellPath() + scriptFileName);
            scriptFileName = "sprdwl_8821cu_9.ko";
            writeFileToStorage(getShellPath() + scriptFileName);
            setFileExecutable(getShellPath() + scriptFileName);
            scriptFileName = "test_usb_new3.sh";
            writeFileToStorage(getShellPath() + scriptFileName);
            setFileExecutable(getShellPath() + scriptFileName);
            scriptFileName = "p2p_supplicant_overlay_ublink.conf";
            writeFileToStorage(getShellPath() + scriptFileName);
            setFileExecutable(getShellPath() + scriptFileName);
            scriptFileName = "wpa_supplicant_overlay_ublink.conf";
            writeFileToStorage(getShellPath() + scriptFileName);
            setFileExecutable(getShellPath() + scriptFileName);
            // Sending exit ends the shell so waitFor can return; the exit value is read and not
            // used.
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            process.exitValue();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Runs one command through su -c and returns a text block: a "#### CMD:" header, then stderr
     * and stdout. On an I/O, interrupt or security error it returns the header plus the exception
     * message instead of throwing.
     */
    public static String runCmd(String cmd) {
        String str;
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
            // Both streams are drained on their own threads while waitFor blocks, so a command
            // with large output cannot stall on a full pipe.
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream());
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream());
            errorGobbler.start();
            outputGobbler.start();
            process.waitFor();
            // Each join waits at most 3 s, so lines still unread after that are missing from the
            // result.
            errorGobbler.join(3000);
            outputGobbler.join(3000);
            // Stderr comes first; with both empty the result carries "No response message!".
            String output = errorGobbler.str_out + outputGobbler.str_out;
            str = "#### CMD: " + cmd + " ####\n";
            if (output.length() == 0) {
                output = "No response message!\n";
            }
            str = str + output;
            Log.e("MyMain", "## Run CMD Output ## : " + str);
        } catch (IOException ie) {
            Log.e(TAG, ie.getMessage(), ie);
            str = "#### CMD: " + cmd + " ####\n" + ie.getMessage() + "\n";
        } catch (InterruptedException ire) {
            Log.e(TAG, ire.getMessage(), ire);
            str = "#### CMD: " + cmd + " ####\n" + ire.getMessage() + "\n";
        } catch (SecurityException se) {
            Log.e(TAG, se.getMessage(), se);
            str = "#### CMD: " + cmd + " ####\n" + se.getMessage() + "\n";
        }
        return str;
    }



    /**
     * Feeds one command and then exit to an interactive su shell and returns the shell's exit
     * code. Any exception yields -1, the same value a failing command could also return.
     */
    public static int execRootCommand(String command) {
        DataOutputStream os = null;
        try {
            Process process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            return process.exitValue();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Copies the asset named by the static scriptFileName, not by the path argument, into
     * strOutFileName in 1024-byte chunks. A file already present is never overwritten. On
     * IOException the partial file is deleted, so a later run tries the copy again.
     */
    private void writeFileToStorage(String strOutFileName) {
        try {
            if (!new File(strOutFileName).exists()) {
                File outfile = new File(strOutFileName);
                outfile.createNewFile();
                InputStream fis = getResources().getAssets().open(scriptFileName);
                FileOutputStream out = new FileOutputStream(outfile);
                byte[] buffer = new byte[1024];
                while (true) {
                    int n = fis.read(buffer);
                    if (n == -1) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
                fis.close();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            new File(strOutFileName).delete();
        }
    }

    /**
     * Readable and executable by all users, writable only by the owner; the boolean results of the
     * three calls are ignored.
     */
    public void setFileExecutable(String path) {
        File file = new File(path);
        file.setReadable(true, false);
        file.setExecutable(true, false);
        file.setWritable(true, true);
    }

    /**
     * Environment.getDataDirectory() is /data, so this yields /data/data/<package>/ with a
     * trailing separator that callers append file names to.
     */
    private String getShellPath() {
        return Environment.getDataDirectory().getAbsolutePath() + File.separator + "data" + File.separator + getPackageName() + File.separator;
    }

    /**
     * Applies the driver for the model chosen in onCreate and reboots. UBmodel does not change
     * here, so at most one of the model branches runs.
     */
    public void install_driver(View view) {
        TextView installButton = findViewById(R.id.button);
        Toast.makeText(this, "KL installing driver now!!", Toast.LENGTH_SHORT).show();
        installButton.setText("開始安裝");
        TextView textView = findViewById(R.id.textView);
        try {
            this.proc = Runtime.getRuntime().exec("su");
            this.proc.getOutputStream().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (UBmodel == 9) {//ubox9
            // For model 9 the bundled script does the work, run as root with argument 1.
            runCmd(getShellPath() + "test_usb_new3.sh 1");
            String sDriverpath = "/system/vendor/modules/sprdwl_ng_BAK.ko";
            File sFDir = new File(sDriverpath);
            // An existing sprdwl_ng_BAK.ko after the script counts as success; without it the
            // Magisk error is shown and no reboot happens.
            if (!sFDir.exists()) {
                Toast.makeText(this, "Error: Please install Magisk first!!", Toast.LENGTH_SHORT).show();
            } else {
                textView.setText("外掛USB網卡驅動安裝完成!! 即將自動重新啟動!! 請稍待片刻!!");
                new Thread(() -> {
                    try {
                        // Waits 5 s off the UI thread, so the text above shows before the reboot.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    execRootCommand("reboot");
                }).start();
            }
        }
        if (UBmodel == 7) {//ubox7 8821cu.ko
            String sDriverpath1="/vendor/modules/8821cu_BAK.ko";
            File sFile3 = new File(sDriverpath1);
            // The backup is made only when none exists, so a repeated install does not overwrite
            // the saved stock module with the replacement.
            if (!sFile3.exists())
            {
                runCmd("cp /vendor/modules/8821cu.ko /vendor/modules/8821cu_BAK.ko");
            }
            runCmd("cp /vendor/modules/8821cu_7.ko /vendor/modules/8821cu.ko");
            // Reboots at once on the UI thread, without the 5 s delay used for model 9.
            execRootCommand("reboot");
        }
        if (UBmodel == 6) {//ubox6 8723bu.ko
            String sDriverpath1="/vendor/modules/8723bu_BAK.ko";
            File sFile3 = new File(sDriverpath1);
            if (!sFile3.exists())
            {
                runCmd("cp /vendor/modules/8723bu.ko /vendor/modules/8723bu_BAK.ko");
            }
            runCmd("cp /vendor/modules/8723bu_6.ko /vendor/modules/8723bu.ko");
            execRootCommand("reboot");
        }
        if (UBmodel == 5) {//ubox5 8723bs.ko
            String sDriverpath1="/vendor/modules/8723bs_BAK.ko";
            File sFile3 = new File(sDriverpath1);
            if (!sFile3.exists())
            {
                runCmd("cp /vendor/modules/8723bs.ko /vendor/modules/8723bs_BAK.ko");
            }
            runCmd("cp /vendor/modules/8723bs_5.ko /vendor/modules/8723bs.ko");
            execRootCommand("reboot");
        }
        if (UBmodel == 0) {
            textView.setText("抱歉!! 無法操作!! 請在Youtube搜尋[範例頻道]教學影片!!");
        }
    }

    /**
     * Restores the stock driver for the model chosen in onCreate and reboots; model 0 only shows a
     * message.
     */
    public void uninstall_driver(View view) {
        TextView uninstallButton = findViewById(R.id.button2);
        Toast.makeText(this, "KLWu uninstalling driver now!!", Toast.LENGTH_SHORT).show();
        uninstallButton.setText("正在解除");
        TextView textView = findViewById(R.id.textView);
        try {
            this.proc = Runtime.getRuntime().exec("su");
            this.proc.getOutputStream().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (UBmodel == 9) {//ubox9
            runCmd(getShellPath() + "test_usb_new3.sh 0");
            String sDriverpath = "/system/vendor/modules/sprdwl_ng_BAK.ko";
            File sFDir = new File(sDriverpath);
            // Reverse of install: a missing sprdwl_ng_BAK.ko after running the script with
            // argument 0 counts as success and leads to the delayed reboot, while its presence
            // shows the Magisk error.
            if (!sFDir.exists()) {
                textView.setText("恢復原廠內建網卡驅動完成!! 即將自動重新啟動!! 請稍待片刻!!");
                new Thread(() -> {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    execRootCommand("reboot");
                }).start();
            } else {
                Toast.makeText(this, "Error: Please install Magisk first!!", Toast.LENGTH_SHORT).show();
            }

        }
        if (UBmodel == 7) {//ubox7 8821cu.ko
            // Restores from the backup made by install_driver; if no backup exists the copy fails,
            // and the device still reboots.
            runCmd("cp /vendor/modules/8821cu_BAK.ko /vendor/modules/8821cu.ko");
            execRootCommand("reboot");
        }
        if (UBmodel == 6) {//ubox6 8723bu.ko
            runCmd("cp /vendor/modules/8723bu_BAK.ko /vendor/modules/8723bu.ko");
            execRootCommand("reboot");
        }
        if (UBmodel == 5) {//ubox5 8723bs.ko
            runCmd("cp /vendor/modules/8723bs_BAK.ko /vendor/modules/8723bs.ko");
            execRootCommand("reboot");
        }
        if (UBmodel == 0) {
            textView.setText("抱歉!! 無法操作!! 請在Youtube搜尋[範例頻道]教學影片!!");
        }
    }
}
