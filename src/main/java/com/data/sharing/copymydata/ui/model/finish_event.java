/*
 * Marks the end of a transfer, either for one device or, when is_AllCompleted is set, for
 * everything. Each constructor fills only one of activity and device and leaves the other null. So
 * new finish_event(device, false) returns null from getActivity(), and a reader must check which
 * one is set.
 */
package com.data.sharing.copymydata.ui.model;

import com.data.sharing.copymydata.discovery.Device;

/**
 * Posted when a transfer with one device is done, or (is_AllCompleted) when a screen ends all.
 */
public class finish_event {
    private String activity;
    private Device device;
    private final boolean is_AllCompleted;

    public finish_event(String activity, boolean is_AllCompleted) {
        this.activity = activity;
        this.is_AllCompleted = is_AllCompleted;
    }

    public finish_event(Device device, boolean is_AllCompleted) {
        this.device = device;
        this.is_AllCompleted = is_AllCompleted;
    }

    public String getActivity() {
        return activity;
    }

    public Device getDevice() {
        return device;
    }

    public boolean isIs_AllCompleted() {
        return is_AllCompleted;
    }
}
