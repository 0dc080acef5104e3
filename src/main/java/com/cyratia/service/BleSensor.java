/*
 * Decodes Bluetooth LE notifications of one sensor type into DataService. wants() selects the
 * characteristics to subscribe to, onValue() parses each one by its UUID, and onState() stores the
 * address of a device that became available and clears the counters on disconnect. Cumulative
 * wheel, crank and distance readings keep their last value here, with -1 meaning no baseline yet,
 * so speed and cadence come from the difference of two notifications. open() connects to the
 * stored address only when autoConnect is set.
 */
package com.cyratia.service;

import android.content.Context;

import com.cyratia.share.bluetooth.BluetoothConnection;

import java.util.UUID;

/**
 * The service's Bluetooth LE sensor of one type: 0 any device (probe: subscribes to all and logs),
 * 1 heart rate, 2 cycling power, 3 cycling speed and cadence, 4 thermometer, 5 fitness machine.
 */
class BleSensor extends BluetoothConnection {

    /**
     * Indexed by type; KEYS builds the preference key bt_<key>_connect_address.
     */
    static final String[] KINDS = {"bt_any", "bt_hrate", "bt_power", "bt_cadence", "bt_temperature", "bt_fitness"};
    static final String[] KEYS = {"", "hrate", "power", "cadence", "temperature", "fitness"};
    static final UUID HEART_RATE = uuid(0x2A37);
    static final UUID POWER = uuid(0x2A63);
    static final UUID SPEED_CADENCE = uuid(0x2A5B);
    static final UUID THERMOMETER = uuid(0x2A1C);
    static final UUID TEMPERATURE = uuid(0x2A6E);
    static final UUID INDOOR_BIKE = uuid(0x2AD2);
    /**
     * Characteristics to subscribe to per type; type 0 lists none because wants() accepts
     * everything for it.
     */
    static final UUID[][] WANTED = {{}, {HEART_RATE}, {POWER, uuid(0x2A66)}, {SPEED_CADENCE, uuid(0x2A55)},
            {THERMOMETER, TEMPERATURE}, {INDOOR_BIKE, uuid(0x2AD9)}};
    /**
     * Control point per type, null where the type has none.
     */
    static final UUID[] CONTROL = {null, uuid(0x2A39), uuid(0x2A66), uuid(0x2A55), null, uuid(0x2AD9)};
    /** Wheel circumference of a 700x23c tyre, m. */
    static final float WHEEL = 2.096F;

    final DataService s;
    final String kind;
    final int type;
    long wheelRevs = -1L;
    int wheelTime;
    int crankRevs = -1;
    int crankTime;
    long distance = -1L;

    BleSensor(Context context, DataService s, String kind, int type) {
        super(context);
        this.s = s;
        this.kind = kind;
        this.type = type;
    }

    final String storedAddress() {
        String[] a = {"", s.hrateAddress, s.powerAddress, s.cadenceAddress, s.tempAddress, s.fitnessAddress};
        return a[type];
    }

    @Override
    public void open() {
        // Without a stored address open() does nothing.
        if (autoConnect && !storedAddress().equals("")) connect(storedAddress());
    }

    @Override
    protected boolean wants(UUID characteristic) {
        for (UUID id : WANTED[type]) if (id.equals(characteristic)) return true;
        return type == 0;
    }

    @Override
    protected UUID controlPoint() {
        return CONTROL[type];
    }

    @Override
    protected void log(String msg) {
        s.logBluetooth(kind + ": " + msg);
    }

    @Override
    protected void onState(String state) {
        if (state.equals("available") && type != 0) {
            // the address of the last working device is the one connected at the next start
            String address = getDeviceAddress();
            if (type == 1) s.hrateAddress = address;
            if (type == 2) s.powerAddress = address;
            if (type == 3) s.cadenceAddress = address;
            if (type == 4) s.tempAddress = address;
            if (type == 5) s.fitnessAddress = address;
            s.prefs.edit().putString("bt_" + KEYS[type] + "_connect_address", address).apply();
        }
        // A reconnect must not compute a difference against counts from the old connection.
        if (state.equals("disconnected")) wheelRevs = distance = crankRevs = -1;
        s.onDeviceState(this, KINDS[type], getDeviceName(), state, getDeviceAddress(), type == 1 ? 0 : type == 2 ? 1 : -1);
    }

