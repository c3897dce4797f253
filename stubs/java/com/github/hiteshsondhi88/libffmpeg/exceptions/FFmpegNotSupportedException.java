package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Replacement for the FFmpeg wrapper's exception: no ffmpeg binary can run on this machine.
 */
public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
