/*
 * Shows one RecyclerView row per device in a transfer, backed by a list of TransferProcess entries
 * that only this adapter holds. Rows are keyed by device name, compared without case. A caller
 * checks checkForDevice before addNewDevice, moves the row along with updateDevice, and ends with
 * removeDevice or removeAllDevice. Each change notifies only the affected position, and that row
 * is redrawn from the entry's device name, file name and progress. Like any RecyclerView adapter,
 * these calls belong on the main thread.
 */
package com.data.sharing.copymydata.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.data.sharing.copymydata.R;
import com.data.sharing.copymydata.discovery.Device;
import com.data.sharing.copymydata.transfer.TransferStatus;
import com.data.sharing.copymydata.ui.model.TransferProcess;

import java.io.File;
import java.util.ArrayList;

/**
 * A row for each device in the running transfer: its name, its current file and the progress.
 */
public class SendProcessAdapter extends RecyclerView.Adapter<SendProcessAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<TransferProcess> list = new ArrayList<>();

    public SendProcessAdapter(Context context) {
        this.context = context;
    }

    /**
     * Linear scan that returns the first row whose device name matches ignoring case, or -1.
     * Devices named "Tab" and "tab" share one row, and the address is never compared.
     */
    private int indexOf(Device device) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getDevice().getName().equalsIgnoreCase(device.getName())) {
                return i;
            }
        }
        return -1;
    }

    public boolean checkForDevice(Device device) {
        return indexOf(device) != -1;
    }

    /**
     * Appends with no duplicate check, so adding one device twice gives two rows and lookups reach
     * only the first. The new row's position is the old size.
     */
    public void addNewDevice(TransferProcess process) {
        list.add(process);
        notifyItemInserted(list.size() - 1);
    }

    /**
     * A device with no row is ignored, so updates that arrive after removeDevice do nothing.
     */
    public void updateDevice(Device device, TransferStatus status, String filepath, File file) {
        int index = indexOf(device);
        if (index != -1) {
            list.get(index).update(status, filepath, file);
            notifyItemChanged(index);
        }
    }

    /**
     * Rows after the removed one move up a place, and notifyItemRemoved at the same index keeps
     * the RecyclerView's positions in step.
     */
    public void removeDevice(Device device) {
        int index = indexOf(device);
        if (index != -1) {
            list.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void removeAllDevice() {
        list.clear();
        notifyDataSetChanged();
    }

    public int getSize() {
        return list.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_process, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TransferProcess process = list.get(position);
        holder.tv_device.setText(process.getDevice().getName());
        // Binding reads each entry's file and status with no null check, so both must be set
        // before the row is shown.
        holder.tv_file.setText(process.getFile().getName());
        holder.progressBar.setProgress(process.getTransferStatus().getProgress());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_device;
        TextView tv_file;
        ProgressBar progressBar;

        /**
         * The three views are found once, when the row is inflated, and not on every bind.
         */
        ViewHolder(View itemView) {
            super(itemView);
            tv_device = itemView.findViewById(R.id.tv_device);
            tv_file = itemView.findViewById(R.id.tv_file);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }
}