    static int u8(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    /**
     * Bytes are read little-endian; u32 joins two u16 halves into a long, so values above 2^31
     * stay positive.
     */
    static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    static long u32(byte[] b, int i) {
        return u16(b, i) | (long) u16(b, i + 2) << 16;
    }

    static String hex(byte[] b) {
        StringBuilder hex = new StringBuilder();
        for (byte x : b) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    @Override
    protected void onValue(UUID id, byte[] b) {
        log(id + " " + hex(b));
        if (id.equals(HEART_RATE)) {
            int flags = u8(b, 0);
            // Flag bit 0 selects an 8- or 16-bit heart rate and so where later fields start; e.g.
            // flags 0x10 and bytes 72, 0x00, 0x04 give 72 bpm and an RR of 1024/1024 s = 1000 ms.
            int hr = (flags & 1) != 0 ? u16(b, 1) : u8(b, 1);
            int i = (flags & 1) != 0 ? 3 : 2;
            if ((flags & 8) != 0) i += 2; // energy expended
            s.heartRate = hr;
            s.hrateLastTime = DataService.nowMillis();
            if (hr > s.hrateMax) s.hrateMax = hr;
            // RR intervals in 1/1024 s
            if ((flags & 16) != 0) for (; i + 1 < b.length; i += 2) s.updateHrv(u16(b, i) * 1000.0F / 1024.0F);
        } else if (id.equals(POWER)) {
            int flags = u16(b, 0);
            // Power is a signed 16-bit value; the skipped optional fields place the crank data at
            // i.
            float watts = (short) u16(b, 2);
            int i = 4;
            if ((flags & 1) != 0) i += 1; // pedal power balance
            if ((flags & 4) != 0) i += 2; // accumulated torque
            if ((flags & 16) != 0) i += 6; // wheel revolutions
            s.updatePower(watts);
            if ((flags & 32) != 0) {
                // E.g. 200 W at 90 rpm gives 200*60/(2π*90) ≈ 21.2 N·m; there is no torque without
                // a cadence.
                float rpm = crank(u16(b, i), u16(b, i + 2));
                // torque = power / angular speed
                if (rpm > 0) s.updateTorque(watts * 60.0F / (2.0F * (float) Math.PI * rpm));
            }
        } else if (id.equals(SPEED_CADENCE)) {
            int flags = u8(b, 0);
            int i = 1;
            if ((flags & 1) != 0) {
                long revs = u32(b, 1);
                int time = u16(b, 5);
                // Masking to 16 bits handles the rollover of the 1/1024 s event time: 100 after
                // 65500 gives 136.
                int dt = (time - wheelTime) & 0xFFFF;
                if (wheelRevs >= 0 && dt > 0) {
                    // The 32-bit mask handles count rollover; the speed d*1024/dt is in m/s.
                    float d = ((revs - wheelRevs) & 0xFFFFFFFFL) * WHEEL;
                    move(d, d * 1024.0F / dt);
                }
                wheelRevs = revs;
                wheelTime = time;
                i = 7;
            }
            // Crank data follows at offset 1, or at 7 after the wheel fields.
            if ((flags & 2) != 0) crank(u16(b, i), u16(b, i + 2));
        } else if (id.equals(THERMOMETER)) {
            // IEEE-11073 FLOAT: 24-bit mantissa, 8-bit exponent
            int mantissa = (u16(b, 1) | u8(b, 3) << 16) << 8 >> 8;
            // Shifting left and then arithmetically right sign-extends the 24-bit mantissa; b[4]
            // is a signed exponent, e.g. 372 and -1 give 37.2; flag bit 0 marks Fahrenheit, which
            // is converted to Celsius.
            float t = (float) (mantissa * Math.pow(10, b[4]));
            s.temperature = (b[0] & 1) != 0 ? (t - 32.0F) * 5.0F / 9.0F : t;
        } else if (id.equals(TEMPERATURE)) {
            // Signed hundredths, e.g. 2150 gives 21.5.
            s.temperature = (short) u16(b, 0) * 0.01F;
        } else if (id.equals(INDOOR_BIKE)) {
            int flags = u16(b, 0);
            int i = 2;
            float speed = 0.0F;
            // A clear bit 0 means instantaneous speed is present; dividing by 360 turns it into
            // m/s, e.g. 3600 gives 10.
            if ((flags & 1) == 0) {
                speed = u16(b, i) / 360.0F; // 0.01 km/h
                i += 2;
            }
            // Each set flag of an unused field only advances the offset, so the fields after it
            // are read at the right place.
            if ((flags & 2) != 0) i += 2;
            if ((flags & 4) != 0) {
                // Cadence comes in half revolutions per minute.
                s.updateCadence(u16(b, i) * 0.5F);
                i += 2;
            }
            if ((flags & 8) != 0) i += 2;
            if ((flags & 16) != 0) {
                // Total distance is a 24-bit count of metres; only an increase moves the position,
                // and the first value only sets the baseline.
                long total = u16(b, i) | (long) u8(b, i + 2) << 16;
                if (distance >= 0 && total > distance) move(total - distance, speed);
                distance = total;
                i += 3;
            }
            if ((flags & 32) != 0) i += 2;
            if ((flags & 64) != 0) s.updatePower((short) u16(b, i));
        }
    }

    @Override
    protected void onStatus(UUID id, byte[] b) {
        s.sendDeviceMessage(KINDS[type], getDeviceName(), "status", id + " " + hex(b));
    }

    /** Cadence from cumulative crank revolutions and the last crank event time (1/1024 s). */
    final float crank(int revs, int time) {
        // dt is masked like the wheel time; a zero dt or a missing baseline returns -1, which
        // onValue treats as no cadence.
        int dt = (time - crankTime) & 0xFFFF;
        float rpm = -1.0F;
        if (crankRevs >= 0 && dt > 0) {
            rpm = ((revs - crankRevs) & 0xFFFF) * 60.0F * 1024.0F / dt;
            s.updateCadence(rpm);
        }
        crankRevs = revs;
        crankTime = time;
        return rpm;
    }

    /** Without GNSS the distance moves the position along the course. */
    final void move(float d, float speed) {
        if (!s.gpsEnabled) s.updateCoursePosition(s.wheelDistance + d, speed);
    }
}
