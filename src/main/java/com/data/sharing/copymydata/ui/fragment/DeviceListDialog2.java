/*
 * Runs the dialog for choosing nearby devices and sending them connection requests. With direction
 * "Send" it shows the device list, a connect button and a banner; with any other direction those
 * are hidden and only the local device's name and image remain. Connecting copies the chosen
 * devices into the shared Constent lists, makes a four-digit pin, starts one TransferService
 * CONNECTION_SEND intent per device and shows a waiting dialog. Answers come back through
 * connectionRequestAccepted, which removes devices from the pending list and closes both dialogs
 * once it is empty. Closing the waiting dialog earlier sends a decline for every device still
 * pending.
 */
package com.data.sharing.copymydata.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.data.sharing.copymydata.Ads.AdmobAdManager;
import com.data.sharing.copymydata.R;
import com.data.sharing.copymydata.discovery.Device;
import com.data.sharing.copymydata.transfer.TransferService;
import com.data.sharing.copymydata.ui.HomeActivity;
import com.data.sharing.copymydata.ui.adapter.DeviceListAdapter;
import com.data.sharing.copymydata.util.Constent;
import com.data.sharing.copymydata.util.Settings;
import com.github.abdularis.civ.AvatarImageView;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class DeviceListDialog2 extends DialogFragment
{
    /**
     * Created in initView and started there; onDismiss stops it, and connectionRequestAccepted
     * removes answered devices from it.
     */
    private DeviceListAdapter mDeviceAdapter;
    ImageView iv_back;
    TextView txt_deviceName;
    LinearLayout li_connect;
    LinearLayout li_listView;
    AvatarImageView textImage;
    View view;
    RecyclerView listView;
    HomeActivity activity;
    private Settings mSettings;
    ImageView gifView;

    /**
     * Compared to "Send" ignoring case; it is saved in onSaveInstanceState and read back in
     * onCreate, so a recreated dialog keeps it.
     */
    public String direction;

    public DeviceListDialog2(HomeActivity activity, String direction)
    {
        this.activity = activity;
        this.direction = direction;
    }

    // Used when the framework recreates the dialog; onAttach and onCreate restore its state
    public DeviceListDialog2()
    {
    }

    /**
     * The cast means the host must be a HomeActivity; the dialog stores itself in the activity's
     * deviceListDialog field, and onDismiss sets that field back to null.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        activity = (HomeActivity) context;
        activity.deviceListDialog = this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Needed because the no-argument constructor sets no direction, and initView reads
        // direction.
        outState.putString("direction", direction);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.send_receive_device_list, container, false);
        initView();
        // Starts loading an interstitial each time the view is created; the result is not used in
        // this class.
        AdmobAdManager.getInstance(activity).loadInterstitialAd(activity, getResources().getString(R.string.interstitial_id), 1, null);
        return view;
    }

    /**
     * Called when a requested device answers. accepted is true if it did. The device is matched by
     * name, ignoring case, and only the first match is removed. A null device leaves the list as it
     * is.
     */
    public void connectionRequestAccepted(boolean accepted,Device device)
    {
        Log.e("SJDHGSHDFSHGDFS", Constent.connectionRequestedDevice.size()+"::");
        int pos = -1;
        // Linear search for the first pending device whose name matches; with a null device no
        // index matches, so pos stays -1.
        for (int i = 0; i < Constent.connectionRequestedDevice.size(); i++)
        {
            if (device != null && device.getName().equalsIgnoreCase(Constent.connectionRequestedDevice.get(i).getName()))
            {
                pos = i;
                break;
            }
        }
        // Only a match touches the list and the adapter, so removeDevice is reached only with a
        // non-null device.
        if (pos != -1)
        {
            Constent.connectionRequestedDevice.remove(pos);
            if (mDeviceAdapter != null)
                mDeviceAdapter.removeDevice(device.getName());
        }
        Log.e("SJDHGSHDFSHGDFS", Constent.connectionRequestedDevice.size()+":sss:"+device);
        // Takes effect even when the device was not in the pending list, and it is applied before
        // the empty check below.
        if (accepted)
        {
            Constent.direction = "Send";
            activity.setSendSide();
        }
        // Reached as well when the list was already empty before this call.
        if (Constent.connectionRequestedDevice.size() == 0)
        {
            // The waiting dialog is closed while the pending list is empty, so its dismiss
            // listener sends no declines.
            dismissWaitingDialog();
            dismiss();
            // Data is sent only when items are selected and at least one device is already
            // connected.
            if (Constent.selecteditem != 0 && Constent.connectedDeviceList.size() != 0)
            {
                activity.sendSelectedData();
            }
        }
    }

    /**
     * Each channel is drawn from 0 to 255, giving any opaque RGB color; used as the remote avatar
     * background in the waiting dialog.
     */
    public int getRandomColor()
    {
        Random rand = new Random();
        int r = rand.nextInt(256) + 0;
        int g = rand.nextInt(256) + 0;
        int b = rand.nextInt(256) + 0;
        return Color.rgb(r, g, b);
    }

    /**
     * Without a custom image, DEVICE_IMAGE holds a number that picks one of five built-in
     * drawables; values outside 1 to 5 leave the view unchanged, and a non-numeric value makes
     * parseInt throw. With a custom image it holds a URI that Glide loads.
     */
    private void setImageThumbnail(Settings settings)
    {
        boolean isDeviceImageCustom = settings.getBoolean(Settings.Key.DEVICE_IMAGE_CUSTOM);

        if (!isDeviceImageCustom)
        {
            String image = settings.getString(Settings.Key.DEVICE_IMAGE);
            int imageNumber = Integer.parseInt(image);

            switch (imageNumber)
            {
                case 1:
                    textImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.iv_profile_1));
                    break;
                case 2:
                    textImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.iv_profile_2));
                    break;
                case 3:
                    textImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.iv_profile_3));
                    break;
                case 4:
                    textImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.iv_profile_4));
                    break;
                case 5:
                    textImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.iv_profile_5));
                    break;
            }

        } else
        {
            String imageUri = settings.getString(Settings.Key.DEVICE_IMAGE);
            // Profile image 1 shows until the load finishes or if it fails, and the result is kept
            // in Glide's disk cache.
            Glide
                    .with(this)
                    .load(imageUri)
                    .placeholder(ContextCompat.getDrawable(activity, R.drawable.iv_profile_1))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(textImage);
        }
    }


    private void initView() {

        // Runs first so the waiting dialog exists before the connect button can be pressed.
        initWaitingDialog();
        gifView =view.findViewById(R.id.gifView);
        li_connect=view.findViewById(R.id.li_connect);
        iv_back=view.findViewById(R.id.iv_back);
        txt_deviceName=view.findViewById(R.id.txt_deviceName);
        textImage=view.findViewById(R.id.textImage);
        listView=view.findViewById(R.id.selectList);
        li_listView=view.findViewById(R.id.li_listView);
        rl_bottom=view.findViewById(R.id.rl_bottom);
        mSettings = new Settings(activity);
        String deviceName = mSettings.getString(Settings.Key.DEVICE_NAME);
        txt_deviceName.setText(deviceName);
        setImageThumbnail(mSettings);
        Glide.with(this).asGif().load(R.drawable.loading_device).into(gifView);
        mDeviceAdapter = new DeviceListAdapter(activity, view.findViewById(R.id.progressBar));
        // Only onChanged is overridden, so the progress bar is hidden on a full data-set change
        // and range-specific notifications leave it shown.
        mDeviceAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {

                view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
        // dismiss goes through onDismiss, which stops the adapter and clears the activity's
        // reference.
        iv_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        // A receiving dialog hides the list, connect button and bottom bar; the banner loads only
        // on the sending side.
        if(!direction.equalsIgnoreCase("Send"))
        {

            li_listView.setVisibility(View.GONE);
            li_connect.setVisibility(View.GONE);
            rl_bottom.setVisibility(View.GONE);
        }
        else{
            AdmobAdManager.getInstance(activity).LoadAdaptiveBanner(activity, view.findViewById(R.id.rl_ad), getResources().getString(R.string.banner_id), null, false);
        }
        listView.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));
        listView.setAdapter(mDeviceAdapter);
        // Paired with stop in onDismiss.
        mDeviceAdapter.start();
        li_connect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                connectSelectedDevice();
            }
        });
    }

    /**
     * Called from the connect button. The network is checked first, so without a connection even
     * an empty selection shows the no-internet dialog. With no device connected, one to three may
     * be chosen; otherwise 3 minus the connected count.
     */
    public void connectSelectedDevice()
    {
        List<Device> selectitem = mDeviceAdapter.getSelectedItem();
        if (isNetworkAvailable())
        {
            if (selectitem.size() == 0)
            {
                Toast.makeText(activity, "Select any device to connect", Toast.LENGTH_LONG).show();
            } else
            {
                if (Constent.connectedDeviceList.size() == 0)
                {
                    // Size is at least 1 here, so this allows 1 to 3 devices.
                    if (selectitem.size() < 4)
                    {
                        // With a direction other than "Send", a valid selection does nothing.
                        if (direction.equalsIgnoreCase("Send"))
                        {
                            // Set before showing the waiting dialog, which reads Constent.device
                            // for the remote name and initial, so the first selected device is
                            // shown.
                            Constent.device= selectitem.get(0);
                            // Replaces any earlier pending set so answers are matched only against
                            // this request.
                            Constent.connectionRequestedDevice.clear();
                            Constent.connectionRequestedDevice.addAll(selectitem);
                            // Zero-padded to four digits from 0 to 9999; for example 42 becomes
                            // "0042".
                            Constent.pin = String.format("%04d", new SecureRandom().nextInt(10000));
                            Constent.pinmain = Constent.pin;
                            showSendRequestWaitingDialog();
                            // One intent per device; Constent.device and sendTime are overwritten
                            // each pass, so afterwards they hold the last device and the last
                            // timestamp.
                            for(int i=0;i<selectitem.size();i++)
                            {
                                Constent.device= selectitem.get(i);
                                Constent.sendTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
                                Intent service = new Intent(activity, TransferService.class);
                                service.putExtra("com.data.sharing.copymydata.DEVICE", Constent.device);
                                service.setAction("com.data.sharing.copymydata.CONNECTION_SEND");
                                activity.startService(service);
                            }
                        }
                    }
                    else{
                        Toast.makeText(activity, "Maximum three device can connect", Toast.LENGTH_LONG).show();

                    }
                } else
                {
                    // Example: with 2 devices connected, remainingSlots is 1, so only a single new
                    // device may be selected.
                    int remainingSlots = 3 - Constent.connectedDeviceList.size();
                    // Allows exactly as many new devices as there are free slots; with three
                    // already connected, any selection is refused.
                    if (selectitem.size() <= remainingSlots)
                    {
                        if (direction.equalsIgnoreCase("Send"))
                        {
                            // Same sequence as the branch for no connected devices: first device
                            // for the dialog, pending list replaced, new pin, one intent per
                            // device.
                            Constent.device= selectitem.get(0);
                            Constent.connectionRequestedDevice.clear();
                            Constent.connectionRequestedDevice.addAll(selectitem);
                            Constent.pin = String.format("%04d", new SecureRandom().nextInt(10000));
                            Constent.pinmain = Constent.pin;
                            showSendRequestWaitingDialog();
                            for(int i=0;i<selectitem.size();i++)
                            {
                                Constent.device= selectitem.get(i);
                                Constent.sendTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
                                Intent service = new Intent(activity, TransferService.class);
                                service.putExtra("com.data.sharing.copymydata.DEVICE", Constent.device);
                                service.setAction("com.data.sharing.copymydata.CONNECTION_SEND");
                                activity.startService(service);
                            }
                        }
                    }
                    else{
                        Toast.makeText(activity, "Maximum three device can connect", Toast.LENGTH_LONG).show();

                    }
                }
            }
        } else
        {
            showNoInternetDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the direction saved in onSaveInstanceState before onCreateView uses it in
        // initView.
        if (savedInstanceState != null)
            direction = savedInstanceState.getString("direction");
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.loadingDialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The adapter is null if the view was never created.
        if (mDeviceAdapter != null) {
            mDeviceAdapter.stop();
        }
        // Clears the reference set in onAttach.
        activity.deviceListDialog =null;
        super.onDismiss(dialog);
    }
    /**
     * True when the active network reports itself connected; it does not check that any host can
     * be reached.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The waiting dialog; one instance is created per view in initWaitingDialog and then shown and
     * dismissed again as needed.
     */
    Dialog dialog=null;
    /**
     * A new dialog on each call; touching outside does not close it, and the continue button
     * dismisses it.
     */
    private void showNoInternetDialog()
    {
        final Dialog nointernet = new Dialog(activity, R.style.WideDialog);
        nointernet.setContentView(R.layout.dialog_nointernet);
        nointernet.setCanceledOnTouchOutside(false);
        nointernet.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView tv_continue = nointernet.findViewById(R.id.tv_continue);
        tv_continue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                nointernet.dismiss();
            }
        });
        nointernet.show();
    }

    public void initWaitingDialog()
    {
        dialog = new Dialog(activity, R.style.WideDialog);
        dialog.setContentView(R.layout.dialog_waiting_request);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Fires however the dialog closes, including the dismiss in connectionRequestAccepted, so
        // the declines depend only on what is still in the pending list.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Each device still pending gets a CONNECTION_SEND_DECLINE_BY_SENDER intent;
                // devices already removed by connectionRequestAccepted are skipped.
                for(int i=0;i<Constent.connectionRequestedDevice.size();i++)
                {
                    Intent cancel = new Intent(activity, TransferService.class);
                    cancel.putExtra("com.data.sharing.copymydata.DEVICE", Constent.connectionRequestedDevice.get(i));
                    cancel.setAction("com.data.sharing.copymydata.CONNECTION_SEND_DECLINE_BY_SENDER");
                    activity.startService(cancel);
                }
            }
        });
    }

    public void dismissWaitingDialog()
    {
        // The guard makes extra calls harmless when the dialog is already closed or was never
        // created.
        if(dialog!=null&&dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    /**
     * Fills the views on every call, even if the dialog was already showing. For example, a remote
     * device named "Pixel" gives the initial "P" and the text "Connecting to Pixel...".
     */
    public void showSendRequestWaitingDialog()
    {
        if(dialog!=null&&!dialog.isShowing())
        {
            dialog.show();
        }
        AvatarImageView textImage = dialog.findViewById(R.id.textImage);
        AvatarImageView textImage1 = dialog.findViewById(R.id.textImage1);
        TextView txt_deviceName = dialog.findViewById(R.id.txt_deviceName);
        textImage1.setText(Constent.device.getName().substring(0,1));
        // The local avatar shows the first letter of this device's saved name.
        textImage.setText(mSettings.getString(Settings.Key.DEVICE_NAME).substring(0,1));
        txt_deviceName.setText("Connecting to "+Constent.device.getName()+"...");

        // A new random color on each call, so repeated requests can show different colors.
        textImage1.setAvatarBackgroundColor(getRandomColor());
    }
    /**
     * Bottom bar found in initView and hidden there when the direction is not "Send".
     */
    RelativeLayout rl_bottom;
}
