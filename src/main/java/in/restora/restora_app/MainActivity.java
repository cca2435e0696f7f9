/*
 * The start: opens the printer and speech channels to the Dart side, and answers their calls
 * through one PrinterHost and one SpeechRecognitionHelper.
 */
package in.restora.restora_app;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import unnamed.BackgroundTask;
import unnamed.PrinterHost;
import unnamed.ResultCallback;
import unnamed.SpeechRecognitionHelper;

/**
 * Both channel names must match the ones the Dart side opens; the tests send to these same
 * constants.
 */
public class MainActivity extends FlutterActivity {
    public static final String PRINTER_CHANNEL = "in.restora.restora_app/printer";
    public static final String SPEECH_CHANNEL = "in.restora.restora_app/speech";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Both channels share the engine's one messenger and are told apart only by name.
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        MethodChannel printer = new MethodChannel(messenger, PRINTER_CHANNEL);
        MethodChannel speech = new MethodChannel(messenger, SPEECH_CHANNEL);
        // One host and one speech helper are made per engine configuration and captured by the
        // handlers below, so every call on a channel reaches the same instance.
        final PrinterHost host = new PrinterHost(this, printer);
        final SpeechRecognitionHelper speechHelper = new SpeechRecognitionHelper(this, speech);

        printer.setMethodCallHandler((call, result) -> {
            // Every printer reply goes through success, so a failed print or probe reaches Dart as
            // an {ok: false, msg} map, not as a channel error.
            ResultCallback callback = result::success;
            // Read before the switch for all methods; listDevices and scan ignore it, so it may be
            // absent there.
            String target = call.argument("target");
            switch (call.method) {
                case "listDevices":
                    // Answered at once, on the thread that runs the handler.
                    result.success(host.listDevices());
                    return;
                case "scan":
                    // Kind 5 probes the LAN, then posts the list to the main handler as kind 4.
                    new Thread(new BackgroundTask(5, callback, host)).start();
                    return;
                case "print":
                    byte[] bytes = call.argument("bytes");
                    // sendToTarget runs on host.executor, off the main thread; its outcome, null
                    // or a message, is then posted to mainHandler, because a channel reply belongs
                    // on the main thread. There kind -1 turns null into {ok: true, msg: ""} and a
                    // message such as "wifi: refused" into {ok: false, msg: "wifi: refused"}.
                    host.executor.execute(() -> host.mainHandler.post(new BackgroundTask(-1,
                            PrinterHost.sendToTarget(this, target, bytes), callback)));
                    return;
                case "probe":
                    // Same path as print, but only checks that the target answers; a listening
                    // loopback port yields {ok: true, msg: ""}.
                    host.executor.execute(() -> host.mainHandler.post(new BackgroundTask(-1,
                            PrinterHost.probeTarget(this, target), callback)));
                    return;
                default:
                    // Any other method, such as "cut", gets notImplemented.
                    result.notImplemented();
            }
        });
        speech.setMethodCallHandler((call, result) -> {
            if (!call.method.equals("start")) {
                result.notImplemented();
                return;
            }
            speechHelper.start(call.argument("lang"));
            // Replies null right away; the recognizer's progress later reaches Dart as separate
            // "state" calls on this same channel.
            result.success(null);
        });
    }
}
