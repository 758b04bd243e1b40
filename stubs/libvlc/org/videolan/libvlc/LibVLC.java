/*
 * Stand-in for libVLC (not part of the app, and not VLC): the real library's natives exist for
 * Android only, so nothing of it runs on the JVM. These classes carry just the members the player
 * calls. See MediaPlayer for what it does.
 */
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
