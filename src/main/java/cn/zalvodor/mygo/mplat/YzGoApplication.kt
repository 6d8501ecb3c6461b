/*
 * Publishes the Application object statically in onCreate for code that has no Context.
 */
package cn.zalvodor.mygo.mplat

import android.app.Application

class YzGoApplication: Application () {

    companion object {
        lateinit var instance: Application
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
