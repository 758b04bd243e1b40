/*
 * Stand-in for libVLC's external display helper (see LibVLC): only the type of
 * MediaPlayer.attachViews' display parameter, which the player passes as null.
 */
package org.videolan.libvlc.util;

public class DisplayManager {
}
