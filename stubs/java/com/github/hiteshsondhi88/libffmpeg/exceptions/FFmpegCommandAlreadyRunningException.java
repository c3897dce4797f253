package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Replacement for the FFmpeg wrapper's exception: a command was started while another one runs.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
