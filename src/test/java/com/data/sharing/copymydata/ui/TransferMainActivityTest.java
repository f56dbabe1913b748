package com.data.sharing.copymydata.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.data.sharing.copymydata.R;
import com.data.sharing.copymydata.discovery.Device;
import com.data.sharing.copymydata.transfer.TransferService;
import com.data.sharing.copymydata.transfer.TransferServiceTest;
import com.data.sharing.copymydata.transfer.TransferStatus;
import com.data.sharing.copymydata.ui.model.Receive_History_event;
import com.data.sharing.copymydata.ui.model.Send_History_event;
import com.data.sharing.copymydata.ui.model.finish_event;
import com.data.sharing.copymydata.util.Constent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The transfer screen, with the service's broadcasts and events as TransferService sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferMainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Device one = new Device("one", "127.0.0.1", 1001);
    private final Device two = new Device("two", "127.0.0.1", 1002);

    @Before
    public void setUp() {
        TransferServiceTest.reset();
        Constent.connectedDeviceList.addAll(Arrays.asList(one, two));
        Constent.direction = "Send";
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String state, Device device) {
        app.sendBroadcast(new Intent("com.data.sharing.copymydata.TRANSFER_UPDATED").setPackage(app.getPackageName())
                .putExtra("STATUS", state).putExtra("com.data.sharing.copymydata.DEVICE", device));
        idle();
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static List<String> startedActions(Activity activity) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(activity).getAllStartedServices()) {
            Device device = (Device) intent.getSerializableExtra("com.data.sharing.copymydata.DEVICE");
            if (device != null) {
                actions.add(intent.getAction() + ":" + device.getName());
            }
        }
        return actions;
    }

    private void showsProgressAndFiles(TransferStatus.Direction direction) {
        Constent.direction = direction.name();
        TransferMainActivity screen = Robolectric.buildActivity(TransferMainActivity.class).setup().get();
        for (Device device : Arrays.asList(one, two)) {
            app.sendBroadcast(new Intent("com.data.sharing.copymydata.TRANSFER_UPDATED").setPackage(app.getPackageName())
                    .putExtra("com.data.sharing.copymydata.STATUS", new TransferStatus(direction, 40))
                    .putExtra("FILEPATH", "/files/" + device.getName() + ".txt").putExtra("device", device));
        }
        ArrayList<File> files = new ArrayList<>(Arrays.asList(new File("a.jpg"), new File("b.pdf")));
        EventBus.getDefault().post(direction == TransferStatus.Direction.Send ? new Send_History_event(files) : new Receive_History_event(files));
        idle();
        RecyclerView process = screen.findViewById(R.id.rv_send_process);
        RecyclerView transfer = screen.findViewById(R.id.rv_transfer);
        assertEquals(2, process.getAdapter().getItemCount());
        assertEquals("two", text(process, 1, R.id.tv_device));
        assertEquals("two.txt", text(process, 1, R.id.tv_file));
        assertEquals(40, ((ProgressBar) process.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.progressBar)).getProgress());
        assertEquals(2, transfer.getAdapter().getItemCount());
        assertEquals("b.pdf", text(transfer, 1, R.id.tv_name));

        EventBus.getDefault().post(new finish_event(one, false));
        idle();
        assertEquals(1, process.getAdapter().getItemCount());
        screen.finish();
    }

    @Test
    public void sendScreenShowsEachDeviceAndTheFilesSent() {
        showsProgressAndFiles(TransferStatus.Direction.Send);
    }

    @Test
    public void receiveScreenShowsEachDeviceAndTheFilesReceived() {
        showsProgressAndFiles(TransferStatus.Direction.Receive);
    }

    @Test
    public void stopButtonStopsEveryDeviceAndShowsSendMore() {
        TransferMainActivity screen = Robolectric.buildActivity(TransferMainActivity.class).setup().get();
        screen.findViewById(R.id.li_progress).performClick();
        assertTrue(one.isStop());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(startedActions(screen).containsAll(Arrays.asList("com.data.sharing.copymydata.STOPTRANSFER_SEND:one", "com.data.sharing.copymydata.STOPTRANSFER_SEND:two")));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_sendMore).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.li_progress).getVisibility());
    }

    @Test
    public void sendMoreResetsSelectionAndKeepsDevices() {
        TransferService.allSelected.add(Uri.parse("file:///sdcard/a.jpg"));
        Constent.selecteditem = 1;
        TransferMainActivity screen = Robolectric.buildActivity(TransferMainActivity.class).setup().get();
        screen.findViewById(R.id.ll_sendMore).performClick();
        assertEquals(0, Constent.selecteditem);
        assertTrue(TransferService.allSelected.isEmpty());
        assertEquals(2, Constent.connectedDeviceList.size());
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void disconnectTellsEveryDeviceAndHomeRestartsService() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ll_transfermain).performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        TransferMainActivity screen = Robolectric.buildActivity(TransferMainActivity.class, open).setup().get();
        screen.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("com.data.sharing.copymydata.CONNECTION_CLOSE:one", "com.data.sharing.copymydata.CONNECTION_CLOSE:two"), startedActions(screen));
        assertEquals(TransferService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        shadowOf(app).clearStartedServices();
        shadowOf(home).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(TransferService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Constent.connectedDeviceList.add(one);
        TransferMainActivity other = Robolectric.buildActivity(TransferMainActivity.class).setup().get();
        broadcast("ConnectionClose", one);
        assertTrue(other.isFinishing());
    }

    @Test
    public void stopTransferEmptiesSelectionOnHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TransferService.allSelected.add(Uri.parse("file:///sdcard/a.jpg"));
        Constent.selecteditem = 1;
        TransferMainActivity screen = Robolectric.buildActivity(TransferMainActivity.class).setup().get();
        screen.stopTransfer();
        idle();
        assertTrue(TransferService.allSelected.isEmpty());
        assertEquals("0 selected", ((TextView) home.findViewById(R.id.tv_selected)).getText().toString());
    }
}
