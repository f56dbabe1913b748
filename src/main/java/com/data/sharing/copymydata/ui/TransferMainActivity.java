/*
 * Shows the progress and history of a file transfer with one or more connected devices, driven by
 * broadcasts from TransferService. The receiver splits each broadcast on whether a TransferStatus
 * parcelable is attached. If one is, the latest progress goes into static fields and a per-device
 * row is added or updated in the process list. If not, a "STATUS" string drives lifecycle steps
 * such as stop, finish, connection close, PIN check and transfer start. Shared state lives in
 * Constent, which this activity both reads and resets. EventBus events fill the send or receive
 * history list, chosen by Constent.direction when the activity is created.
 */
package com.data.sharing.copymydata.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.data.sharing.copymydata.R;
import com.data.sharing.copymydata.discovery.Device;
import com.data.sharing.copymydata.transfer.TransferService;
import com.data.sharing.copymydata.transfer.TransferStatus;
import com.data.sharing.copymydata.ui.adapter.ReceiveAdapter;
import com.data.sharing.copymydata.ui.adapter.SendAdapter;
import com.data.sharing.copymydata.ui.adapter.SendProcessAdapter;
import com.data.sharing.copymydata.ui.model.Receive_History_event;
import com.data.sharing.copymydata.ui.model.Refresh_History_event;
import com.data.sharing.copymydata.ui.model.Selected_Item_event;
import com.data.sharing.copymydata.ui.model.Send_History_event;
import com.data.sharing.copymydata.ui.model.TransferProcess;
import com.data.sharing.copymydata.ui.model.finish_event;
import com.data.sharing.copymydata.ui.model.start_send_event;
import com.data.sharing.copymydata.util.Constent;
import com.data.sharing.copymydata.util.Utils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The receiver can only report progress while this activity is started, because it is registered
 * in onStart and unregistered in onStop; the EventBus subscription stays live from onCreate until
 * onDestroy.
 */
public class TransferMainActivity extends AppCompatActivity {

    private ImageView iv_back;
    private RecyclerView rv_transfer;
    private LinearLayoutManager layoutManager;
    private SendAdapter sendadapter;
    private ReceiveAdapter receiveadapter;
    private LinearLayout ll_nodata;
    ProgressBar progressBarTop1;
    LinearLayout li_progress;
    LinearLayout ll_sendMore;
    private TextView tv_title;
    private TextView tv_total;
    String filemain;

