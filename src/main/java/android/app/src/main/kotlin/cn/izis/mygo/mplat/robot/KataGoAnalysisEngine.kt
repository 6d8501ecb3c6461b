/*
 * Runs a KataGo engine as a child process in GTP mode and exchanges text lines with it. init must
 * run first, because it sets the lateinit files the start path uses. startEngine copies the model
 * and config from assets into filesDir when needed, launches the binary from the native library
 * directory, and waits on stderr for the ready line. A reader thread then pushes each stdout line
 * into a PublishSubject. That subject does not replay, so a subscriber added through subscribe
 * only sees lines emitted after it attaches. writeData sends commands, and stopEngine closes the
 * pipes and waits for the child to exit.
 */
package android.app.src.main.kotlin.cn.izis.mygo.mplat.robot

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

/**
 * Interface to a KataGo engine running in a separate process.
 */
object KataGoAnalysisEngine {
    /**
     * Expected byte sizes of the unpacked files; a copy of any other length is treated as
     * incomplete and unpacked again.
     */
    private const val KATAGO_NET_SIZE = 36948927L
    private const val KATAGO_CFG_SIZE = 543L

    private lateinit var application: Application
    private lateinit var filesDir: File
    private lateinit var netFile: File
    private lateinit var cfgFile: File
    private lateinit var netName:String

    private val responseSubject = PublishSubject.create<String>()
    private var process: Process? = null
    private var reader: BufferedReader? = null
    private var writer: OutputStreamWriter? = null
    private var disposable: Disposable? = null

    /**
     * Becomes true only after the engine prints its ready line, and false again in stopEngine.
     */
    var started = false
        private set

    fun init( application: Application,netName:String) {
        this.application = application
        filesDir = application.filesDir
        netFile = File(filesDir, netName)
        cfgFile = File(filesDir, "katago.cfg")
        this.netName = netName
    }

    @Throws(IOException::class)
    @Synchronized
    fun startEngine(state:((state:Boolean)-> Unit)) {
        // Synchronized together with stopEngine, so concurrent callers cannot launch a second
        // process while one is running.
        if (started) {
            return
        }

        ensureResourcesAreUnpacked()

        val pb = ProcessBuilder(
            "./libkatago.so",
            "gtp",
            "-model", netFile.absolutePath,
            "-config", cfgFile.absolutePath
        )
        pb.environment()["LD_LIBRARY_PATH"] = "."
        // Running from nativeLibraryDir lets "./libkatago.so" resolve, and LD_LIBRARY_PATH "."
        // lets it load libraries beside it.
        val process = pb.directory(File(application.applicationInfo.nativeLibraryDir)).start()
        reader = BufferedReader(InputStreamReader(process.inputStream))
        writer = OutputStreamWriter(process.outputStream)

        val stderr = BufferedReader(InputStreamReader(process.errorStream))
        val buffer = StringBuffer()
        if (reader != null){
            // Blocks until the ready line appears; if the child dies first, readLine returns null
            // and started stays false.
            while (true) {
                val s = stderr.readLine() ?: break
                if (s.startsWith("KataGo v")) {
                    // ignore
                }
                else if (s == "GTP ready, beginning main protocol loop") {
                    started = true
                    break
                }
                else {
                    Log.e("KataGoAnalysisEngine", s)
                    buffer.appendLine(s)
                }
            }
        }

        // On failure the callback receives false before the exception is thrown, so callers see
        // both.
        if (!started) {
            Log.e("KataGoAnalysisEngine", "Could not start KataGo")
            process.destroy()
            reader = null
            writer = null
            state.invoke(false)
            throw RuntimeException("Could not start KataGo")
        }
        val runnable = Runnable {
            while (true) {
                try {
                    // After stopEngine nulls reader, this yields null and the thread ends.
                    val line = reader?.readLine() ?: break
                    if (line.startsWith("{\"error\"") ||
                        line.startsWith("{\"warning\":\"WARNING_MESSAGE\"")) {
                        Log.e("KataGoAnalysisEngine", line)
                        continue
                    }
                    responseSubject.onNext(line)
                } catch (e: IOException) {
                    // fine, ignore
                }
            }
            Log.d("KataGoAnalysisEngine", "End of input, killing reader thread")
        }
        Thread(runnable).start()
        // The engine goes on logging to stderr; reading it keeps the pipe from filling up.
        Thread {
            try {
                stderr.forEachLine { Log.e("KataGoAnalysisEngine", it) }
            } catch (e: IOException) {
            }
        }.start()
        // The callback runs before the process field is assigned.
        state.invoke(true)
        this.process = process
    }

    @Synchronized
    fun stopEngine() {
        if (!started) {
            return
        }
        // Closing the writer ends the engine's stdin before waitFor blocks until the child exits.
        writer?.close()
        reader?.close()
        reader = null
        writer = null
        process?.waitFor()
        process?.destroy()
        process = null
        started = false
        // Drops the subscriber, so after a restart subscribe must be called again to receive
        // lines.
        disposable?.dispose()
    }

    /**
     * Each call disposes the previous subscription, so a second start does not repeat every line.
     */
    fun subscribe(sub: Consumer<String>) {
        disposable?.dispose()
        disposable = responseSubject.subscribe(sub)
    }

    /**
     * Each command is sent as one newline-terminated line and flushed at once; before start the
     * writer is null and nothing is sent.
     */
    fun writeData(data: String) {
        writer?.apply {
            write(data)
            write("\n")
            flush()
        }
        println("写入AI数据：" + data)
    }

    @Throws(IOException::class)
    private fun ensureResourcesAreUnpacked() {
        unpackResource(netName, netFile, KATAGO_NET_SIZE)
        unpackResource("katago.cfg", cfgFile, KATAGO_CFG_SIZE)
    }

    @Throws(IOException::class)
    private fun unpackResource(srcName:String,destFile: File, expectedSize: Long) {
        val assetManager = application.assets

        // For example, a 1000-byte partial net file differs from 36948927 bytes, so it is deleted
        // and copied again.
        if (!destFile.exists() || destFile.length() != expectedSize) {
            destFile.delete()
            assetManager.open(srcName).use { input ->
                FileOutputStream(destFile).use { output -> input.copyTo(output) }
            }
        }
    }

}
