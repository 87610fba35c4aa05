/*
 * Only names the two choices; it carries no behaviour.
 */
package com.lorvaza.sfxclashroyale;

/**
 * The kind of player a screen asks for: STREAM (the default) or POD.
 */
public enum PlayerType {
    STREAM, POD
}
