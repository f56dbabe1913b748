/*
 * Runs a small TCP protocol between devices on the same network. onCreate opens a server socket on
 * a free port, advertises it over NSD, and passes each accepted connection to receive on a worker
 * pool. onStartCommand turns screen actions into outgoing messages on the same pool. Every message
 * opens with connect's head (type, name, port), and receive must read the fields in that order.
 * Workers never change Constent, lastBroadcast or broadcasts themselves; they post those changes
 * to the main-thread handler, where onStartCommand also runs.
 */
package com.data.sharing.copymydata.transfer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;

import com.data.sharing.copymydata.discovery.Device;
import com.data.sharing.copymydata.ui.model.Receive_History_event;
import com.data.sharing.copymydata.ui.model.Send_History_event;
import com.data.sharing.copymydata.ui.model.finish_event;
import com.data.sharing.copymydata.ui.model.start_send_event;
import com.data.sharing.copymydata.util.Constent;
import com.data.sharing.copymydata.util.Settings;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Listens on a free port, registered on the local network (NSD) under the device name, and talks
 * to the other devices for the screens: connection requests, transfers, stops and closes. Each
 * message is one connection that starts with its type and the sender's name and port. The state
 * in Constent and the broadcasts are handled on the main thread.
 */
public class TransferService extends Service {

    /**
     * Registered here and searched for by DeviceListAdapter; the two must match for devices to
     * find each other.
     */
    public static final String SERVICE_TYPE = "_copymydata._tcp";
    private static final String TAG = "TransferService";
    /**
     * Prefix of the actions this service handles and of the broadcast action and progress extra it
     * sends.
     */
    private static final String ACTION = "com.data.sharing.copymydata.";
    private static final String EXTRA_DEVICE = "com.data.sharing.copymydata.DEVICE";
    private static final String REQUEST = "Request";
    private static final String WITHDRAW = "Withdraw";
    private static final String FILES = "Files";
    private static final String STOP = "Stop";
    private static final String CLOSE = "Close";

    /**
     * The URIs picked on the home screen. START_TRANSFER copies the list, so a later pick doesn't
     * change a send that is already running.
     */
    public static ArrayList<Uri> allSelected = new ArrayList<>();

    ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NsdManager nsdManager;
    NsdManager.RegistrationListener registrationListener;
    private String deviceName;
    /**
     * The last progress or Finish intent, kept so the BROADCAST action can send it again. It is
     * cleared when a transfer starts, stops or fails, and it is only touched on the main thread.
     */
    private Intent lastBroadcast;

