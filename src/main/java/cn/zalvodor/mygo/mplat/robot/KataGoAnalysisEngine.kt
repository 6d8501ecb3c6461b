/*
 * Runs a KataGo binary, shipped as a native library, as a GTP child process and passes each line
 * it writes to stdout to a single subscriber. init must run first to set the application, the file
 * paths and the net name. startEngine then copies the net and config assets into the files
 * directory when needed, launches the process and blocks on stderr until the ready line appears. A
 * background thread then pushes stdout lines into a PublishSubject that subscribe connects to,
 * while writeData feeds commands to stdin. stopEngine closes the pipes, waits for the process and
 * drops the subscription.
 */
package cn.zalvodor.mygo.mplat.robot

import android.app.Application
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

object KataGoAnalysisEngine {

    private lateinit var application: Application

    /**
     * Expected byte lengths of the unpacked net and config; unpackResource copies an asset again
     * whenever the file on disk has a different length.
     */
    private const val KATAGO_NET_SIZE = 36948927L
    private const val KATAGO_CFG_SIZE = 543L
    private lateinit var filesDir: File
    private lateinit var netFile: File
    private lateinit var cfgFile: File

    /**
     * Set only once the ready line is seen and cleared by stopEngine; both methods check it first,
     * so repeated calls return early.
     */
    var started = false
        private set
    private lateinit var netName: String
    private var process: Process? = null
    private var reader: BufferedReader? = null
    private var writer: OutputStreamWriter? = null
    /**
     * Written by the stdout reader thread and read through subscribe; it is never completed, so it
     * can serve later starts too.
     */
    private val responseSubject = PublishSubject.create<String>()
    private var disposable: Disposable? = null

    fun init(application: Application, netName: String) {
        this.application = application
        filesDir = application.filesDir
        netFile = File(filesDir, netName)
        cfgFile = File(filesDir, "katago.cfg")
        this.netName = netName
    }

    /**
     * 启动引擎
     */
    @Throws(IOException::class)
    @Synchronized
    fun startEngine(state: (started: Boolean) -> Unit) {
        if (started) return
        ensureResourcesAreUnpacked()
        val processBuilder = ProcessBuilder(
            "./libkatago.so", "gtp",
            "-model", netFile.absolutePath,
            "-config", cfgFile.absolutePath
        )
        // The process runs inside the native library directory, so "." lets the loader find
        // companion shared libraries there.
        processBuilder.environment()["LD_LIBRARY_PATH"] = "."

        val process = processBuilder.directory(File(application.applicationInfo.nativeLibraryDir)).start()

        reader = BufferedReader(InputStreamReader(process.inputStream))
        writer = OutputStreamWriter(process.outputStream)
        val errorReader = BufferedReader(InputStreamReader(process.errorStream))

        val starting = StringBuffer()
        // Output fed back into console during startup
        while (reader != null) {
            // The ready line arrives on stderr, not stdout; if stderr ends first, started stays
            // false and the failure branch below runs.
            val line = errorReader.readLine() ?: break
            // Skip line with version
            if (line.startsWith("KataGo v")) continue
            if (line == "GTP ready, beginning main protocol loop") {
                started = true
                break
            } else {
                Log.e("KataGoAnalysisEngine", line)
                starting.append(line).appendLine()
            }
        }

        if (!started) {
            Log.e("KataGoAnalysisEngine", "Could not start KataGo")
            process.destroy()
            reader = null
            writer = null
            state(false)
            throw RuntimeException("Could not start KataGo")
        } else {
            Thread {
                while (true) {
                    try {
                        // The loop ends when readLine returns null at end of stream, or once
                        // stopEngine has set reader to null.
                        val line = reader?.readLine() ?: break
                        // Lines starting with an error object or the warning marker are only
                        // logged and never reach subscribers.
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
                Log.d("KataGoAnalysisEngine", "End of input, killing reader thread")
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

    }

    @Synchronized
    fun stopEngine() {
        if (!started) return
        // Closing stdin ends the engine's input, so waitFor can return once the engine exits.
        writer?.close()
        reader?.close()
        reader = null
        writer = null
        process?.waitFor()
        process?.destroy()
        process = null
        started = false
        disposable?.dispose()
    }

    fun subscribe(sub: Consumer<String>) {
        // Each call replaces the previous subscription, so a second start does not repeat every
        // line. PublishSubject does not replay lines sent before subscribing.
        disposable?.dispose()
        disposable = responseSubject.subscribe(sub)
    }

    fun writeData(data: String) {
        // While no process runs, writer is null and the command is skipped; each command ends with
        // a newline and is flushed so the engine reads it at once.
        writer?.let {
            it.write(data)
            it.write("\n")
            it.flush()
        }
        println("写入AI数据：$data")
    }

    @Throws(IOException::class)
    private fun ensureResourcesAreUnpacked() {
        unpackResource(netName, netFile, KATAGO_NET_SIZE)
        unpackResource("katago.cfg", cfgFile, KATAGO_CFG_SIZE)
    }

    @Throws(IOException::class)
    private fun unpackResource(srcName: String, destFile: File, expectedSize: Long) {
        val assets = application.assets
        // A file with the right length is kept; a missing one, or a config whose length is not 543
        // bytes, is deleted and copied again from assets.
        if (!destFile.exists() || destFile.length() != expectedSize) {
            destFile.delete()
            assets.open(srcName).use { input ->
                FileOutputStream(destFile).use { output -> input.copyTo(output) }
            }
        }
    }
}
