/*
 * Exercises PrinterHost's static send, probe and SNMP name lookup, and its device listing, against
 * Robolectric's Bluetooth and USB shadows and real loopback sockets. A custom shadow captures
 * every USB bulk write into static buffers, and setUp resets those buffers and the Bluetooth state
 * before each test. Outcomes are the strings the methods return: null for success, or codes such
 * as "usb-permission", "target", "bluetooth-off" and "no-bluetooth", or the "wifi: " prefix for
 * network failures.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import in.restora.restora_app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterHostTest.RecordingUsbConnection.class)
public class PrinterHostTest {
    private static final String BT_ADDRESS = "00:11:22:33:44:55";
    /**
     * Static, because the shadow class has no link to the test instance; setUp clears both
     * records.
     */
    private static final ByteArrayOutputStream usbBytes = new ByteArrayOutputStream();
    private static final List<Integer> usbChunks = new ArrayList<>();

    // Records every bulk transfer, as a printer would take it.
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Records the length passed, not the buffer size, so chunk sizes can be asserted;
            // returning length reports a full transfer.
            usbChunks.add(length);
            usbBytes.write(buffer, 0, length);
            return length;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // Run first so each test starts from the same Bluetooth state, since btSocket is a static
        // field of PrinterHost.
        PrinterHost.disconnectBluetooth();
        usbBytes.reset();
        usbChunks.clear();
        // Permission granted and the adapter on; the off case turns the adapter off itself.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
    }

    private UsbDevice addUsbDevice(String name, int endpointAddress, boolean permission) {
        UsbInterface iface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // Bit 7 of a USB endpoint address marks IN, so 0x01 gives an OUT endpoint and 0x81 an IN
        // one; type 2 is bulk.
        iface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(endpointAddress, 2, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "default", 0, 50);
        config.setInterfaces(new UsbInterface[]{iface});
        // The product-name field is what listDevices later shows as the device name.
        UsbDevice device = new UsbDevice.Builder(name, 0x04b8, 0x0202, 0, 0, 0, "Epson", "TM-T82",
                "1.0", new UsbConfiguration[]{config}, "S1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The flag sets whether UsbManager reports permission for this device.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int n = 0;
        while (n < length) n += in.read(bytes, n, length - n);
        return bytes;
    }

    @Test
    public void printsOverBluetooth() throws Exception {
        byte[] receipt = {0x1B, 0x40, 'K', 'O', 'T', 0x0A};
        assertEquals(null, PrinterHost.sendToTarget(app, "bt:" + BT_ADDRESS, receipt));
        // getOutputStreamSink exposes what was written to the shadow socket, so the receipt can be
        // read back.
        assertArrayEquals(receipt,
                read(shadowOf(PrinterHost.btSocket).getOutputStreamSink(), receipt.length));
    }

    @Test
    public void printsOverUsbInChunksOf16384() {
        addUsbDevice("/dev/bus/usb/001/002", 0x01, true);
        byte[] receipt = new byte[40000];
        for (int i = 0; i < receipt.length; i++) receipt[i] = (byte) i;
        assertEquals(null, PrinterHost.sendToTarget(app, "usb:/dev/bus/usb/001/002", receipt));
        // 40000 = 16384 + 16384 + 7232, so the last chunk carries the remainder.
        assertEquals(List.of(16384, 16384, 7232), usbChunks);
        assertArrayEquals(receipt, usbBytes.toByteArray());
    }

    @Test
    public void usbWithoutPermissionAsksAndSendsNothing() {
        addUsbDevice("/dev/bus/usb/001/003", 0x01, false);
        // Without permission the result is "usb-permission" and no bulk transfer takes place.
        assertEquals("usb-permission",
                PrinterHost.sendToTarget(app, "usb:/dev/bus/usb/001/003", new byte[]{1, 2, 3}));
        assertEquals(List.of(), usbChunks);
    }

    @Test
    public void probeOfAClosedPortIsAWifiError() throws Exception {
        int port;
        // Binding and then closing leaves a port with no listener, so the connect is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        // Only the "wifi: " prefix is fixed; the rest comes from the failure's text.
        assertTrue(PrinterHost.probeTarget(app, "ip:127.0.0.1:" + port).startsWith("wifi: "));
    }

    @Test
    public void unknownPrefixIsATargetError() {
        // An unknown prefix gives "target" for both send and probe.
        assertEquals("target", PrinterHost.sendToTarget(app, "lpt:1", new byte[]{1}));
        assertEquals("target", PrinterHost.probeTarget(app, "lpt:1"));
    }

    @Test
    public void aNonNumericPortKeeps9100() throws Exception {
        try (ServerSocket printer = new ServerSocket()) {
            // The port text "abc" is not a number, so the send must fall back to 9100; this needs
            // port 9100 free on the loopback address.
            printer.bind(new InetSocketAddress("127.0.0.1", 9100));
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket s = printer.accept()) {
                    return s.getInputStream().readAllBytes();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            assertEquals(null, PrinterHost.sendToTarget(app, "ip:127.0.0.1:abc", new byte[]{7}));
            assertArrayEquals(new byte[]{7}, received.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void listsBondedBluetoothAndUsbPrinters() {
        BluetoothDevice bonded = ShadowBluetoothDevice.newInstance(BT_ADDRESS);
        shadowOf(bonded).setName("Counter BT");
        shadowOf(adapter).setBondedDevices(Set.of(bonded));
        addUsbDevice("/dev/bus/usb/001/004", 0x01, true);
        addUsbDevice("/dev/bus/usb/001/005", 0x81, true); // bulk IN only: not a printer
        // Built with a real activity and no channel, since listing only reads the adapter and
        // UsbManager.
        PrinterHost host = new PrinterHost(Robolectric.buildActivity(MainActivity.class).get(), null);
        // Bonded Bluetooth devices come first, then USB; the IN-only device is absent.
        assertEquals(List.of(
                Map.of("type", "bt", "id", BT_ADDRESS, "name", "Counter BT"),
                Map.of("type", "usb", "id", "/dev/bus/usb/001/004", "name", "TM-T82")),
                host.listDevices());
    }

    @Test
    public void bluetoothRetriesOnceOnAFreshLink() throws Exception {
        // The first send opens the link; its output stream is then swapped for one that fails on
        // every write.
        assertEquals(null, PrinterHost.sendToTarget(app, "bt:" + BT_ADDRESS, new byte[]{1}));
        int[] writes = {0};
        shadowOf(PrinterHost.btSocket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                writes[0]++;
                throw new IOException("broken pipe");
            }
        });
        assertEquals(null, PrinterHost.sendToTarget(app, "bt:" + BT_ADDRESS, new byte[]{2}));
        // Exactly one write hits the broken stream; the second send still returns null, so the
        // byte went out another way.
        assertEquals(1, writes[0]);
        // btSocket now refers to a new socket, and the retried byte arrives there.
        assertArrayEquals(new byte[]{2}, read(shadowOf(PrinterHost.btSocket).getOutputStreamSink(), 1));
    }

    @Test
    public void aFailedBluetoothConnectIsClosed() throws Exception {
        // The first RFCOMM connect fails partway: the wait for the link is interrupted.
        BluetoothSocket first = adapter.getRemoteDevice(BT_ADDRESS)
                .createRfcommSocketToServiceRecord(PrinterHost.SERIAL_UUID);
        // blockConnect makes connect wait; the interrupt set next ends that wait at once with a
        // failure, which connectBluetooth must surface as a RuntimeException.
        shadowOf(first).blockConnect();
        Thread.currentThread().interrupt();
        try {
            assertThrows(RuntimeException.class, () -> PrinterHost.connectBluetooth(BT_ADDRESS));
        } finally {
            // Clears the interrupt flag so later code on this thread is not disturbed.
            Thread.interrupted();
        }
        // The failed socket must end up not connected.
        assertFalse(first.isConnected());
    }

    @Test
    public void bluetoothOffAndMissingAreReportedWithoutRetry() {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, send and probe both give "bluetooth-off".
        assertEquals("bluetooth-off", PrinterHost.sendToTarget(app, "bt:" + BT_ADDRESS, new byte[]{1}));
        assertEquals("bluetooth-off", PrinterHost.probeTarget(app, "bt:" + BT_ADDRESS));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With no Bluetooth support at all, the code is "no-bluetooth" instead.
        assertEquals("no-bluetooth", PrinterHost.sendToTarget(app, "bt:" + BT_ADDRESS, new byte[]{1}));
    }

    @Test
    public void snmpNameIsEmptyForAnEmptyOrGarbledReply() throws Exception {
        // Two replies: an empty datagram, and a SEQUENCE whose length byte 0x7F claims 127 bytes
        // while only 3 follow; both must yield "" rather than throw.
        for (byte[] reply : new byte[][]{{}, {0x30, 0x7F, 0x04, 0x02, 'x'}}) {
            // A fresh socket for each reply, each answering one request.
            try (DatagramSocket snmp = new DatagramSocket(new InetSocketAddress("127.0.0.9", 161))) {
                CompletableFuture.runAsync(() -> {
                    try {
                        DatagramPacket request = new DatagramPacket(new byte[1500], 1500);
                        snmp.receive(request);
                        snmp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
                assertEquals("", PrinterHost.querySnmpName("127.0.0.9"));
            }
        }
    }
}
