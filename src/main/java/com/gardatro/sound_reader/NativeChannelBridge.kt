/*
 * Bridges a Flutter UI and native Android features over one MethodChannel named
 * "flutter_native_channel", in both directions. attachToEngine has to run first: it stores the
 * activity and the channel, then installs a handler that picks a branch by method name and routes
 * the call to login, payment, sharing, TTS playback, permission, notification or file-path
 * helpers, replying through the Flutter Result. The outbound notify and report methods post to the
 * UI thread and invoke named Dart methods on the stored channel. A single shared instance lives in
 * the companion object, and creating it also starts TorchTtsPlayer's inference thread.
 */
package com.gardatro.sound_reader

import analytics.EventReporter
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.gardatro.sound_reader.utils.AppActions
import com.gardatro.sound_reader.utils.ByteUtils
import com.gardatro.sound_reader.utils.LogUtils
import com.gardatro.sound_reader.utils.SocialLoginHelper
import com.gardatro.sound_reader.utils.StoragePaths
import com.gardatro.sound_reader.utils.ThreadUtils
import com.gardatro.sound_reader.utils.TorchTtsPlayer
import com.gardatro.sound_reader.utils.TtsNotificationHelper
import com.gardatro.sound_reader.utils.WxPayUtils
import com.gardatro.sound_reader.tts.TtsHelper
import com.gardatro.webrtc.NoiseSuppressorUtils
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import org.json.JSONObject

class NativeChannelBridge private constructor() {
    /**
     * Both stay null until attachToEngine runs. Until then, outbound events are dropped and the
     * AppActions helpers receive a null activity.
     */
    var channel: MethodChannel? = null
    var activity: Activity? = null

    fun rateApp() {
        AppActions.rateApp(this.activity)
    }

    /**
     * These command names are var, so they can be reassigned at runtime. The handler compares
     * against whatever value they hold when each call arrives.
     */
    var appChannelCommand: String = "get_app_channel"
    var beianCommand: String = "go_to_beian"
    var talkitoutCommand: String = "go_to_talkitout"
    var searchBookCommand: String = "search_book"
    /**
     * Read-only view of the private onActionViewMethod name, so callers can match incoming calls
     * against it without being able to change it.
     */
    val actionViewMethod: String
        get() = onActionViewMethod

    fun notifyOnActionView(name: String, path: String, type: String) {
        // The three flags feed only the debug log below. Flutter receives the raw MIME type
        // string, so a type of "application/pdf" logs isPdf:true and is sent unchanged.
        val isTxt = type.contains("text/plain")
        val isPdf = type.contains("pdf")
        val isEpub = type.contains("epub")
        LogUtils.debug(
            tag,
            "notifyOnActionViewIntent -> isTxt:$isTxt, isPdf:$isPdf, isEpub:$isEpub"
        )
        ThreadUtils.runOnUiThread {
            try {
                val param = JSONObject()
                param.put("name", name)
                param.put("path", path)
                param.put("type", type)
                sendEvent(this.onActionViewMethod, param.toString())
            } catch (e: Exception) {
                return@runOnUiThread
            }
        }
    }

    fun onNewIntent(intent: Intent) {
        // An intent without the extra defaults to false, so only intents that carry the
        // notification flag are forwarded to Flutter.
        val fromNotification: Boolean = intent.getBooleanExtra(TtsNotificationHelper.EXTRA_FROM_NOTIFICATION, false)
        if (fromNotification) {
            notifyNotificationTap(true)
        }
    }

    fun shareApp(url: String?) {
        val appName: String = MyApplication.getAppContext().getString(R.string.app_name)
        var content: String =
            "推荐使用" + MyApplication.getAppContext().getString(R.string.app_name) + "，网页和小说阅读伴侣，可以解放你双手和双眼。"
        // A non-null url is prepended to the sentence with no separator. The link passed to
        // AppActions.shareApp stays fixed either way.
        if (url != null) {
            content = url + content
        }
        AppActions.shareApp(activity, "https://sj.qq.com/myapp/detail.htm?apkName=com.gardatro.sound_reader", appName, content)
    }

    private fun sendEvent(name: String, arguments: Any?) {
        // The safe call turns this into a no-op while no channel is attached; events sent before
        // attachToEngine are not queued.
        channel?.invokeMethod(name, arguments)
    }

