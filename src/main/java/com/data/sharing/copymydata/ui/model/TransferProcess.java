/*
 * Holds the state of one transfer-list row. The device stays fixed for the entry's life. Status,
 * path and file are replaced together by update whenever a new file or progress value arrives.
 */
package com.data.sharing.copymydata.ui.model;

import com.data.sharing.copymydata.discovery.Device;
import com.data.sharing.copymydata.transfer.TransferStatus;

import java.io.File;

/**
 * The file that one device is sending or receiving now, and its progress.
 */
public class TransferProcess {
    private final Device device;
    private TransferStatus transferStatus;
    private String filepath;
    private File file;
    private final double fileType;

    public TransferProcess(Device device, TransferStatus transferStatus, String filepath, File file, double fileType) {
        this.device = device;
        this.transferStatus = transferStatus;
        this.filepath = filepath;
        this.file = file;
        this.fileType = fileType;
    }

    public Device getDevice() {
        return device;
    }

    public TransferStatus getTransferStatus() {
        return transferStatus;
    }

    public File getFile() {
        return file;
    }

    /**
     * Replaces status, path and file as one set. The references are stored, not copied, so later
     * changes to a passed TransferStatus show in the row.
     */
    public void update(TransferStatus transferStatus, String filepath, File file) {
        this.transferStatus = transferStatus;
        this.filepath = filepath;
        this.file = file;
    }
}
