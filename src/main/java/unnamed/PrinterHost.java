/*
 * Sends raw bytes to printers named by target strings with a "bt:", "ip:" or "usb:" prefix, and
 * checks that they are reachable; results are null on success, otherwise a short error string.
 * sendToTarget and probeTarget dispatch on the prefix while holding the static lock, because
 * Bluetooth keeps one cached static socket that connectBluetooth reuses across calls and that is
 * closed and cleared when a Bluetooth connect or write throws. TCP and USB open a connection per
 * call and close it before returning. The SNMP helpers nest wrapTlv around encodeOid output to
 * build a BER-encoded GetRequest, and querySnmpName scrapes text from the reply with
 * parseAsn1Strings. listDevices builds entries whose ids are the target suffixes.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import in.restora.restora_app.MainActivity;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ESC/POS printing host.
 *
 * Connects to printers over Bluetooth SPP, USB host and raw TCP (default
 * port 9100), checks that a target is reachable, queries a network
 * printer's name over SNMP and lists bonded Bluetooth and USB printers.
 */
public final class PrinterHost {

    /**
     * Service UUID for the first RFCOMM attempt in connectBluetooth; the reflection fallback does
     * not use it.
     */
    public static final UUID SERIAL_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Broadcast action carried by the permission PendingIntent that sendUsb builds; setPackage
     * limits the intent to this app's package.
     */
    private static final String USB_PERMISSION_ACTION =
            "in.restora.restora_app.USB_PRINT";

    /**
     * Held by probeTarget and sendToTarget, so probes and sends from different threads run one at
     * a time over the shared Bluetooth state below.
     */
    public static final Object lock = new Object();
    /**
     * The single cached Bluetooth link, shared by all instances and null when none is open;
     * connectBluetooth sets it and disconnectBluetooth clears it.
     */
    public static BluetoothSocket btSocket;
    /**
     * Address that btSocket is connected to; it is empty when no link is cached, so no real
     * address can match it.
     */
    public static String connectedAddress = "";

    public final Activity activity;
    public final MethodChannel delegate;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The activity is kept for listDevices, which uses it to reach the USB system service.
     */
    public PrinterHost(MainActivity activity, MethodChannel delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    // --- Bluetooth connection management -----------------------------------

    // Closes the cached Bluetooth link so the next call reconnects.
    public static void disconnectBluetooth() {
        // Close failures are swallowed and the fields are reset regardless, so a broken socket
        // never stays cached.
        try {
            if (btSocket != null) btSocket.close();
        } catch (Throwable ignored) {}
        btSocket = null;
        connectedAddress = "";
    }

    // Open Bluetooth SPP to the device, reusing the existing link when possible.
    // null = connected, otherwise an error code.
    public static String connectBluetooth(String address)
            throws IOException, IllegalAccessException,
                   NoSuchMethodException, InvocationTargetException {
        // A link is reused only when it is for the same address and still reports connected.
        // Otherwise the old link is dropped first, even if the adapter checks below then fail.
        if (btSocket != null && address.equals(connectedAddress)
                && btSocket.isConnected()) {
            return null; // reuse the already-open link
        }
        disconnectBluetooth();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return "no-bluetooth";
        if (!adapter.isEnabled()) return "bluetooth-off";
        // Discovery is cancelled before connecting, and a missing permission here is ignored
        // rather than failing the call.
        try { adapter.cancelDiscovery(); } catch (SecurityException ignored) {}
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
            socket.connect();
        } catch (Throwable first) {
            // The failed socket is closed before the fallback replaces it.
            try { if (socket != null) socket.close(); } catch (IOException ignored) {}
            // Fallback: RFCOMM on channel 1 via reflection.
            socket = (BluetoothSocket) device.getClass()
                    .getMethod("createRfcommSocket", int.class)
                    .invoke(device, 1);
            // If the fallback also throws, it is closed and the exception goes to the caller,
            // whose retry loop decides what to report, and nothing is cached.
            try {
                socket.connect();
            } catch (Throwable second) {
                try { socket.close(); } catch (IOException ignored) {}
                throw second;
            }
        }
        // The link is cached only after a connect has succeeded.
        btSocket = socket;
        connectedAddress = address;
        return null;
    }

