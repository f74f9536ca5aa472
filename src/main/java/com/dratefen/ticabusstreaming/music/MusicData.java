package com.dratefen.ticabusstreaming.music;

/**
 * A music catalogue entry (its playlist URL is the m3u) or a radio station (the URL is the
 * stream, and info describes it).
 */
public class MusicData {

    private String mName;
    private String mImageUrl;
    private String mPlaylistUrl;
    private String mInfo;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getPlaylistUrl() {
        return mPlaylistUrl;
    }

    public void setPlaylistUrl(String playlistUrl) {
        mPlaylistUrl = playlistUrl;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }
}
