/*
 * Checks DataService's Bluetooth LE sensor clients against Robolectric's shadow GATT. offer()
 * sends a bt_connect command, attaches a service with one notifying characteristic to the device's
 * first GATT client and completes the connection; notify() then pushes raw characteristic bytes
 * through that client's callback. After each push the main looper is run, and trackpoint() sets a
 * fixed location and reads the resulting STRACKS_UPDATE_TRACKPOINT broadcast, which AntSensorsTest
 * reuses. The thermometer and fitness machine tests skip the connection and hand bytes straight to
 * the BleSensor's onValue.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.cyratia.share.bluetooth.BluetoothConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSensorsTest {

    /**
     * The service under test, created fresh in setUp for every test.
     */
    DataService service;

    @Before
    public void setUp() {
        // Without a gps folder the service posts its App-Folder error notification, as
        // DataServiceTest shows; the heart rate test later reads current_track.gps from gpsDir.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "gps").mkdirs();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.buildService(DataService.class).create().get();
        service.srtm3Tries = 10;
    }

    static Intent command(String cmd, String p1, String p2) {
        return new Intent().putExtra("cmd", cmd).putExtra("param1", p1).putExtra("param2", p2);
    }

    /**
     * Runs every task queued on the main looper, so callbacks posted there have happened before
     * the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The GATT client of the device offered last; notify() and the disconnect check use it, so
     * after a second offer() it belongs to the second device.
     */
    BluetoothGatt gatt;

    /** Connects a client to a device offering one notifying characteristic; returns it. */
    BluetoothGattCharacteristic offer(String kind, String address, int serviceId, int characteristicId) {
        // The connect command makes the service open a GATT client, which is why the device's
        // first GATT is taken right after it.
        service.onStartCommand(command("bt_connect", kind, address), 0, 1);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService gattService = new BluetoothGattService(BluetoothConnection.uuid(serviceId), 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BluetoothConnection.uuid(characteristicId),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The characteristic gets a writable descriptor whose UUID is BluetoothConnection.CONFIG.
        c.addDescriptor(new BluetoothGattDescriptor(BluetoothConnection.CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(c);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        // Registers the service for discovery before reporting the connection; idle() then lets
        // the queued callbacks run.
        shadow.addDiscoverableService(gattService);
        shadow.notifyConnection(address);
        idle();
        return c;
    }

    void notify(BluetoothGattCharacteristic c, int... b) {
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, c, bytes(b));
        idle();
    }

    static Intent trackpoint(DataService service) {
        Location location = new Location("gps");
        location.setLatitude(47.5);
        location.setLongitude(11.5);
        location.setAccuracy(5.0F);
        // Sets the location straight into the field and runs the update path, with no location
        // provider involved.
        service.currentLocation = location;
        service.onLocationUpdate();
        return AntSensorsTest.lastBroadcast("STRACKS_UPDATE_TRACKPOINT");
    }

    @Test
    public void heartRateSensorFeedsHrvExtrasAndRecording() throws Exception {
        String address = "00:11:22:33:44:55";
        // 0x180D and 0x2A37 are the standard Heart Rate service and Heart Rate Measurement
        // characteristic.
        BluetoothGattCharacteristic c = offer("hrt", address, 0x180D, 0x2A37);
        Intent state = AntSensorsTest.lastBroadcast("STRACKS_UPDATE_DEVICE_MESSAGE");
        assertEquals("bt_hrate", state.getStringExtra("device"));
        assertEquals("available", state.getStringExtra("msg"));
        assertEquals(address, service.hrateAddress);

        // 8-bit heart rate with RR intervals in 1/1024 s: 799, 860, 799, 860 ms
        notify(c, 0x10, 75, 0x33, 0x03, 0x71, 0x03);
        // Flags 0x10 mean an 8-bit rate followed by RR intervals; 0x0333 = 819 and 0x0371 = 881 in
        // 1/1024 s truncate to 799 and 860 ms, and the second notification's rate 76 replaces 75.
        notify(c, 0x10, 76, 0x33, 0x03, 0x71, 0x03);
        // Starts recording, so the next trackpoint is also written to current_track.gps.
        service.onStartCommand(command("begin", "test", ""), 0, 1);
        Intent point = trackpoint(service);
        assertEquals(76, point.getIntExtra("hrt", 0));
        // 799 + 860 + 799 + 860 = 3318; differences of 61 give RMSSD 61; mean 829.5 with squared
        // deviations 4 x 930.25 = 3721, divided by 3, gives an SDNN near 35.2.
        assertEquals(3318, point.getIntExtra("hrvt", 0));
        assertEquals(61.0F, point.getFloatExtra("rmssd", 0.0F), 0.01F);
        assertEquals(35.2F, point.getFloatExtra("sdnn", 0.0F), 0.05F);
        assertEquals(100.0F, point.getFloatExtra("pnn50", 0.0F), 0.01F);

        List<String> lines = Files.readAllLines(new File(service.gpsDir, "current_track.gps").toPath());
        // The twelfth space-separated field of the last written line holds the heart rate.
        assertEquals("76", lines.get(lines.size() - 1).split(" ")[11]);
    }

    @Test
    public void powerAndCadenceSensorsFeedPwrAndCadUntilDisconnected() {
        // 0x1818 and 0x2A63 are the Cycling Power service and measurement.
        BluetoothGattCharacteristic power = offer("pwr", "00:11:22:33:44:66", 0x1818, 0x2A63);
        // 250 W, crank data: revolution 10 at 0 s, 11 at 1 s -> 60 rpm, torque 250 / (2 pi) Nm
        notify(power, 0x20, 0x00, 250, 0, 10, 0, 0, 0);
        // Flags 0x0020 announce crank data after the power field: 250 W, then revolutions 10 to 11
        // while the event time moves from 0 to 0x0400 = 1024 / 1024 s.
        notify(power, 0x20, 0x00, 250, 0, 11, 0, 0x00, 0x04);
        // 0x1816 and 0x2A5B are the Cycling Speed and Cadence service and measurement; flag 0x02
        // means crank data only.
        BluetoothGattCharacteristic cadence = offer("cad", "00:11:22:33:44:77", 0x1816, 0x2A5B);
        notify(cadence, 0x02, 20, 0, 0, 0);
        // Event time 0x0800 is 2048 / 1024 = 2 s after the first.
        notify(cadence, 0x02, 22, 0, 0x00, 0x08); // 2 revolutions in 2 s

        Intent point = trackpoint(service);
        assertEquals(250, point.getIntExtra("pwr", 0));
        assertEquals(60.0F, point.getFloatExtra("cad", 0.0F), 0.01F);
        // Torque is power over angular speed: at 60 rpm the crank turns 2 pi rad/s, so 250 / 6.283
        // is about 39.8 Nm.
        assertEquals(250.0F / (2.0F * (float) Math.PI), point.getFloatExtra("trq", 0.0F), 0.01F);

        // "all" reaches every client: the closed gatt checked here is the cadence sensor's, the
        // last offered, while the power client's name is cleared.
        service.onStartCommand(command("bt_disconnect", "all", ""), 0, 1);
        assertTrue(((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed());
        assertEquals("", service.powerClient.getDeviceName());
        assertEquals("disconnected", AntSensorsTest.lastBroadcast("STRACKS_UPDATE_DEVICE_MESSAGE").getStringExtra("msg"));
    }

    static byte[] bytes(int... b) {
        // Each int keeps only its low 8 bits, so values such as 0xDA and 0xFF fit into signed
        // bytes.
        byte[] value = new byte[b.length];
        for (int i = 0; i < b.length; i++) value[i] = (byte) b[i];
        return value;
    }

    @Test
    public void thermometerReadsIeeeFloatInFahrenheit() {
        // 986 * 10^-1 deg F = 37 deg C
        ((BleSensor) service.tempClient).onValue(BleSensor.THERMOMETER, bytes(0x01, 0xDA, 0x03, 0x00, 0xFF));
        // Flag bit 0 selects Fahrenheit; the float's low 3 bytes 0x0003DA = 986 are the mantissa
        // and 0xFF = -1 the exponent, so 98.6 deg F, and (98.6 - 32) * 5 / 9 = 37 deg C.
        assertEquals(37.0F, service.temperature, 0.001F);
    }

    @Test
    public void fitnessMachineGivesPowerCadenceAndDistanceWithoutGnss() {
        // With GNSS off, the fitness machine alone supplies distance and speed.
        service.gpsEnabled = false;
        BleSensor fitness = (BleSensor) service.fitnessClient;
        // speed 36 km/h, cadence 80 rpm, total distance, power 180 W
        fitness.onValue(BleSensor.INDOOR_BIKE, bytes(0x54, 0x00, 0x10, 0x0E, 160, 0, 100, 0, 0, 180, 0));
        // Flags 0x0054 with bit 0 clear read as speed 0x0E10 = 3600 x 0.01 = 36 km/h, cadence 160
        // x 0.5 = 80 rpm, a three-byte total distance of 100 then 110 m, and power 180 W.
        fitness.onValue(BleSensor.INDOOR_BIKE, bytes(0x54, 0x00, 0x10, 0x0E, 160, 0, 110, 0, 0, 180, 0));
        assertEquals(180, service.power);
        assertEquals(80.0F, service.cadenceAverage, 0.01F);
        // The two distance totals differ by 110 - 100 = 10 m, and 36 km/h / 3.6 = 10 m/s.
        assertEquals(10.0F, service.wheelDistance, 0.01F);
        assertEquals(10.0F, service.wheelSpeed, 0.01F);
        // A location exists after the fitness data even though GNSS is off.
        assertFalse(service.currentLocation == null);
    }
}
