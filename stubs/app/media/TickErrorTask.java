package app.media;

import app.util.HandlerWrapper;

/** Stands for Media3's internal playback thread with its handler. */
public final class TickErrorTask {
    public Thread thread;
    public HandlerWrapper handler;
}
