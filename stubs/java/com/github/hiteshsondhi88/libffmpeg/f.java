package com.github.hiteshsondhi88.libffmpeg;

/**
 * Replacement for the FFmpeg wrapper's command callbacks, with the names the app calls. Every
 * method runs on the main thread.
 */
public interface f {
    /** The command succeeded; its whole output. */
    void a(String output);

    /** One line of the command's output, while it runs. */
    void b(String line);

    /** The command failed; its whole output. */
    void c(String output);

    /** The command starts. */
    void c();

    /** The command has finished, after a(String) or c(String). */
    void d();
}
