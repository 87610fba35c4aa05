/*
 * An immutable value whose constructor takes its fields in page order, so StreamInfoTask2 can pass
 * the parsed values straight through.
 */
package com.lorvaza.sfxclashroyale;

/**
 * A live stream's status as its server reports it, read by StreamInfoTask2. status is non-zero
 * while the stream is online. empty() is one shared instance that stands for "no status": screens
 * compare with it by reference.
 */
public class TrackInfo2 {
    /**
     * Created once when the class loads; every empty() call returns this same object, which is why
     * a reference comparison works.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    /**
     * The listener counts and the bitrate are kept exactly as the page gives them, with no
     * conversion.
     */
    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The arguments come in the order the server's status page lists them. */
    public TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song now playing; empty, never null, when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