    private BroadcastReceiver mBroadcastReceiver;
    RecyclerView rv_send_process;
    /**
     * The latest progress values are static, so a recreated instance can replay the last status
     * through setDataSend. The receiver writes them through TransferMainActivity.this, which still
     * refers to these static fields, and finishProcess and stopTransfer set them back to null.
     */
    public static   TransferStatus transferStatus;
    public static   String state;
    public static   String item;
    public static   String count;
    public static   String itemmain;
    public static   String filepath;
    public static   String total;
    /**
     * Holds the most recently created instance; setDataSend and setDataReceive use it as the
     * context for their layout managers and adapters.
     */
    public static Activity activity;
    /**
     * Holds one TransferProcess row per device, looked up by device; it is created in init before
     * any broadcast can reach send_event.
     */
    SendProcessAdapter processAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced on every API level except 26, where orientation is left to the
        // system.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_transfer_main1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.graylight));
        }
         // Must be assigned before the setDataSend or setDataReceive call at the end of onCreate,
         // since both read it.
         activity=TransferMainActivity.this;
        init();
        // Clears per-device flags left over from an earlier session; otherwise a stale stopConfirm
        // would make the receiver below skip that device's progress updates.
        for (int m = 0; m < Constent.connectedDeviceList.size(); m++) {
            Constent.connectedDeviceList.get(m).setPlay(false);
            Constent.connectedDeviceList.get(m).setStop(false);
            Constent.connectedDeviceList.get(m).setStopConfirm(false);
        }

        // Subscribes to the history and finish events handled by the onMessageEvent methods; the
        // matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        // Extras are read unconditionally, so every broadcast on this action must carry an extras
        // bundle; "fileType" falls back to 0.0 when it is absent.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TransferStatus transactionStatus = intent.getParcelableExtra("com.data.sharing.copymydata.STATUS");
                String state = intent.getExtras().getString("STATUS");
                String item = intent.getExtras().getString("ITEM");
                String count = intent.getExtras().getString("COUNT");
                String total = intent.getExtras().getString("total");
                String itemmain = intent.getExtras().getString("ITEMMAIN");
                String filepath = intent.getExtras().getString("FILEPATH");
                double fileType = intent.getExtras().getDouble("fileType");
                // A non-null status means a progress update for one file; a null status means a
                // control message whose kind is given by the "STATUS" string.
                if (transactionStatus != null) {
                    Log.e("JHSGDDDDDDF", total + ":Recive:::"+Constent.direction +"::"+Constent.stop1);
                    // Incoming progress is applied only when a file path is present; updates
                    // without a path are ignored.
                    if (transactionStatus.getDirection().equals(TransferStatus.Direction.Receive)) {
                        if (filepath != null) {
                            Log.e("JKsdghHSgdv", total + ":Recive:::"+Constent.direction);
                            Constent.direction = "Receive";
                            Device deviceMain = (Device) intent.getSerializableExtra("device");
                            boolean is_Stop = false;
                            // Devices are matched by name, ignoring case; if several entries share
                            // the name, the last one decides whether the update is dropped.
                            for (Device device : Constent.connectedDeviceList) {
                                if (device.getName().equalsIgnoreCase(deviceMain.getName())) {
                                    is_Stop = device.isStopConfirm();
                                }
                            }
                            // A device whose stop has been confirmed gets no new row, so a stopped
                            // sender does not reappear in the list.
                            if (!is_Stop) {
                                addToReceiveData(deviceMain, true);
                                TransferMainActivity.this.transferStatus = transactionStatus;
                                TransferMainActivity.this.state = state;
                                TransferMainActivity.this.item = item;
                                TransferMainActivity.this.count = count;
                                TransferMainActivity.this.itemmain = itemmain;
                                TransferMainActivity.this.filepath = filepath;
                                // updateCurrentfileSize only rewrites the title, so this check
                                // just keeps that call to after init.
                                if (tv_total != null) {
                                    updateCurrentfileSize();
                                }
                                File file = new File(filepath);
                                if (deviceMain != null) {
                                    Log.e("SJKDGSHGVD", deviceMain.getName() + "::::000000:::");
                                    // A row is added or updated only when the "device" extra is
                                    // present; the File object is built from the path even when no
                                    // row is made.
                                    send_event(transactionStatus, state, item, count, itemmain, filepath, file, deviceMain, fileType);
                                }
                            }
                        }
                    } else {
                        if (filepath != null) {
                            Log.e("JKsdghHSgdv", total + ":Send:::"+Constent.direction+":::"+fileType);


                            // Two device extras are read here, but only the "device" one drives
                            // the process row; the other is only logged.
                            Constent.direction = "Send";
                            Device deviceMain = (Device) intent.getSerializableExtra("device");
                            Device device = (Device) intent.getSerializableExtra("com.data.sharing.copymydata.DEVICE");
                            TransferMainActivity.this.transferStatus = transactionStatus;
                            TransferMainActivity.this.state = state;
                            TransferMainActivity.this.item = item;
                            TransferMainActivity.this.count = count;
                            TransferMainActivity.this.itemmain = itemmain;
                            TransferMainActivity.this.filepath = filepath;
                            if (tv_total != null) {
                                updateCurrentfileSize();
                            }
                            if (device != null){
                                Log.e("SJKDGSHGVsssD", device.getName() + "::::000000:::");
                            }
                            File file = new File(filepath);
                            if (deviceMain != null) {
                                Log.e("SJKDGSHGVD", deviceMain.getName() + "::::000000:::");
                                send_event(transactionStatus, state, item, count, itemmain, filepath, file, deviceMain, fileType);
                            }

                        }
                    }
                } else {
                    // Control messages compare the state case-insensitively; this branch needs the
                    // "STATUS" extra to be non-null.
                    if (state.equalsIgnoreCase("Start")) {
                        Constent.statemain = "StateStart";
                    } else if (state.equalsIgnoreCase("Stop")) {
                        Constent.statemain = "StateStop";
                    } else if (state.equalsIgnoreCase("FinalStop")) {
                        // The "FinalStop" state swaps the stop control for the send-more control
                        // and schedules the rows to be cleared.
                        visibleHideSendMore(true);
                    } else if (state.equalsIgnoreCase("Finish")) {
                        // When sending, one "Finish" ends the whole session. When receiving, only
                        // the finished sender is dropped, and the session ends after the last one.
                        // For example, with senders A and B, A finishing leaves one entry, and B
                        // finishing empties the list and calls finishProcess.
                        Device device = (Device) intent.getSerializableExtra("com.data.sharing.copymydata.DEVICE");
                        Log.e("JHDFHSG", "finish::"+device);
                        if (Constent.direction != null) {
                            if (Constent.direction.equalsIgnoreCase("send")) {
                                finishProcess();
                            } else {

                                addToReceiveData(device, false);
                                if (device!=null&&processAdapter != null && processAdapter.getSize() != 0){

                                    processAdapter.removeDevice(device);
                                }
                                // Relies on addToReceiveData having added each sender on its first
                                // progress update, so the list size equals the number of senders
                                // still active.
                                if (Constent.receivingFilesList.size() == 0) {
                                    finishProcess();
                                }

                            }
                        }
                    } else if (state.equalsIgnoreCase("ConnectionClose")) {
                        Device devicet = (Device) intent.getSerializableExtra("com.data.sharing.copymydata.DEVICE");
                        Log.e("device", devicet + "::");

                        // "ConnectionClose" has three cases, checked in order: a count-refresh
                        // flag, a stop-transfer flag, and otherwise a real disconnect of the named
                        // device.
                        if (Constent.isUpdateCount != null && Constent.isUpdateCount.equalsIgnoreCase("true")) {
                            TransferMainActivity.this.total = Constent.totalSendingData;
                            Log.e("LKJSDGHSVJ", Constent.totalSendingData + ":");
                            if (tv_total != null) {
                                updateCurrentfileSize();
                            }
                        } else if (Constent.isSTOPTRANSFERINGG != null && Constent.isSTOPTRANSFERINGG.equalsIgnoreCase("true")) {
                            Log.e("JSGDHSDASCXFNza", "STOPPPPPP");
                            if (Constent.direction != null && Constent.direction.equalsIgnoreCase("send")) {
                                for (int m = 0; m < Constent.connectedDeviceList.size(); m++) {
                                    if (devicet.getName().equalsIgnoreCase(Constent.connectedDeviceList.get(m).getName())) {
                                        Constent.connectedDeviceList.get(m).setStop(true);
                                    }

                                }
                            } else {
                                Log.e("JHSGDDDDDDF", total + ":ReciveSuideee:::"+Constent.direction +"::"+Constent.stop1);
                                visibleHideSendMore(true);
                            }

                        } else {
                            // Disconnect removes every entry whose name matches the closed device,
                            // ignoring case.
                            for (int m = 0; m < Constent.connectedDeviceList.size(); m++) {
                                if (Constent.connectedDeviceList.get(m).getName().equalsIgnoreCase(devicet.getName())) {
                                    Constent.connectedDeviceList.remove(m);
                                }
                            }
                            // When no device is left connected, the caller gets isDisconnect=true,
                            // the service is stopped and this screen closes.
                            if (Constent.connectedDeviceList.size() <= 0) {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("isDisconnect", true);
                                TransferMainActivity.this.setResult(RESULT_OK, returnIntent);
                                TransferService.startStopService(TransferMainActivity.this, false);
                                finish();
                            }
                        }
                    } else if (state.equalsIgnoreCase("ConnectionStop")) {
                        Log.e("JSGDHSDASCXFNza", "STOPPPPPP");

                        // "ConnectionStop" records the stop in Constent.stop1, which
                        // disconnectDevice later resets to false.
                        Constent.stop1=true;
                        visibleHideSendMore(true);
                    } else if (state.equalsIgnoreCase("UpdateSendingCount")) {

                    }  else if (state.equalsIgnoreCase("AuthGet")) {


                            // "AuthGet" stores the requesting device as current and copies pinmain
                            // into pin before validating it.
                            Device devicemain = (Device) intent.getSerializableExtra("com.data.sharing.copymydata.DEVICE");
                            Constent.deviceCurrent=devicemain;
                        Constent.pin = Constent.pinmain;
                        Log.e("NGXDFHSGFD", "pin received::");

                            // The PIN must be non-null and exactly four characters long; anything
                            // else only shows the "4 digit pin" toast and changes no state.
                            if (Constent.pin!=null&&!Constent.pin.isEmpty()&&!Constent.pin.equalsIgnoreCase("")&&Constent.pin.length()==4) {

                                if (Constent.pinmain.equalsIgnoreCase(Constent.pin)) {

                                    // The SSID of the current Wi-Fi connection is stored as the
                                    // network name only when Constent.isNetworkConnected is set.
                                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                    String SSID = wifiInfo.getSSID();
                                    if (Constent.isNetworkConnected) {
                                        Constent.networkName = SSID;
                                    }
                                    Constent.direction = "Receive";
                                    Constent.receivingFilesList.clear();
                                    Constent.totalSendFiles = 0;

                                    Constent.sendfile.clear();
                                    Constent.receivefile.clear();

                                    // recreate rebuilds the activity. Because direction is now
                                    // "Receive" and the file lists are empty, the new onCreate
                                    // runs setDataReceive on a clean list. The static progress
                                    // fields are kept.
                                    recreate();
                                } else {

                                Toast.makeText(context, "Please enter correct pin", Toast.LENGTH_SHORT).show();
                            }
                            }
                            else {
                                Toast.makeText(context, "Please enter 4 digit pin", Toast.LENGTH_SHORT).show();


                            }

                    }else if (state.equalsIgnoreCase("AuthCompleted")) {
                        // Records this side as the sender once authentication has finished.
                        Constent.direction="Send";

                    } else if (state.equalsIgnoreCase("RequestPacket")) {
                        // "RequestPacket" asks the service to start transferring to
                        // Constent.device.
                        final Intent sendIntent = new Intent(TransferMainActivity.this, TransferService.class);
                        sendIntent.putExtra("com.data.sharing.copymydata.DEVICE", Constent.device);
                        sendIntent.setAction("com.data.sharing.copymydata.START_TRANSFER");
                        startService(sendIntent);

                    }else if (state.equalsIgnoreCase("ConnectionSendSend")) {

                    }
                }
            }
        };
        // The click listeners are set after init, because they use the views that init looks up.
        initClick();
        progressBarTop1.setVisibility(View.VISIBLE);
        ll_nodata.setVisibility(View.VISIBLE);
        if(Constent.device!=null){
            tv_title.setText( ""+Constent.device.getName());
        }
        // The direction chooses which history adapter is bound; if it is null, neither is bound
        // and the spinner and empty view stay visible.
        if(Constent.direction!=null){
            if(Constent.direction.equalsIgnoreCase("Send")){
                // When sending, the total is the number of selected items in
                // TransferService.allSelected, stored as a string.
                Constent.totalSendingData= String.valueOf(TransferService.allSelected.size());

                setDataSend();
            }else  if(Constent.direction.equalsIgnoreCase("Receive")) {
                setDataReceive();
            }
            total=Constent.totalSendingData;
            updateCurrentfileSize();
        }



    }

    // Adds the device to the receiving list (is_add) or removes it once it is done
    private void addToReceiveData(Device deviceMain, boolean is_add) {
        // A null device is ignored, and names are compared ignoring case. When adding, a device
        // already in the list is not added again. When removing, only the first matching entry
        // goes. For example, adding "Pixel" twice leaves one entry, and removing "pixel" then
        // empties the list.
        if (deviceMain != null) {
            boolean isContain = false;
            for (int l = 0; l < Constent.receivingFilesList.size(); l++) {
                if (Constent.receivingFilesList.get(l).getName().equalsIgnoreCase(deviceMain.getName())) {
                    if (!is_add) {
                        Constent.receivingFilesList.remove(l);
                    }
                    isContain = true;
                    break;

                }
            }
            if (!isContain) {
                if (is_add) {
                    Constent.receivingFilesList.add(deviceMain);
                }
            }
        }
    }

    /**
     * Ends the session on this screen. It hides the transfer banner on HomeActivity when that view
     * exists, then shows the send-more control.
     */
    private void finishProcess() {
        if (HomeActivity.ll_transfermain != null)
            HomeActivity.ll_transfermain.setVisibility(View.GONE);
        // Clears the static progress so a later setDataSend has no stale status to replay.
        TransferMainActivity.this.transferStatus = null;
        TransferMainActivity.this.state = null;
        TransferMainActivity.this.item = null;
        TransferMainActivity.this.count = null;
        TransferMainActivity.this.itemmain = null;
        TransferMainActivity.this.filepath = null;

        visibleHideSendMore(true);
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate, so events stop reaching a destroyed instance.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; it goes through the confirmation dialog, and
        // only its positive button disconnects.
        showDissmissDialog();
    }

    private void showDissmissDialog() {
        AlertDialog alertbox = new AlertDialog.Builder(this, R.style.AlertDialogCustom1)
                .setTitle(Html.fromHtml(getResources().getString(R.string.exit_string)))

                .setMessage(Html.fromHtml(getResources().getString(R.string.exit_warning)))


                .setPositiveButton(Html.fromHtml(getResources().getString(R.string.exit_yes)), (dialog, which) -> {

                    // Sets the global stop flag and empties the receiving list before tearing down
                    // connections, so later "Finish" messages find no active senders.
                    Constent.stop=true;
                    Constent.receivingFilesList.clear();
                    disconnectDevice();

                })
                .setNegativeButton(Html.fromHtml(getResources().getString(R.string.exit_cancel)), (dialog, which) -> dialog.dismiss()).create();

        alertbox.show();
    }

    /**
     * The order of steps depends on whether any transfer rows are active. With rows present, stop
     * requests go out after 1000 ms and connection closes after 1500 ms. Both are posted to the
     * main looper, so the stops always come first. With no rows, connections are closed at once.
     */
    private void disconnectDevice() {
        Constent.stop1=false;

        // A null adapter or zero rows means nothing is transferring, which takes the
        // immediate-close branch below.
        if (processAdapter!=null&&processAdapter.getSize() != 0){
        Log.e("JSGDHSDASCXFNza", "STOPPPPPP");

            Constent.stop=true;
            if (Constent.direction != null && Constent.direction.equalsIgnoreCase("Send")) {
                for (int m = 0; m < Constent.connectedDeviceList.size(); m++) {
                    Constent.connectedDeviceList.get(m).setStop(true);
                }
            }

            // The 1000 ms step clears the per-device stop flags set just above, sends
            // STOPTRANSFER_SEND for each connected device and shows the send-more control.
            Handler hStop = new Handler();
            hStop.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (Constent.direction != null && Constent.direction.equalsIgnoreCase("Send")) {
                        for (int m = 0; m < Constent.connectedDeviceList.size(); m++) {
                            Constent.connectedDeviceList.get(m).setStop(false);
                        }
                    }
                    for (int m = 0; m < Constent.connectedDeviceList.size(); m++) {


                        Intent intent = new Intent(TransferMainActivity.this, TransferService.class);
                        intent.putExtra("com.data.sharing.copymydata.DEVICE", Constent.connectedDeviceList.get(m));
                        intent.setAction("com.data.sharing.copymydata.STOPTRANSFER_SEND");
                        startService(intent);


                    }

                    visibleHideSendMore(true);
                }
            }, 1000);
            // The 1500 ms step closes every connection, clears the device list, returns
            // isDisconnect=true, stops the service and finishes.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (Constent.direction != null && Constent.direction.equalsIgnoreCase("Send")) {
                        for (int m = 0; m < Constent.connectedDeviceList.size(); m++) {
                            Constent.connectedDeviceList.get(m).setStop(false);
                        }
                    }
                    for (Device device : Constent.connectedDeviceList) {
                        Intent intent = new Intent(TransferMainActivity.this, TransferService.class);
                        intent.putExtra("com.data.sharing.copymydata.DEVICE", device);
                        intent.setAction("com.data.sharing.copymydata.CONNECTION_CLOSE");
                        startService(intent);
                    }
                    Constent.connectedDeviceList.clear();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("isDisconnect", true);
                    setResult(RESULT_OK, returnIntent);
                    Constent.stop1=false;
                    TransferService.startStopService(TransferMainActivity.this, false);
                    finish();
                }
            }, 1500);



    }else {

            // Immediate close: it runs the same steps as the delayed close but without sending
            // stop requests first.
            if (Constent.direction != null && Constent.direction.equalsIgnoreCase("Send")) {
                for (int m = 0; m < Constent.connectedDeviceList.size(); m++) {
                    Constent.connectedDeviceList.get(m).setStop(false);
                }
            }
            for (Device device : Constent.connectedDeviceList) {
                Intent intent = new Intent(TransferMainActivity.this, TransferService.class);
                intent.putExtra("com.data.sharing.copymydata.DEVICE", device);
                intent.setAction("com.data.sharing.copymydata.CONNECTION_CLOSE");
                startService(intent);
            }
            Constent.connectedDeviceList.clear();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("isDisconnect", true);
            setResult(RESULT_OK, returnIntent);
        Constent.stop1=false;
            TransferService.startStopService(TransferMainActivity.this, false);
            finish();

    }
}

    /**
     * Only puts the connected device's name in the title; neither total nor tv_total is read here.
     */
    public void updateCurrentfileSize() {
        if(Constent.device!=null) {
            tv_title.setText( ""+Constent.device.getName());


        }

    }

    /**
     * Hides the spinner and shows the process list. The row is keyed by device: an unknown device
     * gets a new TransferProcess, and a known one is updated in place. filetype is used only when
     * a row is created.
     */
    private void send_event(TransferStatus transactionStatus, String state, String item, String count, String itemmain, String filepath, File file, Device device, double filetype) {
        if (ll_nodata != null)
            progressBarTop1.setVisibility(View.GONE);

        rv_send_process.setVisibility(View.VISIBLE);
        // processAdapter must already exist (made in init); the device match itself is done by the
        // adapter.
        if (!processAdapter.checkForDevice(device)) {
            processAdapter.addNewDevice(new TransferProcess(device, transactionStatus, filepath, file, filetype));
        } else {


            processAdapter.updateDevice(device, transactionStatus, filepath, file);


        }
    }
    /**
     * Binds the send history to Constent.sendfile and hides the placeholders when it already has
     * entries.
     */
    private void setDataSend() {


        layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        rv_transfer.setLayoutManager(layoutManager);
        sendadapter = new SendAdapter(activity);
        rv_transfer.setAdapter(sendadapter);

        sendadapter.setListmain(Constent.sendfile);

        if (Constent.sendfile.size() != 0) {
            if(ll_nodata!=null) {
                progressBarTop1.setVisibility(View.GONE);
                ll_nodata.setVisibility(View.GONE);
            }
        }


        // Replays the last stored status as a row for every connected device, with file type 1.
        // filepath is non-null whenever transferStatus is, because the receiver sets both only
        // when a path is present.
        if (transferStatus != null) {
            File file = new File(filepath);
            for (Device device : Constent.connectedDeviceList) {
                send_event(transferStatus, state, item, count, itemmain, filepath, file, device, 1);
            }
        }
    }
    /**
     * Binds the receive history to Constent.receivefile; unlike the send side, it replays no
     * stored progress.
     */
    private void setDataReceive() {


        layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        rv_transfer.setLayoutManager(layoutManager);
        receiveadapter = new ReceiveAdapter(activity);
        rv_transfer.setAdapter(receiveadapter);

        receiveadapter.setListmain(Constent.receivefile);
        if (Constent.receivefile.size() != 0) {
            if(ll_nodata!=null){progressBarTop1.setVisibility(View.GONE);
             ll_nodata.setVisibility(View.GONE);}
        }
    }

    /**
     * Back icon, stop control and send-more control; the back icon goes through the same
     * confirmation dialog as the system back key.
     */
    private void initClick() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Stops the transfer but keeps connections open: devices are marked stopped, and after
        // 1000 ms the flags are cleared, STOPTRANSFER_SEND is sent to each device and send-more is
        // shown.
        li_progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Constent.stop=true;

                if (Constent.direction != null && Constent.direction.equalsIgnoreCase("Send")) {
                    for (int m = 0; m < Constent.connectedDeviceList.size(); m++) {
                        Constent.connectedDeviceList.get(m).setStop(true);
                    }
                }

                Handler hStop = new Handler();
                hStop.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (Constent.direction != null && Constent.direction.equalsIgnoreCase("Send")) {
                            for (int m = 0; m < Constent.connectedDeviceList.size(); m++) {
                                Constent.connectedDeviceList.get(m).setStop(false);
                            }
                        }
                        for (int m = 0; m < Constent.connectedDeviceList.size(); m++) {

                            Intent intent = new Intent(TransferMainActivity.this, TransferService.class);
                            intent.putExtra("com.data.sharing.copymydata.DEVICE", Constent.connectedDeviceList.get(m));
                            intent.setAction("com.data.sharing.copymydata.STOPTRANSFER_SEND");
                            startService(intent);


                        }
                        visibleHideSendMore(true);
                    }
                }, 1000);

            }
        });
        // Starts a new send round. It resets counters, file lists, selections and per-device flags
        // so that the next session begins empty, with this side as sender.
        ll_sendMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constent.direction="Send";
                Constent.sendcount = 0;
                Constent.completeItemCount = 0;
                Constent.totalSendFiles = 0;
                Constent.receivefile.clear();
                Constent.sendfile.clear();

                Constent.selecteditem = 0;
                TransferService.allSelected.clear();
                Constent.selectedFoldersData.clear();
                Constent.selectedFoldersData1.clear();
                for (int m = 0; m < Constent.connectedDeviceList.size(); m++) {
                    Constent.connectedDeviceList.get(m).setPlay(false);
                    Constent.connectedDeviceList.get(m).setStop(false);
                    Constent.connectedDeviceList.get(m).setStopConfirm(false);
                }
                        // CLEAR_TOP brings an existing HomeActivity to the front and removes
                        // activities above it, instead of stacking a new home screen.
                        Intent intent = new Intent(TransferMainActivity.this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
            }
        });

    }
    /**
     * Resets the whole session. It sets the stop flags, zeroes counts, clears file lists and
     * static progress, posts events telling other screens to finish and refresh their history and
     * selection count, clears selections, then lowers the stop flags again.
     */
    public  void stopTransfer(){
        Constent.stop = true;
        for (int i = 0; i < Constent.connectedDeviceList.size(); i++) {
            Constent.connectedDeviceList.get(i).setPlay(false);
            Constent.connectedDeviceList.get(i).setStop(true);
        }
        Constent.sendcount = 0;
        Constent.completeItemCount = 0;
        Constent.totalSendFiles = 0;
        Constent.receivefile.clear();
        Constent.sendfile.clear();
        Constent.receivefile.clear();
        Constent.totalSendFiles = 0;
        Constent.receivefile.clear();
        transferStatus = null;
        state = null;
        item = null;
        count = null;
        itemmain = null;
        filepath = null;
        // This instance is also subscribed to finish_event; in its handler an event whose
        // isIs_AllCompleted() is true leads to no action.
        EventBus.getDefault().post(new finish_event("Home", true));
        EventBus.getDefault().post(new Refresh_History_event());
        Constent.selecteditem = 0;
        EventBus.getDefault().post(new Selected_Item_event(Constent.selecteditem, 0L));
        TransferService.allSelected.clear();
        Constent.selectedFoldersData.clear();
        Constent.selectedFoldersData1.clear();
        Utils.deselectAllContacts();
        Constent.isSTOPTRANSFERINGG="false";
        // Both global and per-device stop flags are cleared last, after all the other state has
        // been reset.
        Constent.stop=false;
        for (int m = 0; m < Constent.connectedDeviceList.size(); m++) {
            Constent.connectedDeviceList.get(m).setPlay(false);
            Constent.connectedDeviceList.get(m).setStop(false);
        }
    }
    /**
     * Switches between the stop control and the send-more control. true means the transfer has
     * ended: rows are cleared 2000 ms later while send-more appears at once. false means the
     * transfer is running.
     */
    void visibleHideSendMore(boolean isvisible) {

        if (isvisible) {

            // The delayed clearing reads processAdapter when it runs, and it may run after the
            // session's next rows have already been added.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (processAdapter != null)
                        processAdapter.removeAllDevice();
                }
            }, 2000);
            li_progress.setVisibility(View.GONE);

            ll_sendMore.setVisibility(View.VISIBLE);
        } else {
            li_progress.setVisibility(View.VISIBLE);

            ll_sendMore.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the views and builds the per-device process list; it must run before the receiver or
     * any click listener touches these views.
     */
    private void init() {

        progressBarTop1 = findViewById(R.id.progressBarTop1);
        li_progress = findViewById(R.id.li_progress);
        ll_sendMore = findViewById(R.id.ll_sendMore);
        iv_back = findViewById(R.id.iv_back);
        rv_transfer = findViewById(R.id.rv_transfer);
        ll_nodata = findViewById(R.id.ll_nodata);
        tv_title = findViewById(R.id.tv_title);

        tv_total = findViewById(R.id.tv_total);
         rv_send_process = findViewById(R.id.rv_send_process);
        processAdapter = new SendProcessAdapter(this);
        // With no item animator, frequent history updates to this list are applied without change
        // animations.
        rv_transfer.setItemAnimator(null);
        rv_send_process.setLayoutManager(new LinearLayoutManager(this));
        rv_send_process.setAdapter(processAdapter);
        // The screen starts with the stop control shown, because it opens on a running transfer.
        visibleHideSendMore(false);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering BroadcastReceiver
        Log.i("TAG", "registering broadcast receiver");

        // Registered as not exported, so only broadcasts from this app reach the receiver;
        // unregistered in onStop.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, new IntentFilter("com.data.sharing.copymydata.TRANSFER_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // starting transfer service
        Intent startingIntent = new Intent(this, TransferService.class);
        // Sends the service a BROADCAST action on every start, including after recreate.
        startingIntent.setAction("com.data.sharing.copymydata.BROADCAST");
        startService(startingIntent);
    }


    /**
     * The subscriber already runs on the main thread, so runOnUiThread executes the block
     * immediately. The list is replaced with the event's files and scrolled to the top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Send_History_event event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the placeholders on any history event, even when no send adapter is bound.
                if(ll_nodata!=null){progressBarTop1.setVisibility(View.GONE);
                ll_nodata.setVisibility(View.GONE);}
                if (sendadapter != null) {

                    sendadapter.setList(event.getFilelist());
                    rv_transfer.smoothScrollToPosition(0);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Receive_History_event event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ll_nodata!=null){progressBarTop1.setVisibility(View.GONE);
                    ll_nodata.setVisibility(View.GONE); }
                if (receiveadapter != null) {
                    // receiveadapter exists only when setDataReceive ran, so this event is dropped
                    // while the send direction is active.
                    rv_transfer.post(new Runnable() {
                        @Override
                        public void run() {
                            receiveadapter.setList(event.getFilelist());
                            rv_transfer.smoothScrollToPosition(0);
                        }
                    });


                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(finish_event event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("KSDGHhSFS", "ONSINGLECOMMLETE::");



                // event.getDevice() must be non-null in the single-completion case, since its name
                // is read for the log.
                if (!event.isIs_AllCompleted()) {
                    Log.e("KSDGHhSFS", "ONSINGLECOMMLETE::"+event.getDevice().getName());

                    if (processAdapter != null) {
                        processAdapter.removeDevice(event.getDevice());
                        if (processAdapter.getSize() == 0) {
                            Constent.isCompletedAll = true;
                        }
                    }


                } else {

                    if(event.getActivity()!=null){

                        if(event.getActivity().equalsIgnoreCase("Receive")){

                        }
                    }
                }
            }
        });
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(start_send_event event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                if(ll_nodata!=null){
                    progressBarTop1.setVisibility(View.GONE);
                }
            }
        });
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.i("TAG", "unregistering broadcast receiver");
        // Pairs with the registration in onStart.
        unregisterReceiver(mBroadcastReceiver);

    }
}
