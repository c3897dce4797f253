/*
 * Sets up process-wide libraries when the application starts: it asks the FFmpeg wrapper to load
 * its binary, then starts Fabric with the Crashlytics kit before any other component runs.
 */
package com.zenlerel.audio;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import io.fabric.sdk.android.Fabric;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Init FFmpeg to conversion
        FFmpeg ffmpeg = FFmpeg.getInstance(this.getApplicationContext());

        // loadBinary runs only when ffmpeg.a() returns false, and the four callback methods are
        // empty, so the load's progress and outcome are never acted on.
        if (!ffmpeg.a()){
            try {
                ffmpeg.loadBinary(new com.github.hiteshsondhi88.libffmpeg.g() {
                    @Override
                    public void a() {

                    }

                    @Override
                    public void b() {

                    }

                    @Override
                    public void c() {

                    }

                    @Override
                    public void d() {

                    }
                });
            } catch (FFmpegNotSupportedException e) {
                // An FFmpegNotSupportedException is only printed; startup continues and Fabric is
                // still initialised.
                e.printStackTrace();
            }
        }

        Fabric.with(this, new Crashlytics());
        init();
    }

    private void init() {
    }
}
