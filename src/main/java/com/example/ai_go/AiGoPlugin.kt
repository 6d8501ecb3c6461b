/*
 * Connects a Flutter app to the KataGo engine object through a method channel for commands and an
 * event channel for results. "start" checks that the net file exists in the files directory,
 * initialises the engine, starts it on a worker thread and subscribes so each engine line is
 * posted to the main thread and sent to the event sink. "gtpCmd" and "startAnalyze" forward the
 * "data" string to the engine, and "stop" shuts it down. Method replies carry no data; outcomes
 * arrive as event strings.
 */
package com.example.ai_go

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.ai_go.robot.KataGoAnalysisEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.IOException

class AiGoPlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {

  private lateinit var methodChannel: MethodChannel
  private lateinit var eventChannel: EventChannel
  private lateinit var context: Context
  /** 事件渠道，用来发消息给flutter etc. */
  var robotSink: EventSink? = null
  /**
   * Events go to Flutter from the main thread, so callbacks from worker threads are posted through
   * this handler.
   */
  internal lateinit var mainThreadHandler: Handler

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.izis/robot_method_plugin")
    methodChannel.setMethodCallHandler(this)
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.izis/robot_event_plugin")
    eventChannel.setStreamHandler(this)
    context = flutterPluginBinding.applicationContext
    mainThreadHandler = Handler(Looper.getMainLooper())
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "gtpCmd" -> {
        // Commands sent while the engine is not running are dropped; the reply is null either way.
        if (!KataGoAnalysisEngine.started) return result.success(null)
        val data = call.argument<String>("data") ?: return result.error("1", "data missing", null)
        KataGoAnalysisEngine.writeData(data)
        result.success(null)
      }
      "startAnalyze" -> {
        // Handled the same way as gtpCmd: the argument goes to the engine unchanged.
        if (!KataGoAnalysisEngine.started) return result.success(null)
        val data = call.argument<String>("data") ?: return result.error("1", "data missing", null)
        KataGoAnalysisEngine.writeData(data)
        result.success(null)
      }
      "stop" -> {
        KataGoAnalysisEngine.stopEngine()
        // Stop is reported through the event channel; result only gets null.
        robotSink?.success("stop success")
        result.success(null)
      }
      "start" -> {
        val net = call.argument<String>("net") ?: return result.error("1", "net missing", null)
        val savePath = context.filesDir.path + File.separator + net
        val file = File(savePath)
        if (!file.exists()) {
          result.error("fileNotFound", "文件不存在", mapOf("savePath" to file.path))
          return
        }
        KataGoAnalysisEngine.init(context, file.path)
        // Startup blocks until the engine prints its ready line, so it runs off the main thread,
        // and result below is returned before startup finishes.
        Thread {
          try {
            KataGoAnalysisEngine.startEngine {
              mainThreadHandler.post {
                if (it) {
                  robotSink?.success("start success")
                } else {
                  robotSink?.success("start error")
                }
              }
            }
          } catch (e: Exception) {
            // startEngine has reported false before it throws RuntimeException
            if (e is IOException) mainThreadHandler.post { robotSink?.success("start error") }
          }
        }.start()
        // Engine lines are emitted on the reader thread and posted to the main thread before they
        // reach Flutter.
        KataGoAnalysisEngine.subscribe {
          mainThreadHandler.post {
            robotSink?.success(it)
          }
        }
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    // Shuts down the engine process together with the plugin binding.
    KataGoAnalysisEngine.stopEngine()
  }

  override fun onListen(arguments: Any?, events: EventSink?) {
    // Only the latest sink is kept; onCancel leaves it in place.
    robotSink = events
  }

  override fun onCancel(arguments: Any?) {
  }
}
