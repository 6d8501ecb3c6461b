/*
 * Application subclass that stores itself in a static reference when created, and holds private
 * checks that end the process when the app is marked debuggable or a debugger attaches, plus a
 * reader of this process's kernel tracer entry.
 */
package android.app.src.main.kotlin.cn.izis.mygo

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Debug
import android.os.Process
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.Locale

class YzGoApplication : Application() {

    companion object {
        /**
         * Set in onCreate, so reading it before the Application is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: Application
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    // Exits when the app is debuggable or a debugger gets attached later on
    private fun protect() {
        if (isDebuggable()) {
            System.exit(0)
        }

        // Polls every 100 ms for the life of the process; an interrupt or other exception is
        // printed and the loop keeps going.
        val safeThread = Thread(Runnable {
            while (true) {
                try {
                    Thread.sleep(100L)
                    if (Debug.isDebuggerConnected()) {
                        System.exit(0)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, "SafeGuardThread")

        safeThread.start()
    }

    // Checks the TracerPid entry of this process's status file for a non-zero tracer
    private fun isUnderTraced(): Boolean {
        try {
            val path = String.format(Locale.US, "/proc/%d/status", Process.myPid())
            val br = BufferedReader(FileReader(File(path)))
            while (true) {
                val line = br.readLine()?:break
                if (line.contains("TracerPid")) {
                    // For a line such as "TracerPid:\t1234" the split gives two parts, the trimmed
                    // second part parses to 1234 and true is returned; 0 means untraced.
                    val result = line.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (result.size == 2) {
                        val tracedPid = Integer.parseInt(result[1].trim { it <= ' ' })
                        if (tracedPid != 0) {
                            return true
                        }
                    }
                }
            }
            br.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    private fun isDebuggable(): Boolean {
        // Tests the debuggable bit of the installed ApplicationInfo flags.
        return applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

}
