/*
 * Bridges a Dart MethodChannel call to the native DetectorActivity and sends that activity's
 * outcome back as JSON. A call to openLabelControlPage parses its JSON argument, stores the Dart
 * result in the companion's pendingResult, sets static fields that the activity reads, and
 * launches it with request code 1. onActivityResult later answers that stored result. Because
 * pendingResult lives in the companion object, all instances share it, and only the most recent
 * call can be answered. Unknown methods get a success reply carrying a failed ResponseData, while
 * thrown exceptions become error code 418.
 */
package app.channel

import android.app.Activity
import android.content.Intent
import bridge.FlutterBridge
import com.calmetix.torvovio.models.LabelControlPageResult
import com.calmetix.torvovio.models.ResponseData
import com.calmetix.torvovio.models.label_control_page_parameters.LabelControlPageParameters
import com.calmetix.torvovio.ui.detector.DetectorActivity
import com.calmetix.torvovio.utils.Func
import com.calmetix.torvovio.utils.Lang
import com.calmetix.torvovio.utils.Params
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import com.google.gson.Gson

class OpenPageChannel(_flutterEngine:FlutterEngine, activity: FlutterActivity) {
    private var flutterEngine: FlutterEngine? = null
    private var activity: FlutterActivity? = null
    private val channelName = "com.example.ozveri_0035.channels/open_page"
    private companion object {
        /**
         * This is set at the start of every openLabelControlPage call, before parsing. A call that
         * then fails with 418 still replaces whatever result was pending before it.
         */
        var pendingResult: MethodChannel.Result? = null
    }
    init {
        this.flutterEngine = _flutterEngine
        this.activity = activity
        // Once this runs, the object answers calls on the channel. A second instance built on the
        // same engine and channel name replaces this handler, because a messenger keeps one
        // handler per channel name.
        MethodChannel(_flutterEngine.dartExecutor.binaryMessenger, channelName).setMethodCallHandler { call, result ->
            handleCall(call, result)
        }
    }

    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "openLabelControlPage" -> {
                    // The cast only checks that the arguments are a List; element types are
                    // checked when the elements are used. A non-list argument throws here and is
                    // answered with 418.
                    val arguments = call.arguments as List<String>
                    openLabelControlPage(result, arguments)
                }
                else -> {
                    // An unknown method name is reported as a success whose JSON says false, not
                    // as a channel error, so Dart has to inspect the payload.
                    result.success(Gson().toJson(ResponseData(false, Lang.CHANNEL_METHOD_NOT_FOUND, null)))
                }
            }
        }
        catch (e: Exception) {
            result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null)
        }
    }

    private fun openLabelControlPage(result: MethodChannel.Result, list: List<String>) {
        try {
            pendingResult = result
            // list[0] must be a JSON object for LabelControlPageParameters. An empty list or
            // malformed JSON throws here and is answered with 418.
            val labelControlPageParameters = Gson().fromJson(list[0], LabelControlPageParameters::class.java)
            // This replaces the shared FlutterBridge instance with one on this engine before the
            // activity starts. The !! holds because init always assigns flutterEngine.
            FlutterBridge.instance = FlutterBridge(flutterEngine!!)
            Params.openForPro = labelControlPageParameters.openForPro
            // The template list reaches DetectorActivity through its static field. It is then
            // removed from the parameters, so the object put into the intent no longer carries it.
            DetectorActivity.tagTemplates = labelControlPageParameters.tagTemplateList
            labelControlPageParameters.tagTemplateList = null
            val intent = Intent(activity, DetectorActivity::class.java)
            intent.putExtra("argument", labelControlPageParameters)
            // request code 1 is answered in onActivityResult
            activity!!.startActivityForResult(intent, 1)
        }
        catch (e: Exception) {
            result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null)
        }
    }


    /**
     * Only request code 1 is handled. RESULT_CANCELED answers with null, and the custom result
     * code 1 answers with a JSON LabelControlPageResult. Any other result code leaves the pending
     * call unanswered.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_CANCELED) {
                // Answered with null.
                pendingResult?.success(null)
            }
            else if(resultCode == 1) {
                // Result code 1 requires a non-null intent. For each image, a flag of exactly 1
                // means a bitmap is read from the cache directory under the given name and
                // re-encoded as Base64; any other value gives null.
                val hasTagImageStrBase64 = intent!!.getIntExtra("hasTagImageStrBase64", 0)
                val tagImageBase64 = if(hasTagImageStrBase64 == 1) Func.bitmapToBase64String(Func.readBitmapToCacheDir(activity!!, "tagImageStrBase64")) else null
                // A missing template id becomes -1. The missing integer flags below become 0, and
                // a missing id array or barcode becomes null.
                val selectedTamplateId = intent.getIntExtra("selectedTamplateId", -1)
                val templatesSortedByPriorityIds = intent.getIntArrayExtra("templatesSortedByPriorityIds")
                val hasTagImageReportError = intent.getIntExtra("hasTagImageReportError", 0)
                val tagImageReportError = if(hasTagImageReportError == 1) Func.bitmapToBase64String(Func.readBitmapToCacheDir(activity!!, "tagImageReportError")) else null
                val productBarcodeForReportError = intent.getStringExtra("productBarcodeForReportError")
                val rayonInfoCompleted = intent.getIntExtra("rayonInfoCompleted", 0)
                val againOpenDetector = intent.getIntExtra("againOpenDetector", 0)
                val goToWrongTagsPage = intent.getIntExtra("goToWrongTagsPage", 0)
                val wrongTagPageTabIndex = intent.getIntExtra("wrongTagPageTabIndex", 0)
                val changedDetectionType = intent.getIntExtra("changedDetectionType", 0)

                val labelControlPageResult = LabelControlPageResult(hasTagImageStrBase64,
                                                                    tagImageBase64,
                                                                    selectedTamplateId,
                                                                    templatesSortedByPriorityIds,
                                                                    hasTagImageReportError,
                                                                    tagImageReportError,
                                                                    productBarcodeForReportError,
                                                                    rayonInfoCompleted,
                                                                    againOpenDetector,
                                                                    goToWrongTagsPage,
                                                                    wrongTagPageTabIndex,
                                                                    changedDetectionType)
                // Gson names the JSON keys after LabelControlPageResult's fields, not after the
                // extra names read above.
                val jsonString = Gson().toJson(labelControlPageResult)
                pendingResult?.success(jsonString)
            }
        }
    }
}
