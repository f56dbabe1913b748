/*
 * Shows received files by name, exactly as SendAdapter shows sent ones.
 */
package com.data.sharing.copymydata.ui.adapter;

import android.app.Activity;

/**
 * The files received in this transfer, by name.
 */
public class ReceiveAdapter extends SendAdapter {

    public ReceiveAdapter(Activity activity) {
        super(activity);
    }
}
