package com.github.hiteshsondhi88.libffmpeg;

/**
 * Replacement for the FFmpeg wrapper's binary load callbacks, with the names the app calls. Every
 * method runs on the main thread.
 */
public interface g {
    /** The binary is ready. */
    void a();

    /** The binary could not be made ready. */
    void b();

    /** The load starts. */
    void c();

    /** The load has finished, after a() or b(). */
    void d();
}
