/*
 * Keeps one long-lived shell process: command lines are written to its stdin, and a daemon thread
 * drains its merged output into the debug log. The constructor starts both the process and the
 * reader. exec writes to the shared stdin under the object's lock, and finish closes that stdin
 * and destroys the process under the same lock, after which exec does nothing. If the shell cannot
 * start, both fields stay null and every later call returns at once.
 */
package com.britelix.termexec;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * A shell session: one shell process, started in the app's files folder, that runs each command
 * given to {@link #exec(String)} in turn. Its output (stdout and stderr together) is read line by
 * line on a reader thread and handed to the log; callers run commands for their effect (for
 * example "ip neigh" refreshes the neighbour table that the hotspot client list is read from).
 * {@link #finish()} ends the shell.
 */
public class ShellTermSession {
    private static final String TAG = "ShellTermSession";
    private Process mProcess;
    private OutputStream mShellIn;

    public ShellTermSession(Context context) {
        // Uses the absolute path when it exists; otherwise the plain name is looked up on the
        // process's PATH.
        String shell = new File("/system/bin/sh").exists() ? "/system/bin/sh" : "sh";
        try {
            // Merging stderr into stdout lets the single reader thread drain both, so neither pipe
            // can fill up unread and stall the shell.
            mProcess = new ProcessBuilder(shell).directory(context.getFilesDir())
                    .redirectErrorStream(true).start();
            mShellIn = mProcess.getOutputStream();
            final BufferedReader out = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
            Thread reader = new Thread("ShellTermSession") {
                @Override
                public void run() {
                    try {
                        String line;
                        while ((line = out.readLine()) != null) {
                            Log.d(TAG, line);
                        }
                    } catch (IOException e) {
                        // the shell has ended
                    }
                }
            };
            // A daemon thread, so a reader still blocked in readLine does not keep the process
            // alive; its loop ends when the shell's output closes.
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            Log.e(TAG, "cannot start " + shell, e);
        }
    }

    public synchronized void exec(String command) {
        if (mShellIn == null) {
            return;
        }
        try {
            // The newline makes the shell run the line, and flush sends it now rather than when a
            // buffer fills.
            mShellIn.write((command + "\n").getBytes());
            mShellIn.flush();
        } catch (IOException e) {
            Log.e(TAG, "exec " + command, e);
        }
    }

    public synchronized void finish() {
        if (mProcess == null) {
            return;
        }
        try {
            // Closing stdin first gives the shell end-of-input before destroy stops it.
            mShellIn.close();
        } catch (IOException e) {
            // already closed
        }
        mProcess.destroy();
        mProcess = null;
        mShellIn = null;
    }
}
