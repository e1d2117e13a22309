/*
 * Exercises the Demo, LE and SPP links that Link.create builds, using Robolectric shadows. The
 * listener appends every status, packet and batch to events in arrival order. frame builds
 * checksummed packets, and hex turns them into demo-script lines. await polls while running the
 * main looper, because replies and timeouts arrive as main-looper tasks. LE tests reach the GATT
 * object through LinkConnection.options to inject notifications and to read what the link wrote.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.bluetooth.BluetoothSupport;
import app.bluetooth.ConnectionType;
import app.callbacks.ConnectionListener;
import app.demo.GattConnection;
import app.demo.SimpleConnection;
import app.message.DeviceMessage;
import app.radar.model.ActiveAlert;
import app.radar.model.SweepDefinition;
import app.status.DeviceStatus;
import device.DeviceModel;
import protocol.command.HelloCommand;
import protocol.command.RequestBlockCommand;
import protocol.request.AvailabilityRequest;
import protocol.request.ControlRequest;
import esp.upgrade.ESPUpgradeListener;

/** The links Link.create builds, each exchanging packets over its transport. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so events always starts empty and index 0
     * is the first thing the link delivered in that test.
     */
    private final List<Object> events = new ArrayList<>();
    private final ConnectionListener listener = new ConnectionListener() {
        @Override public void onStatus(DeviceStatus status) { events.add(status); }
        @Override public void onPacket(DeviceMessage packet) { events.add(packet); }
        @Override public void onBatch(List packets) { events.add(packets); }
    };

    /** A checksummed frame from the given device code to the connection module. */
    static byte[] frame(int source, int id, byte... payload) {
        // The frame holds five header bytes, the payload, a checksum byte and a trailing byte. A
        // 2-byte payload makes a 9-byte frame, and its length byte stores 3 because the length
        // counts the checksum too.
        byte[] f = new byte[payload.length + 7];
        f[0] = (byte) 0xAA;
        f[1] = (byte) 0xD6;
        f[2] = (byte) (0xE0 | source);
        f[3] = (byte) id;
        f[4] = (byte) (payload.length + 1);
        System.arraycopy(payload, 0, f, 5, payload.length);
        int sum = 0;
        // The checksum sums every byte before it, header included. Bytes are signed, but casting
        // the total to byte keeps the low eight bits, which equal those of the unsigned sum.
        for (int i = 0; i < f.length - 2; i++) sum += f[i];
        f[f.length - 2] = (byte) sum;
        f[f.length - 1] = (byte) 0xAB;
        return f;
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // Produces uppercase two-digit hex separated by spaces, ending in a newline so each frame
        // is one script line; {0x0A, (byte) 0xFF} gives "0A FF".
        for (byte b : bytes) s.append(s.length() == 0 ? "" : " ").append(String.format("%02X", b));
        return s.append('\n').toString();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 300 rounds of 10 ms, about three seconds, idling the main looper each round
        // so posted callbacks run; the final assert fails if the condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private BluetoothDevice device(String address) {
        return BluetoothSupport.getAdapter(context).getRemoteDevice(address);
    }

    @Test
    public void demoPlaysItsScriptIntoTheListeners() throws Exception {
        // The later waits are sized against the last argument: more than 1000 ms here, and 150 ms
        // for the LE link created with 100.
        Link link = Link.create(context, listener, ConnectionType.Demo, 1000);
        List<String> names = new ArrayList<>();
        List<String> states = new ArrayList<>();
        link.setConfigListener(names::add);
        // The script holds a comment line, then a name line whose text inside the tag reaches the
        // config listener as "Ready", then one hex line per frame.
        String script = "// a short drive\n<s:Ready>\n"
                + hex(frame(0xA, 0x31, (byte) 0x3F, (byte) 0x3F, (byte) 0, (byte) 0, (byte) 0x01, (byte) 0x01))
                + hex(frame(0xA, 0x43, (byte) 0x11, (byte) 0x5E, (byte) 0x56, (byte) 3, (byte) 1, (byte) 0x02, (byte) 0))
                + hex(frame(0xA, 0x02, "V4.1037".getBytes()))
                + hex(frame(0xA, 0x20, (byte) 1))
                + hex(frame(0xA, 0x17, new SweepDefinition(1, false, 34000, 34200).toBytes()))
                + hex(frame(0xA, 0x17, new SweepDefinition(0, false, 33400, 33900).toBytes()));
        link.setDemoFile(script);
        assertTrue(link.startDemo(script, (state, demo) -> states.add(state + (demo ? " demo" : ""))));

        // Playback runs asynchronously, so this waits until both the status and the alert batch
        // are in events and a name has been reported.
        await(() -> events.size() >= 2 && !names.isEmpty());
        assertEquals(Arrays.asList("Connecting demo", "Connected demo"), states);
        assertEquals("Ready", names.get(0));
        assertTrue(((DeviceStatus) events.get(0)).isRunning());
        assertEquals(24150, ((ActiveAlert) ((List) events.get(1)).get(0)).getFrequency());

        // Once played, the version reply answers the request from the recording.
        app.demo.DemoConnection demo = (app.demo.DemoConnection) ((LinkConnection) link).options;
        await(() -> demo.sixEntries.size() == 2);
        String[] version = new String[1];
        link.readVersion(DeviceModel.VALENTINE_ONE, (v, error) -> version[0] = v);
        assertEquals("V4.1037", version[0]);
        // The highest index, then the definitions in index order; the demo still queues the
        // request for the missing four, and its timeout must not reach the callback again.
        List<Object> sweeps = new ArrayList<>();
        link.querySweepDefinitions((list, error) -> sweeps.add(list != null ? list : error));
        // There is one callback with the whole list; 33400 is the index-0 definition even though
        // it came last in the script.
        assertEquals(1, sweeps.size());
        assertEquals(33400, ((List<SweepDefinition>) sweeps.get(0)).get(0).getLowerFreq());
        // Sleeps past the 1000 ms interval and runs the looper 1200 ms ahead so any queued timeout
        // fires. The count staying at 1 shows the timeout did not call back again.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, sweeps.size());

        link.disconnect();
        ShadowLooper.idleMainLooper();
        assertEquals("Disconnected demo", states.get(states.size() - 1));
    }

    /** An LE link connected to a module that offers its service with a notify and a write characteristic. */
    private Link connectLe(List<String> states, BluetoothGattCharacteristic in) {
        BluetoothDevice device = device("00:11:22:33:44:55");
        Link link = Link.create(context, listener, ConnectionType.LE, 100);
        assertTrue(link.connect(device, ConnectionType.LE, (state, demo) -> states.add(state.name())));
        // The shadow device records the GATT object the link opened, and the test plays the module
        // through that object's shadow.
        ShadowBluetoothGatt module = shadowOf(shadowOf(device).getBluetoothGatts().get(0));
        BluetoothGattService service = new BluetoothGattService(BluetoothSupport.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The client configuration descriptor is added because enabling notifications on a
        // characteristic means writing that descriptor.
        in.addDescriptor(new BluetoothGattDescriptor(GattConnection.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(in);
        service.addCharacteristic(new BluetoothGattCharacteristic(GattConnection.OUT_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service is registered before notifyConnection, so it is already discoverable when
        // the link reacts to the connection.
        module.addDiscoverableService(service);
        module.notifyConnection(device.getAddress());
        ShadowLooper.idleMainLooper();
        return link;
    }

    private static BluetoothGattCharacteristic notifying() {
        return new BluetoothGattCharacteristic(GattConnection.IN_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    }

    private static void notify(Link link, BluetoothGattCharacteristic in, byte[] value) {
        BluetoothGatt gatt = ((GattConnection) ((LinkConnection) link).options).bluetoothGatt;
        in.setValue(value);
        // Calls the link's GATT callback directly, as a module notification would, with the new
        // value already set on the characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, in);
    }

    private static byte[] written(Link link) {
        // Only the most recent write is visible, so each check must come right after the request
        // it checks.
        return shadowOf(((GattConnection) ((LinkConnection) link).options).bluetoothGatt).getLatestWrittenBytes();
    }

    @Test
    public void leLinkWritesRequestsAndDecodesNotifiedReplies() throws Exception {
        List<String> states = new ArrayList<>();
        BluetoothGattCharacteristic in = notifying();
        Link link = connectLe(states, in);
        assertEquals(Arrays.asList("Connecting", "Connected"), states);

        String[] version = new String[1];
        link.readVersion(DeviceModel.VALENTINE_ONE, (v, error) -> version[0] = v);
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new HelloCommand(DeviceModel.VALENTINE_ONE, DeviceModel.VALENTINE_ONE).getBytes(), written(link));

        // The reply arrives in two notifications; a packet no request waits for goes to the listener.
        byte[] reply = frame(0xA, 0x02, "V4.1037".getBytes());
        // The reply is split after its sixth byte, so the link must join the two notifications
        // into one frame. The third frame, with id 0x63, answers no pending request.
        for (byte[] part : new byte[][] {Arrays.copyOf(reply, 6), Arrays.copyOfRange(reply, 6, reply.length),
                frame(0xA, 0x63, (byte) 12, (byte) 6)}) {
            notify(link, in, part);
        }
        ShadowLooper.idleMainLooper();
        assertEquals("V4.1037", version[0]);
        // The unsolicited packet is the first event, so nothing else reached the listener after
        // connecting.
        assertEquals(0x63, ((DeviceMessage) events.get(0)).getId());

        // A request nothing answers times out.
        String[] error = new String[1];
        link.querySavvyStatus((state, e) -> error[0] = e);
        ShadowLooper.idleMainLooper();
        // The 150 ms sleep passes the 100 ms interval this link was created with, and idling 200
        // ms ahead lets the timeout run.
        Thread.sleep(150);
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("Request timed out", error[0]);

        // Closing the link ends the requests still waiting.
        link.querySavvyStatus((state, e) -> error[0] = e);
        ShadowLooper.idleMainLooper();
        link.disconnect();
        ShadowLooper.idleMainLooper();
        assertEquals("Disconnected", error[0]);
        assertEquals("Disconnected", states.get(states.size() - 1));
    }

    @Test
    public void leLinkTakesBusControlForAnUpgrade() {
        BluetoothGattCharacteristic in = notifying();
        Link link = connectLe(new ArrayList<>(), in);
        List<String> upgrade = new ArrayList<>();
        // Here the link reports gaining bus control through onCancel, so the test records it under
        // that name; onError would record any failure.
        link.setListener(new ESPUpgradeListener() {
            @Override public void getDeviceCount() { }
            @Override public void onChunkSent(int index) { }
            @Override public void onError(int reason) { upgrade.add("error " + reason); }
            @Override public void onProgress(float progress) { }
            @Override public void onComplete() { }
            @Override public void onReboot() { }
            @Override public void onCancel() { upgrade.add("bus control"); }
            @Override public void onFlagsChanged(byte sum) { }
        });
        link.takeBusControl(DeviceModel.VALENTINE_ONE);
        ShadowLooper.idleMainLooper();
        // Taking control starts with an availability request, and the link reports busy from then
        // on.
        assertArrayEquals(new AvailabilityRequest(DeviceModel.VALENTINE_ONE, DeviceModel.VALENTINE_ONE).getBytes(), written(link));
        assertTrue(link.isBusy());

        notify(link, in, frame(0xA, 0x82, (byte) 0x01));
        // After the availability reply, the control request carrying the model byte is written
        // within 100 ms of looper time.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertArrayEquals(new ControlRequest(DeviceModel.VALENTINE_ONE, DeviceModel.VALENTINE_ONE,
                new byte[] {DeviceModel.VALENTINE_ONE.toByte()}).getBytes(), written(link));
        // The final reply carries the model byte, and the listener hears one cancel and no error.
        notify(link, in, frame(0xA, 0x84, DeviceModel.VALENTINE_ONE.toByte()));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("bus control"), upgrade);
    }

    @Test
    public void classicLinkExchangesPacketsOverTheSocket() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:66");
        // The socket's streams stand in for the module: what the link sends is read from written,
        // and bytes written to toLink are delivered to the link.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SimpleConnection.SPP_UUID);
        ShadowBluetoothSocket module = shadowOf(socket);
        InputStream written = module.getOutputStreamSink();
        OutputStream toLink = module.getInputStreamFeeder();
        Link link = Link.create(context, listener, ConnectionType.SPP, 1000);
        assertTrue(link.connect(device, ConnectionType.SPP, (state, demo) -> { }));
        // The SPP connect completes asynchronously, so the test polls isConnected.
        await(link::isConnected);

        String[] voltage = new String[1];
        link.requestBatteryVoltage((v, error) -> voltage[0] = v);
        ShadowLooper.idleMainLooper();
        byte[] request = new RequestBlockCommand(DeviceModel.VALENTINE_ONE).getBytes();
        byte[] sent = new byte[request.length];
        assertEquals(request.length, written.read(sent));
        assertArrayEquals(request, sent);

        toLink.write(frame(0xA, 0x63, (byte) 12, (byte) 6));
        toLink.flush();
        // The reply is read on the link's side asynchronously, so the callback is polled; payload
        // bytes 12 and 6 come back as "12.6".
        await(() -> voltage[0] != null);
        assertEquals("12.6", voltage[0]);
        link.disconnect();
    }
}
