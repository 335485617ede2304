/*
 * Mutable holder for one flash entry. Every field is read and written only through plain getters
 * and setters, with no checks, so ints start at 0, floats at 0.0 and strings at null until they
 * are set. Nothing is derived or validated here, so callers alone decide the meaning and range of
 * each value.
 */
package com.fensazo.crossandlight;

/**
 * Class used to hold light/audio flash
 */
public class JJRFlash {
    private int mColor;
    private int mStartTime;
    private String mExtension;
    private int mType;
    private String url;

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public int getType() { return mType; }

    public void setType(int type) { mType = type; }

    /**
     * Duration is a float while start time is an int; no conversion between the two happens in
     * this class.
     */
    private float mDuration;

    public float getDuration() {
        return mDuration;
    }

    public void setDuration(float duration) {
        mDuration = duration;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getStartTime() {
        return mStartTime;
    }

    public void setStartTime(int startTime) {
        mStartTime = startTime;
    }

    private int mSecondaryColor;

    public int getSecondaryColor() {
        return mSecondaryColor;
    }

    public void setSecondaryColor(int secondaryColor) {
        mSecondaryColor = secondaryColor;
    }

    private int mTertiaryColor;

    public int getTertiaryColor() {
        return mTertiaryColor;
    }

    public void setTertiaryColor(int tertiaryColor) {
        mTertiaryColor = tertiaryColor;
    }

    /**
     * Neither probability is bounded here or checked against the other, so callers must keep any
     * range they rely on.
     */
    private float mSecondaryProb;

    public float getSecondaryProb() {
        return mSecondaryProb;
    }

    public void setSecondaryProb(float secondaryProb) {
        mSecondaryProb = secondaryProb;
    }

    private float mTertiaryProb;

    public float getTertiaryProb() {
        return mTertiaryProb;
    }

    public void setTertiaryProb(float tertiaryProb) {
        mTertiaryProb = tertiaryProb;
    }

    /**
     * Volume is stored as given; no clamping is applied.
     */
    private float mVolume;

    public float getVolume() {
        return mVolume;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String extension) {
        mExtension = extension;
    }
}
