/*
 * Keeps one GATT connection for a subclass that names the characteristics to follow and receives
 * their values, state changes and log lines. connect() opens the link. On connection it discovers
 * services, then queues one descriptor write per wanted characteristic, followed by a final step
 * that reports "available". Each callback is dropped unless it belongs to the current gatt. done()
 * ends the waiting operation and starts the next one. disconnect() and close() clear gatt and the
 * queue, and close() also drops pending posts.
 */
package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * A Bluetooth LE (GATT) client for one device at a time: it connects, discovers the services,
 * subscribes to the characteristics the subclass wants and hands their values to it. Callbacks
 * are moved to the main thread, and GATT operations run one at a time, as Android requires.
 */
public abstract class BluetoothConnection extends BluetoothGattCallback {

    /** Client Characteristic Configuration descriptor: turns notifications on. */
    public static final UUID CONFIG = uuid(0x2902);

    /**
     * Returning false lets next() start the following step at once; the final "available" step
     * relies on this.
     */
    interface Operation {
        /** Returns true while the operation waits for its GATT callback. */
        boolean start(BluetoothGatt gatt);
    }

    protected final Context context;
    protected boolean autoConnect = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * queue and busy enforce the one-at-a-time rule: busy stays true while a started operation
     * waits for its callback, and done() clears it and starts the next.
     */
    final ArrayList<Operation> queue = new ArrayList<>();
    boolean busy = false;
    /**
     * The current connection; callbacks from any earlier, already closed GATT object fail the g !=
     * gatt checks and are ignored.
     */
    BluetoothGatt gatt = null;
    String address = "";
    /**
     * Empty until the link reports connected; a non-empty name is what makes disconnect or a lost
     * link report "disconnected", and only once.
     */
    String name = "";
    int connections = 0;

    protected BluetoothConnection(Context context) {
        this.context = context;
    }

    /** The full UUID of a 16-bit Bluetooth SIG number. */
    public static UUID uuid(int number) {
        // e.g. 0x2902 gives 00002902-0000-1000-8000-00805f9b34fb, the SIG base UUID with the
        // number in the first field.
        return UUID.fromString(String.format(Locale.US, "%08x-0000-1000-8000-00805f9b34fb", number));
    }

    /** Connects to the stored device, if any and wanted. */
    public abstract void open();

    /** Whether notifications or indications of this characteristic are wanted. */
    protected abstract boolean wants(UUID characteristic);

    /** The control point sendControl writes to, null if none. */
    protected abstract UUID controlPoint();

    /** A notified or indicated value, on the main thread. */
    protected abstract void onValue(UUID characteristic, byte[] value);

    /** A value read by requestStatus, on the main thread. */
    protected abstract void onStatus(UUID characteristic, byte[] value);

    /** "connected", "available" (subscribed) or "disconnected". */
    protected abstract void onState(String state);

