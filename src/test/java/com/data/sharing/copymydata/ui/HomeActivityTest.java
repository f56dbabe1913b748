/*
 * Drives HomeActivity and its DeviceListDialog2 under Robolectric, feeding NSD discovery events
 * and file-picker results by hand and reading the service intents the screen records. The send
 * dialog lists devices that NSD finds and resolves, leaves out this device's own name and drops
 * lost ones. Its connect button checks the network and the selection before asking TransferService
 * to send a request. Because Robolectric only records started services, the test runs a
 * TransferService itself when it needs real traffic, with a local ServerSocket as the other
 * device.
 */
package com.data.sharing.copymydata.ui;

import static com.data.sharing.copymydata.transfer.TransferServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.data.sharing.copymydata.R;
import com.data.sharing.copymydata.discovery.Device;
import com.data.sharing.copymydata.transfer.TransferService;
import com.data.sharing.copymydata.transfer.TransferServiceTest;
import com.data.sharing.copymydata.ui.adapter.DeviceListAdapter;
import com.data.sharing.copymydata.ui.fragment.DeviceListDialog2;
import com.data.sharing.copymydata.util.Constent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * The home screen and the device dialog, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void setUp() {
        // Shared static state in TransferService and Constent is cleared before each home screen
        // is built.
        TransferServiceTest.reset();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private ShadowNsdManager nsd() {
        return shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
    }

    /**
     * The most recent intent passed to startService, which holds the screen's latest request to
     * TransferService.
     */
    private Intent lastService() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The click posts the dialog's fragment transaction; idling runs it so deviceListDialog and
     * its view exist.
     */
    private DeviceListDialog2 openDialog(int button) {
        home.findViewById(button).performClick();
        idle();
        return home.deviceListDialog;
    }

    // Another device running the app, as NSD finds and resolves it
    private void found(String name, int port) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TransferService.SERVICE_TYPE);
        // The first discovery listener is the one the open dialog registered.
        nsd().getDiscoveryListeners(TransferService.SERVICE_TYPE).get(0).onServiceFound(info);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(port);
        // The screen starts the resolve for a found service itself. The test answers every resolve
        // started for this info with a loopback address and the given port. If nothing was
        // resolved, the list is null and no answer goes out.
        List<NsdManager.ResolveListener> resolving = nsd().getResolveListeners(info);
        for (int i = 0; resolving != null && i < resolving.size(); i++) {
            resolving.get(i).onServiceResolved(resolved);
        }
        idle();
    }

    private static RecyclerView list(DeviceListDialog2 dialog) {
        return dialog.getView().findViewById(R.id.selectList);
    }

    private static void pickFirst(DeviceListDialog2 dialog) {
        list(dialog).findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    /**
     * Checks the action and the name of the Device passed as the DEVICE extra.
     */
    private static void assertService(String action, String device, Intent intent) {
        assertEquals("com.data.sharing.copymydata." + action, intent.getAction());
        assertEquals(device, ((Device) intent.getSerializableExtra("com.data.sharing.copymydata.DEVICE")).getName());
    }

    @Test
    public void startsServiceAndShowsPickedFiles() {
        // Creating the home screen has already requested TransferService.
        assertEquals(TransferService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        home.findViewById(R.id.btn_select).performClick();
        // The select button opens an ACTION_GET_CONTENT picker. The result comes back with two
        // Uris in ClipData, one file Uri and one content Uri.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        ClipData picked = ClipData.newRawUri("", Uri.parse("file:///sdcard/a.jpg"));
        picked.addItem(new ClipData.Item(Uri.parse("content://media/external/file/7")));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, result);
        idle();
        // Both Uris count toward the selection, so the count and the label read 2.
        assertEquals(2, Constent.selecteditem);
        assertEquals("2 selected", ((TextView) home.findViewById(R.id.tv_selected)).getText().toString());
    }

    @Test
    public void sendDialogListsNearbyDevices() throws Exception {
        DeviceListDialog2 dialog = openDialog(R.id.btn_send);
        // "robolectric" is this device's own name and alpha is lost again, so only beta remains,
        // in one row.
        found("robolectric", 1001);
        found("alpha", 1002);
        found("beta", 1003);
        NsdServiceInfo lost = new NsdServiceInfo();
        lost.setServiceName("alpha");
        nsd().getDiscoveryListeners(TransferService.SERVICE_TYPE).get(0).onServiceLost(lost);
        idle();
        assertEquals(1, list(dialog).getAdapter().getItemCount());
        // The loading spinner is expected hidden once a device is listed.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.progressBar).getVisibility());
        pickFirst(dialog);
        assertEquals("beta", ((DeviceListAdapter) list(dialog).getAdapter()).getSelectedItem().get(0).getName());
        // Back closes the dialog, clears home.deviceListDialog and stops discovery, so no
        // discovery listener is left.
        dialog.getView().findViewById(R.id.iv_back).performClick();
        idle();
        assertNull(home.deviceListDialog);
        assertNull(nsd().getDiscoveryListeners(TransferService.SERVICE_TYPE));

        // In receive mode, the device list and the connect button are hidden.
        dialog = openDialog(R.id.btn_receive);
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.li_listView).getVisibility());
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.li_connect).getVisibility());
    }

    @Test
    public void dialogIsRestoredWhenHomeIsRecreated() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        openDialog(R.id.btn_receive);
        // Recreating home must bring the dialog back from the fragment manager under the tag
        // "Receive" and point deviceListDialog at it, still in receive mode.
        home = controller.recreate().get();
        idle();
        DeviceListDialog2 dialog = home.deviceListDialog;
        assertEquals(dialog, home.getSupportFragmentManager().findFragmentByTag("Receive"));
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.li_listView).getVisibility());
    }

    @Test
    public void connectChecksThenRequestsPickedDevice() throws Exception {
        DeviceListDialog2 dialog = openDialog(R.id.btn_send);
        found("beta", 1003);
        View connect = dialog.getView().findViewById(R.id.li_connect);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back. With none active, connect shows a
        // dialog holding tv_continue instead of connecting.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        connect.performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_continue));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        connect.performClick();
        // With a network but no row picked, connect only shows a toast.
        assertEquals("Select any device to connect", ShadowToast.getTextOfLatestToast());

        // Picking beta and connecting shows the waiting dialog, records CONNECTION_SEND for beta
        // and sets a four-digit pin.
        pickFirst(dialog);
        connect.performClick();
        TextView waiting = ShadowDialog.getLatestDialog().findViewById(R.id.txt_deviceName);
        assertEquals("Connecting to beta...", waiting.getText().toString());
        assertService("CONNECTION_SEND", "beta", lastService());
        assertTrue(Constent.pin.matches("\\d{4}"));
    }

    @Test
    public void acceptedRequestSendsSelectionAndClosingWithdrawsPending() throws Exception {
        // One file is selected, so an accepted request goes on to a transfer.
        TransferService.allSelected.add(Uri.parse("file:///sdcard/a.jpg"));
        Constent.selecteditem = 1;
        try (ServerSocket peer = new ServerSocket(0)) {
            DeviceListDialog2 dialog = openDialog(R.id.btn_send);
            // beta's port is the test's listener, so the request the service sends arrives here.
            found("beta", peer.getLocalPort());
            pickFirst(dialog);
            dialog.getView().findViewById(R.id.li_connect).performClick();
            // Runs the service from the CONNECTION_SEND intent that the dialog recorded.
            ServiceController<TransferService> service = Robolectric.buildService(TransferService.class, lastService()).create().startCommand(0, 1);
            try (Socket socket = peer.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                assertEquals("Request", in.readUTF());
                // Skips the name, port and PIN, then accepts.
                in.readUTF();
                in.readInt();
                in.readUTF();
                new DataOutputStream(socket.getOutputStream()).writeBoolean(true);
            }
            // Acceptance closes the dialog, after which START_TRANSFER for beta is requested and
            // TransferMainActivity opens.
            waitFor(() -> home.deviceListDialog == null);
            service.destroy();
        }
        assertService("START_TRANSFER", "beta", lastService());
        assertEquals(TransferMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        DeviceListDialog2 dialog = openDialog(R.id.btn_send);
        found("gamma", 1004);
        pickFirst(dialog);
        dialog.getView().findViewById(R.id.li_connect).performClick();
        // Dismissing the waiting dialog withdraws the pending request, so the last intent is
        // CONNECTION_SEND_DECLINE_BY_SENDER for gamma. No service runs for gamma, so only the
        // intent is checked.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertService("CONNECTION_SEND_DECLINE_BY_SENDER", "gamma", lastService());
    }
}
