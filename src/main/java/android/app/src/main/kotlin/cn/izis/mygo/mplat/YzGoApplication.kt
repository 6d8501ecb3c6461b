/*
 * Application subclass that stores itself in a static field when created, so other code can reach
 * the application context. It also holds private checks that end the process with System.exit: one
 * reads the manifest's debuggable flag, one polls for an attached debugger on a background thread,
 * and one reads the TracerPid line of this process's /proc status file.
 */
package android.app.src.main.kotlin.cn.izis.mygo.mplat

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Debug
import android.os.Process

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.Locale

class YzGoApplication : Application() {

    /**
     * instance is lateinit, so reading it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        // 对外暴露全局上下文
        lateinit var instance : Application
    }

    override fun onCreate() {
        super.onCreate()

        //初始化 instance
        instance = this
    }

    private fun protect(){
        if (isDebuggable()){
            System.exit(0)
        }

        // Polls every 100 ms for the life of the process; the loop has no exit, and caught
        // exceptions only print and let the polling go on.
        val t :Thread = Thread({
            while (true){
                try {
                    Thread.sleep(100)

                    if (Debug.isDebuggerConnected()){
                        // 直接杀掉进程
                        System.exit(0)
                        // Reached only if System.exit returns instead of halting; the catch below
                        // then catches it and polling resumes.
                        throw RuntimeException(
                            "System.exit returned normally, " +
                                "while it was supposed to halt JVM."
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, "SafeGuardThread")
            t.start()
    }

    private fun isDebuggable():Boolean{
        // Masks the single debuggable bit out of the flags; any other set bits do not affect the
        // result.
        return this.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    private fun isUnderTraced(): Boolean{
        try {
            val filename = String.format(Locale.US, "/proc/%d/status", Process.myPid())
            val fp = BufferedReader(FileReader(File(filename)))
            try {
                var line: String
                while (true){
                    line = fp.readLine() ?: break
                    if (line.contains("TracerPid")) {
                        // For "TracerPid:\t1234" the split gives ["TracerPid", "\t1234"], which
                        // trims to 1234, non-zero, so the method reports tracing; "TracerPid:\t0"
                        // yields 0 and reading continues.
                        val tracerPid = Regex(":").split(line).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (tracerPid.size == 2 && tracerPid[1].trim { it <= ' ' }.toInt() != 0) {
                            return true
                        }
                    }
                }
                return false
            } finally {
                fp.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A missing file, a read error or a non-numeric pid all end here and count as not traced.
        return false
    }
}
