// Stand-in for the radar detector and its Bluetooth module (the device can't be had here), serving
// Robolectric's Bluetooth shadows: the phone finds it by LE scan and as a paired classic device, and
// it answers the app over GATT (the module's service) and over the one RFCOMM socket the shadows hand
// out, in the frame and payload layouts of the packet stand-ins (app.message, protocol.*).
package detector;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.bluetooth.BluetoothSupport;
import app.demo.GattConnection;
import app.upgrade3.UpgradeUuids;
import device.DeviceModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

/**
 * One detector with a fixed address and a name the device picker accepts. putInRange (adapter on and
 * permissions granted by the caller) makes it advertise, bonds it and lets it answer connections;
 * shutdown (in @After) stops its thread. Its own thread (real time) plays the display and alert
 * packets of demo.dat in a loop, answers the requests it was sent, drops and restarts the link.
 *
 * <p>Its state is in the public fields below; tests read and change them. A frame to the app is
 * AA, D6, E0|source, id, length (payload + checksum), payload, checksum, AB. Requests and replies
 * (request -> reply, by the client layer app.callbacks.BaseConnection and its callers): 0x01 -> 0x02
 * version, 0x03 -> 0x04 serial, 0x11 -> 0x12 user bytes (the detector's, or the tech display's
 * settings), 0x13 writes them, 0x14 restores a unit's factory state, 0x16 -> 0x17 per custom sweep
 * and 0x18 -> 0x17 per factory sweep (the last one with the commit bit), 0x19 -> 0x20 highest sweep
 * index, 0x22 -> 0x23 per sweep section, 0x24 -> 0x25 volume, 0x39 writes it, 0x34/0x35 mute and
 * unmute, 0x36 sets the logic mode, 0x38 tells a custom profile (1) or the factory one (0) in effect,
 * 0x41/0x42 turn the display on and off (the display packets' running bit), 0x62 -> 0x63 battery
 * voltage, 0x71 -> 0x72 SAVVY status (speed, flags, SAVVY units connected), 0x75 SAVVY mute speed
 * (overrides the thumbwheel), 0x76 SAVVY unmute, 0xFA -> 0xFB header slots in nine chunks. Sweeps: 0x15 per sweep, the last with the commit
 * bit; on it the detector answers 0x16 with 0 when it has a slot for each sweep (SWEEP_SLOTS) and each
 * lies within one of its sweep sections, else with the 1-based number of the first that does not, and
 * then keeps its old sweeps. The upgrade (UpgradeDevice, LE only), each step checked: 0x81 -> 0x82
 * available, 0x83 -> 0x84 bus control, 0x8C image header -> 0x8D (2: not a header it takes), 0x88
 * flags and size -> 0x89 (1: no header yet), then the image blocks on the upgrade characteristic,
 * 0x8A last block and sum -> 0x8B (1: blocks or sum differ), 0x8E version -> 0x8F (1: version, size or
 * sum differ from the header). Then it installs the image in the idle slot of its pair and leaves the
 * scan; REBOOT_MILLIS later it drops a link still up and advertises again. 0x85 ends the bus control.
 */
@SuppressWarnings("MissingPermission")
public class DetectorStandIn {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "V1c stand-in";
    /** The detector holds this many custom sweeps. */
    public static final int SWEEP_SLOTS = 6;
    /** How long the detector installs an image before it reboots and advertises again. */
    public static final long REBOOT_MILLIS = 1000;

