package cn.zalvodor.mygo.mplat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import cn.zalvodor.mygo.mplat.robot.KataGoAnalysisEngine
import io.flutter.embedding.android.FlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val external get() = Environment.getExternalStorageDirectory()

    // FileProvider keeps its roots in a static cache, which outlives Robolectric's per-test folders.
    @Before
    fun forgetFileProviderRoots() {
        // Emptied before each test so getUriForFile resolves its roots against this test's folders
        // rather than ones cached by an earlier test.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * setup() runs onCreate, where configureFlutterEngine registers the channel handlers, so calls
     * can follow at once.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The returned Reply becomes text only when formatted, which is why the tests wrap calls in
     * string templates.
     */
    private fun FlutterActivity.call(channel: String, method: String, vararg arguments: Pair<String, String>) =
        flutterEngine.dartExecutor.binaryMessenger.invokeMethod("com.izis/$channel", method, mapOf(*arguments))

    @Test
    fun installApkStartsTheInstallerOnAContentUri() {
        val activity = launch().get()
        val apk = File(external, "Download/mygo.apk").path
        assertEquals("success 开始安装", "${activity.call("install_plugin", "installApk", "apkPath" to apk, "appId" to "mygo")}")
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The apk under external storage's Download folder is expected to map to the provider's
        // external_files root.
        assertEquals("content://cn.zalvodor.mygo.mplat.provider/external_files/Download/mygo.apk", "${install.data}")
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A path under no provider root is expected to fail with error code 1 and start no
        // installer.
        val outside = activity.call("install_plugin", "installApk", "apkPath" to "/nowhere/mygo.apk", "appId" to "mygo")
        assertEquals("error 1 安装失败", "$outside")
    }

    @Test
    fun sgfPathGivesTheFileTheAppWasOpenedWith() {
        // The path of a file URI is expected to be handed back unchanged.
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/game.sgf")))
        val activity = controller.get()
        assertEquals("success /sdcard/Download/game.sgf", "${activity.call("file_path_plugin", "sgfPath")}")

        val game = File(activity.filesDir, "game.sgf").apply { writeText("(;GM[1])") }
        val uri = FileProvider.getUriForFile(activity, "cn.zalvodor.mygo.mplat.provider", game)
        // A content URI is expected to be copied into externalCacheDir under its file name
        // prefixed with digits, such as 17game.sgf.
        controller.newIntent(Intent(Intent.ACTION_VIEW, uri))
        val copy = File("${activity.call("file_path_plugin", "sgfPath")}".removePrefix("success "))
        assertEquals(activity.externalCacheDir, copy.parentFile)
        assertTrue(copy.name, copy.name.matches(Regex("\\d+game\\.sgf")))
        assertEquals("(;GM[1])", copy.readText())

        // With no data in the intent the reply is an error.
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals("error 1 file not found!", "${activity.call("file_path_plugin", "sgfPath")}")
    }

    @Test
    fun openDirectoryRepliesThePickedFileOneSecondLater() {
        val activity = launch().get()
        val picked = activity.call("open_directory__plugin", "openDirectory")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals(1, picker.requestCode)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///sdcard/game.sgf")))
        // The result alone does not answer the call; the reply arrives only after the main looper
        // has run for a second.
        assertEquals("no reply", "$picked")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("success /sdcard/game.sgf", "$picked")

        val cancelled = activity.call("open_directory__plugin", "openDirectory")
        val secondPicker = shadowOf(activity).nextStartedActivityForResult.intent
        // A cancelled pick is expected never to answer, even after the same second.
        shadowOf(activity).receiveResult(secondPicker, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("no reply", "$cancelled")
    }

    @Test
    fun shareSgfWritesToDownloadAndOffersTheFile() {
        val activity = launch().get()
        File(external, "Download").mkdirs()
        activity.call("share_sgf__plugin", "shareSgf", "chessInfo" to "game", "sgf" to "(;B[pd])")
        // The second share with the same chessInfo must replace the first file's text, not add to
        // it.
        assertEquals("success null", "${activity.call("share_sgf__plugin", "shareSgf", "chessInfo" to "game", "sgf" to "(;B[pd];W[dd])")}")
        assertEquals("(;B[pd];W[dd])", File(external, "Download/game.sgf").readText())

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("分享到:", "${chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)}")
        // The chooser wraps a SEND intent whose stream is the shared file's content URI.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertEquals("content://cn.zalvodor.mygo.mplat.provider/external_files/Download/game.sgf", "$stream")
    }

    @Test
    fun otherVersionAnswersPickShareAndRobotCalls() {
        // A second MainActivity class in another package must pass the same pick and share checks,
        // and answer gtpCmd and stop with success null although no engine was started.
        val activity = Robolectric.buildActivity(android.app.src.main.kotlin.cn.izis.mygo.MainActivity::class.java).setup().get()
        val picked = activity.call("open_directory__plugin", "openDirectory")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///sdcard/game.sgf")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("success /sdcard/game.sgf", "$picked")

        File(external, "Download").mkdirs()
        activity.call("share_sgf__plugin", "shareSgf", "chessInfo" to "game", "sgf" to "(;B[pd])")
        assertEquals("success null", "${activity.call("share_sgf__plugin", "shareSgf", "chessInfo" to "game", "sgf" to "(;B[pd];W[dd])")}")
        assertEquals("(;B[pd];W[dd])", File(external, "Download/game.sgf").readText())
        assertEquals("success null", "${activity.call("robot_method_plugin", "gtpCmd", "data" to "name")}")
        assertEquals("success null", "${activity.call("robot_method_plugin", "stop")}")
    }

    /**
     * mdpi is 160 dots per inch, so the screen is 540 by 960 pixels; the expected 6 for a
     * 6.88-inch diagonal means the fraction is dropped, not rounded up to 7.
     */
    @Test
    @Config(qualifiers = "w540dp-h960dp-mdpi")
    fun screenSizeRepliesTheDiagonalInWholeInches() {
        // 3.375 by 6 inches: a diagonal of 6.88
        assertEquals("success 6", "${launch().get().call("screen_plugin", "screenSize")}")
    }

    @Test
    fun openBlueToothOpensTheBluetoothSettings() {
        val activity = launch().get()
        assertEquals("success null", "${activity.call("open_bluetooth", "openBlueTooth")}")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        val activity = launch().get()
        for (channel in listOf("install_plugin", "file_path_plugin", "open_directory__plugin",
                "share_sgf__plugin", "screen_plugin", "open_bluetooth", "robot_method_plugin")) {
            // robot_method_plugin is in the list, so the robot channel must reject unknown names
            // too.
            assertEquals(channel, "notImplemented", "${activity.call(channel, "unknown")}")
        }
    }

    @Test
    fun robotRunsTheEngineFromTheAssets() {
        installEngineStandIn(RuntimeEnvironment.getApplication())
        val controller = launch()
        val activity = controller.get()
        val events = mutableListOf<Any?>()
        activity.flutterEngine.dartExecutor.binaryMessenger.listen("com.izis/robot_event_plugin") { events.add(it) }

        // A command sent before any start still answers success null.
        assertEquals("success null", "${activity.call("robot_method_plugin", "gtpCmd", "data" to "name")}")
        activity.call("robot_method_plugin", "start", "net" to "missing.bin")
        awaitEvents { events.isNotEmpty() }
        // The first event, start error, came from the missing net; this start adds start success.
        assertEquals("success null", "${activity.call("robot_method_plugin", "start", "net" to "net_placeholder.bin")}")
        awaitEvents { events.size == 2 }
        // A second start while running adds no event, so the next four events are the replies: =
        // and an empty line for play B A1, then = A2 and an empty line for genmove W.
        activity.call("robot_method_plugin", "start", "net" to "net_placeholder.bin")
        activity.call("robot_method_plugin", "gtpCmd", "data" to "play B A1")
        assertEquals("success null", "${activity.call("robot_method_plugin", "startAnalyze", "data" to "genmove W")}")
        awaitEvents { events.size == 6 }
        // stop success is expected in the list as soon as stop returns, with no looper run in
        // between.
        assertEquals("success null", "${activity.call("robot_method_plugin", "stop")}")
        assertEquals(listOf("start error", "start success", "=", "", "= A2", "", "stop success"), events)

        activity.call("robot_method_plugin", "start", "net" to "net_placeholder.bin")
        awaitEvents { events.size == 8 }
        assertTrue(KataGoAnalysisEngine.started)
        // Destroying the activity must stop the engine that the start above left running.
        controller.destroy()
        assertFalse(KataGoAnalysisEngine.started)
    }
}