    private fun sendEventWithResult(name: String, arguments: Any?, callback: MethodChannel.Result?) {
        // Works like sendEvent, but passes the callback so the Dart side's reply can be received.
        channel?.invokeMethod(name, arguments, callback)
    }

    fun reportLineInfo(lineInfo: String, lineNumber: Int, endingType: Int) {
        ThreadUtils.runOnUiThread {
            sendEvent(
                this.inferenceResultMethod,
                "" + lineNumber + "_" + endingType + "_" + lineInfo
            )
        }
    }

    fun notifyResume() {
        // The argument is always the fixed string "onResume"; only the method name matters to the
        // receiver.
        ThreadUtils.runOnUiThread { sendEvent(this.onResumeMethod, "onResume") }
    }

    fun refreshResume() {
        notifyResume()
    }

    // The flag is not forwarded; Flutter is always told the notification was tapped.
    fun notifyNotificationTap(show: Boolean) {
        ThreadUtils.runOnUiThread { sendEvent(this.onTapNotificationMethod, true) }
    }

    fun sendCommand(cmd: String) {
        ThreadUtils.runOnUiThread { sendEvent(this.onTapNotificationOptionMethod, cmd) }
    }

    fun notifyTtsSetting() {
        // The speaker id is read when the runnable fires, 2000 ms after the call, not at call
        // time. A change made during that delay is the value that gets sent.
        ThreadUtils.runOnUiThreadDelayed(Runnable {
            sendEvent(
                this.toTtsSettingMethod,
                TtsHelper.getInstance().playingSpkId
            )
        }, 2000)
    }

    fun refreshTtsSetting() {
        notifyTtsSetting()
    }

    fun notifyPayResult(success: Boolean) {
        ThreadUtils.runOnUiThread { sendEvent(this.payResultMethod, success) }
    }

    fun notifyTtsPlayResult(lineInfo: String, lineNumber: Int, endingType: Int) {
        // Uses the same lineNumber_endingType_lineInfo payload as reportLineInfo, but sends it to
        // ttsPlayResultMethod.
        ThreadUtils.runOnUiThread {
            sendEvent(
                this.ttsPlayResultMethod,
                "" + lineNumber + "_" + endingType + "_" + lineInfo
            )
        }
    }

    fun notifyAudioFile(filePath: String) {
        ThreadUtils.runOnUiThread { sendEvent(this.saveAudioFileMethod, filePath) }
    }

    fun sendFeedback(feedback: String?) {
        // Null feedback is ignored here, but the feedback branch of the handler still replies true
        // to Flutter.
        if (feedback != null) {
            AppActions.sendFeedback(activity, feedback)
        }
    }

    /**
     * These strings must match the method names used on the Dart side exactly. An unmatched name
     * falls through to the error reply at the end of the handler.
     */
    val tag: String = "NativeWrapper"
    val reportEventMethod: String = "report_event"
    val loginMethod: String = "login"
    val logoutMethod: String = "logout"
    val checkLoginMethod: String = "check_login"

    val checkUserAgreeMethod: String = "check_user_agree"
    val setUserAgreeMethod: String = "set_user_agree"
    val backToDeskMethod: String = "back_to_desk"
    val payMethod: String = "pay"
    val payResultMethod: String = "pay_result"
    val feedbackMethod: String = "feedback"
    val shareAppMethod: String = "share_app"
    val shareFileMethod: String = "share_file"
    val rateUsMethod: String = "rate_us"

    val filePathMethod: String = "get_file_path"
    val inferenceResultMethod: String = "inference_result"
    val ttsPlayResultMethod: String = "tts_play_result"

    val resetMergetryMethod: String = "reset_mergetry"
    val resetSpkidMethod: String = "reset_spkid"
    val resetSpeedMethod: String = "reset_speed"

