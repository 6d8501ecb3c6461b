// Stand-in for Flutter's embedding, which no registry serves: only what this project calls.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each channel's handler by the channel's name. The Dart side (the example, the tests)
 * reaches them through {@link #invokeMethod} and {@link #listen}.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** Dart's MethodChannel.invokeMethod: the reply is filled in when the platform side answers. */
    public Reply invokeMethod(String channel, String method, Map<String, ?> arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Dart's EventChannel.receiveBroadcastStream().listen. */
    public void listen(String channel, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(null, events);
    }

    /** A method call's reply as text: "success VALUE", "error CODE MESSAGE" or "notImplemented". */
    public static class Reply implements MethodChannel.Result {
        private volatile String text = "no reply";

        @Override
        public void success(Object result) {
            text = "success " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            text = "error " + errorCode + " " + errorMessage;
        }

        @Override
        public void notImplemented() {
            text = "notImplemented";
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
