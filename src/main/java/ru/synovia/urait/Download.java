/*
 * Holds one progress snapshot of a book download: percent done, current and total size, and the
 * file path once it is finished. It is flattened into a Parcel and rebuilt from one field by
 * field, through writeToParcel, the protected Parcel constructor and CREATOR.
 */
package ru.synovia.urait;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One progress report of a book download: progress in percent, sizes in MB, and at 100 the path
 * of the written file.
 */
public class Download implements Parcelable {

    /**
     * Percent from 0 to 100; at 100 filePath is expected to be set.
     */
    private int progress;
    private int currentFileSize;
    private int totalFileSize;
    private String filePath;

    public Download() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing either order alone
     * would put the sizes into the wrong fields.
     */
    protected Download(Parcel in) {
        progress = in.readInt();
        currentFileSize = in.readInt();
        totalFileSize = in.readInt();
        filePath = in.readString();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(int currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public int getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(progress);
        dest.writeInt(currentFileSize);
        dest.writeInt(totalFileSize);
        dest.writeString(filePath);
    }

    /**
     * No file descriptors are written, so there are no content flags to report.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires a public static CREATOR; it rebuilds one object through the Parcel
     * constructor or allocates an empty array.
     */
    public static final Creator<Download> CREATOR = new Creator<Download>() {
        @Override
        public Download createFromParcel(Parcel in) {
            return new Download(in);
        }

        @Override
        public Download[] newArray(int size) {
            return new Download[size];
        }
    };
}
