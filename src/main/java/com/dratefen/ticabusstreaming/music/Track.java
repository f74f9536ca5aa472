package com.dratefen.ticabusstreaming.music;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * One playlist entry or radio station. Two tracks are the same track when their URLs are equal,
 * so copies and reloaded entries match the ones already playing.
 */
public class Track {

    private String mTrackUrl;
    private String mTitle;
    private String mAuthor;
    private String mAlbum;
    private String mYear;
    /**
     * Seconds, as text.
     */
    private String mDuration;
    private String mDefaultImageUrl;
    private boolean mRadioMode;
    /**
     * Playback progress in thousandths of the track.
     */
    private int mPosition;
    private int mTrackNumber;
    private Bitmap mImageBitmap;

    public String getTrackUrl() {
        return mTrackUrl;
    }

    public void setTrackUrl(String trackUrl) {
        mTrackUrl = trackUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public String getYear() {
        return mYear;
    }

    public void setYear(String year) {
        mYear = year;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public String getDefaultImageUrl() {
        return mDefaultImageUrl;
    }

    public void setDefaultImageUrl(String defaultImageUrl) {
        mDefaultImageUrl = defaultImageUrl;
    }

    public boolean isRadioMode() {
        return mRadioMode;
    }

    public void setRadioMode(boolean radioMode) {
        mRadioMode = radioMode;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getTrackNumber() {
        return mTrackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        mTrackNumber = trackNumber;
    }

    public Bitmap getImageBitmap() {
        return mImageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        mImageBitmap = imageBitmap;
    }

    /**
     * A new Track with the same values; the bitmap is shared, not copied.
     */
    public Track getCopy() {
        Track copy = new Track();
        copy.mTrackUrl = mTrackUrl;
        copy.mTitle = mTitle;
        copy.mAuthor = mAuthor;
        copy.mAlbum = mAlbum;
        copy.mYear = mYear;
        copy.mDuration = mDuration;
        copy.mDefaultImageUrl = mDefaultImageUrl;
        copy.mRadioMode = mRadioMode;
        copy.mPosition = mPosition;
        copy.mTrackNumber = mTrackNumber;
        copy.mImageBitmap = mImageBitmap;
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Track && TextUtils.equals(mTrackUrl, ((Track) obj).mTrackUrl);
    }

    @Override
    public int hashCode() {
        return mTrackUrl != null ? mTrackUrl.hashCode() : 0;
    }
}
