/*
 * Tests ANT sensors in DataService under Robolectric, using an AntRadio whose sensors and
 * transmissions the test creates, and checks HrvBuffer's statistics on their own. lastBroadcast()
 * picks the newest recorded broadcast of an action and is shared with BluetoothSensorsTest.
 * Whether the ANT adapter counts as present depends on which packages are installed before the
 * service is created.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.cyratia.share1.ant.HrvBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import antradio.AntRadio;

@RunWith(RobolectricTestRunner.class)
public class AntSensorsTest {

    /**
     * Scans every broadcast Robolectric recorded for the application, oldest first, so the last
     * match wins; returns null when no intent has that action.
     */
    static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(i.getAction())) last = i;
        return last;
    }

    @Test
    public void antStartAllBringsSensorValuesIntoTheExtras() {
        // Installing these three packages lets the service find an ANT adapter;
        // withoutAntPackagesTheAdapterIsNotDetected creates the service without them and gets
        // ADAPTER_NOT_DETECTED.
        for (String name : new String[] {"com.dsi.ant.plugins.antplus", "com.dsi.ant.service.socket", "com.dsi.ant.server"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        ServiceController<DataService> controller = Robolectric.buildService(DataService.class).create();
        DataService service = controller.get();
        service.srtm3Tries = 10;
        service.onStartCommand(new Intent().putExtra("cmd", "ant_start").putExtra("param1", "all"), 0, 1);
        AntRadio radio = AntRadio.get();
        radio.addSensor(AntRadio.HEART_RATE, 4711);
        radio.addSensor(AntRadio.POWER, 12);
        radio.addSensor(AntRadio.SPEED_CADENCE, 33);
        // The heart rate sensor's device number 4711 becomes its name.
        assertEquals("4711", service.hrateName);

        // beats 1..5: RR 800, 860, 800, 860 ms
        float[] times = {1000, 1800, 2660, 3460, 4320};
        // Successive RR differences are 60, -60, 60 ms, so RMSSD is sqrt(3600) = 60, every
        // difference exceeds 50 ms so pNN50 is 100, and hrvt sums the four intervals to 3320.
        for (int i = 0; i < times.length; i++) radio.transmit(AntRadio.HEART_RATE, 4711, 72, i + 1, times[i]);
        radio.transmit(AntRadio.POWER, 12, 200, 0, 20);
        radio.transmit(AntRadio.SPEED_CADENCE, 33, 10, 0, 5, 0);
        // Cadence: (12 - 10) revolutions over 1.5 s give 2 / 1.5 * 60 = 80 rpm.
        radio.transmit(AntRadio.SPEED_CADENCE, 33, 12, 1500, 8, 1500); // 2 revolutions in 1.5 s

        Intent point = BluetoothSensorsTest.trackpoint(service);
        assertEquals(72, point.getIntExtra("hrt", 0));
        assertEquals(3320, point.getIntExtra("hrvt", 0));
        assertEquals(60.0F, point.getFloatExtra("rmssd", 0.0F), 0.01F);
        assertEquals(100.0F, point.getFloatExtra("pnn50", 0.0F), 0.01F);
        assertEquals(200, point.getIntExtra("pwr", 0));
        assertEquals(80.0F, point.getFloatExtra("cad", 0.0F), 0.01F);
        controller.destroy();
    }

    @Test
    public void withoutAntPackagesTheAdapterIsNotDetected() {
        Robolectric.buildService(DataService.class).create();
        Intent message = lastBroadcast("STRACKS_UPDATE_DEVICE_MESSAGE");
        assertEquals("ant_hrate", message.getStringExtra("device"));
        assertEquals("ADAPTER_NOT_DETECTED", message.getStringExtra("val"));
    }

    @Test
    public void hrvLeavesArtefactsOutOfTheStatistics() {
        HrvBuffer scanner = new HrvBuffer();
        // 1500 ms (a missed beat) is more than 20 % away from 900 ms, and the 800 ms after it from 1500
        for (int rr : new int[] {800, 830, 900, 1500, 800, 850, 870}) scanner.addInterval(rr);
        // totalTime still counts both artefacts: all seven intervals add up to 6550.
        assertEquals(6550, scanner.totalTime());
        assertEquals(2, scanner.artefacts());
        // 38.08 divides by n - 1: mean 850, squared deviations sum to 5800, 5800 / 4 = 1450, sqrt
        // 38.08; dividing by 5 would give 34.06.
        assertEquals(38.08F, scanner.sdnn(), 0.01F); // of 800, 830, 900, 850, 870
        // Only pairs of accepted neighbours count: 6200 / 3 = 2066.7, sqrt 45.46; one of the three
        // differences, 70, exceeds 50 ms, hence 33.33.
        assertEquals(45.46F, scanner.rmssd(), 0.01F); // of 30, 70, 20
        assertEquals(33.33F, scanner.pnn50(), 0.01F);
        // Removing the oldest interval, 800, leaves 6 entries and 6550 - 800 = 5750.
        scanner.removeFirst();
        assertEquals(6, scanner.size());
        assertEquals(5750, scanner.totalTime());
    }
}