    // The detector (VALENTINE_ONE), its SAVVY, its tech display and its Bluetooth module.
    public volatile String version = "V4.1036";
    public volatile String serial = "1234567890";
    public volatile byte[] userBytes = factoryBytes();
    /** Custom sweeps, {lower, upper} MHz each; {0, 0} is an unused slot. */
    public volatile List<int[]> sweeps = factorySweeps();
    public volatile List<int[]> sweepSections = new ArrayList<>(List.of(new int[] {23908, 24252}, new int[] {33398, 36002}));
    public volatile boolean muted;
    /** Logic mode as the status packet carries it: 1 all bogeys, 2 logic, 3 advanced logic. */
    public volatile int logicMode = 1;
    public volatile boolean displayOn = true;
    /** A custom profile is in effect, as the app last told it (0x38); false: the factory one. */
    public volatile boolean customProfile;
    /** The three volume levels (0x24/0x39). */
    public volatile byte[] volume = {8, 4, 0};
    public volatile double batteryVoltage = 13.8;
    public volatile String savvyVersion = "S1.0020", savvySerial = "S000012345";
    /** km/h; the thumbwheel is the speed the SAVVY's factory state uses. */
    public volatile int savvySpeed = 88, savvyThumbwheel = 88;
    public volatile boolean savvyUnmute = true, savvyOverride;
    /** SAVVY units connected, as the SAVVY status reports them (none: the app's eSAVVY may run). */
    public volatile int savvyUnits;
    public volatile String techDisplayVersion = "T1.0003", techDisplaySerial = "T000054321";
    public volatile byte[] techDisplaySettings = factoryBytes();
    /** Its Bluetooth module (V1CONNECTION). */
    public volatile String moduleVersion = "M1.0002", moduleSerial = "M000067890";
    /**
     * The firmware header slots (12 bytes each: 0xFF when enabled, version text, size, sum): pairs i
     * and i + 4 hold V, C, F and U, one of each pair enabled.
     */
    public final byte[][] headerSlots = new byte[8][];

