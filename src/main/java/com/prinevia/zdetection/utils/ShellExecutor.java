/*
 * Runs each command given to execute in a new sh process, or su when root was asked for, and
 * returns its exit code, stdout and stderr as a ShellResult. stderr is drained on its own thread
 * while the calling thread drains stdout, so neither pipe can fill up and stall the process. The
 * process field is shared with close, which may run on another thread: close destroys the current
 * process and makes every later execute throw ShellException.
 */
package com.prinevia.zdetection.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs commands through sh, or su when asked for root, one process per command.
 */
public class ShellExecutor {

    public static class ShellException extends Exception {
        public ShellException(String message) {
            super(message);
        }
    }

    public static class ShellResult {
        public final int exitCode;
        public final String stdout;
        public final String stderr;

        ShellResult(int exitCode, String stdout, String stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }

        public boolean isSuccessful() {
            return exitCode == 0;
        }
    }

    private final boolean root;
    private Process process;
    private boolean closed;

    public ShellExecutor(boolean root) {
        this.root = root;
    }

    /**
     * Runs command and waits for it to end. input, when not null, is written to its stdin.
     */
    public synchronized ShellResult execute(String command, String input) throws ShellException, IOException, InterruptedException {
        if (closed) {
            throw new ShellException("Shell is closed");
        }
        // The whole command goes to the shell as one argument after -c.
        process = new ProcessBuilder(root ? "su" : "sh", "-c", command).start();
        final Process p = process;
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread(new Runnable() {
            @Override
            public void run() {
                copy(p.getErrorStream(), err);
            }
        });
        errReader.start();
        OutputStream stdin = p.getOutputStream();
        if (input != null) {
            stdin.write(input.getBytes());
        }
        // stdin is closed even when there is no input, so a command that reads stdin gets end of
        // input instead of waiting.
        stdin.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(p.getInputStream(), out);
        int exitCode = p.waitFor();
        // Joining the reader makes err hold all of stderr before it is turned into a string.
        errReader.join();
        process = null;
        return new ShellResult(exitCode, out.toString(), err.toString());
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buf = new byte[4096];
        int len;
        try {
            // Reading stops at end of stream; an IOException, as when close destroys the process
            // mid-read, is logged and what was read so far is kept.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            ZLog.infoException("Shell stream closed", e);
        }
    }

    /** Ends a command still running; later calls to execute fail. */
    public void close() {
        closed = true;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }
}
