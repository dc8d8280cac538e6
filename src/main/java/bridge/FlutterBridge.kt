package bridge

import com.calmetix.torvovio.models.BarcodeModel
import com.calmetix.torvovio.models.LocalTagControlDetail
import com.google.gson.Gson
import enums.DetectionType
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The native side's calls on Dart while the detector screen is open. Each is sent on the main
 * thread on a channel of its own; Dart answers product detail and printing through db_connect.
 */
class FlutterBridge(flutterEngine: FlutterEngine) {
    private val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.example.ozveri_0035.channels/bridge")

    fun sendTagControlDetail(detail: LocalTagControlDetail) {
        channel.invokeMethod("sendTagControlDetail", Gson().toJson(detail))
    }

    fun requestProductDetail(barcodeModel: BarcodeModel) {
        channel.invokeMethod("requestProductDetail", barcodeModel.toJson())
    }

    fun printPriceTag(barcodeModel: BarcodeModel) {
        channel.invokeMethod("printPriceTag", barcodeModel.toJson())
    }

    fun sendDetectionType(detectionType: DetectionType) {
        channel.invokeMethod("sendDetectionType", detectionType.index)
    }

    companion object {
        @JvmField
        var instance: FlutterBridge? = null
    }
}
