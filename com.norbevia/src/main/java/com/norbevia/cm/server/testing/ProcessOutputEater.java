/*
 * Copies a child process's standard output to System.out in 8 KB chunks on its own thread, until
 * the stream ends.
 */
package com.norbevia.cm.server.testing;

import java.io.IOException;
import java.io.InputStream;

public class ProcessOutputEater extends Thread {

    private Process process;

    public ProcessOutputEater(Process p) {
        process = p;
    }

    @Override
    public void run () {

        InputStream is = process.getInputStream();
        int len;
        byte [] buffer = new byte [8192];

        try {
            // read returns -1 at end of stream, which ends the loop.
            while (0 <= (len = is.read( buffer))) {
                String output = new String (buffer, 0, len);
                System.out.print(output);
            }
        }
        catch (IOException e) {
        }
    }
}