    protected abstract void log(String msg);

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void connect(String address) {
        // Any previous connection is dropped first, so only one device is handled at a time.
        disconnect();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            log("connect " + address + ": Bluetooth is off");
            return;
        }
        try {
            // Upper-casing accepts addresses typed in lower case, since getRemoteDevice rejects
            // lower-case hex.
            BluetoothDevice device = adapter.getRemoteDevice(address.toUpperCase(Locale.US));
            this.address = device.getAddress();
            log("connect " + this.address);
            // false asks for a direct connection; the class's own autoConnect flag only acts after
            // the link is lost.
            gatt = device.connectGatt(context, false, this);
        } catch (RuntimeException e) {
            // an invalid address, or no BLUETOOTH_CONNECT permission
            log("connect " + address + ": " + e);
        }
    }

    /** Reads a characteristic (hex SIG number or full UUID, default battery level 2A19). */
    public void requestStatus(String arg) {
        UUID id;
        try {
            // Empty input reads the battery level; up to four characters are parsed as a hex SIG
            // number, e.g. "2a37" gives uuid(0x2A37); longer text must be a full UUID. A
            // NumberFormatException is an IllegalArgumentException and is caught below.
            id = arg.equals("") ? uuid(0x2A19) : arg.length() <= 4 ? uuid(Integer.parseInt(arg, 16)) : UUID.fromString(arg);
        } catch (IllegalArgumentException e) {
            log("status " + arg + ": " + e);
            return;
        }
        BluetoothGattCharacteristic c = find(id);
        if (c == null) {
            log("status " + id + ": not available");
            return;
        }
        // The read is queued; its value reaches onStatus through onCharacteristicRead and done().
        run(g -> g.readCharacteristic(c));
    }

    /** Writes the value to the control point, least significant byte first, as many bytes as it needs. */
    public void sendControl(int value) {
        BluetoothGattCharacteristic c = controlPoint() == null ? null : find(controlPoint());
        if (c == null) {
            log("control " + value + ": no control point");
            return;
        }
        // n counts bytes up to the highest non-zero one, at least one: e.g. 0x0102 needs n = 2 and
        // is sent as {0x02, 0x01}, 0 sends one zero byte, and a negative value uses all four.
        int n = 1;
        while (n < 4 && (value >>> (8 * n)) != 0) n++;
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) bytes[i] = (byte) (value >>> (8 * i));
        run(g -> {
            // The value is set when the operation runs, not when it is queued, so a later
            // sendControl waiting behind it cannot replace these bytes first.
            c.setValue(bytes);
            return g.writeCharacteristic(c);
        });
    }

    public void disconnect() {
        BluetoothGatt g = gatt;
        if (g == null) return;
        // gatt is cleared before close, so callbacks still posted for the old object fail the g !=
        // gatt check.
        gatt = null;
        // Pending operations are dropped and busy is reset, so a later connection starts with an
        // empty, unblocked queue.
        queue.clear();
        busy = false;
        g.disconnect();
        g.close();
        log("disconnect " + address);
        if (!name.equals("")) onState("disconnected");
        name = "";
    }

    public void close() {
        disconnect();
        // Also removes every posted callback, so no queued value or state reaches the subclass
        // after close.
        handler.removeCallbacksAndMessages(null);
    }

    public String getDeviceName() {
        return name;
    }

    public String getDeviceAddress() {
        return address;
    }

    /** Connections that reached "available" so far. */
    public int connectionCount() {
        return connections;
    }

    final BluetoothGattCharacteristic find(UUID id) {
        if (gatt == null) return null;
        // Returns the first match in service order; this finds nothing until services have been
        // discovered.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(id);
            if (c != null) return c;
        }
        return null;
    }

    final void run(Operation operation) {
        queue.add(operation);
        next();
    }

    /**
     * Starts queued operations in order until one reports it is waiting; an operation that returns
     * false, such as a write that failed to start, does not block the ones behind it.
     */
    final void next() {
        while (!busy && !queue.isEmpty() && gatt != null) busy = queue.remove(0).start(gatt);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // GATT callbacks arrive off the main thread; posting to the main looper keeps every change
        // of queue, busy, gatt and name on one thread.
        handler.post(() -> {
            // Ignores events of a GATT object that is no longer current.
            if (g != gatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BluetoothDevice device = g.getDevice();
                name = device.getName() == null ? device.getAddress() : device.getName();
                log("connected " + name + " " + address);
                onState("connected");
                // Discovery starts only once connected; its result arrives in
                // onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                log("lost " + address + " status " + status);
                // The callback of an operation in flight will not come now, so the queue and busy
                // are reset here or next() would stay blocked.
                queue.clear();
                busy = false;
                if (!name.equals("")) onState("disconnected");
                name = "";
                // Android reconnects the same GATT object when the device comes back.
                if (autoConnect) g.connect();
                else disconnect();
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        handler.post(() -> {
            if (g != gatt) return;
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    log("  " + service.getUuid() + " " + c.getUuid() + " properties " + p);
                    BluetoothGattDescriptor d = c.getDescriptor(CONFIG);
                    // Only wanted characteristics that have a CCC descriptor and offer notify or
                    // indicate are subscribed; each becomes its own step because only one
                    // descriptor write may be pending.
                    if (!wants(c.getUuid()) || d == null) continue;
                    if ((p & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) continue;
                    queue.add(gg -> {
                        gg.setCharacteristicNotification(c, true);
                        // Notify is used when offered; indicate only when notify is missing.
                        d.setValue((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        return gg.writeDescriptor(d);
                    });
                }
            }
            // Queued last, this step runs after every subscription write has been answered or
            // failed to start; it reports available, counts the connection and returns false so
            // the queue moves on.
            queue.add(gg -> {
                onState("available");
                connections++;
                return false;
            });
            next();
        });
    }

    final void done(BluetoothGatt g, String msg, UUID id, byte[] value) {
        handler.post(() -> {
            if (g != gatt) return;
            log(msg);
            busy = false;
            // Only successful reads carry a value; writes and failed reads pass null and never
            // reach onStatus.
            if (value != null) onStatus(id, value);
            next();
        });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        done(g, "subscribe " + descriptor.getCharacteristic().getUuid() + " status " + status, null, null);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        done(g, "write " + c.getUuid() + " status " + status, null, null);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // The older callback forwards to the newer one with the characteristic's value, so both
        // API levels share one path.
        onCharacteristicRead(g, c, c.getValue(), status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        done(g, "read " + c.getUuid() + " status " + status, c.getUuid(), status == BluetoothGatt.GATT_SUCCESS ? value.clone() : null);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        onCharacteristicChanged(g, c, c.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        // The value is copied before posting, so a later notification cannot change the bytes
        // handed to onValue.
        byte[] copy = value.clone();
        handler.post(() -> {
            if (g == gatt) onValue(c.getUuid(), copy);
        });
    }
}