    public static void startStopService(Context context, boolean start) {
        Intent intent = new Intent(context, TransferService.class);
        if (start) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        deviceName = new Settings(this).getString(Settings.Key.DEVICE_NAME);
        try {
            // Port 0 lets the system choose a free port. That port is what NSD advertises and what
            // connect writes into every message head.
            serverSocket = new ServerSocket(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // accept blocks on its own thread. Closing serverSocket in onDestroy makes accept throw,
        // and the next check then ends the loop.
        new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    executor.execute(() -> receive(socket));
                } catch (IOException | RejectedExecutionException e) {
                    Log.e(TAG, "accept", e);
                }
            }
        }).start();

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        // DeviceListAdapter skips a service that has its own name, so two devices sharing a name
        // don't see each other.
        serviceInfo.setServiceName(deviceName);
        serviceInfo.setServiceType(SERVICE_TYPE);
        serviceInfo.setPort(serverSocket.getLocalPort());
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "registration failed: " + errorCode);
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "unregistration failed: " + errorCode);
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            }
        };
        nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, gives an empty action that matches no case. A
        // sticky restart or a plain start therefore only creates the service.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
        Device device = action.isEmpty() ? null : (Device) intent.getSerializableExtra(EXTRA_DEVICE);
        switch (action) {
            case ACTION + "CONNECTION_SEND":
                executor.execute(() -> sendRequest(device));
                break;
            case ACTION + "CONNECTION_SEND_DECLINE_BY_SENDER":
                executor.execute(() -> tell(device, WITHDRAW));
                break;
            case ACTION + "START_TRANSFER":
                // The global stop flag is reset first; otherwise isStopped would end the new send
                // at once.
                Constent.stop = false;
                lastBroadcast = null;
                EventBus.getDefault().post(new start_send_event());
                ArrayList<Uri> items = new ArrayList<>(allSelected);
                executor.execute(() -> sendFiles(device, items));
                break;
            case ACTION + "STOPTRANSFER_SEND":
                // The local connected entry is marked first, so this device's own send loop stops,
                // and then the peer is told.
                Device connected = findConnected(device.getName());
                if (connected != null) {
                    connected.setStopConfirm(true);
                }
                executor.execute(() -> tell(device, STOP));
                break;
            case ACTION + "CONNECTION_CLOSE":
                executor.execute(() -> tell(device, CLOSE));
                break;
            // Sends the last progress or Finish state again, if there is one, to the receivers
            // registered now.
            case ACTION + "BROADCAST":
                if (lastBroadcast != null) {
                    sendBroadcast(lastBroadcast);
                }
                break;
        }
        return START_STICKY;
    }

    // Connects to the device and writes the head of a message: its type, this device's name and port
    private DataOutputStream connect(Socket socket, Device device, String type) throws IOException {
        // Gives up after 5000 ms. The port written is this device's server port, not the socket's
        // source port, so the peer can open new connections back to it.
        socket.connect(new InetSocketAddress(device.getHost(), device.getPort()), 5000);
        // The stream is buffered, so nothing goes out until a flush; every caller flushes.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.writeUTF(type);
        out.writeUTF(deviceName);
        out.writeInt(serverSocket.getLocalPort());
        return out;
    }

    /**
     * Sends a message that is only the head (Withdraw, Stop or Close) and then closes the
     * connection. A failure is only logged.
     */
    private void tell(Device device, String type) {
        try (Socket socket = new Socket()) {
            connect(socket, device, type).flush();
        } catch (IOException e) {
            Log.e(TAG, type + " not sent to " + device.getName(), e);
        }
    }

    /**
     * Sends the pin and waits for one boolean reply. True adds the device to the connected list
     * (once per name) and broadcasts AuthCompleted. False, or any connection error, ends in
     * ConnectionDecline.
     */
    private void sendRequest(Device device) {
        try (Socket socket = new Socket()) {
            DataOutputStream out = connect(socket, device, REQUEST);
            out.writeUTF(Constent.pin);
            out.flush();
            if (new DataInputStream(socket.getInputStream()).readBoolean()) {
                handler.post(() -> {
                    if (findConnected(device.getName()) == null) {
                        Constent.connectedDeviceList.add(device);
                    }
                    sendState("AuthCompleted", device);
                });
                // Returning here skips the decline broadcast below.
                return;
            }
        } catch (IOException e) {
            Log.e(TAG, "no connection to " + device.getName(), e);
        }
        handler.post(() -> sendState("ConnectionDecline", device));
    }

    // Sends each item: its name, its size and its bytes in chunks, a chunk of length 0 at the end
    private void sendFiles(Device device, ArrayList<Uri> items) {
        try (Socket socket = new Socket()) {
            DataOutputStream out = connect(socket, device, FILES);
            out.writeInt(items.size());
            byte[] buffer = new byte[8192];
            for (Uri uri : items) {
                // For file: URIs the name comes from the path. For other URIs, the resolver's
                // display name and size replace the defaults. If the query finds no row, size
                // stays 0 and progress shows 100 at once.
                String name = uri.getLastPathSegment();
                long size = 0;
                if ("file".equals(uri.getScheme())) {
                    size = new File(uri.getPath()).length();
                } else {
                    try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                            size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
                        }
                    }
                }
                out.writeUTF(name);
                // The size only drives the progress display. The receiver ends a file on the
                // zero-length chunk, not on this count.
                out.writeLong(size);
                long done = 0;
                // last starts at -1 and progress is never negative, so the first state of each
                // file is always broadcast.
                int last = sendProgress(device, TransferStatus.Direction.Send, -1, done, size, name);
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        // Checked before each chunk. Returning without the end chunk closes the
                        // socket mid-file, so the receiver's readInt fails and it deletes the
                        // partial file.
                        if (isStopped(device)) {
                            handler.post(() -> lastBroadcast = null);
                            return;
                        }
                        // A chunk is at most 8192 bytes, the size of the receiver's buffer. Both
                        // buffers must stay the same size, or the receiver's readFully throws.
                        out.writeInt(n);
                        out.write(buffer, 0, n);
                        done += n;
                        last = sendProgress(device, TransferStatus.Direction.Send, last, done, size, name);
                    }
                }
                out.writeInt(0);
                out.flush();
                // Only the name is kept for the send history, and an equal File path is added only
                // once.
                File file = new File(name);
                handler.post(() -> {
                    if (!Constent.sendfile.contains(file)) {
                        Constent.sendfile.add(file);
                    }
                    EventBus.getDefault().post(new Send_History_event(Constent.sendfile));
                });
            }
            finish(device);
        } catch (IOException e) {
            Log.e(TAG, "transfer to " + device.getName() + " ended", e);
            // An error ends the whole transfer; files that were already sent stay in the history.
            handler.post(() -> lastBroadcast = null);
        }
    }

    private boolean isStopped(Device device) {
        Device connected = findConnected(device.getName());
        // A device missing from the connected list is stopped only by the global flag. This is
        // read on the worker thread while the main thread may set the flags.
        return Constent.stop || connected != null && (connected.isStop() || connected.isStopConfirm());
    }

    private void receive(Socket socket) {
        // The stream and the socket are both closed once the message has been handled.
        try (Socket s = socket; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            String type = in.readUTF();
            // Java evaluates arguments left to right, so the name is read before the port, as
            // connect writes them. The host comes from the socket, because the head carries no
            // address.
            Device device = new Device(in.readUTF(), socket.getInetAddress().getHostAddress(), in.readInt());
            switch (type) {
                case REQUEST:
                    String pin = in.readUTF();
                    // This is the boolean that sendRequest waits for. The stream is unbuffered, so
                    // the byte goes out without a flush. The pin is kept in Constent.pinmain.
                    new DataOutputStream(socket.getOutputStream()).writeBoolean(true);
                    handler.post(() -> {
                        if (findConnected(device.getName()) == null) {
                            Constent.connectedDeviceList.add(device);
                        }
                        Constent.device = device;
                        Constent.pinmain = pin;
                        lastBroadcast = null;
                        sendState("AuthGet", device);
                    });
                    break;
                case FILES:
                    receiveFiles(in, device);
                    break;
                case STOP:
                    // Marks the local entry for that device, so a send from this device to it ends
                    // at its next chunk.
                    handler.post(() -> {
                        Device connected = findConnected(device.getName());
                        if (connected != null) {
                            connected.setStopConfirm(true);
                        }
                        sendState("ConnectionStop", device);
                    });
                    break;
                // Close, Withdraw and any other type all reach the screens as ConnectionClose.
                default:
                    handler.post(() -> sendState("ConnectionClose", device));
            }
        } catch (IOException e) {
            Log.e(TAG, "receive", e);
        }
    }

    // Stores the files in the app's external files folder; a file that is cut off is deleted
    private void receiveFiles(DataInputStream in, Device device) throws IOException {
        // Reads what sendFiles writes: a count, then for each file its name, its size and its
        // chunks, up to a zero-length one.
        int count = in.readInt();
        byte[] buffer = new byte[8192];
        try {
            for (int i = 0; i < count; i++) {
                // Only the last part of the sent name is used, so the file lands directly in the
                // external files folder. A file with the same name is overwritten.
                File file = new File(getExternalFilesDir(null), new File(in.readUTF()).getName());
                long size = in.readLong();
                long done = 0;
                int last = sendProgress(device, TransferStatus.Direction.Receive, -1, done, size, file.getPath());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    int n;
                    // A closed connection makes readInt throw rather than return 0, and the
                    // partial file is deleted below.
                    while ((n = in.readInt()) > 0) {
                        in.readFully(buffer, 0, n);
                        out.write(buffer, 0, n);
                        done += n;
                        last = sendProgress(device, TransferStatus.Direction.Receive, last, done, size, file.getPath());
                    }
                } catch (IOException e) {
                    // Only the file being written is deleted; files completed earlier stay on disk
                    // and in the receive list.
                    file.delete();
                    throw e;
                }
                handler.post(() -> {
                    Constent.receivefile.add(file);
                    EventBus.getDefault().post(new Receive_History_event(Constent.receivefile));
                });
            }
            finish(device);
        } catch (IOException e) {
            // The error is passed on to receive, which logs it.
            handler.post(() -> lastBroadcast = null);
            throw e;
        }
    }

    private void finish(Device device) {
        handler.post(() -> {
            // Keeping the Finish intent as lastBroadcast lets BROADCAST repeat it later.
            lastBroadcast = sendState("Finish", device);
            EventBus.getDefault().post(new finish_event(device, false));
        });
    }

    // Broadcasts the progress of a file when its percentage has changed, and returns it
    private int sendProgress(Device device, TransferStatus.Direction direction, int last, long done, long size, String filepath) {
        // Percentage of done over size, capped at 100; a size of 0 counts as 100. For example,
        // 2500 of 10000 bytes gives 25, and 8192 bytes read for a file reported as 5000 bytes
        // gives 100.
        int progress = size > 0 ? (int) Math.min(100, done * 100 / size) : 100;
        // done only grows, so each file sends at most 101 progress broadcasts, however many chunks
        // it has.
        if (progress != last) {
            Intent intent = new Intent(ACTION + "TRANSFER_UPDATED").setPackage(getPackageName());
            // The progress sits under the prefixed STATUS key, not the plain STATUS string that
            // sendState uses, so HomeActivity's receiver ignores these intents.
            intent.putExtra(ACTION + "STATUS", new TransferStatus(direction, progress));
            intent.putExtra("FILEPATH", filepath);
            intent.putExtra("device", device);
            handler.post(() -> {
                lastBroadcast = intent;
                sendBroadcast(intent);
            });
        }
        return progress;
    }

    private Intent sendState(String state, Device device) {
        // Every caller runs this on the main thread. The intent is returned so finish can keep it.
        Intent intent = new Intent(ACTION + "TRANSFER_UPDATED").setPackage(getPackageName());
        intent.putExtra("STATUS", state);
        intent.putExtra(EXTRA_DEVICE, device);
        sendBroadcast(intent);
        return intent;
    }

    private static Device findConnected(String name) {
        // Loops over an array copy, not the list itself, because worker threads call this while
        // the main thread adds devices. Names match regardless of case, and the first match wins.
        for (Device device : Constent.connectedDeviceList.toArray(new Device[0])) {
            if (device.getName().equalsIgnoreCase(name)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        nsdManager.unregisterService(registrationListener);
        try {
            // Closing the socket ends the accept loop. shutdown lets running transfers go on but
            // refuses new ones.
            serverSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
