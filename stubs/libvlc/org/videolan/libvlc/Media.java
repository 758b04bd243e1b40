/* Stand-in for libVLC's Media (see LibVLC): a local file, known by its Uri. */
package org.videolan.libvlc;

import android.net.Uri;
import java.io.File;

public class Media {
    final File file;

    public Media(LibVLC libVLC, Uri uri) {
        file = new File(uri.getPath() == null ? "" : uri.getPath());
    }

    public void release() {
    }
}
