/*
 * Connects the Flutter UI to Android through several method channels and one event channel. The
 * channels install an APK, return the path of an SGF file the activity was opened with, let the
 * user pick a file, share an SGF, report the screen diagonal, open Bluetooth settings and drive
 * the KataGo engine. Three fields carry state between callbacks: intentSgfFile holds the latest
 * launch intent, filePath passes a picked file from onActivityResult to a delayed reply, and
 * robotSink is the stream that engine output is pushed to. Engine output is forwarded only after
 * Dart has started listening on the event channel; before that robotSink is null and events are
 * dropped. uriToFile turns file and content URIs into a File, copying content into the app's
 * external cache on Android Q and later.
 */
package cn.zalvodor.mygo.mplat

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.FileProvider
import cn.zalvodor.mygo.mplat.robot.KataGoAnalysisEngine
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

class MainActivity: FlutterActivity() {
    /**
     * Holds the picked file's path between onActivityResult and the delayed reply in the
     * open_directory handler; an empty string means no result yet.
     */
    private var filePath: String = ""
    /**
     * Its data URI is what the sgfPath call resolves; onNewIntent replaces it.
     */
    private var intentSgfFile : Intent? = null
    /**
     * Assigned in onListen and null until Dart subscribes; every use goes through ?. so events
     * sent earlier are silently lost.
     */
    var robotSink: EventChannel.EventSink? = null
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Captures the launching intent so a later sgfPath call can resolve the file the app was
        // opened with.
        intentSgfFile = intent
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.izis/install_plugin").setMethodCallHandler { call, result ->
            if (call.method == "installApk") {
                val filePath: String = call.argument<String>("apkPath")!!
                val appId: String = call.argument<String>("appId")!!
                // The !! above throws if Dart omits either argument; installApk reports its own
                // success or failure on result.
                installApk(this@MainActivity, filePath, result)
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.izis/file_path_plugin").setMethodCallHandler { call, result ->
            if (call.method == "sgfPath") {
                // A missing intent or an intent without a data URI gives the same error code "1"
                // as a URI that cannot be converted.
                if(intentSgfFile?.data != null) {

                    val uri = intentSgfFile?.data!!
                    val file: File? = uriToFile(this@MainActivity, uri)
                    if (file == null) {
                        result.error("1", "file not found!", "file not found!")
                    } else {
                        print("真实路径===${file.absolutePath}")
                        result.success(file.absolutePath)
                    }
                }else{
                    result.error("1", "file not found!", "file not found!")
                }
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.izis/open_directory__plugin").setMethodCallHandler { call, result ->
            if (call.method == "openDirectory") {
                openDirectory(this@MainActivity)

                // 等待用户选择文件和回调的请求
                Handler().postDelayed({
                    print("路径===${filePath}")
                    if (filePath.length > 0) {
                        result.success(filePath)
                        filePath = ""
                    }
                }, 1000)

            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.izis/share_sgf__plugin").setMethodCallHandler { call, result ->
            if (call.method == "shareSgf") {
                val chessInfo: String = call.argument<String>("chessInfo")!!
                val sgf: String = call.argument<String>("sgf")!!
                shareSgf(chessInfo, sgf)
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.izis/screen_plugin").setMethodCallHandler { call, result ->
            if (call.method == "screenSize") {
                val screenSize = screenSize(this@MainActivity)
                // The diagonal is truncated to whole inches, so a value that truncates to 0 gets
                // no reply; e.g. 1080 px at 400 dpi is 2.7 in and 1920 px is 4.8 in, so sqrt(7.29
                // + 23.04) ≈ 5.51, which gives 5.
                if(screenSize > 0) {
                    result.success(screenSize)
                }
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.izis/open_bluetooth").setMethodCallHandler { call, result ->
            if (call.method == "openBlueTooth") {
                openBlueToothSettings(this@MainActivity)
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.izis/robot_method_plugin").setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // A missing net argument returns an error before the engine is touched.
                    val net = call.argument<String>("net") ?: return@setMethodCallHandler result.error("1", "net missing", null)
                    KataGoAnalysisEngine.init(YzGoApplication.instance, net)
                    // Engine start runs off the main thread, and its callback hops back with
                    // runOnUiThread because Flutter event sinks must be called on the platform
                    // thread.
                    Thread {
                        try {
                            KataGoAnalysisEngine.startEngine() { success ->
                                runOnUiThread {
                                    if (success) {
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
                    // Registered right after the start thread is launched, without waiting for
                    // start to finish; each output line is posted to Dart on the UI thread.
                    KataGoAnalysisEngine.subscribe { line ->
                        runOnUiThread {
                            robotSink?.success(line)
                        }
                    }
                    result.success(null)
                }
                "stop" -> {
                    // "stop success" is emitted unconditionally after stopEngine returns.
                    KataGoAnalysisEngine.stopEngine()
                    robotSink?.success("stop success")
                    result.success(null)
                }
                "gtpCmd" -> {
                    // When the engine is not running, the command is dropped but the call still
                    // reports success.
                    if (KataGoAnalysisEngine.started) {
                        val data: String = call.argument<String>("data") ?: return@setMethodCallHandler result.error("1", "data missing", null)
                        KataGoAnalysisEngine.writeData(data)
                    }
                    result.success(null)
                }
                "startAnalyze" -> {
                    // Same path as gtpCmd: the raw data string is written to the engine unchanged.
                    if (KataGoAnalysisEngine.started) {
                        val data: String = call.argument<String>("data") ?: return@setMethodCallHandler result.error("1", "data missing", null)
                        KataGoAnalysisEngine.writeData(data)
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }

        }
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.izis/robot_event_plugin").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // onCancel leaves this sink in place, so later events still go to it.
                robotSink = events
            }

            override fun onCancel(arguments: Any?) {

            }
        })

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets a later sgfPath call resolve the file from the newest intent, not the one the
        // activity was created with.
        intentSgfFile = intent
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 选择文件的结果，openDirectory 一秒后回复
        val uri = data?.data
        // Request code 1 matches openDirectory's startActivityForResult; a URI that cannot be
        // converted stores "", which the delayed reply treats as no result.
        if (requestCode == 1 && uri != null) {
            filePath = uriToFile(this, uri)?.absolutePath ?: ""
        }
    }
    override fun onDestroy() {
        // Stops the engine before the activity is torn down.
        KataGoAnalysisEngine.stopEngine()
        super.onDestroy()
    }

     fun installApk(context: Context, filePath: String, result: MethodChannel.Result){
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // The authority must match a FileProvider declared for the app, and getUriForFile
            // throws for files outside its configured paths; that exception is caught below and
            // reported as error "1".
            val fileUri = FileProvider.getUriForFile(context, "cn.zalvodor.mygo.mplat.provider", File(filePath))
            // Lets the installer read the content URI, since it cannot open this app's files
            // directly.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive")

            context.startActivity(intent)
            result.success("开始安装")
        } catch (e: Exception){
            result.error("1", "安装失败", e.message)
        }
    }

    fun uriToFile(
            context: Context,
            uri: Uri
    ): File? {
        var file: File? = null
        // A file URI uses its path as is, a content URI is resolved through the content resolver,
        // and any other scheme yields null.
        when(uri.scheme){
            ContentResolver.SCHEME_FILE -> if (uri.path != null) file =
                    File(uri.path!!)
            ContentResolver.SCHEME_CONTENT -> {
                /**
                 * 把文件保存到沙盒
                 */
                val contentResolver =
                        context.contentResolver
                // A null cursor or an empty one leaves file null.
                val cursor =
                        contentResolver.query(
                                uri,
                                null,
                                null,
                                null,
                                null
                        )
                if(cursor != null) {
                    if(cursor.moveToFirst()) {
                        // On Q and later the content is copied into externalCacheDir under a
                        // random 0–9998 prefix plus the last segment of the display name, e.g.
                        // "4821game.sgf"; a null display name gives a name like "4821null".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val ins =
                                    contentResolver.openInputStream(uri)
                            val displayNameIndex =
                                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            val fileName =
                                    cursor.getString(
                                            displayNameIndex
                                    )
                            if(ins != null) {
                                file = File(
                                        context.externalCacheDir!!.absolutePath,
                                        Random.nextInt(0, 9999).toString() + fileName?.substringAfterLast('/')
                                )
                                val fos =
                                        FileOutputStream(file)
                                val buffer =
                                        ByteArray(1024)
                                var byteCount = 0
                                // Copies in 1 KB chunks until read returns -1; both streams are
                                // closed after the loop.
                                while (ins.read(buffer)
                                                .also { byteCount = it } != -1
                                ) {
                                    fos.write(
                                            buffer,
                                            0,
                                            byteCount
                                    )
                                }
                                fos.close()
                                ins.close()
                            }
                        }
                        else {
                            try{
                                // Below Q, the file is taken from the "_data" column; if that
                                // column is absent, getColumnIndex returns -1 and getString
                                // throws, which falls back to rewriting the URI path.
                                val columnIndex =
                                        cursor.getColumnIndex("_data")
                                file = File(
                                        cursor.getString(
                                                columnIndex
                                        )
                                )
                            }catch (e: Exception){
                                file = uriToFileOccurException(uri.path!!)
                            }

                        }
                        // The cursor is closed on both the moveToFirst branch and the empty
                        // branch.
                        cursor.close()
                    } else {
                        cursor.close()
                    }
                }
            }
            else -> {}
        }
        return file
    }
    /**
     * Rewrites provider-style paths into storage paths, e.g. "/external_files/Download/a.sgf"
     * becomes "<external storage>/Download/a.sgf"; replace() changes every occurrence of the
     * marker, and the "storage" branch returns a path that starts at "storage" with no leading
     * slash.
     */
    fun uriToFileOccurException(path: String): File {
        var file: File
        if(path.contains("external_files/")&&!path.contains("storage")){
            file = File(path.substring(path.indexOf("external_files/")).replace("external_files", Environment.getExternalStorageDirectory().path))
        }else if(path.contains("external/")){
            file = File(path.substring(path.indexOf("external/")).replace("external", Environment.getExternalStorageDirectory().path))
        }else if(path.contains("storage")){
            file = File(path.substring(path.indexOf("storage")))
        }else {
            file = File(path)
        }
        return file
    }

    fun openDirectory(context: Context) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Accepts any MIME type but only openable documents, so the result can be read through the
        // content resolver.
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.flags = Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        try {
            // The result arrives in onActivityResult with request code 1; a launch failure is only
            // printed.
            startActivityForResult(intent, 1)
        } catch (e: Exception) {
            print(e)
        }
    }

    /**
     * Converts each axis from pixels to inches with its own dpi, combines them by Pythagoras and
     * truncates the result to an integer.
     */
    private fun screenSize(context: Context): Int {
        val wm = context.getSystemService(WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay//获取窗口管理类
        val metrics = DisplayMetrics()
        //通过getMetrics获取宽和高以及物理密度
        display.getMetrics(metrics) //将显示屏的一些信息(高、宽、密度等)保存在DisplayMetrics中
        //像素除以每英寸像素数得到英寸，再取平方
        val widthSquared = (metrics.widthPixels / metrics.xdpi).toDouble().pow(2.0).toFloat()
        val heightSquared = (metrics.heightPixels / metrics.ydpi).toDouble().pow(2.0).toFloat()
        //使用勾股定理计算斜边
        val len = widthSquared + heightSquared
        val diagonal = sqrt(len.toDouble()).toFloat()
        print("screenSize===$diagonal")
        return diagonal.toInt()

    }

    private fun openBlueToothSettings(context: Context){
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        context.startActivity(intent)

    }

    private fun shareSgf(chessInfo: String,sgf: String) {
        saveSgf(chessInfo,sgf)
        val exDir = Environment.getExternalStorageDirectory()
        // Must match the path saveSgf writes; saveSgf swallows its own errors, so sharing goes
        // ahead even if the write failed.
        val sgfFile = File(exDir.path + "/Download/" + chessInfo + ".sgf")

        val fileUri = FileProvider.getUriForFile(this, "cn.zalvodor.mygo.mplat.provider", sgfFile)

        val shareIntent = Intent(Intent.ACTION_SEND)

        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
        shareIntent.type = "*/*"

        startActivity(Intent.createChooser(shareIntent, "分享到:"))
    }

    private fun saveSgf(chessInfo: String,sgf: String) {
        try {
            // Writes into the public Download folder, overwriting any file with the same name; use
            // closes the writer even if write throws.
            val rootDir = "${Environment.getExternalStorageDirectory().absolutePath}/Download/"
            val fileName = "$chessInfo.sgf"
            val filePath = rootDir + fileName
            val fileWriter = BufferedWriter(OutputStreamWriter(
                FileOutputStream(filePath)
            ))
            fileWriter.use {
                it.write(sgf)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
