package top.oply.opuslib;

import android.content.Context;
import android.content.Intent;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;

/**
 * Replacement for the Opus decoding library, which is not served: it decodes an Ogg Opus file to a
 * WAV with the machine's ffmpeg (through the FFmpeg replacement) and answers with the library's
 * broadcast: EVENT_TYPE 3001 with the WAV's path in EVENT_MSG, or 3003 when decoding fails.
 */
public class OpusService {

    public static void a(final Context context, String inPath, final String outPath, Object option) {
        // Only an Ogg stream decoded by the Opus decoder is accepted.
        String[] cmd = {"-y", "-f", "ogg", "-c:a", "opus", "-i", inPath, "-f", "wav", outPath};
        try {
            FFmpeg.getInstance(context).execute(cmd, new com.github.hiteshsondhi88.libffmpeg.f() {
                @Override
                public void a(String output) {
                    answer(context, 3001, outPath);
                }

                @Override
                public void b(String line) {
                }

                @Override
                public void c(String output) {
                    new File(outPath).delete();
                    answer(context, 3003, output);
                }

                @Override
                public void c() {
                }

                @Override
                public void d() {
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            answer(context, 3003, e.getMessage());
        }
    }

    private static void answer(Context context, int type, String message) {
        Intent intent = new Intent("top.oply.oplayer.action.ui_receiver");
        intent.putExtra("EVENT_TYPE", type);
        intent.putExtra("EVENT_MSG", message);
        context.sendBroadcast(intent);
    }
}
