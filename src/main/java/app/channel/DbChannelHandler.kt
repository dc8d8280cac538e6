/*
 * Bridges a Flutter method channel to native product-database queries, shared runtime settings and
 * native callbacks. Each call is routed by method name. Some handlers reply at once: they parse
 * arguments with Gson, write shared Params or Encrypter state, or fire callbacks held in
 * FlutterToNativeCallback. The database lookups other than the connection test run in
 * AsyncTaskCoroutine subclasses: doInBackground builds the JSON answer and onPostExecute delivers
 * it, so each pending Result is answered once, later. A failure that surfaces before a reply is
 * sent becomes an error reply with code "418" and Lang.CHANNEL_ERROR_MESSAGE.
 */
package app.channel

import android.provider.Settings
import android.content.Context

import com.calmetix.torvovio.models.DBConnectionParameters
import com.calmetix.torvovio.models.FlutterDataParameters
import com.calmetix.torvovio.models.FlutterToNativeCallback
import com.calmetix.torvovio.models.ResponseData
import com.calmetix.torvovio.models.product_detail_response.ProductDetailResponse
import com.calmetix.torvovio.models.CanBeTakenDataCountParameters
import com.calmetix.torvovio.models.ProductListParameters
import com.calmetix.torvovio.utils.AsyncTaskCoroutine
import com.calmetix.torvovio.utils.Encrypter
import com.calmetix.torvovio.utils.EncrypterDES
import com.calmetix.torvovio.utils.Func
import com.calmetix.torvovio.utils.Lang
import com.calmetix.torvovio.utils.Params
import com.calmetix.torvovio.utils.ProductDB

import com.google.gson.Gson

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import mapping.PublishEnvMapper

// Handles the Flutter method channel for database access; every argument list carries a JSON string at index 0.
class DbChannelHandler(flutterEngine: FlutterEngine, context: Context) {

  private val channelName = "com.example.ozveri_0035.channels/db_connect"
  /**
   * Kept only for the init block; no other method reads it after construction.
   */
  private var flutterEngine = flutterEngine
  private val context: Context = context

  /**
   * Registering in init means building the handler is enough to start taking calls; the Dart side
   * must use the same channelName.
   */
  init {
    val channel =
      MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
    channel.setMethodCallHandler { call, result -> onMethodCall(call, result) }
  }

