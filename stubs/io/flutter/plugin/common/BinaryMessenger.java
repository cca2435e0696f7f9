/*
 * Stand-in for Flutter's BinaryMessenger: a registry of method call handlers by channel name, one
 * for the app's side and one for the Dart side. Calls pass as MethodCall objects, not as bytes.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> appHandlers = new ConcurrentHashMap<>();
    final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    /** Plays the Dart side: calls a method on the app's handler of the channel. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = appHandlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(call, result);
    }

    /** Plays the Dart side: receives what the app invokes on the channel. */
    public void listen(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }
}
