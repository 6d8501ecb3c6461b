package cn.zalvodor.mygo.mplat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import com.example.ai_go.AiGoPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The README's start command. Robolectric plays Android: it starts MainActivity from the
 * manifest with a VIEW intent for the .sgf file given as -DsgfFile. This class plays the Dart
 * side: it calls each channel with the input given on the command line and prints each reply,
 * each intent that a call started and each engine event. Then the Flutter host attaches
 * AiGoPlugin and the Dart side runs the engine through it.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private fun input(name: String): String = System.getProperty(name) ?: error("missing -D$name")

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        installEngineStandIn(app)
        val sgfFile = Uri.fromFile(File(input("sgfFile")))
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, sgfFile)).setup()
        val activity = shadowOf(controller.get())
        val messenger = controller.get().flutterEngine.dartExecutor.binaryMessenger
        fun call(channel: String, method: String, vararg arguments: Pair<String, String>) {
            val reply = messenger.invokeMethod("com.izis/$channel", method, mapOf(*arguments))
            println("\n$channel $method ${arguments.toMap()} -> $reply")
            activity.nextStartedActivity?.let { println("  started $it ${it.data ?: ""} ${it.extras ?: ""}") }
        }
        val external = Environment.getExternalStorageDirectory()
        call("file_path_plugin", "sgfPath")
        call("install_plugin", "installApk", "apkPath" to File(external, input("apkPath")).path, "appId" to "mygo")
        File(external, "Download").mkdirs()
        call("share_sgf__plugin", "shareSgf", "chessInfo" to input("chessInfo"), "sgf" to input("sgf"))
        println("  Download/${input("chessInfo")}.sgf holds ${File(external, "Download/${input("chessInfo")}.sgf").readText()}")
        call("screen_plugin", "screenSize")
        call("open_bluetooth", "openBlueTooth")

        val picked = messenger.invokeMethod("com.izis/open_directory__plugin", "openDirectory", null)
        val picker = activity.nextStartedActivityForResult
        println("\nopen_directory__plugin openDirectory: started ${picker.intent}; the picker returns $sgfFile")
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(sgfFile))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("  one second later -> $picked")

        println("\nThe engine in the app, with the net asset net_placeholder.bin:")
        runEngine(messenger)
        controller.destroy()

        println("\nThe engine through AiGoPlugin, with a net that was downloaded into filesDir:")
        File(app.filesDir, "net.bin").writeBytes(app.assets.open("net_placeholder.bin").use { it.readBytes() })
        val pluginMessenger = FlutterEngine().dartExecutor.binaryMessenger
        val binding = FlutterPlugin.FlutterPluginBinding(app, pluginMessenger)
        val plugin = AiGoPlugin().apply { onAttachedToEngine(binding) }
        runEngine(pluginMessenger, "net.bin")
        plugin.onDetachedFromEngine(binding)
    }

    /** Starts the engine, sends the GTP commands given as -Dgtp (split at ';') and -Danalyze, stops it. */
    private fun runEngine(messenger: BinaryMessenger, net: String = "net_placeholder.bin") {
        val events = mutableListOf<Any?>()
        messenger.listen("com.izis/robot_event_plugin") { println("  event: $it"); events.add(it) }
        fun robot(method: String, argument: Pair<String, String>) {
            println("  $method ${argument.second} -> ${messenger.invokeMethod("com.izis/robot_method_plugin", method, mapOf(argument))}")
        }
        robot("start", "net" to net)
        awaitEvents { events.isNotEmpty() }
        val commands = input("gtp").split(';')
        for (command in commands) robot("gtpCmd", "data" to command)
        robot("startAnalyze", "data" to input("analyze"))
        // Each GTP reply ends with an empty line.
        awaitEvents { events.count { it == "" } == commands.size + 1 }
        println("  stop -> ${messenger.invokeMethod("com.izis/robot_method_plugin", "stop", null)}")
    }
}
