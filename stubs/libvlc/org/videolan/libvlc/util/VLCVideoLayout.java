/*
 * Stand-in for libVLC's video layout (see LibVLC): a plain FrameLayout, the view MediaPlayer's
 * attachViews is given. Nothing is drawn into it.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
