package com.lorvaza.sfxclashroyale;

/**
 * The playback service the soundboard screens bind (action soundboard.action.START): an
 * AudioService of their own, apart from the one a finished download starts.
 */
public class SoundboardService extends AudioService {
}