    val playAudioTrackMethod: String = "play_audio_track"
    val pauseAudioTrackMethod: String = "pause_audio_track"
    val resumeAudioTrackMethod: String = "resume_audio_track"
    val stopAudioTrackMethod: String = "stop_audio_track"
    val resetAudioTrackMethod: String = "reset_audio_track"
    val onTapNotificationMethod: String = "on_tap_notification"
    private val onActionViewMethod: String = "on_action_view"
    val onResumeMethod: String = "on_resume"
    val toTtsSettingMethod: String = "to_tts_setting"
    val ttsServiceSpkidMethod: String = "get_tts_service_spkid"
    val setTtsServiceSpkidMethod: String = "set_tts_service_spkid"
    val finishActivityMethod: String = "finish_activity"

    val saveAudioFileMethod: String = "save_audio_file"
    val markLogMethod: String = "mark_log"

    val noiseReduceMethod: String = "noise_reduce"
    val reqOverlayerMethod: String = "req_overlayer"
    val hasOverlayerMethod: String = "has_overlayer"
    val reqIgnoreBatteryMethod: String = "req_ignore_battery"
    val hasIgnoreBatteryMethod: String = "has_ignore_battery"
    val setMaxVolumeRateMethod: String = "set_max_volume_rate"
    val notificationMethod: String = "notification"
    val onTapNotificationOptionMethod: String = "on_tap_notification_option"

    val ttsConfEmbsFpMethod: String = "tts_conf_embs_fp"

    //login
    val loginPlatInstalledMethod: String = "login_plat_installed"

    //book search
    val importBookSourceMethod: String = "import_book_source"
    val allBookSourceMethod: String = "get_all_book_source"
    val selectBookSourceMethod: String = "select_book_source"

    //book
    val bookListMethod: String = "get_book_list"
    val bookInfoMethod: String = "get_book_info"
    val bookContentMethod: String = "get_book_content"
    val addBookShelfMethod: String = "add_book_shelf"
    val deleteBookSourceMethod: String = "delete_book_source"
    val updateBookChapterMethod: String = "update_book_chapter"

    //play
    var playState: Int = 0

    companion object {
        private var currentInstance: NativeChannelBridge? = null
        /**
         * Creates the instance lazily. TorchTtsPlayer.initInferenceThread runs only on the call
         * that creates the instance.
         */
        fun getInstance(): NativeChannelBridge? {
            if (currentInstance == null) {
                currentInstance = NativeChannelBridge()
                TorchTtsPlayer.initInferenceThread()
            }
            return currentInstance
        }

        @Synchronized
        fun obtain(): NativeChannelBridge {
            return getInstance()!!
        }

        /**
         * Passing null clears the shared instance. The next getInstance then builds a new bridge
         * and calls initInferenceThread again.
         */
        fun setInstance(instance: NativeChannelBridge?) {
            currentInstance = instance
        }
    }

