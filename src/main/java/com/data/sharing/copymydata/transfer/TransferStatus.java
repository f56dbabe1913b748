/*
 * A Parcelable pair of transfer direction and current-file progress, which TransferService puts
 * into its progress broadcasts.
 */
package com.data.sharing.copymydata.transfer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The direction of a running transfer and the progress of its current file (0-100).
 */
public class TransferStatus implements Parcelable {

    public enum Direction {
        Receive,
        Send
    }

    private final Direction direction;
    /**
     * Ranges from 0 to 100, as computed by TransferService.sendProgress.
     */
    private final int progress;

    public TransferStatus(Direction direction, int progress) {
        this.direction = direction;
        this.progress = progress;
    }

    public Direction getDirection() {
        return direction;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum is written by name and read back with valueOf. createFromParcel must read in
        // the same order: the string first, then the int.
        dest.writeString(direction.name());
        dest.writeInt(progress);
    }

    public static final Creator<TransferStatus> CREATOR = new Creator<TransferStatus>() {
        @Override
        public TransferStatus createFromParcel(Parcel in) {
            return new TransferStatus(Direction.valueOf(in.readString()), in.readInt());
        }

        @Override
        public TransferStatus[] newArray(int size) {
            return new TransferStatus[size];
        }
    };
}
