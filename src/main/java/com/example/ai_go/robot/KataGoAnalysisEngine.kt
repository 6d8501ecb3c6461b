/*
 * Runs the engine as a child process that speaks GTP over its standard streams and passes its
 * stdout lines to one subscriber. init must come first, since it sets the context and file paths
 * the other methods read. startEngine unpacks the config, launches libkatago.so, blocks until
 * stderr shows the ready line, then leaves two threads running: one feeds stdout lines into a
 * PublishSubject, the other drains stderr into the log. writeData sends commands, subscribe swaps
 * the one tracked subscription, and stopEngine closes the pipes, waits for the process and drops
 * that subscription.
 */
package com.example.ai_go.robot

import android.content.Context
import android.util.Log
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

/**
 * The plugin's KataGo engine: the net is a file that already lies in filesDir, so only
 * katago.cfg is unpacked from the assets.
 */
object KataGoAnalysisEngine {

    private lateinit var context: Context

    /**
     * unpackResource keeps an existing katago.cfg only when its length is exactly this many bytes;
     * any other length, or no file, copies the asset again.
     */
    private const val KATAGO_CFG_SIZE = 543L
    private lateinit var netFile: File
    private lateinit var cfgFile: File

    var started = false
        private set
    private var process: Process? = null
    private var reader: BufferedReader? = null
    private var writer: OutputStreamWriter? = null
    /**
     * A PublishSubject passes on only lines emitted after subscribing, so output that arrives
     * before subscribe is called is lost.
     */
    private val responseSubject = PublishSubject.create<String>()
    private var disposable: Disposable? = null

    fun init(context: Context, netPath: String) {
        this.context = context
        netFile = File(netPath)
        cfgFile = File(context.filesDir, "katago.cfg")
    }

    /**
     * 启动引擎
     */
    @Throws(IOException::class)
    @Synchronized
    fun startEngine(state: (started: Boolean) -> Unit) {
        // A repeat call while running returns without calling state.
        if (started) return
        unpackResource("katago.cfg", cfgFile, KATAGO_CFG_SIZE)
        val processBuilder = ProcessBuilder(
            "./libkatago.so", "gtp",
            "-model", netFile.absolutePath,
            "-config", cfgFile.absolutePath
        )
        processBuilder.environment()["LD_LIBRARY_PATH"] = "."

        // The working directory is nativeLibraryDir, which makes both the relative ./libkatago.so
        // and the LD_LIBRARY_PATH of . point at the native library folder.
        val process = processBuilder.directory(File(context.applicationInfo.nativeLibraryDir)).start()

        reader = BufferedReader(InputStreamReader(process.inputStream))
        writer = OutputStreamWriter(process.outputStream)
        val errorReader = BufferedReader(InputStreamReader(process.errorStream))

        // Startup messages arrive on stderr until the GTP ready line.
        while (true) {
            val line = errorReader.readLine() ?: break
            if (line.startsWith("KataGo v")) continue
            if (line == "GTP ready, beginning main protocol loop") {
                started = true
                break
            }
            Log.e("KataGoAnalysisEngine", line)
        }

        if (!started) {
            Log.e("KataGoAnalysisEngine", "Could not start KataGo")
            process.destroy()
            reader = null
            writer = null
            // The caller hears of the failure twice: through state(false) and through the
            // exception.
            state(false)
            throw RuntimeException("Could not start KataGo")
        }
        // Ends at end of stream, or on the next pass once stopEngine has set reader to null.
        Thread {
            while (true) {
                try {
                    val line = reader?.readLine() ?: break
                    if (line.startsWith("{\"error\"") ||
                            line.startsWith("{\"warning\":\"WARNING_MESSAGE\"")) {
                        Log.e("KataGoAnalysisEngine", line)
                    } else {
                        responseSubject.onNext(line)
                    }
                } catch (e: IOException) {
                    // Read errors are ignored; keep reading
                }
            }
        }.start()
        // The engine goes on logging to stderr; reading it keeps the pipe from filling up.
        Thread {
            try {
                errorReader.forEachLine { Log.e("KataGoAnalysisEngine", it) }
            } catch (e: IOException) {
            }
        }.start()
        state(true)
        this.process = process
    }

    @Synchronized
    fun stopEngine() {
        if (!started) return
        // stdin is closed before waitFor, which blocks until the process exits.
        writer?.close()
        reader?.close()
        reader = null
        writer = null
        process?.waitFor()
        process?.destroy()
        process = null
        started = false
        // After a restart, lines reach no one until subscribe is called again.
        disposable?.dispose()
    }

    fun subscribe(sub: Consumer<String>) {
        disposable?.dispose()
        disposable = responseSubject.subscribe(sub)
    }

    /**
     * Does nothing while writer is null, that is before a start succeeds or after a stop; each
     * line is flushed so it reaches the engine at once.
     */
    fun writeData(data: String) {
        writer?.let {
            it.write(data)
            it.write("\n")
            it.flush()
        }
    }

    @Throws(IOException::class)
    private fun unpackResource(srcName: String, destFile: File, expectedSize: Long) {
        if (!destFile.exists() || destFile.length() != expectedSize) {
            context.assets.open(srcName).use { input ->
                FileOutputStream(destFile).use { input.copyTo(it) }
            }
        }
    }
}
