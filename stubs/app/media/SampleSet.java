package app.media;

import app.support.FragmentHolder;

/** Stands for Media3 Transformer's muxer watchdog (abort when no sample is written in time). */
public final class SampleSet {
    public boolean done;
    public FragmentHolder holder;
    public long timeoutMs;
}
