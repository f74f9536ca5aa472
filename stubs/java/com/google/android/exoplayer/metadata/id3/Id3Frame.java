// Stand-in for ExoPlayer r1's Id3Frame: one frame of ID3 timed metadata, named by its frame id.
package com.google.android.exoplayer.metadata.id3;

public abstract class Id3Frame {
    public final String id;

    protected Id3Frame(String id) {
        this.id = id;
    }
}
