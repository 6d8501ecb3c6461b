package com.example.ai_go

import cn.zalvodor.mygo.mplat.awaitEvents
import cn.zalvodor.mygo.mplat.installEngineStandIn
import com.example.ai_go.robot.KataGoAnalysisEngine
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AiGoPluginTest {
    @Test
    fun pluginRunsTheEngineOnANetInFilesDir() {
        val context = RuntimeEnvironment.getApplication()
        installEngineStandIn(context)
        val messenger = FlutterEngine().dartExecutor.binaryMessenger
        val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
        val plugin = AiGoPlugin().apply { onAttachedToEngine(binding) }
        val events = mutableListOf<Any?>()
        val crashes = mutableListOf<Throwable>()
        // Collects exceptions from any thread, such as the engine's reader threads, so the crashes
        // check fails on them.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        messenger.listen("com.izis/robot_event_plugin") { events.add(it) }
        fun call(method: String, argument: Pair<String, String>? = null) =
            "${messenger.invokeMethod("com.izis/robot_method_plugin", method, argument?.let { mapOf(it) })}"

        assertEquals("error fileNotFound 文件不存在", call("start", "net" to "net.bin"))
        val net = File(context.filesDir, "net.bin").apply { writeText("") }
        call("start", "net" to "net.bin")
        awaitEvents { events.isNotEmpty() }
        assertEquals(listOf("start error"), events)

        net.writeText("net")
        events.clear()
        assertEquals("success null", call("start", "net" to "net.bin"))
        awaitEvents { events.isNotEmpty() }
        assertEquals("success null", call("gtpCmd", "data" to "name"))
        // Three events: start success and the two lines of the name reply.
        awaitEvents { events.size == 3 }
        assertEquals("success null", call("stop"))
        // name answers with = KataGo followed by the empty line that ends each GTP reply.
        assertEquals(listOf("start success", "= KataGo", "", "stop success"), events)
        assertEquals(listOf<Throwable>(), crashes)

        call("start", "net" to "net.bin")
        awaitEvents { events.size == 5 }
        assertTrue(KataGoAnalysisEngine.started)
        plugin.onDetachedFromEngine(binding)
        assertFalse(KataGoAnalysisEngine.started)
    }
}
