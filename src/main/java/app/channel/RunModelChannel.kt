/*
 * Offers two model commands on one MethodChannel and answers each from a background task.
 * runPriceTagModel decrypts the TFLite models, builds a TfDetector, deletes the decrypted files,
 * and runs detection on a Base64 image. It returns the boxes as JSON, with coordinates given as
 * fractions of the original image size. runLabelModel logs its four arguments and returns a fixed
 * JSON string. Both tasks reply from onPostExecute, so handleCall returns before Dart receives any
 * result.
 */
package app.channel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.util.Log
import android.util.Size
import com.calmetix.torvovio.models.ModelResultForFlutter
import com.calmetix.torvovio.models.PriceTagModelArgument
import com.calmetix.torvovio.models.Rect
import com.calmetix.torvovio.models.ResponseData
import com.calmetix.torvovio.utils.AsyncTaskCoroutine
import com.calmetix.torvovio.utils.Func
import com.calmetix.torvovio.utils.Lang
import detection.Inference
import detection.TfDetector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.math.max
import com.google.gson.Gson

class RunModelChannel(_flutterEngine:FlutterEngine, _application: Application, _context: Context) {
    private var flutterEngine: FlutterEngine? = null
    private val channelName = "com.example.ozveri_0035.channels/run_model"
    /**
     * These are public because PriceTagModelTask is a nested, not inner, class and reaches them
     * through its RunModelChannel reference.
     */
    val application: Application = _application
    val context: Context = _context
    init {
        this.flutterEngine = _flutterEngine
        MethodChannel(_flutterEngine.dartExecutor.binaryMessenger, channelName).setMethodCallHandler { call, result ->
        handleCall(call, result)
        }
    }

    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "runLabelModel" -> {
                    val arguments = call.arguments as List<String>
                    runLabelModel(result, arguments)
                }
                "runPriceTagModel" -> {
                    val arguments = call.arguments as List<String>
                    runPriceTagModel(result, arguments)
                }
                else -> {
                    result.success(Gson().toJson(ResponseData(false, Lang.CHANNEL_METHOD_NOT_FOUND, null)))
                }
            }
        }
        catch (e: Exception) {
            result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null)
        }
    }

    private fun runLabelModel(result: MethodChannel.Result, list: List<Any>) {
        try {
            // The try covers only creating and starting the task. An exception thrown later in
            // doInBackground is not caught here.
            LabelModelTask(list, result).execute()
        }
        catch (e:Exception){
            result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null)
        }
    }
    private fun runPriceTagModel(result: MethodChannel.Result, list: List<String>) {
        try {
            PriceTagModelTask(list, this, result).execute()
        }
        catch (e:Exception){
            // Decrypted model files are removed on a start failure as well, so that no decrypted
            // model is left on disk when the task does not run.
            Func.deleteTFLiteModelsFromLocalPath(context)
            result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null)
        }
    }
    class LabelModelTask(private val list: List<Any>, private val result: MethodChannel.Result) : AsyncTaskCoroutine<Any?, String?>()
    {
        override fun doInBackground(vararg params: Any?): String? {
            val labelModelArgument1 = list[0]
            // Elements 1 to 3 must arrive as Int. Any other type throws ClassCastException inside
            // the background task rather than in runLabelModel.
            val labelModelArgument2 = list[1] as Int
            val labelModelArgument3 = list[2] as Int
            val labelModelArgument4 = list[3] as Int
            Log.i("Native", labelModelArgument1.toString())
            Log.i("Native", labelModelArgument2.toString())
            Log.i("Native", labelModelArgument3.toString())
            Log.i("Native", labelModelArgument4.toString())
            Log.i("Native","Deneme")
            // Dart receives this same JSON string whatever arguments were sent.
            return """{"jsonString":"asd"}"""
        }
        override fun onPostExecute(jsonString: String?) {
            super.onPostExecute(jsonString)
            result.success(jsonString)
        }
        override fun onPreExecute() {
            super.onPreExecute()
        }
    }
    class PriceTagModelTask(private val list: List<String>, private val runModelChannel: RunModelChannel, private val result: MethodChannel.Result) : AsyncTaskCoroutine<Any?, String?>()
    {
        // A failure inside the task (e.g. no DES key before sendParameters) is answered like a
        // failure to start it: the decrypted files are deleted and Dart gets error 418.
        override fun doInBackground(vararg params: Any?): String? {
            return try { detect() } catch (e: Exception) { Func.deleteTFLiteModelsFromLocalPath(runModelChannel.context); null }
        }
        private fun detect(): String? {
            val priceTagModelArgument = Gson().fromJson(list[0], PriceTagModelArgument::class.java)
            // The decrypted model exists on disk only between this call and the delete that
            // follows TfDetector.create.
            Func.decryptionTFLiteModels(runModelChannel.application, runModelChannel.context)
            val modelPath = Func.getAppFlutterDirPath(runModelChannel.application) + '/' + "price_tag_efficient.tflite"
            // The 300 passed here matches the 300x300 bitmap that is later given to
            // recognizeImage.
            val detector: TfDetector = TfDetector.create(runModelChannel.context, modelPath, "price_tag_labelmap.txt", 300, true)!!
            detector.setNumThreads(3)
            Func.deleteTFLiteModelsFromLocalPath(runModelChannel.context)
            // A malformed Base64 string makes decode throw. Bytes that are not an image make
            // decodeByteArray return null, which fails the non-null Bitmap declaration and throws.
            val imageBytes = Base64.decode(priceTagModelArgument.imageStrBase64, Base64.DEFAULT)
            val decodedImage: Bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            val screenSize: Size = Func.getScaledSize(decodedImage,640,480)
            val resizedDecodedImageOpenCV: Bitmap = Func.resizedBitmapOpenCV(runModelChannel.context, decodedImage, screenSize.width, screenSize.height)
            val zoomedResizedDecodedImage: Bitmap = Func.addBackgroundToBitmap(resizedDecodedImageOpenCV, Color.WHITE)
            val zoomedResizedDecodedImageSquare: Bitmap = Func.resizedBitmap(zoomedResizedDecodedImage,300,300)
            val results: MutableList<Inference> = detector.recognizeImage(zoomedResizedDecodedImageSquare)
            val newResults: MutableList<Inference> = ArrayList()
            // Only boxes that have a location and a confidence of at least 0.5 are kept, so a
            // score of exactly 0.5 passes.
            for (inference in results) {
                if(inference.location != null)
                {
                    if(inference.confidence >= 0.5f)
                    {
                        newResults.add(inference)
                    }
                }
            }
            val modelResultForFlutterList = ArrayList<ModelResultForFlutter>()
            for (inference in newResults) {
                // scale the box back to the original image, then normalize by its size
                val maxImageSize = max(decodedImage.width,decodedImage.height)
                // The mapping treats the 300-pixel square as covering a square whose side is the
                // original image's longer side. For example, a 1200x900 image gives 1200/300 = 4,
                // so a box with left 30, top 60, width 75 and height 45 becomes 120, 240, 300 and
                // 180.
                val scaleFactor = maxImageSize.toFloat() / zoomedResizedDecodedImageSquare.width
                val scaleTop = scaleFactor * inference.location!!.top
                val scaleWidth = scaleFactor * (inference.location!!.width())
                val scaleLeft = scaleFactor * inference.location!!.left
                val scaleHeight = scaleFactor *  (inference.location!!.height())

                // Rect receives top, width, left and height in that order. Vertical values are
                // divided by the original height and horizontal values by the original width. In
                // the example this gives 240/900 ≈ 0.267, 300/1200 = 0.25, 120/1200 = 0.1 and
                // 180/900 = 0.2.
                val newRatio = Rect(scaleTop / decodedImage.height,scaleWidth / decodedImage.width,scaleLeft / decodedImage.width, scaleHeight / decodedImage.height)
                val modelResultForFlutter = ModelResultForFlutter(inference.confidence,inference.title, newRatio)
                modelResultForFlutterList.add(modelResultForFlutter)
            }
            // With no detections, this is the string "[]", which is sent as a success and not as
            // an error.
            return Gson().toJson(modelResultForFlutterList)
        }
        override fun onPostExecute(jsonString: String?) {
            super.onPostExecute(jsonString)
            // A null string only comes from the catch in doInBackground, because detect always
            // returns Gson output.
            if (jsonString == null) result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null) else result.success(jsonString)
        }
        override fun onPreExecute() {
            super.onPreExecute()
        }
    }
}
