/*
 * The start, and the README's example: starts MainActivity under Robolectric, plays the Dart side
 * over the stand-in channels and prints each reply.
 */
package in.restora.restora_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import unnamed.PrinterHost;
import unnamed.SpeechRecognitionHelperTest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built and set up for each test instance, so each test gets a fresh engine with both handlers
     * registered; its messenger plays the Dart end.
     */
    private final BinaryMessenger dart = Robolectric.buildActivity(MainActivity.class).setup().get()
            .getFlutterEngine().getDartExecutor().getBinaryMessenger();

    // Sends a call as the Dart side and runs the main looper until the app replies.
    private Object call(String channel, String method, Object arguments) throws Exception {
        // Errors complete with their code and notImplemented with the string "notImplemented", so
        // one future carries every kind of outcome and tests compare it directly.
        CompletableFuture<Object> reply = new CompletableFuture<>();
        dart.send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) { reply.complete(result); }
            public void error(String code, String message, Object details) { reply.complete(code); }
            public void notImplemented() { reply.complete("notImplemented"); }
        });
        // Print, probe and scan replies are posted to the main looper from other threads, so the
        // looper is idled repeatedly; 1000 rounds of 20 ms allow about 20 seconds before the get
        // below gives up.
        for (int i = 0; i < 1000 && !reply.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Throws a TimeoutException if no reply came within the loop and this extra second.
        Object result = reply.get(1, TimeUnit.SECONDS);
        System.out.println(channel + " " + method + " -> " + result);
        return result;
    }

    @Test
    public void startsAndAnswersTheDartSide() throws Exception {
        assertEquals("in.restora.restora_app", RuntimeEnvironment.getApplication().getPackageName());
        // With no bonded Bluetooth device and no USB device, the list is empty.
        assertEquals(new ArrayList<>(), call(MainActivity.PRINTER_CHANNEL, "listDevices", null));

        // Port 0 lets the system pick a free loopback port, which is put into the "ip:host:port"
        // target.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String target = "ip:127.0.0.1:" + printer.getLocalPort();
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                // Two accepts in call order: the first connection comes from probe and is only
                // closed; the second comes from print, and its bytes are read.
                try (Socket s = printer.accept(); Socket t = printer.accept();
                     InputStream in = t.getInputStream()) {
                    // readAllBytes returns only once the sending side closes, so the check below
                    // also needs the print path to end its connection within five seconds.
                    return in.readAllBytes();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertEquals(Map.of("ok", true, "msg", ""),
                    call(MainActivity.PRINTER_CHANNEL, "probe", Map.of("target", target)));
            // A short receipt with the text "Table 4" among control bytes; it must arrive
            // unchanged.
            byte[] receipt = {0x1B, 0x40, 'T', 'a', 'b', 'l', 'e', ' ', '4', 0x0A, 0x1D, 0x56, 0x00};
            assertEquals(Map.of("ok", true, "msg", ""), call(MainActivity.PRINTER_CHANNEL, "print",
                    Map.of("target", target, "bytes", receipt)));
            assertTrue(Arrays.equals(receipt, received.get(5, TimeUnit.SECONDS)));
        }

        List<Object> events = new ArrayList<>();
        // Registers the Dart end of the speech channel, so each state report the helper sends is
        // kept as "method arguments".
        dart.listen(MainActivity.SPEECH_CHANNEL, (c, r) -> events.add(c.method + " " + c.arguments));
        // Without a resolvable recognition service, start would report "state unavailable"
        // instead.
        SpeechRecognitionHelperTest.installRecognizer();
        assertEquals(null, call(MainActivity.SPEECH_CHANNEL, "start", Map.of("lang", "hi-IN")));
        // Firing onReadyForSpeech makes the helper send the call "state" with the argument
        // "listening".
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(null);
        System.out.println("speech events: " + events);
        assertEquals(List.of("state listening"), events);

        // Unknown printer methods fall through to notImplemented.
        assertEquals("notImplemented", call(MainActivity.PRINTER_CHANNEL, "cut", null));
    }

    @Test
    public void scanFindsThePrinterOnTheNamespacesSubnet() throws Exception {
        try (ServerSocket printer = new ServerSocket();
             DatagramSocket snmp = new DatagramSocket(new InetSocketAddress("127.0.0.7", 161))) {
            printer.bind(new InetSocketAddress("127.0.0.7", 9100));
            CompletableFuture.runAsync(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[1500], 1500);
                    // Waits for one request of any content and answers it once.
                    snmp.receive(request);
                    // Nested TLVs shaped like an SNMP reply: version 0, community "public", then a
                    // 0xA2 PDU with three integers and one varbind that pairs the OID with the
                    // name "Kitchen TM-T20\0".
                    byte[] reply = PrinterHost.wrapTlv(0x30, PrinterHost.concat(
                            new byte[]{0x02, 0x01, 0x00},
                            PrinterHost.wrapTlv(0x04, "public".getBytes()),
                            PrinterHost.wrapTlv(0xA2, PrinterHost.concat(
                                    new byte[]{0x02, 0x01, 0x07, 0x02, 0x01, 0x00, 0x02, 0x01, 0x00},
                                    PrinterHost.wrapTlv(0x30, PrinterHost.wrapTlv(0x30, PrinterHost.concat(
                                            PrinterHost.encodeOid(new int[]{1, 3, 6, 1, 2, 1, 1, 1, 0}),
                                            PrinterHost.wrapTlv(0x04, "Kitchen TM-T20\0".getBytes()))))))));
                    snmp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertEquals(List.of(Map.of("type", "ip", "id", "127.0.0.7:9100",
                            "name", "Kitchen TM-T20 \u00b7 127.0.0.7")),
                    call(MainActivity.PRINTER_CHANNEL, "scan", null));
        }
    }
}