    /**
     * Joins the arrays in argument order into a new array; with no arguments the result is empty.
     */
    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    // --- SNMP v1 probe --------------------------------------------------------
    // Encode SNMP OID sub-identifiers into ASN.1/BER bytes.
    public static byte[] encodeOid(int[] subids) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // The first two sub-ids share one byte as first*40+second, so 1.3 gives 43 (0x2B).
        content.write(subids[0] * 40 + subids[1]);
        for (int i = 2; i < subids.length; i++) {
            int s = subids[i];
            // Sub-ids of 128 or more take two base-128 bytes, and the high byte has bit 7 set: 200
            // becomes 0x81 0x48.
            if (s >= 128) content.write(0x80 | (s >> 7));
            content.write(s & 0x7F);
        }
        return wrapTlv(0x06, content.toByteArray());
    }

    // Collects OCTET STRING values from a BER-encoded SNMP response,
    // descending into sequences and PDUs.
    public static void parseAsn1Strings(byte[] d, int p, int end,
                                        ArrayList<String> out) {
        while (p + 2 <= end) {
            // Each element is tag, length and content; p moves from element to element until fewer
            // than two bytes remain before end.
            int tag = d[p] & 0xFF;
            int len = d[p + 1] & 0xFF;
            int hl = 2;
            // Long-form length: the low 7 bits count the length bytes that follow, read
            // big-endian. For 0x82 0x01 0x2C, n is 2, len is 300 and the header is 4 bytes.
            if ((d[p + 1] & 0x80) != 0) {
                int n = d[p + 1] & 0x7F;
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = (len << 8) | (d[p + 2 + i] & 0xFF);
                }
                hl = 2 + n;
            }
            int start = p + hl;
            // Content is clamped to end, so a truncated element is read only up to the limit; p
            // still moves by the declared length, which ends the loop once it passes end.
            int stop = Math.min(start + len, end);
            // Strings are added in order of appearance, and a decoding failure skips only that
            // string.
            if (tag == 0x04) {
                try {
                    out.add(new String(d, start, stop - start, "UTF-8"));
                } catch (Throwable ignored) {}
            } else if (tag == 0x30 || (tag >= 0xA0 && tag <= 0xA4)) {
                // Sequences and tags 0xA0 to 0xA4 add their content, scanned recursively, to the
                // same list; other tags such as integers and OIDs are stepped over.
                parseAsn1Strings(d, start, stop, out);
            }
            p = start + len;
        }
    }

    // Wrap BER content with a tag and definite length.
    public static byte[] wrapTlv(int tag, byte[] content) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        // Lengths under 128 use one byte. From 128 up, 0x81 comes first and then one length byte,
        // so 130 bytes of content get the header tag 0x81 0x82.
        if (content.length >= 128) o.write(0x81);
        o.write(content.length);
        o.write(content, 0, content.length);
        return o.toByteArray();
    }

    // Returns the first readable name a printer reports via SNMP on UDP/161,
    // or "" when SNMP is off / unreachable.
    public static String querySnmpName(String host) {
        DatagramSocket sock = null;
        try {
            // GetRequest, community "public", varbinds: device description
            // 1.3.6.1.2.1.25.3.2.1.3.1 and sysDescr 1.3.6.1.2.1.1.1.0.
            byte[] varbinds = wrapTlv(0x30, concat(
                    wrapTlv(0x30, concat(
                            encodeOid(new int[]{1, 3, 6, 1, 2, 1, 25, 3, 2, 1, 3, 1}),
                            new byte[]{0x05, 0x00})),
                    wrapTlv(0x30, concat(
                            encodeOid(new int[]{1, 3, 6, 1, 2, 1, 1, 1, 0}),
                            new byte[]{0x05, 0x00}))));
            byte[] pdu = wrapTlv(0xA0, concat(
                    new byte[]{0x02, 0x01, 0x07},   // request-id
                    new byte[]{0x02, 0x01, 0x00},   // error-status
                    new byte[]{0x02, 0x01, 0x00},   // error-index
                    varbinds));
            // Nesting is built from the inside out: the varbind list goes inside the PDU, and the
            // PDU follows the version and community inside the outer sequence.
            byte[] msg = wrapTlv(0x30, concat(
                    new byte[]{0x02, 0x01, 0x00},   // version v1
                    wrapTlv(0x04, "public".getBytes("US-ASCII")),
                    pdu));
            sock = new DatagramSocket();
            // Waits at most one second for the reply; a timeout, an unknown host or a malformed
            // reply all throw and end up as "".
            sock.setSoTimeout(1000);
            sock.send(new DatagramPacket(msg, msg.length,
                    InetAddress.getByName(host), 161));
            // One reply datagram of up to 1500 bytes is read; only the received length is parsed.
            byte[] buf = new byte[1500];
            DatagramPacket resp = new DatagramPacket(buf, buf.length);
            sock.receive(resp);
            ArrayList<String> out = new ArrayList<String>();
            parseAsn1Strings(buf, 0, resp.getLength(), out);
            // Index 0 is the community string; take the first later string
            // that contains a letter.
            for (int i = 1; i < out.size(); i++) {
                // Non-printable characters are stripped before the checks. "Office 1" followed by
                // a NUL byte becomes "Office 1" and is returned, "12345" is skipped for having no
                // letter, and a 60-character name is cut to its first 40.
                String candidate = out.get(i).replaceAll("[^\\x20-\\x7E]", "").trim();
                // An echoed community string is also skipped wherever it appears.
                if (candidate.isEmpty() || candidate.equals("public")) continue;
                if (!candidate.matches(".*[A-Za-z].*")) continue; // not a name
                if (candidate.length() > 40) {
                    candidate = candidate.substring(0, 40);
                }
                return candidate;
            }
            return "";
        } catch (Throwable t) {
            return "";
        } finally {
            try { if (sock != null) sock.close(); } catch (Throwable ignored) {}
        }
    }

    // Checks that the target printer is reachable.
    // Returns null on success, otherwise an error code.
    public static String probeTarget(Context context, String target) {
        // Holding lock keeps a probe from interleaving with a send on the shared Bluetooth link.
        synchronized (lock) {
            try {
                if (target.startsWith("bt:")) {
                    String address = target.substring(3);
                    // There are at most two attempts: a throw on attempt 0 drops the link and
                    // loops to reconnect, and a throw on attempt 1 returns its message. Connect
                    // error codes and permission errors return at once, without a retry.
                    for (int attempt = 0; ; attempt++) {
                        try {
                            // Send DLE EOT 1 (real-time status request) over the link.
                            String connectError = connectBluetooth(address);
                            if (connectError != null) return connectError;
                            OutputStream ob = btSocket.getOutputStream();
                            ob.write(new byte[]{0x10, 0x04, 0x01});
                            ob.flush();
                            break;
                        } catch (SecurityException se) {
                            disconnectBluetooth();
                            return "bluetooth-permission";
                        } catch (Throwable e) {
                            disconnectBluetooth();
                            if (attempt == 1) return "bluetooth: " + e.getMessage();
                        }
                    }
                    // Give the printer a moment, then discard any status
                    // bytes it sent back.
                    try {
                        // On success the link stays cached for later sends. The 80 ms wait lets a
                        // reply arrive, and skipping what is available keeps those status bytes
                        // from lingering in the cached stream.
                        Thread.sleep(80);
                        InputStream in = btSocket.getInputStream();
                        int n = in.available();
                        if (n > 0) in.skip(n);
                    } catch (Throwable ignored) {}
                    return null;
                }
                if (target.startsWith("ip:")) {
                    String host = target.substring(3);
                    // After the prefix the target is host or host:port, split at the last colon.
                    // "ip:host:9101" gives port 9101, "ip:host" keeps 9100, and a non-numeric port
                    // keeps 9100 but still drops the suffix.
                    int port = 9100;
                    int c = host.lastIndexOf(':');
                    if (c > 0) {
                        try { port = Integer.parseInt(host.substring(c + 1)); }
                        catch (Throwable ignored) {}
                        host = host.substring(0, c);
                    }
                    Socket s = new Socket();
                    try {
                        // This only checks that a TCP connect succeeds within 2000 ms; nothing is
                        // written, and finally closes the socket.
                        s.connect(new InetSocketAddress(host, port), 2000);
                        return null;
                    } catch (Throwable e) {
                        return "wifi: " + e.getMessage();
                    } finally {
                        try { s.close(); } catch (Throwable ignored) {}
                    }
                }
                if (target.startsWith("usb:")) {
                    UsbManager um = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    // Presence in the device list is enough here; permission is not checked, so
                    // sendUsb may still answer usb-permission.
                    if (um != null && um.getDeviceList().get(target.substring(4)) != null) {
                        return null;
                    }
                    return "usb-not-found";
                }
                // Any other prefix gives "target"; an unexpected throwable returns its message, or
                // "null" when it has none.
                return "target";
            } catch (Throwable t) {
                return String.valueOf(t.getMessage());
            }
        }
    }

    // --- Transports -----------------------------------------------------------

    // Send bytes to a Bluetooth printer in 2048-byte chunks.
    public static String sendBluetooth(String address, byte[] data) {
        // Uses the same two-attempt rule as the Bluetooth probe: connect error codes and
        // permission errors are not retried.
        for (int attempt = 0; ; attempt++) {
            try {
                String connectError = connectBluetooth(address);
                if (connectError != null) return connectError;
                OutputStream out = btSocket.getOutputStream();
                // 5000 bytes go out as 2048, 2048 and 904, each flushed. Because the total exceeds
                // 4096, a 25 ms pause follows every chunk, the last included.
                for (int i = 0; i < data.length; i += 2048) {
                    int len = Math.min(2048, data.length - i);
                    out.write(data, i, len);
                    out.flush();
                    if (data.length > 4096) Thread.sleep(25);
                }
                return null;
            } catch (SecurityException se) {
                disconnectBluetooth();
                return "bluetooth-permission";
            } catch (Throwable e) {
                disconnectBluetooth();
                // one retry after a fresh connection, then report the error
                if (attempt == 1) {
                    return "bluetooth: " + e.getMessage();
                }
            }
        }
    }

    // Open a raw TCP socket to IP:9100-style printers and write bytes.
    public static String sendWifi(String target, byte[] data) {
        // The target arrives without its prefix; the port is parsed the same way as in
        // probeTarget's ip branch.
        String host = target;
        int port = 9100;
        int c = host.lastIndexOf(':');
        if (c > 0) {
            try { port = Integer.parseInt(host.substring(c + 1)); } catch (Throwable ignored) {}
            host = host.substring(0, c);
        }
        Socket s = new Socket();
        try {
            // The connect timeout is 4000 ms; the 8000 ms socket timeout applies to reads.
            s.connect(new InetSocketAddress(host, port), 4000);
            s.setSoTimeout(8000);
            OutputStream out = s.getOutputStream();
            out.write(data);
            out.flush();
            // short pause before the socket is closed
            Thread.sleep(150);
            return null;
        } catch (Throwable e) {
            return "wifi: " + e.getMessage();
        } finally {
            try { s.close(); } catch (Throwable ignored) {}
        }
    }

    // Request permission if needed, find a bulk OUT endpoint and write the data.
    public static String sendUsb(Context context, String deviceName, byte[] data) {
        UsbManager um = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (um == null) return "usb";
        UsbDevice device = um.getDeviceList().get(deviceName);
        if (device == null) return "usb-not-found";
        // Without permission, the system request is made and the call returns usb-permission at
        // once. Nothing is sent, so the data must be sent again after access is granted.
        if (!um.hasPermission(device)) {
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    new Intent(USB_PERMISSION_ACTION).setPackage(context.getPackageName()), flags);
            um.requestPermission(device, pi);
            return "usb-permission";
        }
        UsbInterface iface = null;
        UsbEndpoint out = null;
        // The first bulk OUT endpoint in interface order is used, and iface is its interface; the
        // outer loop stops as soon as one is found.
        for (int i = 0; i < device.getInterfaceCount() && out == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint ep = candidate.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    iface = candidate;
                    out = ep;
                    break;
                }
            }
        }
        if (out == null) return "usb-endpoint";
        UsbDeviceConnection conn = um.openDevice(device);
        if (conn == null) return "usb-open";
        try {
            // Passing true forces the claim, detaching a kernel driver bound to the interface if
            // needed.
            conn.claimInterface(iface, true);
            // Data goes out in copied chunks of up to 16384 bytes, each with a 5000 ms timeout, so
            // 40000 bytes go as 16384, 16384 and 7232. A negative result returns usb-write at
            // once, after the earlier chunks have already gone out.
            for (int i = 0; i < data.length; i += 16384) {
                int len = Math.min(16384, data.length - i);
                byte[] chunk = new byte[len];
                System.arraycopy(data, i, chunk, 0, len);
                int written = conn.bulkTransfer(out, chunk, len, 5000);
                if (written < 0) return "usb-write";
            }
            return null;
        } finally {
            // finally also runs on the usb-write return, so every path past a successful
            // openDevice releases the interface and closes the connection.
            try { conn.releaseInterface(iface); } catch (Throwable ignored) {}
            conn.close();
        }
    }

    // --- Dispatch ---------------------------------------------------------------

    // Sends data to a "bt:", "ip:" or "usb:" target; null on success, otherwise an error code.
    public static String sendToTarget(Context context, String target, byte[] data) {
        // The prefix picks the transport and is stripped before the call: "usb:" is four
        // characters, the other two are three.
        synchronized (lock) {
            if (target.startsWith("bt:")) return sendBluetooth(target.substring(3), data);
            if (target.startsWith("ip:")) return sendWifi(target.substring(3), data);
            if (target.startsWith("usb:")) return sendUsb(context, target.substring(4), data);
            return "target";
        }
    }

    // --- Discovery ---------------------------------------------------------------

    // Collect bonded Bluetooth printers and USB devices with a bulk OUT endpoint.
    public final ArrayList<HashMap<String, String>> listDevices() {
        // Each map has the keys type, id and name, with Bluetooth entries first. Each id is what
        // sendToTarget expects after the bt: or usb: prefix.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        // Each transport has its own catch, so an error in one section keeps whatever the other
        // finds.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    HashMap<String, String> p = new HashMap<String, String>();
                    p.put("type", "bt");
                    p.put("id", device.getAddress());
                    String name = null;
                    // Reading the name can need a permission; when it is refused or the name is
                    // null, the address is shown as the name.
                    try { name = device.getName(); } catch (SecurityException ignored) {}
                    p.put("name", name == null ? device.getAddress() : name);
                    list.add(p);
                }
            }
        } catch (Throwable ignored) {}
        try {
            UsbManager um = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            if (um != null) {
                for (UsbDevice device : um.getDeviceList().values()) {
                    boolean printer = false;
                    // Uses the same bulk OUT test as sendUsb, so only devices that sendUsb could
                    // write to are listed.
                    for (int i = 0; i < device.getInterfaceCount() && !printer; i++) {
                        UsbInterface iface = device.getInterface(i);
                        for (int j = 0; j < iface.getEndpointCount(); j++) {
                            UsbEndpoint ep = iface.getEndpoint(j);
                            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                                    && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                printer = true;
                                break;
                            }
                        }
                    }
                    if (!printer) continue;
                    HashMap<String, String> p = new HashMap<String, String>();
                    p.put("type", "usb");
                    p.put("id", device.getDeviceName());
                    String pn = device.getProductName();
                    // The product name can be null, and a generic label is used then.
                    p.put("name", pn == null ? "USB printer" : pn);
                    list.add(p);
                }
            }
        } catch (Throwable ignored) {}
        return list;
    }
}
