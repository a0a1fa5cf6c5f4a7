/*
 * Holds the reader's display settings, built with defaults by ConfigBuilder and passed between
 * activities as a Parcelable. AppUtil stores it as JSON through Gson, which reads and writes these
 * fields by name.
 */
package com.gallelio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The reader's settings: font (index into PT Sans, PT Serif, PT Mono), font size 10..36, day
 * mode (1 day, 2 sunrise, 3 night), line spacing (1 normal, 2 double, 3 half) and brightness
 * (0..1, or -1 for automatic).
 */
public class Config implements Parcelable {
    public static final int DAY = 1, SUNRISE = 2, NIGHT = 3;
    public static final int MIN_FONT_SIZE = 10, MAX_FONT_SIZE = 36;

    /**
     * Gson maps stored JSON to these field names, so renaming a field loses the value saved under
     * the old name.
     */
    private int font;
    private int fontSize;
    private int daytMode;
    private int lineSpacing;
    private float brightessLevel;

    private Config(ConfigBuilder builder) {
        font = builder.font;
        fontSize = builder.fontSize;
        daytMode = builder.daytMode;
        lineSpacing = builder.lineSpacing;
        brightessLevel = builder.brightessLevel;
    }

    /**
     * Reads in exactly the order writeToParcel writes: four ints, then the float.
     */
    protected Config(Parcel in) {
        font = in.readInt();
        fontSize = in.readInt();
        daytMode = in.readInt();
        lineSpacing = in.readInt();
        brightessLevel = in.readFloat();
    }

    public int getFont() {
        return font;
    }

    public void setFont(int font) {
        this.font = font;
    }

    public int getFontSize() {
        return fontSize;
    }

    /** Kept within MIN_FONT_SIZE..MAX_FONT_SIZE. */
    public void setFontSize(int fontSize) {
        // For example, 40 becomes 36 and 5 becomes 10; Gson sets the field directly and does not
        // go through this clamp.
        this.fontSize = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, fontSize));
    }

    public int getDaytMode() {
        return daytMode;
    }

    public void setDaytMode(int daytMode) {
        this.daytMode = daytMode;
    }

    public boolean isDayMode() {
        return daytMode == DAY;
    }

    public boolean isSunriseMode() {
        return daytMode == SUNRISE;
    }

    public boolean isNightMode() {
        return daytMode == NIGHT;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public float getBrightessLevel() {
        return brightessLevel;
    }

    public void setBrightessLevel(float brightessLevel) {
        this.brightessLevel = brightessLevel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(font);
        dest.writeInt(fontSize);
        dest.writeInt(daytMode);
        dest.writeInt(lineSpacing);
        dest.writeFloat(brightessLevel);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents flags.
        return 0;
    }

    /**
     * Android's Parcelable contract requires this static CREATOR to rebuild a Config from a
     * Parcel.
     */
    public static final Creator<Config> CREATOR = new Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };

    /** Defaults: PT Sans, 16, day, normal spacing, automatic brightness. */
    public static class ConfigBuilder {
        private int font = 0;
        private int fontSize = 16;
        private int daytMode = DAY;
        private int lineSpacing = 1;
        private float brightessLevel = -1;

        public Config build() {
            return new Config(this);
        }
    }
}
