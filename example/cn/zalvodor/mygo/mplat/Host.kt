package cn.zalvodor.mygo.mplat

import android.content.Context
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/**
 * The host's part that the installer does on a device: puts the engine stand-in into
 * nativeLibraryDir as libkatago.so, with its run bit set.
 */
fun installEngineStandIn(context: Context) {
    val dir = Files.createTempDirectory("lib").toFile()
    File("stubs/katago.sh").copyTo(File(dir, "libkatago.so")).setExecutable(true)
    context.applicationInfo.nativeLibraryDir = dir.path
}

/** Runs the main looper, where the engine's events arrive, until [done] holds or ten seconds pass. */
fun awaitEvents(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