  private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    try {
      // The casts to List<String> are unchecked, so a wrong element type only fails when an
      // element is read, which is inside the handlers.
      when {
        call.method == "productList" -> listProducts(result, call.arguments as List<String>)
        call.method == "connectionTest" -> testConnection(result, call.arguments as List<String>)
        call.method == "tableSchema" -> fetchTableSchema(result, call.arguments as List<String>)
        call.method == "serverHasData" -> checkServerHasData(result, call.arguments as List<String>)
        call.method == "storeHasData" -> checkStoreHasData(result, call.arguments as List<String>)
        call.method == "canBeTakenDataCount" -> fetchCanBeTakenCount(result, call.arguments as List<String>)
        call.method == "sendParameters" -> applyParameters(result, call.arguments as List<String>)
        call.method == "sendProductDetail" -> applyProductDetail(result, call.arguments as List<String>)
        call.method == "priceTagPrinted" -> onPriceTagPrinted(result)
        call.method == "getAndroidId" -> getAndroidId(result)
        else -> result.success(Gson().toJson(ResponseData(false, Lang.CHANNEL_METHOD_NOT_FOUND, null)))
      }
    } catch (e: Exception) {
      result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null)
    }
  }

  /**
   * The catch here covers only what the constructor or execute throw before returning; the reply
   * itself comes later from onPostExecute.
   */
  private fun fetchCanBeTakenCount(result: MethodChannel.Result, list: List<String>) {
    try {
      CanBeTakenCountTask(list, result).execute()
    } catch (e: Exception) {
      result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null)
    }
  }

  /**
   * Unlike the task-based lookups, this runs ProductDB().connectionTest directly on the thread
   * that delivered the call and replies before returning.
   */
  private fun testConnection(result: MethodChannel.Result, list: List<String>) {
    try {
      val dbParameters = Gson().fromJson(
        list[0],
        DBConnectionParameters::class.java
      )
      val responseData = ProductDB().connectionTest(dbParameters)
      result.success(Gson().toJson(responseData))
    } catch (e: Exception) {
      result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null)
    }
  }

  private fun getAndroidId(result: MethodChannel.Result) {
    // Replies with the bare string from Settings.Secure, not a JSON ResponseData like the database
    // methods.
    result.success(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
  }

  private fun onPriceTagPrinted(result: MethodChannel.Result) {
    // If no callback is registered, the safe call skips it and Flutter still gets a null success.
    FlutterToNativeCallback.priceTagPrintedCallback?.completion()
    result.success(null)
  }

  private fun listProducts(result: MethodChannel.Result, list: List<String>) {
    try {
      ProductListTask(list, result).execute()
    } catch (e: Exception) {
      result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null)
    }
  }

  /**
   * Fields are copied one by one, so a failure partway leaves the earlier Params already changed
   * while Flutter gets an error.
   */
  private fun applyParameters(result: MethodChannel.Result, list: List<String>) {
    try {
      val flutterDataParameters = Gson().fromJson(
        list[0],
        FlutterDataParameters::class.java
      )
      // The environment value is converted through PublishEnvMapper, and the resolution and
      // detection fields through index lookups in Func, not stored as sent.
      Params.publisingEnvironment = PublishEnvMapper.map(flutterDataParameters.publisingEnvironment)
      Params.debugMode = flutterDataParameters.debugMode
      Params.showLogsOnScreen = flutterDataParameters.showLogsOnScreen
      Params.toshibaDataFetchingGroupLimit =
        flutterDataParameters.toshibaDataFetchingGroupLimit
      Params.networkDataFetchingGroupLimit =
        flutterDataParameters.networkDataFetchingGroupLimit
      Params.testVersion = flutterDataParameters.testVersion
      Params.barcodeSelectedResolution =
        Func.cameraResolutionFromIndex(flutterDataParameters.barcodeSelectedResolution)
      Params.tagSelectedResolution =
        Func.cameraResolutionFromIndex(flutterDataParameters.tagSelectedResolution)
      Params.matrisSelectedResolution =
        Func.cameraResolutionFromIndex(flutterDataParameters.matrisSelectedResolution)
      Params.detectionType = Func.detectionTypeFromIndex(flutterDataParameters.detectionType)

      Encrypter.desIv = flutterDataParameters.desIv
      Encrypter.desKey = flutterDataParameters.desKey

      // Must follow the two assignments above, since the EncrypterDES instance is built from the
      // key and IV just stored.
      Encrypter.encrypterDES = EncrypterDES(Encrypter.desKey, Encrypter.desIv)
      // Replies with a plain boolean rather than JSON.
      result.success(true)
    } catch (e: Exception) {
      result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null)
    }
  }

  /**
   * A missing list element or bad JSON throws here and is answered by the catch in onMethodCall.
   */
  private fun applyProductDetail(result: MethodChannel.Result, list: List<String>) {
    val responseData = Gson().fromJson(
      list[0],
      ProductDetailResponse::class.java
    )
    // The parsed detail is passed to whatever callback is waiting; with none registered it is
    // dropped, yet the reply is still true.
    FlutterToNativeCallback.productDetailCallback?.completion(responseData)
    result.success(true)
  }

  private fun checkServerHasData(result: MethodChannel.Result, list: List<String>) {
    try {
      ServerHasDataTask(list, result).execute()
    } catch (e: Exception) {
      result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null)
    }
  }

  private fun checkStoreHasData(result: MethodChannel.Result, list: List<String>) {
    try {
      StoreHasDataTask(list, result).execute()
    } catch (e: Exception) {
      result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null)
    }
  }

  private fun fetchTableSchema(result: MethodChannel.Result, list: List<String>) {
    try {
      TableSchemaTask(list, result).execute()
    } catch (e: Exception) {
      result.error("418", Lang.CHANNEL_ERROR_MESSAGE, null)
    }
  }

  /**
   * Each task holds the argument list and the pending Result so that the background step can parse
   * the arguments and the post-execute step can answer the call.
   */
  internal class ProductListTask(
    private val list: List<String>,
    private val result: MethodChannel.Result
  ) : AsyncTaskCoroutine<Any, String>() {

    override fun doInBackground(vararg params: Any?): String? {
      // A fresh Gson and ProductDB are created per call, so tasks share no parser or database
      // object.
      val parameters = Gson().fromJson(list[0], ProductListParameters::class.java)
      val responseData = ProductDB().productList(parameters)
      return Gson().toJson(responseData)
    }

    override fun onPreExecute() {
      super.onPreExecute()

    }

    override fun onPostExecute(jsonString: String?) {
      super.onPostExecute(jsonString)
      // The only reply for this call; a null JSON string is passed through to Flutter as null.
      result.success(jsonString)
    }

  }

  /**
   * Same shape as ProductListTask, but parses DBConnectionParameters and asks
   * ProductDB().serverHasData.
   */
  internal class ServerHasDataTask(
    private val list: List<String>,
    private val result: MethodChannel.Result
  ) : AsyncTaskCoroutine<Any, String>() {

    override fun doInBackground(vararg params: Any?): String? {
      val parameters = Gson().fromJson(
        list[0],
        DBConnectionParameters::class.java
      )
      val responseData = ProductDB().serverHasData(parameters)
      return Gson().toJson(responseData)
    }

    override fun onPreExecute() {
      super.onPreExecute()

    }

    override fun onPostExecute(jsonString: String?) {
      super.onPostExecute(jsonString)
      result.success(jsonString)
    }

  }

  /**
   * Same connection parameters as ServerHasDataTask, checked with ProductDB().storeHasData
   * instead.
   */
  internal class StoreHasDataTask(
    private val list: List<String>,
    private val result: MethodChannel.Result
  ) : AsyncTaskCoroutine<Any, String>() {

    override fun doInBackground(vararg params: Any?): String? {
      val parameters = Gson().fromJson(
        list[0],
        DBConnectionParameters::class.java
      )
      val responseData = ProductDB().storeHasData(parameters)
      return Gson().toJson(responseData)
    }

    override fun onPreExecute() {
      super.onPreExecute()

    }

    override fun onPostExecute(jsonString: String?) {
      super.onPostExecute(jsonString)
      result.success(jsonString)
    }

  }

  /**
   * Parses DBConnectionParameters and returns the JSON of ProductDB().tableSchema.
   */
  internal class TableSchemaTask(
    private val list: List<String>,
    private val result: MethodChannel.Result
  ) : AsyncTaskCoroutine<Any, String>() {

    override fun doInBackground(vararg params: Any?): String? {
      val parameters = Gson().fromJson(list[0], DBConnectionParameters::class.java)
      val responseData = ProductDB().tableSchema(parameters)
      return Gson().toJson(responseData)
    }

    override fun onPreExecute() {
      super.onPreExecute()

    }

    override fun onPostExecute(jsonString: String?) {
      super.onPostExecute(jsonString)
      result.success(jsonString)
    }

  }

  /**
   * The only task that parses CanBeTakenDataCountParameters; the count comes back as JSON from
   * ProductDB().canBeTakenDataCount.
   */
  internal class CanBeTakenCountTask(
    private val list: List<String>,
    private val result: MethodChannel.Result
  ) : AsyncTaskCoroutine<Any, String>() {

    override fun doInBackground(vararg params: Any?): String? {
      val parameters = Gson().fromJson(
        list[0],
        CanBeTakenDataCountParameters::class.java
      )
      val responseData = ProductDB().canBeTakenDataCount(parameters)
      return Gson().toJson(responseData)
    }

    override fun onPreExecute() {
      super.onPreExecute()

    }

    override fun onPostExecute(jsonString: String?) {
      super.onPostExecute(jsonString)
      // The pending Result is answered here, after the background step, as in the other four
      // tasks.
      result.success(jsonString)
    }
  }


}
