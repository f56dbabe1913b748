/*
 * Home screen: pick files, start TransferService, and open the device dialog to send or receive.
 * Picks go into TransferService.allSelected, and their count reaches the label through a
 * Selected_Item_event. A receiver for the service's TRANSFER_UPDATED broadcasts passes request
 * results to the dialog. When another device asks to connect, the receiver switches to receiving
 * and opens the transfer screen.
 */
package com.data.sharing.copymydata.ui;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.data.sharing.copymydata.R;
import com.data.sharing.copymydata.discovery.Device;
import com.data.sharing.copymydata.transfer.TransferService;
import com.data.sharing.copymydata.ui.fragment.DeviceListDialog2;
import com.data.sharing.copymydata.ui.model.Selected_Item_event;
import com.data.sharing.copymydata.util.Constent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The start screen: pick files, then send them to nearby devices or wait to receive.
 */
public class HomeActivity extends AppCompatActivity {

    private static final int PICK_FILES = 1;
    private static final int TRANSFER = 2;

    /**
     * Hidden until a transfer starts; tapping it reopens the transfer screen.
     */
    public static View ll_transfermain;
    public DeviceListDialog2 deviceListDialog;
    private TextView tv_selected;
    private TextView tv_connected;
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        tv_selected = findViewById(R.id.tv_selected);
        tv_connected = findViewById(R.id.tv_connected);
        ll_transfermain = findViewById(R.id.ll_transfermain);
        ll_transfermain.setVisibility(View.GONE);
        ll_transfermain.setOnClickListener(v -> openTransfer());
        findViewById(R.id.btn_select).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, PICK_FILES);
        });
        findViewById(R.id.btn_send).setOnClickListener(v -> showDeviceList("Send"));
        findViewById(R.id.btn_receive).setOnClickListener(v -> showDeviceList("Receive"));
        // With the service started here, the device listens and is advertised as soon as this
        // screen exists.
        TransferService.startStopService(this, true);
        EventBus.getDefault().register(this);
        // Called directly so the label shows the stored count at once, before any event arrives.
        onMessageEvent(new Selected_Item_event(Constent.selecteditem, 0L));
        setSendSide();

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only state broadcasts carry a STATUS string; progress broadcasts give null here
                // and match no branch.
                String state = intent.getStringExtra("STATUS");
                Device device = (Device) intent.getSerializableExtra("com.data.sharing.copymydata.DEVICE");
                if ("AuthCompleted".equals(state) || "ConnectionDecline".equals(state)) {
                    if (deviceListDialog != null) {
                        // Passes true for AuthCompleted and false for ConnectionDecline; nothing
                        // happens if no dialog has been opened.
                        deviceListDialog.connectionRequestAccepted("AuthCompleted".equals(state), device);
                    }
                } else if ("AuthGet".equals(state)) {
                    // Another device has connected. Lists left from an earlier receive are cleared
                    // before the transfer screen opens.
                    Constent.direction = "Receive";
                    Constent.receivefile.clear();
                    Constent.receivingFilesList.clear();
                    if (deviceListDialog != null) {
                        deviceListDialog.dismiss();
                    }
                    ll_transfermain.setVisibility(View.VISIBLE);
                    openTransfer();
                }
            }
        };
    }

    private void showDeviceList(String direction) {
        deviceListDialog = new DeviceListDialog2(this, direction);
        deviceListDialog.show(getSupportFragmentManager(), direction);
    }

    private void openTransfer() {
        startActivityForResult(new Intent(this, TransferMainActivity.class), TRANSFER);
    }

    // Shows the names of the connected devices
    public void setSendSide() {
        // Joins the names with commas; for example, A and B give "A, B". An empty list clears the
        // label.
        StringBuilder names = new StringBuilder();
        for (Device device : Constent.connectedDeviceList) {
            names.append(names.length() == 0 ? "" : ", ").append(device.getName());
        }
        tv_connected.setText(names);
    }

    /**
     * Starts one START_TRANSFER per connected device, so each gets its own connection and its own
     * copy of the selection.
     */
    public void sendSelectedData() {
        Constent.direction = "Send";
        // Cleared once, before the loop, so the send history covers every device in this transfer.
        Constent.sendfile.clear();
        for (Device device : Constent.connectedDeviceList) {
            Intent intent = new Intent(this, TransferService.class);
            intent.putExtra("com.data.sharing.copymydata.DEVICE", device);
            intent.setAction("com.data.sharing.copymydata.START_TRANSFER");
            startService(intent);
        }
        ll_transfermain.setVisibility(View.VISIBLE);
        openTransfer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Several picks arrive in ClipData and a single pick in getData. Either way, the previous
        // selection is replaced.
        if (requestCode == PICK_FILES && resultCode == RESULT_OK && data != null) {
            TransferService.allSelected.clear();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    TransferService.allSelected.add(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                TransferService.allSelected.add(data.getData());
            }
            Constent.selecteditem = TransferService.allSelected.size();
            EventBus.getDefault().post(new Selected_Item_event(Constent.selecteditem, 0L));
        } else if (requestCode == TRANSFER && data != null && data.getBooleanExtra("isDisconnect", false)) {
            tv_connected.setText("");
            TransferService.startStopService(this, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Selected_Item_event event) {
        tv_selected.setText(getString(R.string.selected_count, event.getCount()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered only while the screen is visible, so state broadcasts sent
        // while it is stopped are missed.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, new IntentFilter("com.data.sharing.copymydata.TRANSFER_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
