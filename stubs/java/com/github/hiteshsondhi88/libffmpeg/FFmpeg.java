package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replacement for the Android FFmpeg wrapper, whose served build carries only Android binaries: it
 * runs the machine's own ffmpeg (Debian's) with the arguments the app gives, one command at a
 * time, and reports to the callbacks on the main thread.
 */
public class FFmpeg {
    private static FFmpeg instance;

    private volatile boolean running;
    private String binary = "ffmpeg";

    /**
     * The context is ignored here, while the wrapper itself uses it to reach the app's own copy of
     * its ffmpeg binary.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * True while a command runs.
     */
    public boolean a() {
        return running;
    }

    /**
     * Finds ffmpeg on the PATH; throws when there is none.
     */
    public void loadBinary(final g handler) throws FFmpegNotSupportedException {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.canExecute()) {
                binary = file.getPath();
                new Handler(Looper.getMainLooper()).post(() -> {
                    handler.c();
                    handler.a();
                    handler.d();
                });
                return;
            }
        }
        throw new FFmpegNotSupportedException("no ffmpeg on the PATH");
    }

    /**
     * Runs ffmpeg with cmd in the background. Each line of its output goes to b(String), then its
     * whole output to a(String) when it exits with 0, else to c(String).
     */
    public synchronized void execute(String[] cmd, final f handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("ffmpeg is already running a command");
        }
        running = true;

        final Handler main = new Handler(Looper.getMainLooper());
        final List<String> command = new ArrayList<>();
        command.add(binary);
        command.addAll(Arrays.asList(cmd));
        main.post(handler::c);

        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean success;
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectInput(new File("/dev/null")).start();
                Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder line = new StringBuilder();
                int c;
                // ffmpeg ends its progress lines with a carriage return.
                while ((c = reader.read()) != -1) {
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                    } else if (line.length() > 0) {
                        final String text = line.toString();
                        output.append(text).append('\n');
                        main.post(() -> handler.b(text));
                        line.setLength(0);
                    }
                }
                success = process.waitFor() == 0;
            } catch (Exception e) {
                output.append(e);
                success = false;
            }

            running = false;
            final boolean ok = success;
            final String text = output.toString();
            main.post(() -> {
                if (ok) {
                    handler.a(text);
                } else {
                    handler.c(text);
                }
                handler.d();
            });
        }).start();
    }
}