    /**
     * Calling this again replaces the stored activity and channel, and installs a new handler on
     * the new channel.
     */
    fun attachToEngine(context: Activity, flutterEngine: FlutterEngine, contentResolver: ContentResolver) {
        activity = context
        val messenger = flutterEngine
            .dartExecutor
            .binaryMessenger
        val channel =
            MethodChannel(messenger, "flutter_native_channel")
        this.channel = channel
        // Every branch must answer result exactly once, either directly or through the helper it
        // passes result to. Branches that hand over both call and result leave the reply to that
        // helper.
        channel.setMethodCallHandler(MethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            val method: String = call.method
            LogUtils.debug(tag, "recv $method")


            if (method == reportEventMethod) {
                // The msg argument is a JSON string with "event" and "value" keys. getString
                // throws JSONException if either key is missing, before any reply is sent.
                val json = JSONObject(call.argument<String>("msg"))
                EventReporter.report(
                    json.getString("event"),
                    json.getString("value")
                )
                result.success("running")
            } else if (method == markLogMethod) {
                val msg = call.argument<String>("msg")
                ByteUtils.doNothing(msg)
                result.success(true)
            } else if (method == noiseReduceMethod) {
                NoiseSuppressorUtils.noiseReduce(call, result)
            } else if (method == loginMethod) {
                val json = JSONObject(call.argument<String>("msg"))
                SocialLoginHelper.checkAndLogin(
                    json.getInt("platform"),
                    context,
                    result
                )
            } else if (method == checkLoginMethod) {
                SocialLoginHelper.checkLoginState(context, result)
            } else if (method == logoutMethod) {
                SocialLoginHelper.logoutAll(context, result)
            } else if (method == checkUserAgreeMethod) {
                val prefs = PreferenceHelper.getPrefs(
                    context.applicationContext
                )
                // Both check_user_agree and set_user_agree use this same key. A fresh install
                // reads the default false.
                val agree = prefs.getBoolean("key_private_agreed_5", false)
                LogUtils.debug(tag, "recv Method_CheckUserAgree:$agree")
                result.success(agree)
            } else if (method == setUserAgreeMethod) {
                val prefs = PreferenceHelper.getPrefs(
                    context.applicationContext
                )
                val edit = prefs.edit()
                edit.putBoolean("key_private_agreed_5", true)
                // commit writes synchronously, so the agreement is persisted before initSdks runs.
                edit.commit()
                MyApplication.initSdks(
                    context.applicationContext
                )
                result.success(true)
            } else if (method == backToDeskMethod) {
                // A HOME intent sends the user to the launcher without finishing this activity.
                val home = Intent(Intent.ACTION_MAIN)
                home.addCategory(Intent.CATEGORY_HOME)
                context.startActivity(home)
                result.success(true)
            } else if (method == payMethod) {
                val json = JSONObject(call.argument<String>("msg"))
                WxPayUtils.startWechatPay(json)
                // Replies "ok" as soon as the payment is started. The outcome is not part of this
                // reply; notifyPayResult is the separate path that sends pay_result.
                result.success("ok")
            } else if (method == feedbackMethod) {
                val msg = call.argument<String>("msg")
                sendFeedback(msg)
                result.success(true)
            } else if (method == shareAppMethod) {
                val url = call.argument<String>("msg")
                shareApp(url)
                result.success("ok")
            } else if (method == shareFileMethod) {
                val filePath = call.argument<String>("msg")
                AppActions.shareFile(context, "音频", filePath)
                result.success("ok")
            } else if (method == rateUsMethod) {
                rateApp()
                result.success("ok")
            } else if (method == playAudioTrackMethod) {
                // Notification permission is requested before playback starts, and
                // TorchTtsPlayer.play is responsible for answering result.
                TtsNotificationHelper.requestNotificationPermission(context)
                TorchTtsPlayer.play(call, result)
            } else if (method == pauseAudioTrackMethod) {
                TorchTtsPlayer.pausePlay()
                result.success("ok")
            } else if (method == resumeAudioTrackMethod) {
                TorchTtsPlayer.resumePlay()
                result.success("ok")
            } else if (method == resetAudioTrackMethod) {
                TorchTtsPlayer.resetContent()
                result.success(true)
            } else if (method == stopAudioTrackMethod) {
                TorchTtsPlayer.stop()
                result.success(true)
                // playState is reset only after the stop call and the reply have both completed.
                playState = 0
            } else if (method == filePathMethod) {
                val msg = call.argument<String>("msg")
                val js = JSONObject(msg)
                // Starts as an empty string, so an unknown filePathType replies with that initial
                // value.
                var path: String? = ""
                val fileName: String = js.getString("fileName")
                val filePathType: Int = js.getInt("filePathType")
                val segments = fileName.split("/")
                // Only the last path segment is kept. "models/x/voice.bin" becomes "voice.bin",
                // and a name with no slash is used whole.
                val subName: String = segments[segments.size - 1]
                LogUtils.debug(tag, "recv Method_Get_File_Path filePathType:" + filePathType + ", fileName:" + fileName)
                // Type 0 resolves under the TTS module location and type 1 under the audio
                // location, both through StoragePaths with the trimmed name.
                when (filePathType) {
                    0 -> {
                        path = StoragePaths.getTtsModulePath(context, subName)
                    }
                    1 -> {
                        path = StoragePaths.getAudioPath(context, subName)
                    }
                    else -> {
                        LogUtils.debug(tag, "unknown filePathType:$filePathType")
                    }
                }
                result.success(path)
            } else if (method == resetMergetryMethod) {
                TorchTtsPlayer.resetMergeTry(call, result)
            } else if (method == resetSpkidMethod) {
                TorchTtsPlayer.resetSpkId(call, result)
            } else if (method == resetSpeedMethod) {
                TorchTtsPlayer.resetSpeed(call, result)
            } else if (method == ttsServiceSpkidMethod) {
                result.success(TtsHelper.getInstance().playingSpkId)
            } else if (method == setTtsServiceSpkidMethod) {
                val newId = call.argument<String>("msg")
                if (newId != null) {
                    // The id is parsed as a decimal integer. A null msg skips the speaker change,
                    // but the branch still replies true.
                    val spkId: Int = Integer.valueOf(newId)
                    TtsHelper.getInstance().setPlayingSpeaker(spkId, call)
                }
                result.success(true)
            } else if (method == finishActivityMethod) {
                context.finish()
                result.success(true)
            } else if (method == reqOverlayerMethod) {
                // Below Android M there is no runtime overlay permission, so nothing is launched.
                // The reply is true whether or not the settings screen opened, so callers check
                // has_overlayer afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(context)) {
                        val intent = Intent()
                        intent.setAction("android.settings.action.MANAGE_OVERLAY_PERMISSION")
                        intent.setData(
                            Uri.fromParts(
                                "package",
                                context.packageName,
                                null
                            )
                        )
                        context.startActivity(intent)
                    }

                }
                result.success(true)
            } else if (method == hasOverlayerMethod) {
                val granted: Boolean =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Settings.canDrawOverlays(context) else true
                result.success(granted)
            } else if (method == reqIgnoreBatteryMethod) {
                val intent = Intent()
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.setData(Uri.parse("package:${context.packageName}"))
                context.startActivity(intent)
                // Replies true once the system dialog is launched, not when the user decides.
                // has_ignore_battery reports the real state.
                result.success(true)
            } else if (method == hasIgnoreBatteryMethod) {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val granted: Boolean =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pm.isIgnoringBatteryOptimizations(context.packageName) else true
                result.success(granted)
            } else if (method == setMaxVolumeRateMethod) {
                val json = JSONObject(call.argument<String>("msg"))
                // The rate is read as a double and narrowed to Float. It is stored on
                // TorchTtsPlayer.volumeGain, which is shared by all playback.
                val rate: Float = json.getDouble("rate").toFloat()
                TorchTtsPlayer.volumeGain = rate
                LogUtils.debug(
                    tag,
                    "set max volume rate -> " + TorchTtsPlayer.volumeGain
                )
                result.success(true)
            } else if (method == notificationMethod) {
                val json = JSONObject(call.argument<String>("msg"))
                val show: Boolean = json.getBoolean("show")
                val playing: Boolean = json.getBoolean("playing")
                val subtitle: String = json.getString("title")
                TtsNotificationHelper.requestNotificationPermission(context)
                LogUtils.debug(tag, "recv notification show -> $show, playing -> $playing, title -> $subtitle")
                // show false stops the service and ignores playing and title, even though all
                // three keys must be present for parsing to succeed.
                if (show) {
                    TtsNotificationHelper.startTtsService(
                        context, 0, "语音播放通知",
                        subtitle, playing
                    )
                } else {
                    TtsNotificationHelper.stopTtsService(context)
                }
                result.success(true)
            } else if (method == ttsConfEmbsFpMethod) {
                // The reply is whatever extractAsset returns for that bundled asset name.
                result.success(TorchTtsPlayer.extractAsset(context, "tts_conf_embs_v088.json"))
            } else if (method == talkitoutCommand) {
                AppActions.goToTalkitout(context)
                result.success(true)
            } else if (method == beianCommand) {
                AppActions.goToBeian(context)
                result.success(true)
            } else if (method == loginPlatInstalledMethod) {
                val params = JSONObject(call.argument<String>("msg"))
                SocialLoginHelper.isPlatformInstalled(params.getInt("plat"), context, result)
            } else if (method == appChannelCommand) {
                // The reply is a fixed channel string, independent of how the app was installed.
                val channel = "xiaomi"
                result.success(channel)
            } else {
                // Any method name not matched above gets this generic error reply.
                result.error("error_code", "error_message", null)
            }
        })

        // SDK initialization runs 1000 ms after attaching. set_user_agree also calls initSdks, so
        // it can run more than once in a session.
        ThreadUtils.runOnUiThreadDelayed(Runnable {
            MyApplication.initSdks(context.applicationContext)
        }, 1000)
    }
}
