/*
 * Stand-in for Flutter's MethodChannel: a named channel on the stand-in BinaryMessenger. The app's
 * handler answers what the Dart side sends; invokeMethod goes to the Dart side's listener.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.appHandlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCallHandler dart = messenger.dartHandlers.get(name);
        if (dart != null) dart.onMethodCall(new MethodCall(method, arguments), callback);
        else if (callback != null) callback.notImplemented();
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