    private final Context context;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> stream = new ArrayList<>();
    private final BluetoothGattService service = new BluetoothGattService(BluetoothSupport.SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic in = characteristic(GattConnection.IN_CHARACTERISTIC_UUID, true);
    private final BluetoothGattCharacteristic out = characteristic(GattConnection.OUT_CHARACTERISTIC_UUID, false);
    private final BluetoothGattCharacteristic upgradeNotify = characteristic(UpgradeUuids.NOTIFY_CHARACTERISTIC_UUID, true);
    private final BluetoothGattCharacteristic upgradeWrite = characteristic(UpgradeUuids.WRITE_CHARACTERISTIC_UUID, false);
    private final ByteArrayOutputStream moduleInput = new ByteArrayOutputStream();
    private final ByteArrayOutputStream upgradeInput = new ByteArrayOutputStream();
    private final ScanResult advertisement;
    private Thread thread;
    private volatile boolean running, present;
    private volatile BluetoothGatt gatt, pendingGatt;
    private volatile BluetoothGattCallback appCallback;
    private BluetoothSocket socket;
    private long rebootAt;
    private List<int[]> written = new ArrayList<>();
    // The upgrade: the image header (0x8C), the image so far, and the batch announced by 0x88.
    private byte[] header;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private volatile int blocksLeft;
    private int batchLeft, batchBlocks;
    private byte batchSum;

    public DetectorStandIn(Context context) {
        this.context = context;
        BluetoothAdapter adapter = BluetoothSupport.getAdapter(context);
        device = adapter.getRemoteDevice(ADDRESS);
        advertisement = new ScanResult(device, null, -40, 0);
        String[] versions = {version, "C1.0003", "F1.0001", "U1.0001"};
        for (int i = 0; i < 8; i++) headerSlots[i] = slot(i < 4, versions[i % 4]);
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] {in, out, upgradeNotify, upgradeWrite}) {
            service.addCharacteristic(c);
        }
        try (InputStream script = context.getAssets().open("demo.dat")) {
            for (String line : new String(script.readAllBytes(), StandardCharsets.US_ASCII).split("\n")) {
                if (line.startsWith("//") || line.startsWith("<")) continue;
                String[] hex = line.trim().split(" ");
                byte[] frame = new byte[hex.length];
                for (int i = 0; i < hex.length; i++) frame[i] = (byte) Integer.parseInt(hex[i], 16);
                if (frame[3] == 0x31 || frame[3] == 0x43) stream.add(frame);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Advertises (LE scan), is bonded (kept with the other bonded devices) and answers connections. */
    public DetectorStandIn putInRange() {
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(NAME);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setGattConnectionInterceptor(this::onGattConnection);
        BluetoothAdapter adapter = BluetoothSupport.getAdapter(context);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        advertise(true);
        if (thread == null) {
            running = true;
            thread = new Thread(this::run, "DetectorStandIn");
            thread.setDaemon(true);
            thread.start();
        }
        return this;
    }

    public void shutdown() {
        running = false;
        if (thread == null) return;
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- radio ----

    /** On the main looper: joins or leaves the scanner's results; on joining, running scans see it. */
    private void advertise(boolean on) {
        present = on;
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothSupport.getAdapter(context).getBluetoothLeScanner());
        Set<ScanResult> results = ReflectionHelpers.getField(scanner, "scanResults");
        if (!on) {
            results.remove(advertisement);
            return;
        }
        scanner.addScanResult(advertisement);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            boolean match = scan.scanFilters() == null || scan.scanFilters().stream().anyMatch(f -> f.matches(advertisement));
            if (match && scan.scanCallback() != null) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
    }

    /** The app's connectGatt: the link comes up from the detector's thread while it is present. */
    private void onGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback callback = shadow.getGattCallback();
        appCallback = callback;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) gatt = null;
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                callback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received(c.getValue(), c == upgradeWrite);
                callback.onCharacteristicWrite(g, c, status);
            }
        });
        shadow.addDiscoverableService(service);
        pendingGatt = newGatt;
    }

    /** Bytes the app wrote: image blocks while a batch is announced, else frame bytes. */
    private void received(byte[] data, boolean upgradeChannel) {
        if (upgradeChannel && blocksLeft > 0) {
            takeBlock(data);
            return;
        }
        ByteArrayOutputStream input = upgradeChannel ? upgradeInput : moduleInput;
        synchronized (input) {
            input.write(data, 0, data.length);
        }
    }

    private void run() {
        List<byte[]> moduleFrames = new ArrayList<>(), upgradeFrames = new ArrayList<>();
        long nextPacket = 0;
        int line = 0;
        while (running) {
            long now = System.currentTimeMillis();
            try {
                // Frames taken in the last round are answered now: the app registers a request
                // for its reply just after writing it.
                for (byte[] frame : moduleFrames) handle(frame, false);
                for (byte[] frame : upgradeFrames) handle(frame, true);
                BluetoothGatt waiting = pendingGatt;
                if (waiting != null && present) {
                    pendingGatt = null;
                    shadowOf(waiting).notifyConnection(ADDRESS);
                    gatt = waiting;
                }
                if (present) serveSocket();
                moduleFrames = take(moduleInput);
                upgradeFrames = take(upgradeInput);
                if (rebootAt != 0 && now >= rebootAt) reboot();
                // Unlike a real detector, whose display and alert data follow what it detects,
                // this one replays the recorded 0x31 and 0x43 frames of demo.dat in turn. It wraps
                // at the end of the recording and sends one every 68 ms of real time, only while a
                // GATT link or an RFCOMM socket is up.
                if (now >= nextPacket && (gatt != null || socket != null)) {
                    byte[] packet = stream.get(line++ % stream.size());
                    send(packet[3], DeviceModel.VALENTINE_ONE, false, status(packet));
                    nextPacket = now + 68;
                }
                Thread.sleep(10);
            } catch (IOException e) {
                dropSocket();
            } catch (InterruptedException e) {
                return;
            }
        }
        dropSocket();
    }

    /** The one RFCOMM socket the shadows hand out (once the app asked for it): served while it is connected. */
    private void serveSocket() throws IOException {
        if (socket == null) {
            BluetoothSocket s = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
            if (s != null && s.isConnected()) socket = s;
            return;
        }
        if (!socket.isConnected()) {
            dropSocket();
            return;
        }
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] data = new byte[sink.available()];
        int n = sink.read(data, 0, data.length);
        if (n > 0) received(Arrays.copyOf(data, n), false);
    }

    /** Ends the app's reads with end of stream; the next connect gets a fresh socket. */
    private void dropSocket() {
        if (socket == null) return;
        try {
            shadowOf(socket).getInputStreamFeeder().close();
        } catch (IOException ignored) {
        }
        socket = null;
        ShadowBluetoothDevice.reset();
    }

    /** The whole frames among the bytes received; the rest waits for more. */
    private static List<byte[]> take(ByteArrayOutputStream input) {
        List<byte[]> frames = new ArrayList<>();
        byte[] bytes;
        synchronized (input) {
            bytes = input.toByteArray();
            input.reset();
        }
        int start = 0;
        while (true) {
            while (start < bytes.length && bytes[start] != (byte) 0xAA) start++;
            if (bytes.length - start < 5 || bytes.length - start < 6 + (bytes[start + 4] & 0xFF)) break;
            int size = 6 + (bytes[start + 4] & 0xFF);
            frames.add(Arrays.copyOfRange(bytes, start, start + size));
            start += size;
        }
        synchronized (input) {
            byte[] rest = input.toByteArray();
            input.reset();
            input.write(bytes, start, bytes.length - start);
            input.write(rest, 0, rest.length);
        }
        return frames;
    }

    /** One frame to the app: notifications of at most 20 bytes over GATT, or the socket's stream. */
    private void send(int id, DeviceModel source, boolean upgradeChannel, byte... payload) throws IOException {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) (0xD0 | DeviceModel.V1CONNECTION.getCode());
        frame[2] = (byte) (0xE0 | source.getCode());
        frame[3] = (byte) id;
        frame[4] = (byte) (payload.length + 1);
        System.arraycopy(payload, 0, frame, 5, payload.length);
        frame[frame.length - 2] = packet.Checksum.calculate(frame, frame.length - 2);
        frame[frame.length - 1] = (byte) 0xAB;
        BluetoothGatt g = gatt;
        BluetoothGattCallback callback = appCallback;
        if (g != null) {
            BluetoothGattCharacteristic c = upgradeChannel ? upgradeNotify : in;
            for (int i = 0; i < frame.length; i += 20) {
                c.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
                callback.onCharacteristicChanged(g, c);
            }
        } else if (socket != null) {
            OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
            feeder.write(frame);
            feeder.flush();
        }
    }

    /** A recorded display packet with this detector's display state, mute state and logic mode. */
    private byte[] status(byte[] packet) {
        byte[] payload = Arrays.copyOfRange(packet, 5, packet.length - 2);
        // Only 0x31 frames are patched: bit 0 of payload byte 4 follows displayOn, bit 3 is set
        // while muted, and byte 5 takes logicMode. The 0x43 frames always go out exactly as
        // recorded.
        if (packet[3] == 0x31) {
            payload[4] = (byte) (payload[4] & ~0x01 | (displayOn ? 0x01 : 0));
            if (muted) payload[4] |= 0x08;
            payload[5] = (byte) logicMode;
        }
        return payload;
    }

    // ---- requests ----

    private void handle(byte[] frame, boolean upgradeChannel) throws IOException {
        DeviceModel to = DeviceModel.fromCode(frame[1]);
        int id = frame[3] & 0xFF;
        byte[] p = Arrays.copyOfRange(frame, 5, frame.length - 2);
        boolean detector = to == DeviceModel.VALENTINE_ONE;
        switch (id) {
            case 0x01:
                String text = detector ? version : to == DeviceModel.SAVVY ? savvyVersion : to == DeviceModel.TECH_DISPLAY ? techDisplayVersion
                        : to == DeviceModel.V1CONNECTION ? moduleVersion : null;
                if (text != null) send(0x02, to, false, text.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x03:
                text = detector ? serial : to == DeviceModel.SAVVY ? savvySerial : to == DeviceModel.TECH_DISPLAY ? techDisplaySerial
                        : to == DeviceModel.V1CONNECTION ? moduleSerial : null;
                if (text != null) send(0x04, to, false, text.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x11:
                if (detector) send(0x12, to, false, userBytes.clone());
                else if (to == DeviceModel.TECH_DISPLAY) send(0x12, to, false, techDisplaySettings.clone());
                break;
            case 0x13:
                if (detector) userBytes = p;
                else if (to == DeviceModel.TECH_DISPLAY) techDisplaySettings = p;
                break;
            case 0x14:
                if (detector) {
                    userBytes = factoryBytes();
                    sweeps = factorySweeps();
                } else if (to == DeviceModel.SAVVY) {
                    // Restoring the SAVVY's factory state sets its speed back to savvyThumbwheel.
                    // Nothing the app sends changes that field; only a test does, where a real
                    // unit's wheel moves when it is turned.
                    savvySpeed = savvyThumbwheel;
                    savvyOverride = false;
                    savvyUnmute = true;
                } else if (to == DeviceModel.TECH_DISPLAY) {
                    techDisplaySettings = factoryBytes();
                }
                break;
            case 0x15:
                if ((p[0] & 0x3F) == 0) written = new ArrayList<>();
                written.add(new int[] {word(p, 3), word(p, 1)});
                if ((p[0] & 0x40) == 0) break;
                int rejected = 0;
                for (int i = 0; i < written.size() && rejected == 0; i++) {
                    if (i >= SWEEP_SLOTS || !withinSections(written.get(i))) rejected = i + 1;
                }
                while (rejected == 0 && written.size() < SWEEP_SLOTS) written.add(new int[2]);
                if (rejected == 0) sweeps = written;
                send(0x16, DeviceModel.VALENTINE_ONE, false, (byte) rejected);
                break;
            case 0x16:
            case 0x18:
                List<int[]> list = id == 0x16 ? sweeps : factorySweeps();
                for (int i = 0; i < list.size(); i++) {
                    int[] s = list.get(i);
                    send(0x17, DeviceModel.VALENTINE_ONE, false, (byte) (0x80 | (i == list.size() - 1 ? 0x40 : 0) | i),
                            (byte) (s[1] >> 8), (byte) s[1], (byte) (s[0] >> 8), (byte) s[0]);
                }
                break;
            case 0x19:
                send(0x20, DeviceModel.VALENTINE_ONE, false, (byte) (sweeps.size() - 1));
                break;
            case 0x22:
                List<int[]> sections = sweepSections;
                for (int i = 0; i < sections.size(); i++) {
                    int[] s = sections.get(i);
                    send(0x23, DeviceModel.VALENTINE_ONE, false, (byte) ((i + 1) << 4 | sections.size()),
                            (byte) (s[1] >> 8), (byte) s[1], (byte) (s[0] >> 8), (byte) s[0]);
                }
                break;
            case 0x24:
                send(0x25, DeviceModel.VALENTINE_ONE, false, volume.clone());
                break;
            case 0x39:
                volume = p;
                break;
            case 0x34:
            case 0x35:
                muted = id == 0x34;
                break;
            case 0x36:
                logicMode = p[0];
                break;
            case 0x38:
                customProfile = p[0] == 1;
                break;
            case 0x41:
            case 0x42:
                displayOn = id == 0x41;
                break;
            case 0x62:
                // The voltage is a fixed field that only tests change, where a real detector
                // reports what it measures. For example, 13.8 V rounds to 138 tenths and goes out
                // as the bytes 13 and 8.
                int tenths = (int) Math.round(batteryVoltage * 10);
                send(0x63, DeviceModel.VALENTINE_ONE, false, (byte) (tenths / 10), (byte) (tenths % 10));
                break;
            case 0x71:
                send(0x72, DeviceModel.SAVVY, false, (byte) savvySpeed, (byte) ((savvyUnmute ? 1 : 0) | (savvyOverride ? 2 : 0)), (byte) savvyUnits);
                break;
            case 0x75:
                savvySpeed = p[0] & 0xFF;
                savvyOverride = true;
                break;
            case 0x76:
                savvyUnmute = p[0] == 1;
                break;
            case 0xFA:
                byte[] all = new byte[96];
                for (int i = 0; i < 8; i++) System.arraycopy(headerSlots[i], 0, all, i * 12, 12);
                for (int chunk = 1; chunk <= 9; chunk++) {
                    byte[] payload = new byte[chunk < 9 ? 12 : 9];
                    payload[0] = (byte) (chunk << 4 | 9);
                    System.arraycopy(all, (chunk - 1) * 11, payload, 1, payload.length - 1);
                    send(0xFB, to, upgradeChannel, payload);
                }
                break;
            default:
                // Any id not listed above goes to upgrade. There, an unknown id, or one meant for
                // a unit other than the detector, gets no reply and changes nothing.
                upgrade(id, to, p, upgradeChannel);
        }
    }

    /** The firmware upgrade exchange; only the detector itself takes it. */
    private void upgrade(int id, DeviceModel to, byte[] p, boolean upgradeChannel) throws IOException {
        if (to != DeviceModel.VALENTINE_ONE) return;
        switch (id) {
            case 0x81:
                // This always reports an upgrade as available (1), whatever its state or the
                // payload.
                send(0x82, to, upgradeChannel, (byte) 1);
                break;
            case 0x83:
                // Bus control is granted at once by echoing the first payload byte back.
                send(0x84, to, upgradeChannel, p[0]);
                break;
            case 0x85:
                header = null;
                break;
            case 0x8C:
                boolean valid = p.length == 12 && p[0] == (byte) 0xFF && "VCFU".indexOf((char) p[1]) >= 0;
                header = valid ? p : null;
                image.reset();
                send(0x8D, to, upgradeChannel, (byte) (valid ? 0 : 2));
                break;
            case 0x88:
                int size = word(p, 1);
                if (header != null) {
                    if ((p[0] & 0x80) != 0) image.reset();
                    batchLeft = size;
                    batchBlocks = 0;
                    batchSum = 0;
                    blocksLeft = (size + 18) / 19;
                }
                send(0x89, to, upgradeChannel, (byte) (header == null ? 1 : 0));
                break;
            case 0x8A:
                boolean whole = blocksLeft == 0 && p[0] == (byte) batchBlocks && p[1] == batchSum;
                send(0x8B, to, upgradeChannel, (byte) (whole ? 0 : 1), (byte) 0);
                break;
            case 0x8E:
                byte[] data = image.toByteArray();
                String text = new String(p, StandardCharsets.US_ASCII);
                boolean complete = header != null && text.equals(new String(header, 1, 7, StandardCharsets.US_ASCII))
                        && data.length == ((header[8] & 0xFF) << 16 | word(header, 9)) && BluetoothSupport.checksum(data) == header[11];
                send(0x8F, to, upgradeChannel, (byte) (complete ? 0 : 1));
                if (!complete) break;
                int pair = "VCFU".indexOf(text.charAt(0));
                int active = headerSlots[pair][0] == (byte) 0xFF ? pair : pair + 4;
                headerSlots[active][0] = 0;
                headerSlots[active == pair ? pair + 4 : pair] = header;
                if (pair == 0) version = text;
                header = null;
                // It leaves the scan while it installs the image, then reboots.
                main.post(() -> advertise(false));
                present = false;
                // The install always takes REBOOT_MILLIS of real time, whatever the image size.
                // Until then the run loop keeps sending recorded packets on a link that is still
                // up, and reboot drops it.
                rebootAt = System.currentTimeMillis() + REBOOT_MILLIS;
                break;
        }
    }

    /** An image block: its item number, then up to 19 bytes of the batch. */
    private void takeBlock(byte[] block) {
        synchronized (image) {
            int n = Math.min(19, batchLeft);
            image.write(block, 1, n);
            for (int i = 1; i <= n; i++) batchSum += block[i];
            batchLeft -= n;
            batchBlocks++;
            blocksLeft--;
        }
    }

    /** Drops a link still up and advertises again with the new image. */
    private void reboot() {
        rebootAt = 0;
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) shadowOf(g).notifyDisconnection(ADDRESS);
        main.post(() -> advertise(true));
    }

    // ---- state helpers ----

    private boolean withinSections(int[] sweep) {
        if (sweep[0] == 0 && sweep[1] == 0) return true;
        for (int[] section : sweepSections) {
            if (section[0] <= sweep[0] && sweep[0] <= sweep[1] && sweep[1] <= section[1]) return true;
        }
        return false;
    }

    private static int word(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }

    private static byte[] factoryBytes() {
        byte[] bytes = new byte[6];
        Arrays.fill(bytes, (byte) 0xFF);
        return bytes;
    }

    private static List<int[]> factorySweeps() {
        List<int[]> list = new ArrayList<>(List.of(new int[] {33400, 36002}, new int[] {23910, 24250}));
        while (list.size() < SWEEP_SLOTS) list.add(new int[2]);
        return list;
    }

    /** A shipped image's header slot (its size and sum are not kept). */
    private static byte[] slot(boolean enabled, String version) {
        byte[] slot = new byte[12];
        slot[0] = (byte) (enabled ? 0xFF : 0);
        System.arraycopy(version.getBytes(StandardCharsets.US_ASCII), 0, slot, 1, 7);
        return slot;
    }

    private static BluetoothGattCharacteristic characteristic(java.util.UUID uuid, boolean notify) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_WRITE,
                notify ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notify) c.addDescriptor(new BluetoothGattDescriptor(GattConnection.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }
}
