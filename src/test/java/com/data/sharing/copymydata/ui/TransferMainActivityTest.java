/*
 * Drives TransferMainActivity under Robolectric by faking what TransferService would deliver:
 * broadcasts with the TRANSFER_UPDATED action and EventBus posts. Each test then reads the
 * screen's RecyclerViews and views, and the services and activities it started. The tests share
 * static state in Constent and TransferService.allSelected. setUp first calls
 * TransferServiceTest.reset(), then adds two connected devices and sets the send direction.
 * Broadcasts and posted events are checked only after idle() runs the main looper, so each
 * assertion follows an idle.
 */
package com.data.sharing.copymydata.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
 * The transfer screen, with broadcasts and events as TransferService sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferMainActivityTest {

    /**
     * Prefix for action names and some extra keys, e.g. APP + "DEVICE" or APP +
     * "STOPTRANSFER_SEND".
     */
    private static final String APP = "com.data.sharing.copymydata.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both devices use the loopback address and differ only by name and port. The names are what
     * told() and the row assertions compare.
     */
    private final Device one = new Device("one", "127.0.0.1", 1001);
    private final Device two = new Device("two", "127.0.0.1", 1002);

    @Before
    public void setUp() {
        TransferServiceTest.reset();
        // The checks that expect exactly two devices rely on the list holding only these two after
        // reset().
        Constent.connectedDeviceList.addAll(Arrays.asList(one, two));
        // Default for most tests; showsProgressAndFiles overwrites it with the direction under
        // test.
        Constent.direction = "Send";
    }

    private static TransferMainActivity open(Intent intent) {
        return Robolectric.buildActivity(TransferMainActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which is when Robolectric delivers the sent
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out. With two
        // rows, both are bound after idle().
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    // The devices that the screen asked the service to send the action to
    private List<String> told(String action) {
        // Collects every startService intent the shadow application recorded whose action is APP +
        // action, and reads the device name from its APP + "DEVICE" extra. The list keeps start
        // order, so comparing it with ["one", "two"] also checks order.
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if ((APP + action).equals(intent.getAction())) {
                names.add(((Device) intent.getSerializableExtra(APP + "DEVICE")).getName());
            }
        }
        return names;
    }

    private void showsProgressAndFiles(TransferStatus.Direction direction) {
        // name() gives "Send" or "Receive", the same strings setUp stores.
        Constent.direction = direction.name();
        TransferMainActivity screen = open(null);
        for (Device device : Arrays.asList(one, two)) {
            // The keys differ in form: "device" and "FILEPATH" are unprefixed, while the status
            // uses APP + "STATUS". Both devices report 40 percent.
            app.sendBroadcast(new Intent(APP + "TRANSFER_UPDATED").setPackage(app.getPackageName()).putExtra("device", device)
                    .putExtra(APP + "STATUS", new TransferStatus(direction, 40)).putExtra("FILEPATH", device.getName() + ".txt"));
        }
        ArrayList<File> files = new ArrayList<>(Arrays.asList(new File("a.jpg"), new File("b.pdf")));
        // The event type follows the direction. Each event carries two files, so the transfer list
        // expects two rows, with row 1 showing "b.pdf".
        EventBus.getDefault().post(direction == TransferStatus.Direction.Send ? new Send_History_event(files) : new Receive_History_event(files));
        idle();
        RecyclerView process = screen.findViewById(R.id.rv_send_process);
        RecyclerView transfer = screen.findViewById(R.id.rv_transfer);
        assertEquals(2, process.getAdapter().getItemCount());
        // Row 1 shows device two, so the process list keeps broadcast order: one, then two.
        assertEquals("two", ((TextView) row(process, 1, R.id.tv_device)).getText().toString());
        assertEquals("two.txt", ((TextView) row(process, 1, R.id.tv_file)).getText().toString());
        assertEquals(40, ((ProgressBar) row(process, 1, R.id.progressBar)).getProgress());
        assertEquals(2, transfer.getAdapter().getItemCount());
        assertEquals("b.pdf", ((TextView) row(transfer, 1, R.id.tv_name)).getText().toString());

        // Finishing device one removes its row, so the process list drops from 2 to 1.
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
        TransferMainActivity screen = open(null);
        screen.findViewById(R.id.li_progress).performClick();
        // The stop flag on the device is set at once, on click.
        assertTrue(one.isStop());
        // The STOPTRANSFER_SEND requests appear only after the clock moves a second, so the check
        // waits that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("one", "two"), told("STOPTRANSFER_SEND"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_sendMore).getVisibility());
    }

    @Test
    public void sendMoreResetsSelectionAndKeepsDevices() {
        // Seeds a selection so the Send More click has something to clear.
        TransferService.allSelected.add(Uri.parse("file:///sdcard/a.jpg"));
        Constent.selecteditem = 1;
        TransferMainActivity screen = open(null);
        screen.findViewById(R.id.ll_sendMore).performClick();
        assertEquals(0, Constent.selecteditem);
        assertTrue(TransferService.allSelected.isEmpty());
        // Send More clears the selection but leaves the connected devices alone.
        assertEquals(2, Constent.connectedDeviceList.size());
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disconnectTellsEveryDeviceAndHomeRestartsService() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ll_transfermain).performClick();
        // The screen is opened with the intent Home passed to startActivityForResult, so its
        // result can be routed back to Home below.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        TransferMainActivity screen = open(intent);
        screen.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("one", "two"), told("CONNECTION_CLOSE"));
        // The screen stops TransferService as well as telling each device to close.
        assertEquals(TransferService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Cleared so the next getNextStartedService sees only the start caused by the result.
        shadowOf(app).clearStartedServices();
        // Feeds the screen's result code and data to Home's onActivityResult, which starts the
        // service again.
        shadowOf(home).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(TransferService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A fresh screen with one connected device. Here STATUS is an unprefixed string extra,
        // "ConnectionClose", not a TransferStatus, and that alone finishes the screen.
        Constent.connectedDeviceList.add(one);
        TransferMainActivity other = open(null);
        app.sendBroadcast(new Intent(APP + "TRANSFER_UPDATED").setPackage(app.getPackageName())
                .putExtra("STATUS", "ConnectionClose").putExtra(APP + "DEVICE", one));
        idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void stopTransferEmptiesSelectionOnHome() {
        TransferService.allSelected.add(Uri.parse("file:///sdcard/a.jpg"));
        Constent.selecteditem = 1;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Called directly rather than through a click.
        open(null).stopTransfer();
        idle();
        assertTrue(TransferService.allSelected.isEmpty());
        // Home's counter updates only after idle(), so the change reaches it through the main
        // looper.
        assertEquals("0 selected", ((TextView) home.findViewById(R.id.tv_selected)).getText().toString());
    }
}
