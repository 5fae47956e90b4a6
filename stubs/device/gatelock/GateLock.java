/*
 * Stand-in for the gate lock, a Bluetooth LE device that this machine lacks. It runs on
 * Robolectric's Bluetooth shadows: it advertises under the lock's name with its own address and
 * signal strength, answers connectGatt with the lock's services (5, or 3 for an old lock), and
 * answers the key protocol from the keys it holds. Like a real Bluetooth stack it calls the app
 * back on a thread of its own, a little later, and takes one read or write at a time.
 */
package gatelock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GateLock {

    private static final long LATENCY_MS = 20;
    private static final int MASTER_MODE = 10, REGULAR_MODE = 20, NONE = -1;

    private final BluetoothDevice device;
    private final int rssi;
    private final String name;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic[] control = new BluetoothGattCharacteristic[6];
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "gate-lock");
        thread.setDaemon(true);
        return thread;
    });

    private volatile String regularKey;
    private volatile String masterKey;
    private volatile int opened;
    private volatile boolean busy;
    private int mode = NONE, firstHalf = NONE, newFirstHalf = NONE;
    private boolean masterAccepted;

    /** serviceCount is 5 for a lock with a device information service, 3 for an old one. */
    public GateLock(String name, String address, int rssi, int serviceCount, String regularKey, String masterKey) {
        this.name = name;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.rssi = rssi;
        this.regularKey = regularKey;
        this.masterKey = masterKey;
        services.add(service(0x1800, 1));
        services.add(service(0x1801, 1));
        if (serviceCount == 5) {
            BluetoothGattService info = service(0x180A, 4);
            text(info.getCharacteristics().get(2), "SN" + address.replace(":", ""));
            text(info.getCharacteristics().get(3), "SGU.G.2.1.0");
            services.add(info);
        }
        BluetoothGattService keys = service(0xFFF0, 6);
        for (int i = 0; i < 6; i++) {
            control[i] = keys.getCharacteristics().get(i);
            control[i].setValue(new byte[]{0});
        }
        services.add(keys);
        if (serviceCount == 5) {
            services.add(service(0x180F, 1));
        }
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    /** Starts advertising: every scan from now on sees this lock. */
    public void putInRange() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] advertisement = new byte[nameBytes.length + 5];
        advertisement[0] = 2;
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (nameBytes.length + 1);
        advertisement[4] = 0x09;
        System.arraycopy(nameBytes, 0, advertisement, 5, nameBytes.length);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    public int timesOpened() {
        return opened;
    }

    public String getRegularKey() {
        return regularKey;
    }

    public String getMasterKey() {
        return masterKey;
    }

    private static BluetoothGattService service(int uuid, int characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics; i++) {
            // Characteristic UUIDs are the service's short UUID shifted by four bits plus the
            // index (0x180A gives 0x180A0 to 0x180A3). A standard Device Information or Battery
            // service uses Bluetooth SIG numbers instead, such as 0x2A25 for the serial number, so
            // code that looks characteristics up by those numbers finds none on this lock.
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid((uuid << 4) + i),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private static void text(BluetoothGattCharacteristic characteristic, String value) {
        characteristic.setValue(value.getBytes(StandardCharsets.UTF_8));
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback()));
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        radio.schedule(() -> shadow.notifyConnection(device.getAddress()), LATENCY_MS, TimeUnit.MILLISECONDS);
    }

    /** The lock's answer to one byte written to control characteristic index, left in characteristic 3. */
    private synchronized void receive(int index, int value) {
        int answer;
        switch (index) {
            case 4:
                mode = value;
                masterAccepted = false;
                firstHalf = newFirstHalf = NONE;
                return;
            case 0:
            case 1:
                if (masterAccepted && mode == (index == 0 ? MASTER_MODE : REGULAR_MODE)) {
                    newFirstHalf = value;
                    answer = 3;
                } else {
                    firstHalf = value;
                    answer = 1;
                }
                break;
            case 2:
            case 5:
                boolean master = index == 5;
                if (masterAccepted && newFirstHalf != NONE && mode == (master ? MASTER_MODE : REGULAR_MODE)) {
                    if (master) {
                        masterKey = key(newFirstHalf, value);
                    } else {
                        regularKey = key(newFirstHalf, value);
                    }
                    masterAccepted = false;
                    newFirstHalf = NONE;
                    answer = 4;
                } else if (firstHalf != NONE && key(firstHalf, value).equals(master ? masterKey : regularKey)) {
                    if (master) {
                        masterAccepted = true;
                    } else {
                        opened++;
                    }
                    answer = 2;
                } else {
                    answer = 0;
                }
                firstHalf = NONE;
                break;
            default:
                return;
        }
        control[3].setValue(new byte[]{(byte) answer});
    }

    private static String key(int firstHalf, int secondHalf) {
        return String.format("%02d%02d", firstHalf, secondHalf);
    }

    private int indexOf(BluetoothGattCharacteristic characteristic) {
        for (int i = 0; i < control.length; i++) {
            if (control[i] == characteristic) {
                return i;
            }
        }
        return NONE;
    }

    /** Sits between the shadow GATT and the app's callback, as the lock's end of one link. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        private void later(Runnable callback) {
            radio.schedule(() -> {
                busy = false;
                // A closed client gets no more callbacks.
                if (!shadowOf(gatt).isClosed()) {
                    callback.run();
                }
            }, LATENCY_MS, TimeUnit.MILLISECONDS);
        }

        /** One request at a time: one made while another is pending is refused. */
        private boolean refused() {
            if (busy) {
                return true;
            }
            busy = true;
            return false;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == 0) {
                synchronized (GateLock.this) {
                    masterAccepted = false;
                    mode = firstHalf = newFirstHalf = NONE;
                }
            }
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The shadow keeps discoverable services in a set; a lock lists them in its own order.
            List<BluetoothGattService> discovered = ReflectionHelpers.getField(shadowOf(g), "services");
            discovered.clear();
            discovered.addAll(services);
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (refused()) {
                return;
            }
            receive(indexOf(characteristic), characteristic.getValue()[0] & 0xFF);
            later(() -> app.onCharacteristicWrite(g, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (refused()) {
                return;
            }
            later(() -> app.onCharacteristicRead(g, characteristic, value, status));
        }
    }
}
