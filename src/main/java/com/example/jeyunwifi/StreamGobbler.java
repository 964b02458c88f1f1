/*
 * Drains one process stream on its own thread, appending each line plus a newline to str_out until
 * end of stream.
 */
package com.example.jeyunwifi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamGobbler extends Thread {
    InputStream is;
    /**
     * Callers should read this only after joining the thread, as runCmd does.
     */
    String str_out = "";

    StreamGobbler(InputStream is) {
        this.is = is;
    }

    @Override
    public void run() {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(this.is));
            while (true) {
                String line = br.readLine();
                if (line != null) {
                    this.str_out += line + "\n";
                } else {
                    return;
                }
            }
        } catch (IOException e) {
            // On a read error the lines gathered so far stay in str_out.
            e.printStackTrace();
        }
    }
}
