/*
 * Bridges a Flutter UI to Android features through named method channels: installing an APK,
 * resolving an SGF file the app was opened with, picking a file, sharing a saved SGF, reporting
 * the screen diagonal, opening Bluetooth settings and driving KataGoAnalysisEngine. Engine output
 * and status strings go back to Dart over the robot_event_plugin event channel, whose sink is
 * stored in robotSink once Dart listens. Content and file URIs become local File objects through
 * uriToFile, which copies content streams into the external cache on Android 10 and later. A
 * picked file's path is passed through the filePath field: onActivityResult writes it and a
 * delayed callback in the openDirectory handler reads it.
 */
package android.app.src.main.kotlin.cn.izis.mygo

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.core.content.FileProvider

import cn.zalvodor.mygo.mplat.robot.KataGoAnalysisEngine

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

import kotlin.random.Random

class MainActivity : FlutterActivity() {

    /**
     * Stays null until Dart subscribes to the event channel; until then every robotSink?.success
     * call is skipped and that engine output is lost.
     */
    var robotSink: EventSink? = null


    /**
     * Each handler runs on the platform thread, so engine callbacks from worker threads are posted
     * back with runOnUiThread before they touch robotSink.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // 接收外部sgf文件
        intentSgfFile = intent

        // 安装apk
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.izis/install_plugin"
        ).setMethodCallHandler { call, result ->
            if (call.method == "installApk") {
                // The !! throws NullPointerException when Dart omits the argument, so the call
                // cannot go ahead without a path.
                val path = call.argument<String>("apkPath")!!
                val appId = call.argument<String>("appId")!!
                // installApk sends the reply itself, success or error, so this branch does not
                // reply.
                installApk(this, path, result)
            } else {
                result.notImplemented()
            }
        }
        //接收从外部打开的sgf文件,返回绝对路径
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.izis/file_path_plugin"
        ).setMethodCallHandler { call, result ->
            if (call.method == "sgfPath") {
                // intentSgfFile is assigned before this handler is registered and is replaced in
                // onNewIntent; its data is null on a plain launch, which gives the error reply.
                if (intentSgfFile!!.data != null) {
                    val uri = intentSgfFile!!.data
                    // On Android 10 and later the returned file may be a copy in the external
                    // cache rather than the file that was opened.
                    val file = uriToFile(this, uri!!)
                    if (file == null) {
                        result.error("1", "file not found!", "file not found!")
                    } else {
                        print("真实路径:${file.absolutePath}")
                        result.success(file.absolutePath)
                    }
                } else {
                    result.error("1", "file not found!", "file not found!")
                }
            } else {
                result.notImplemented()
            }
        }
        //打开目录,返回目录路径
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.izis/open_directory__plugin"
        ).setMethodCallHandler { call, result ->
            if (call.method == "openDirectory") {
                openDirectory(this)
                // Handler() uses the platform thread's looper, so this check runs there 1000 ms
                // after the picker opens, and reads whatever onActivityResult has stored by then.
                Handler().postDelayed(
                    {
                        print("路径:${filePath}")
                        if (filePath.isNotEmpty()) {
                            result.success(filePath)
                            // Clearing it keeps a later openDirectory call from replying with this
                            // same path.
                            filePath = ""
                        }
                    }, 1000
                )
            } else {
                result.notImplemented()
            }
        }
        //分享sgf文件
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.izis/share_sgf__plugin"
        ).setMethodCallHandler { call, result ->
            if (call.method == "shareSgf") {
                val info = call.argument<String>("chessInfo")!!
                val sgfData = call.argument<String>("sgf")!!
                // saveSgf catches its own write errors, so Dart gets success whether or not the
                // file was written.
                shareSgf(info, sgfData)
                result.success(null)
            } else {
                result.notImplemented()
            }
        }
        //获取屏幕尺寸
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.izis/screen_plugin"
        ).setMethodCallHandler { call, result ->
            if (call.method == "screenSize") {
                // The value is the diagonal in whole inches, cut down by toInt; a 6.44 inch screen
                // gives 6.
                val size = screenSize(this)
                if (size > 0) {
                    result.success(size)
                }
            } else {
                result.notImplemented()
            }
        }

        // 打开蓝牙设置
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.izis/open_bluetooth"
        ).setMethodCallHandler { call, result ->
            if (call.method == "openBlueTooth") {
                openBlueToothSettings(this)
                result.success(null)
            } else {
                result.notImplemented()
            }
        }


        // 调用katago引擎
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.izis/robot_method_plugin"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                // 启动
                "start" -> {
                    // Without the "net" argument the call replies an error before the engine is
                    // initialised.
                    val assetPath = call.argument<String?>("net") ?: return@setMethodCallHandler result.error("1", "net missing", null)
                    // The engine is set up with the application context and the "net" path before
                    // the worker thread starts it.
                    KataGoAnalysisEngine.init(YzGoApplication.instance,assetPath)
                    // startEngine runs on its own thread so the platform thread is not blocked;
                    // its boolean callback becomes "start success" or "start error" on the event
                    // channel.
                    Thread {
                        try {
                            KataGoAnalysisEngine.startEngine {
                                runOnUiThread {
                                    if (it) {
                                        robotSink?.success("start success")
                                    } else {
                                        robotSink?.success("start error")
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // startEngine has reported false before it throws RuntimeException
                            if (e is IOException) runOnUiThread { robotSink?.success("start error") }
                        }
                    }.start()
                    // Every message from the engine is passed to Dart unchanged, on the UI thread.
                    KataGoAnalysisEngine.subscribe {
                        runOnUiThread {
                            robotSink?.success(it)
                        }
                    }
                    // This reply comes at once, before the engine has started; the result of
                    // starting comes later as an event.
                    result.success(null)
                }
                // 写入数据
                "startAnalyze" -> {
                    // While the engine reports it has not started, the call still replies success
                    // and the data is dropped.
                    if (!KataGoAnalysisEngine.started) {
                        return@setMethodCallHandler result.success(null)
                    }
                    val data = call.argument<String?>("data") ?: return@setMethodCallHandler result.error("1", "data missing", null)
                    KataGoAnalysisEngine.writeData(data)
                    result.success(null)
                }
                "gtpCmd" -> {
                    // Takes the same writeData path as startAnalyze; the two cases differ only in
                    // method name.
                    if (!KataGoAnalysisEngine.started) {
                        return@setMethodCallHandler result.success(null)
                    }
                    val data = call.argument<String?>("data") ?: return@setMethodCallHandler result.error("1", "data missing", null)
                    KataGoAnalysisEngine.writeData(data)
                    result.success(null)
                }
                // 停止
                "stop" -> {
                    KataGoAnalysisEngine.stopEngine()
                    // "stop success" is sent right after stopEngine returns, whatever stopEngine
                    // did.
                    robotSink?.success("stop success")
                    result.success(null)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        // 注册一个 EventChannel
        val eventChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.izis/robot_event_plugin"
        )
        // Dart's listen call hands over the sink that all engine events use; onCancel leaves
        // robotSink as it is.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink?) {
                robotSink = events
            }

            override fun onCancel(arguments: Any?) {
            }
        })
    }

    /**
     * Holds the latest launching intent so sgfPath resolves the file from the most recent opening.
     */
    private var intentSgfFile: Intent? = null
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intentSgfFile = intent
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picked file, which openDirectory replies one second after the picker opens
        val uri = data?.data
        // Request code 1 matches openDirectory; a cancelled picker brings no data and filePath
        // stays as it was, while a URI that cannot be resolved stores "".
        if (requestCode == 1 && uri != null) {
            filePath = uriToFile(this, uri)?.absolutePath ?: ""
        }
    }
    override fun onDestroy() {
        // Stops the engine along with the activity, the same call the "stop" method makes.
        KataGoAnalysisEngine.stopEngine()
        super.onDestroy()
    }
    //安装应用
    fun installApk(context: Context, filePath: String, result: MethodChannel.Result) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // Needed because the context may not be an activity, and then startActivity
                // requires a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val file = File(filePath)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Android 7.0及以上使用FileProvider
                    val uri = FileProvider.getUriForFile(
                        context,
                        "cn.zalvodor.mygo.mplat.provider",
                        file
                    )
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    setDataAndType(uri, "application/vnd.android.package-archive")
                } else {
                    setDataAndType(
                        Uri.fromFile(file),
                        "application/vnd.android.package-archive"
                    )
                }
            }
            context.startActivity(intent)
            result.success("开始安装")
        } catch (e: Exception) {
            result.error("1", "安装失败", e.message)
        }
    }

    /**
     * Gives a File for file and content URIs and null for any other scheme, for a content query
     * that finds no row, or when the input stream cannot be opened.
     */
    fun uriToFile(context: Context, uri: Uri): File? {
        var file: File? = null
        when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> {
                if (uri.path != null) {
                    file = File(uri.path!!)
                }
            }

            ContentResolver.SCHEME_CONTENT -> {
                val contentResolver: ContentResolver = context.contentResolver
                val cursor: Cursor? =
                    contentResolver.query(uri, null, null, null, null)
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        //适配Android 10 (Q)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val input = context.contentResolver.openInputStream(uri)
                            val fileName =
                                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                                    ?.let { File(it).name }
                            input?.let {
                                // The random prefix, 0 to 9998, gives copies with the same display
                                // name different file names most of the time, such as
                                // "4821game.sgf".
                                file = File(
                                    context.externalCacheDir!!.absolutePath,
                                    "${Random.nextInt(0, 9999)}${fileName}"
                                )
                                val output = FileOutputStream(file)
                                // Copies in 1 KiB chunks until read returns -1 at end of stream.
                                val buffer = ByteArray(1024)
                                var byteCount = 0
                                byteCount = input.read(buffer)
                                while (byteCount != -1) {
                                    output.write(buffer, 0, byteCount)
                                    byteCount = input.read(buffer)
                                }
                                output.close()
                                input.close()
                            }
                        } else {
                            try {
                                // Before Android 10 the DATA column holds an absolute path; any
                                // exception while reading it falls back to rewriting the URI path.
                                val path =
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
                                file = File(path)
                            } catch (e: Exception) {
                                file = uriToFileOccurException(uri.path!!)
                            }
                        }
                        // The cursor is closed in both branches whether or not a row was found.
                        cursor.close()
                    } else {
                        cursor.close()
                    }
                }
            }
        }
        return file
    }

    /**
     * Rewrites a content URI path into a storage path. For "/external_files/Download/a.sgf" the
     * substring is "external_files/Download/a.sgf", and replacing "external_files" with a root of
     * "/storage/emulated/0" gives "/storage/emulated/0/Download/a.sgf". The first branch needs
     * "storage" to be absent; such paths go on to the later checks.
     */
    fun uriToFileOccurException(path: String): File? {
        var file: File
        if (path.contains("external_files/") && !path.contains("storage")) {
            val root: File = Environment.getExternalStorageDirectory()
            file = File(
                path.substring(path.indexOf("external_files/"))
                    .replace("external_files", root.path)
            )
        } else if (path.contains("external/")) {
            val root: File = Environment.getExternalStorageDirectory()
            file = File(
                path.substring(path.indexOf("external/"))
                    .replace("external", root.path)
            )
        } else if (path.contains("storage")) {
            // Drops everything before the first "storage", so "/x/storage/emulated/0/a.sgf"
            // becomes "storage/emulated/0/a.sgf".
            file = File(path.substring(path.indexOf("storage")))
        } else {
            file = File(path)
        }
        return file
    }

    /**
     * onActivityResult writes it and the delayed openDirectory callback reads it, both on the main
     * thread.
     */
    private var filePath: String = ""

    //打开目录
    fun openDirectory(context: Context) {
        // Opens a picker for any openable file of any type, not a directory; request code 1 ties
        // the result to onActivityResult.
        val intent: Intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType("*/*")
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        try {
            startActivityForResult(intent, 1)
        } catch (exception: Exception) {
            // If no activity can handle the picker, the exception is printed and filePath stays
            // empty.
            print(exception)
        }
    }

    //获取屏幕尺寸
    private fun screenSize(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        // Pixels divided by dots per inch give inches; for 1080 by 2340 pixels at 400 dpi this is
        // 2.7 and 5.85, and the square root of their squares' sum, 41.51, is about 6.44.
        val width = metrics.widthPixels / metrics.xdpi
        val height = metrics.heightPixels / metrics.ydpi
        val screenSize: Float =
            Math.sqrt((width * width + height * height).toDouble()).toFloat()
        print("screenSize===$screenSize")
        return screenSize.toInt()
    }

    private fun openBlueToothSettings(context: Context) {
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        context.startActivity(intent)
    }

    /**
     * 分享文件
     */
    private fun shareSgf(chessInfo: String, sgfData: String) {
        // chessInfo becomes the file name, so "game1" is written and shared as Download/game1.sgf;
        // this path must match the one saveSgf builds.
        saveSgf(chessInfo, sgfData)
        val file = File(
            Environment.getExternalStorageDirectory().path + "/Download/" + chessInfo + ".sgf",
        )
        val uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(file)
        } else {
            // Android 7.0 and later must use a content URI from this FileProvider authority, the
            // same one installApk uses.
            FileProvider.getUriForFile(this, "cn.zalvodor.mygo.mplat.provider", file)
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "*/*"
        // The chooser lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(intent, "分享到:"))
    }

    /**
     * 保存sgf文件
     */
    private fun saveSgf(chessInfo: String, sgfData: String) {
        // Any exception while opening or writing is printed and swallowed, so callers cannot tell
        // whether the file exists; the finally block closes the writer on both paths.
        val path = Environment.getExternalStorageDirectory()
            .absolutePath + "/Download/"
        var bufferedWriter: BufferedWriter? = null
        try {
            // Overwrites, so the shared file holds this game once
            bufferedWriter = BufferedWriter(OutputStreamWriter(FileOutputStream("$path$chessInfo.sgf")))
            // OutputStreamWriter without a charset uses the platform default, UTF-8 on Android.
            bufferedWriter.write(sgfData)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                bufferedWriter?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
