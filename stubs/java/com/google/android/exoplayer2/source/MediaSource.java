// Stands in for com.google.android.exoplayer2.source.MediaSource (ExoPlayer r2.6 API): media the
// stand-in player can open.
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.io.InputStream;

public interface MediaSource {
    /** Opens the media; the stand-in player only checks that this succeeds. */
    InputStream openStream() throws IOException;
}
