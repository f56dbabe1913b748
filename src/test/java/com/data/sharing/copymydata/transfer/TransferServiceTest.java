/*
 * Exercises TransferService over real sockets on the loopback address, with the test acting as the
 * other device. A ServerSocket of the test's own receives whatever the service sends, and plain
 * Sockets connect to the service's server socket to send messages in. Every message opens with a
 * head of type, sender name and the sender's listening port, followed by a body such as a PIN or a
 * file list. Results are read from the STATUS extras of the service's broadcasts and from the
 * shared lists in Constent.
 */
package com.data.sharing.copymydata.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.os.Looper;

import com.data.sharing.copymydata.discovery.Device;
import com.data.sharing.copymydata.ui.TransferMainActivity;
import com.data.sharing.copymydata.util.Constent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * TransferService as the app starts it, with the other device played by the test on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TransferService> controller;
    private TransferService service;
    /**
     * Plays the other device: the service's outgoing connections land here because peerDevice
     * carries this socket's port.
     */
    private ServerSocket peer;
    private Device peerDevice;

    /**
     * Static state survives from one test to the next in the same JVM. So this clears the
     * connected and requested devices, the sent and received files, the selection and its count,
     * the stop flag and TransferMainActivity's status. HomeActivityTest calls it too.
     */
    public static void reset() {
        Constent.connectedDeviceList.clear();
        Constent.connectionRequestedDevice.clear();
        Constent.sendfile.clear();
        Constent.receivefile.clear();
        TransferService.allSelected.clear();
        Constent.selecteditem = 0;
        Constent.stop = false;
        TransferMainActivity.transferStatus = null;
    }

    // Runs the main looper until the condition holds, as the app's work on other threads posts to it
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 1000 rounds of 10 ms, about ten seconds. The final assert fails the test
        // when the condition never became true.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws IOException {
        // Clearing comes before the service is created, so create sees empty lists.
        reset();
        // Only create runs here; each test picks the action it needs with start.
        controller = Robolectric.buildService(TransferService.class).create();
        service = controller.get();
        // Port 0 takes any free port, and peerDevice points the service at it on 127.0.0.1.
        peer = new ServerSocket(0);
        peerDevice = new Device("peer", "127.0.0.1", peer.getLocalPort());
    }

    @After
    public void tearDown() throws IOException {
        // Some tests destroy the service themselves, which closes its server socket, so a second
        // destroy is skipped.
        if (!service.serverSocket.isClosed()) {
            controller.destroy();
        }
        peer.close();
    }

    private void start(String action, Device device) {
        // Actions and the DEVICE extra share the package prefix. startCommand passes flags 0 and
        // start id 1.
        controller.withIntent(new Intent(app, TransferService.class).setAction("com.data.sharing.copymydata." + action)
                .putExtra("com.data.sharing.copymydata.DEVICE", device)).startCommand(0, 1);
    }

    // Sends the head of a message to the service as the other device
    private DataOutputStream message(Socket socket, String type) throws IOException {
        // Connects to whatever port the service's server socket took.
        socket.connect(new InetSocketAddress("127.0.0.1", service.serverSocket.getLocalPort()));
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeUTF(type);
        // The head names the sender "peer" and gives the port of the test's listener, so the
        // service knows where to reach back.
        out.writeUTF("peer");
        out.writeInt(peer.getLocalPort());
        return out;
    }

    /**
     * Collects the STATUS string of every broadcast so far, in send order, skipping broadcasts
     * without one. The list only grows during a test, so checks count occurrences rather than
     * positions.
     */
    private List<String> states() {
        return shadowOf(app).getBroadcastIntents().stream().map(intent -> intent.getStringExtra("STATUS"))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Reads one file the way the service sends it: the name, the announced size, then
     * length-prefixed chunks until a length of zero or less. It then checks the bytes add up to
     * the size, so chunks of any sizes must total 20000 for the big file.
     */
    private static byte[] readFile(DataInputStream in, String name) throws IOException {
        assertEquals(name, in.readUTF());
        long size = in.readLong();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n = in.readInt(); n > 0; n = in.readInt()) {
            byte[] chunk = new byte[n];
            in.readFully(chunk);
            out.write(chunk);
        }
        assertEquals(size, out.size());
        return out.toByteArray();
    }

    @Test
    public void registersUnderDeviceNameWhileRunning() {
        NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        // The NSD service name is the device name, Build.MODEL, which the assertions expect to
        // read "robolectric" here. The port is the one the server socket took.
        assertEquals("robolectric", shadowOf(nsd).getRegisteredServiceInfo(service.registrationListener).getServiceName());
        assertEquals(service.serverSocket.getLocalPort(), shadowOf(nsd).getRegisteredServiceInfo(service.registrationListener).getPort());
        controller.destroy();
        // After destroy, the registration for that listener is gone.
        assertNull(shadowOf(nsd).getRegisteredServiceInfo(service.registrationListener));
    }

    @Test
    public void acceptsRequestFromAnotherDevice() throws Exception {
        try (Socket socket = new Socket()) {
            // A Request body is the PIN. The service answers with a boolean, here true, before any
            // broadcast is checked.
            message(socket, "Request").writeUTF("0042");
            assertTrue(new DataInputStream(socket.getInputStream()).readBoolean());
        }
        waitFor(() -> states().contains("AuthGet"));
        assertEquals("peer", Constent.connectedDeviceList.get(0).getName());
        // pinmain holds the PIN received from the other device, while pin holds the one this
        // device sends.
        assertEquals("0042", Constent.pinmain);
    }

    @Test
    public void requestIsAcceptedOrDeclined() throws Exception {
        // The service sends Constent.pin in its request, so it must be set before the action
        // starts.
        Constent.pin = "1234";
        start("CONNECTION_SEND", peerDevice);
        try (Socket socket = peer.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals("Request", in.readUTF());
            // After the type come this service's own name and listening port, then the PIN.
            assertEquals("robolectric", in.readUTF());
            assertEquals(service.serverSocket.getLocalPort(), in.readInt());
            assertEquals("1234", in.readUTF());
            // Answering true accepts the request, so the peer joins connectedDeviceList and
            // AuthCompleted is broadcast.
            new DataOutputStream(socket.getOutputStream()).writeBoolean(true);
        }
        waitFor(() -> states().contains("AuthCompleted"));
        assertEquals(1, Constent.connectedDeviceList.size());

        // With the listener closed, the next connect fails. The service reports this as
        // ConnectionDecline without adding "gone", so the count stays 1.
        peer.close();
        start("CONNECTION_SEND", new Device("gone", "127.0.0.1", peer.getLocalPort()));
        waitFor(() -> states().contains("ConnectionDecline"));
        assertEquals(1, Constent.connectedDeviceList.size());
    }

    @Test
    public void sendsAndReceivesFiles() throws Exception {
        // Random seeded with 1 gives the same 20000 bytes every run, sent alongside a 5-byte text
        // file.
        byte[] big = new byte[20000];
        new java.util.Random(1).nextBytes(big);
        File a = File.createTempFile("first", ".bin");
        Files.write(a.toPath(), big);
        File b = File.createTempFile("second", ".txt");
        Files.write(b.toPath(), "hello".getBytes());
        // Files come from TransferService.allSelected and are expected in its order, a then b.
        TransferService.allSelected.add(Uri.fromFile(a));
        TransferService.allSelected.add(Uri.fromFile(b));
        start("START_TRANSFER", peerDevice);
        try (Socket socket = peer.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals("Files", in.readUTF());
            // The sender's name and port are skipped; the body starts with the file count, 2.
            in.readUTF();
            in.readInt();
            assertEquals(2, in.readInt());
            assertArrayEquals(big, readFile(in, a.getName()));
            assertArrayEquals("hello".getBytes(), readFile(in, b.getName()));
        }
        waitFor(() -> states().contains("Finish"));
        // Each sent file lands in Constent.sendfile. A progress broadcast of 100 names the sent
        // file by its short name.
        assertEquals(2, Constent.sendfile.size());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> a.getName().equals(intent.getStringExtra("FILEPATH"))
                && intent.<TransferStatus>getParcelableExtra("com.data.sharing.copymydata.STATUS").getProgress() == 100));

        try (Socket socket = new Socket()) {
            // Now the other direction: each file's content is its own name. So "two.txt" is sized
            // 7 and sent as one chunk of 7, then the zero length that ends it.
            DataOutputStream out = message(socket, "Files");
            out.writeInt(2);
            for (String name : new String[] {"one.txt", "two.txt"}) {
                out.writeUTF(name);
                out.writeLong(name.length());
                out.writeInt(name.length());
                out.writeBytes(name);
                out.writeInt(0);
            }
        }
        waitFor(() -> Constent.receivefile.size() == 2);
        // Received files are written under the app's external files directory, keeping the name
        // they were sent with.
        assertEquals("two.txt", new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "two.txt").toPath())));
        // One Finish comes from the send and one from the receive.
        waitFor(() -> states().stream().filter("Finish"::equals).count() == 2);
        // The count is checked at once, with no waitFor, so BROADCAST must send its Finish while
        // startCommand runs.
        start("BROADCAST", null);
        assertEquals(3, states().stream().filter("Finish"::equals).count());
    }

    @Test
    public void stopFromPeerEndsRunningTransfer() throws Exception {
        Constent.connectedDeviceList.add(peerDevice);
        // 32 << 20 is 33554432 bytes. The file is large enough that the Stop arrives while it is
        // still being sent.
        File big = File.createTempFile("big", ".bin");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(32 << 20);
        }
        TransferService.allSelected.add(Uri.fromFile(big));
        start("START_TRANSFER", peerDevice);
        long read = 0;
        try (Socket socket = peer.accept(); Socket stop = new Socket()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Skips the head, the file count, the name and the size, so the loop below starts at
            // the first chunk.
            in.readUTF();
            in.readUTF();
            in.readInt();
            in.readInt();
            in.readUTF();
            in.readLong();
            // A second connection from the same peer asks the service to stop while the file is
            // still going out.
            message(stop, "Stop");
            waitFor(() -> states().contains("ConnectionStop"));
            // The buffer assumes the service never sends a chunk longer than 8192 bytes.
            byte[] chunk = new byte[8192];
            for (int n = in.readInt(); n > 0; n = in.readInt()) {
                in.readFully(chunk, 0, n);
                read += n;
            }
        } catch (EOFException e) {
            // the sender closed the connection in the middle of the file
        }
        // Fewer bytes than the file's length must arrive, whether the stream ended with a zero
        // length or with EOF, and no Finish may follow.
        assertTrue(read < big.length());
        assertFalse(states().contains("Finish"));
    }

    @Test
    public void cutOffReceivedFileIsNotKept() throws Exception {
        try (Socket socket = new Socket()) {
            DataOutputStream out = message(socket, "Files");
            out.writeInt(1);
            out.writeUTF("cut.bin");
            // Announces 1000 bytes but sends a single chunk of 10, then the socket closes, leaving
            // 990 missing.
            out.writeLong(1000);
            out.writeInt(10);
            out.write(new byte[10]);
        }
        File cut = new File(app.getExternalFilesDir(null), "cut.bin");
        // 10 of 1000 bytes is progress 1. The receiving side names the file by its full path, and
        // the partial file must be gone afterwards.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> cut.getPath().equals(intent.getStringExtra("FILEPATH"))
                && intent.<TransferStatus>getParcelableExtra("com.data.sharing.copymydata.STATUS").getProgress() == 1) && !cut.exists());
        // A cut-off file is not added to receivefile and does not end in Finish.
        assertTrue(Constent.receivefile.isEmpty());
        assertFalse(states().contains("Finish"));
    }

    @Test
    public void closeGoesBothWays() throws Exception {
        try (Socket socket = new Socket()) {
            // A Close from the peer is the head alone, with no body.
            message(socket, "Close");
        }
        waitFor(() -> states().contains("ConnectionClose"));

        // CONNECTION_CLOSE sends Close to the peer. The test accepts only after destroy, so the
        // message must already be written by then. Until accepted, the connection waits in the
        // listener's backlog.
        start("CONNECTION_CLOSE", peerDevice);
        controller.destroy();
        try (Socket socket = peer.accept()) {
            assertEquals("Close", new DataInputStream(socket.getInputStream()).readUTF());
        }
    }
}
