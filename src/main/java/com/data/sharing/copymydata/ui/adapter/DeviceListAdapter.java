/*
 * Lists the other devices that advertise TransferService's NSD type, from start until stop. Each
 * found service is resolved to an address and port, then added on the main thread, replacing any
 * entry of the same name; a lost service is removed. Taps toggle selection, and getSelectedItem
 * returns a copy of the chosen devices.
 */
package com.data.sharing.copymydata.ui.adapter;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.data.sharing.copymydata.R;
import com.data.sharing.copymydata.discovery.Device;
import com.data.sharing.copymydata.transfer.TransferService;
import com.data.sharing.copymydata.util.Settings;
import com.github.abdularis.civ.AvatarImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The devices found on the local network by NSD; a tap selects or deselects one.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    private final Context mContext;
    private final View mProgressBar;
    private final NsdManager mNsdManager;
    private final String mOwnName;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Device> mList = new ArrayList<>();
    /**
     * Holds the same Device objects as mList. Device has no equals, so contains and remove compare
     * by identity.
     */
    private final ArrayList<Device> mSelected = new ArrayList<>();
    private NsdManager.DiscoveryListener mDiscoveryListener;

    public DeviceListAdapter(Context context, View progressBar) {
        mContext = context;
        mProgressBar = progressBar;
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mOwnName = new Settings(context).getString(Settings.Key.DEVICE_NAME);
    }

    public void start() {
        mProgressBar.setVisibility(View.VISIBLE);
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e("DeviceListAdapter", "discovery failed: " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e("DeviceListAdapter", "stop failed: " + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Skips this device's own registration. This comparison is exact, while
                // removeDevice ignores case.
                if (serviceInfo.getServiceName().equals(mOwnName)) {
                    return;
                }
                mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        Log.e("DeviceListAdapter", "resolve failed: " + errorCode);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        Device device = new Device(serviceInfo.getServiceName(), serviceInfo.getHost().getHostAddress(), serviceInfo.getPort());
                        // The change is posted to mHandler, so mList and mSelected only change on
                        // the main thread.
                        mHandler.post(() -> {
                            // A second resolve of the same name replaces the old entry and also
                            // drops it from mSelected, because the new object is a different
                            // instance.
                            removeDevice(device.getName());
                            mList.add(device);
                            notifyDataSetChanged();
                        });
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                mHandler.post(() -> removeDevice(serviceInfo.getServiceName()));
            }
        };
        // Must match the type that TransferService registers.
        mNsdManager.discoverServices(TransferService.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    public void stop() {
        // Does nothing if discovery isn't running. Clearing the listener keeps a second call from
        // passing it to stopServiceDiscovery again.
        if (mDiscoveryListener != null) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            mDiscoveryListener = null;
        }
    }

    public List<Device> getSelectedItem() {
        // A copy, so the caller's list doesn't change with later taps.
        return new ArrayList<>(mSelected);
    }

    /**
     * Removes the first entry with that name, ignoring case, from each of mList and mSelected,
     * then redraws the whole list.
     */
    public void removeDevice(String name) {
        for (List<Device> list : Arrays.asList(mList, mSelected)) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getName().equalsIgnoreCase(name)) {
                    list.remove(i);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Device device = mList.get(position);
        // The avatar shows the name's first letter, and its colour shows whether the device is
        // selected.
        holder.iv_avatar.setText(device.getName().substring(0, 1));
        holder.iv_avatar.setAvatarBackgroundColor(ContextCompat.getColor(mContext, mSelected.contains(device) ? R.color.device_selected : R.color.device_normal));
        holder.tv_name.setText(device.getName());
        holder.itemView.setOnClickListener(v -> {
            // remove returns false when the device wasn't selected, and then it is added: one tap
            // selects, the next deselects.
            if (!mSelected.remove(device)) {
                mSelected.add(device);
            }
            // Uses the holder's current position, because a list change may have moved the row
            // since it was bound.
            notifyItemChanged(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        AvatarImageView iv_avatar;
        TextView tv_name;

        ViewHolder(View itemView) {
            super(itemView);
            iv_avatar = itemView.findViewById(R.id.iv_avatar);
            tv_name = itemView.findViewById(R.id.tv_name);
        }
    }
}
