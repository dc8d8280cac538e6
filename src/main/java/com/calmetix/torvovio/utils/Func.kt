/*
 * Collects stateless helpers for a camera-based price-tag workflow. A bitmap is scanned with ML
 * Kit, and the barcode closest to the image centre is picked by corner-point midpoints. Images are
 * cropped to a centre square or resized with OpenCV, falling back to plain `Bitmap` operations
 * when OpenCV has no matrices. Overlays are drawn from a template's field shadows and detected
 * price lines, and sizes, dates and currency strings are formatted. Encrypted model and label data
 * is written into the `app_flutter` directory under fixed names, which the delete helpers remove
 * again. OpenCV matrices are created per call by `_getMats` and must be released by the caller.
 */
package com.calmetix.torvovio.utils

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.calmetix.torvovio.models.FieldShadow
import com.calmetix.torvovio.models.PriceTag
import com.calmetix.torvovio.models.ReadPriceLine
import com.calmetix.torvovio.models.TagInfo
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import detection.Inference
import enums.CameraResolution
import enums.DetectionType
import enums.FieldType
import enums.ModelFile
import org.opencv.core.Rect
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object Func {
    /**
     * Builds a string from the barcode's raw bytes, keeping only ASCII digits, upper-case letters
     * and lower-case letters and dropping every other byte, such as separators or control bytes.
     */
    @JvmStatic
    fun barcodeToRawValue(barcode: Barcode?): String? {
        if (barcode == null) return null
        val bytes = barcode.rawBytes
        var rawVal = ""

        if (bytes != null) {
            for ( byte in bytes) {
                val byteVal = byte.toInt()
                // The three ranges are the ASCII codes for '0'-'9', 'A'-'Z' and 'a'-'z', so raw
                // bytes spelling "12-AB" produce "12AB".
                if (byteVal in 48..57 || byteVal in 65..90 || byteVal in 97..122) {
                    rawVal += byteVal.toChar()
                }
            }
        }

        // A null barcode, missing raw bytes, or bytes with no letter or digit all give null rather
        // than an empty string.
        return rawVal.ifEmpty { null }
    }

    /**
     * Encodes the bitmap as PNG, which is lossless so the quality value has no effect, and then as
     * Base64. `Base64.DEFAULT` inserts line breaks; `getImage` decodes the same format back.
     */
    @JvmStatic
    fun bitmapToBase64String(bitmap: Bitmap?): String? {
        if (bitmap == null) return null

        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        val byteArray: ByteArray = outputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)

    }

    /**
     * Reads a bitmap previously stored by `writeBitmapToCacheDir` under the same name in the app's
     * private files area (`openFileInput`). It returns null when the file is missing or cannot be
     * decoded, after printing the exception.
     */
    @JvmStatic
    fun readBitmapToCacheDir(context: Context, name: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val fis = context.openFileInput(name)
            bitmap = BitmapFactory.decodeFileDescriptor(fis.fd)
            fis.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Writes the bitmap as PNG into the app's private files area, replacing any file of the same
     * name; errors are only printed, so callers get no failure signal.
     */
    @JvmStatic
    fun writeBitmapToCacheDir(context: Context, bitmap: Bitmap, name: String) {
        try {
            val fos: FileOutputStream = context.openFileOutput(name, Context.MODE_PRIVATE)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Picks the MediaStore path on Android 10 (API 29) and later and the direct-file path below
     * it; both write a JPEG named `fileName.jpg` inside DCIM/folderName.
     */
    @JvmStatic
    fun saveToPhotos(context: Context, bitmap: Bitmap, folderName: String, fileName: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveToPhotosSDK29AndUp(context, bitmap, folderName, fileName)
        } else {
            return saveToPhotosSDK29Down(bitmap, folderName, fileName)
        }
    }

    /**
     * Creates a MediaStore row with name, MIME type, size and a relative DCIM path, then streams
     * the JPEG into the returned content Uri.
     */
    private fun saveToPhotosSDK29AndUp(context: Context, bitmap: Bitmap, folderName: String, fileName: String): Boolean {
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$fileName.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.WIDTH, bitmap.width)
            put(MediaStore.Images.Media.HEIGHT, bitmap.height)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/$folderName")
        }

        return try {
            // Insert the image information into the media store
            // Once we have an entry for the image, we can write the image data to the Uri we received
            context.contentResolver.insert(collection, contentValues)?.also { uri ->
                context.contentResolver.openOutputStream(uri).use { outputStream ->
                    if (!outputStream?.let { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }!!) {
                        // `compress` returning false counts as a write failure and is turned into
                        // the same IOException path as a failed insert.
                        throw IOException("Couldn't save bitmap")
                    }
                }
            } ?: throw IOException("Couldn't create MediaStore entry")

            // True is reached only after both the insert and the write succeeded; an IOException
            // yields false, while exceptions of other types are not caught here.
            true
        } catch (e: IOException) {
            e.printStackTrace()

            false
        }
    }

    /**
     * Writes straight into the public DCIM directory, creating the folder if needed. It returns
     * true whenever no exception is thrown, since the boolean result of `compress` is not checked.
     */
    private fun saveToPhotosSDK29Down(bitmap: Bitmap, folderName: String, fileName: String): Boolean {
        try {
            val folder = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                folderName
            )

            if (!folder.exists()) {
                folder.mkdirs()
            }

            val image = File(folder, "$fileName.jpg")
            FileOutputStream(image).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)

                fos.flush()
            }

            return true
        } catch (e: Exception) {
            Log.e("saveToPhotosError", e.message!!)

            return false
        }
    }

    /**
     * Runs ML Kit barcode detection asynchronously, so the callback fires later from the task
     * listeners, not before this method returns. Exactly one of `successCallback` or
     * `errorCallback` is called per scan.
     */
    @JvmStatic
    fun scanBarcode(bitmap: Bitmap?, resultCallback: ResultCallback) {
        if (bitmap == null) {
            resultCallback.errorCallback()
            return
        }

        // The image centre is computed from the bitmap's own size and later compared with each
        // barcode's midpoint to choose among several detections.
        val imageMiddlePoint = Point(bitmap.width / 2 , bitmap.height / 2)
        // Rotation 0 tells ML Kit the bitmap is already upright.
        val image = InputImage.fromBitmap(bitmap, 0)

        val scanner = BarcodeScanning.getClient()
        scanner.process(image)
            .addOnSuccessListener {barcodes ->
                if (barcodes.isNotEmpty()) {
                    val resultBarcode = fetchTheMiddleBarcode(barcodes, imageMiddlePoint)
                    resultCallback.successCallback(resultBarcode)
                }
                else {
                    resultCallback.errorCallback()
                }
            }
            .addOnFailureListener {
                resultCallback.errorCallback()
            }
    }

    @JvmStatic
    fun scanText(bitmap: Bitmap?, textResultCallback: TextResultCallback) {
        // Intentionally does nothing.
    }

    /**
     * Returns a two-element list of source and destination `Mat`s, or nulls if OpenCV did not load
     * synchronously. The caller owns and must release any non-null entries.
     */
    private fun _getMats(context: Context): ArrayList<Mat?> {
        var src: Mat? = null
        var dsc: Mat? = null

        val mLoaderCallback: BaseLoaderCallback = object : BaseLoaderCallback(context) {
            override fun onManagerConnected(status: Int) {
                when (status) {
                    LoaderCallbackInterface.SUCCESS -> {
                        src = Mat()
                        dsc = Mat()
                    }
                    else -> {
                        super.onManagerConnected(status)
                    }
                }
            }
        }


        // When the bundled library loads, the callback is invoked directly, so the matrices exist
        // before the return below. On the async path, the captured variables are assigned only
        // after this method has already returned its list.
        if (!OpenCVLoader.initDebug()) {
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization")
            OpenCVLoader.initAsync("3.0.0", context, mLoaderCallback)
        } else {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!")
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }

        return arrayListOf(src, dsc)
    }

    /**
     * Crops with OpenCV, treating endX and endY as the width and height of the region, not as end
     * coordinates, in both the OpenCV `Rect` and the `createBitmap` fallback.
     */
    @JvmStatic
    fun croppedBitmapOpenCV(
        appContext: Context,
        bitmap: Bitmap,
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int
    ): Bitmap {
        val mats = _getMats(appContext)
        val src = mats[0]
        var dsc = mats[1]

        // Without a loaded OpenCV (its manager initialises later, if at all) there are no matrices.
        if (src == null) return Bitmap.createBitmap(bitmap, startX, startY, endX, endY)

        Utils.bitmapToMat(bitmap, src)

        val rect = Rect(startX, startY, endX, endY)

        // `submat` returns a view on src, and the Mat originally in mats[1] is still released by
        // the loop below.
        dsc = src.submat(rect)

        // The output bitmap must match the submatrix size exactly, which is why it uses endX by
        // endY.
        val resultBitmap: Bitmap = Bitmap.createBitmap(endX, endY, Bitmap.Config.ARGB_8888)

        Utils.matToBitmap(dsc, resultBitmap)
        dsc.release()
        mats.forEach { it?.release() }

        return resultBitmap
    }

    @JvmStatic
    fun resizedBitmapOpenCV(
        appContext: Context,
        bitmap: Bitmap,
        newWidth: Int,
        newHeight: Int
    ): Bitmap {
        val mats = _getMats(appContext)
        val src = mats[0]
        val dsc = mats[1]

        // Pixel counts before and after decide the interpolation. For example, 1000x1000 to
        // 250x250 gives 62,500 < 1,000,000 and INTER_AREA is used, while any upscale uses
        // INTER_LINEAR.
        val size = bitmap.width * bitmap.height
        val newSize = newWidth * newHeight

        // Without OpenCV matrices the matrix-scaled `resizedBitmap` produces the result instead.
        if (src == null) return resizedBitmap(bitmap, newWidth, newHeight)

        Utils.bitmapToMat(bitmap, src)

        Imgproc.resize(
            src,
            dsc,
            org.opencv.core.Size(
                newWidth.toDouble(),
                newHeight.toDouble()
            ),
            0.0,
            0.0,
            if (newSize > size) Imgproc.INTER_LINEAR else Imgproc.INTER_AREA
        )

        val resultBitmap: Bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)

        Utils.matToBitmap(dsc, resultBitmap)
        // Both matrices are released here; the returned bitmap holds its own copy of the pixels.
        mats.forEach { it?.release() }

        return resultBitmap
    }

    /**
     * Returns the barcode whose corner-point midpoint lies closest to the given point. The list
     * must not be empty, because `first()` throws, and if no barcode has usable corner points the
     * first one is returned.
     */
    @JvmStatic
    fun fetchTheMiddleBarcode(barcodes: List<Barcode>, imageMiddlePoint: Point): Barcode {
        var result: Barcode = barcodes.first()
        var minDistance = Double.MAX_VALUE

        for (barcode in barcodes) {
            val barcodeMiddlePoint = middlePointFromBarcodePoints(barcode.cornerPoints)

            if (barcodeMiddlePoint == null) {
                continue
            }

            val distanceBetweenTwoPoints = Func.distanceBetweenTwoPoints(barcodeMiddlePoint, imageMiddlePoint)

            if (distanceBetweenTwoPoints < minDistance) {
                minDistance = distanceBetweenTwoPoints
                result = barcode
            }
        }

        return result
    }

    /**
     * Integer division truncates, so (0,0) and (5,3) give (2,1).
     */
    @JvmStatic
    fun middlePoint(point1: Point, point2: Point): Point {
        val midX = (point1.x + point2.x) / 2
        val midY = (point1.y + point2.y) / 2

        return Point(midX, midY)
    }

    /**
     * Euclidean distance; for example, (0,0) to (3,4) gives 5.0.
     */
    @JvmStatic
    fun distanceBetweenTwoPoints(point1: Point, point2: Point): Double {
        val dx = point2.x - point1.x
        val dy = point2.y - point1.y
        return Math.sqrt((dx.toDouble().pow(2) + dy.toDouble().pow(2)))
    }

    /**
     * Estimates a barcode centre from its corner points. One point is used as-is, two or three use
     * the midpoint of the first two, and four use the diagonal. An empty array or more than four
     * points gives null.
     */
    @JvmStatic
    fun middlePointFromBarcodePoints(points: Array<Point>?): Point? {
        if (points == null) {
            return null
        }

        return if (points.count() == 1) {
            points.first()

        } else if (points.count() == 2 || points.count() == 3) {
            middlePoint(points[0], points[1])

        } else if (points.count() == 4) {
            // points[0] and points[2] are opposite corners, so (0,0),(10,0),(10,20),(0,20) gives
            // (5,10).
            middlePoint(points[0], points[2])

        } else {
            null
        }

    }

    /**
     * Returns a rotated copy of the whole bitmap. Bilinear filtering is enabled only when a
     * rotation is applied, and a null rotation yields an unrotated bitmap.
     */
    @JvmStatic
    fun bitmapRotation(bitmap: Bitmap, rotation: Float?): Bitmap {
        val matrix = Matrix()

        if (rotation != null)
            matrix.postRotate(rotation)

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, rotation != null)
    }

    /**
     * Keeps the first maxLength/2 characters and the last maxLength minus that, joined by "...".
     * For "abcdefghij" and 5, half is 2, giving "ab" + "..." + "hij" = "ab...hij". Strings no
     * longer than maxLength are returned unchanged.
     */
    @JvmStatic
    fun shortenString(input: String, maxLength: Int): String {
        var result = input
        if (input.length > maxLength) {
            val halfLength = maxLength / 2
            val start = input.substring(0, halfLength)
            val end = input.substring(input.length - (maxLength - halfLength), input.length)
            result = "$start...$end"
        }
        return result
    }

    /**
     * Draws a copy of the tag image with every template field filled in a translucent colour and,
     * when price images exist, a rounded outline around each read price line. The source bitmaps
     * are not modified.
     */
    @JvmStatic
    fun drawnTagImage(context: Context, tagInfo: TagInfo, selectedTemplate: PriceTag): Bitmap {
        val result = Bitmap.createBitmap(tagInfo.tagImage.width, tagInfo.tagImage.height, tagInfo.tagImage.config)
        val canvas = Canvas(result)

        canvas.drawBitmap(tagInfo.tagImage, 0f, 0f, null)

        // Template coordinates are in the template's image width; for a 540-pixel-wide tag and a
        // 1080-pixel template, the scale is 0.5, so a field at left 200 is drawn at 100.
        val imgScale = result.width.toFloat() / selectedTemplate.imageWidth

        val fieldPaint = Paint()

        fieldPaint.style = Paint.Style.FILL
        fieldPaint.color = context.getResources().getColor(com.calmetix.intunetagspot.R.color.blue_transparent_25)

        for (fieldShadow in selectedTemplate.fieldShadows) {
            canvas.drawRect(
                fieldShadow.pixelLeft.toFloat() * imgScale,
                fieldShadow.pixelTop.toFloat() * imgScale,
                (fieldShadow.pixelLeft.toFloat() + fieldShadow.pixelWidth.toFloat()) * imgScale,
                (fieldShadow.pixelTop.toFloat() + fieldShadow.pixelHeight.toFloat()) * imgScale,
                fieldPaint,
            )
        }

        // Price lines are drawn only when both the original and the processed price crops are
        // present, because their width ratio is needed to map line coordinates.
        if (tagInfo.originalPriceImg != null && tagInfo.priceImg != null) {
            // Line boxes are in processed price-image pixels; multiplying by original width over
            // processed width maps them back into original crop pixels.
            val priceImgScale = tagInfo.originalPriceImg!!.width.toFloat() / tagInfo.priceImg!!.width

            val readPricePRectPaint = Paint()
            readPricePRectPaint.style = Paint.Style.STROKE
            readPricePRectPaint.strokeWidth = 10f
            readPricePRectPaint.color = ContextCompat.getColor(context, com.calmetix.intunetagspot.R.color.black_transparent_50)

            for (readPriceLine in tagInfo.readPriceLines) {
                val readPriceLineRect = Func.getReadPriceLineRect(readPriceLine)

                // The template must contain a PRICE field, otherwise the `!!` throws. Each line
                // box is placed relative to that field's scaled top-left corner.
                val priceFieldShadow = getFieldShadow(FieldType.PRICE, selectedTemplate.fieldShadows)!!

                canvas.drawRoundRect(
                    RectF(
                        (priceFieldShadow.pixelLeft.toFloat() * imgScale) + (readPriceLineRect.left  * priceImgScale),
                        (priceFieldShadow.pixelTop.toFloat() * imgScale) + (readPriceLineRect.top * priceImgScale),
                        (priceFieldShadow.pixelLeft.toFloat() * imgScale) + (readPriceLineRect.right * priceImgScale),
                        (priceFieldShadow.pixelTop.toFloat() * imgScale) + (readPriceLineRect.bottom * priceImgScale)
                    ),
                    8f,
                    8f,
                    readPricePRectPaint,
                )
            }
        }

        return result
    }

    /**
     * Keeps only the detection whose box centre is nearest the image centre, returning a
     * one-element list, or an empty list for no detections. On equal distances the earlier
     * detection wins.
     */
    @JvmStatic
    fun selectCenterFrame(inferences: List<Inference>, imageWidth: Int, imageHeight: Int): ArrayList<Inference> {
        if (inferences.isEmpty()) return arrayListOf()

        val centerX = imageWidth / 2f
        val centerY = imageHeight / 2f
        var minDistance = Float.MAX_VALUE
        var nearestinference: Inference = inferences.first()

        for (inference in inferences) {
            val x = inference.location.left + (inference.location.width()/2)
            val y = inference.location.top + (inference.location.height()/2)
            // Squared distance is enough for picking the minimum, so no square root is taken.
            val distance = (abs(x - centerX).toDouble().pow(2) + abs(y - centerY).toDouble().pow(2)).toFloat()

            if (distance < minDistance) {
                minDistance = distance
                nearestinference = inference
            }
        }

        return arrayListOf(nearestinference)
    }

    /**
     * Maps each box from scaledWidth x scaledHeight coordinates into width x height coordinates
     * and shifts it by half the size difference. The local values named right and bottom hold the
     * box width and height.
     */
    @JvmStatic
    fun updateInferenceForCropTheCenterSquare (inferences: List<Inference>, scaledWidth: Int, scaledHeight: Int, widht: Int, height: Int): List<Inference> {
        val result: ArrayList<Inference> = arrayListOf()

        for (inference in inferences) {
            // For example, left 960 with widht 1080 and scaledWidth 1920 gives 960*1080/1920 =
            // 540, plus (1920-1080)/2 = 420, for 960.
            val left = (inference.location.left * widht) / scaledWidth + ((scaledWidth - widht) / 2f)
            val top = (inference.location.top * height) / scaledHeight + ((scaledHeight - height) / 2f)
            val right = (widht * (inference.location.right - inference.location.left)) / scaledWidth
            val bottom = (height * (inference.location.bottom - inference.location.top)) / scaledHeight

            // The inference objects are changed in place, so the input list and the returned list
            // share the same updated boxes.
            inference.location = RectF(
                left,
                top,
                left + right,
                top + bottom
            )

            result.add(inference)
        }

        return result
    }

    /**
     * Crops the largest centred square for single-tag detection and passes MULTIPLE_TAG frames
     * through unchanged. The end values are the square's side length, as `croppedBitmapOpenCV`
     * expects.
     */
    @JvmStatic
    fun cropTheCenterSquare(context: Context, bitmap: Bitmap?, detectionType: DetectionType): Bitmap? {
        val startX: Int
        val startY: Int
        val endX: Int
        val endY: Int

        if (bitmap == null) {
            return null
        } else if (detectionType == DetectionType.MULTIPLE_TAG) {
            return bitmap
        } else if (bitmap.height > bitmap.width) {
            // Portrait: the square spans the full width and is centred vertically; a 1080x1920
            // bitmap gives startY 960 - 540 = 420 and a 1080 side.
            startX = 0

            // EndX -> Genişlik
            endX = bitmap.width

            // StartY -> Yükseklik
            startY = bitmap.height / 2 - bitmap.width / 2 + startX

            // EndY -> Karenin boyutu
            endY = bitmap.width
        } else {
            // Landscape: the square spans the full height and is centred horizontally; 1920x1080
            // gives startX 420.
            startX = bitmap.width / 2 - bitmap.height / 2
            endX = bitmap.height
            startY = 0

            endY = bitmap.height
        }

        return croppedBitmapOpenCV(context, bitmap, startX, startY, endX, endY)
    }

    /**
     * Formats use the default locale and time zone. "Z" appends the numeric UTC offset, such as
     * +0300, and a new formatter is created per call.
     */
    @JvmStatic
    fun dbDateTimeNow(): String {
        val dtf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
        return dtf.format(Date())
    }

    @JvmStatic
    fun dbOnlyDateNow(): String {
        val dtf = SimpleDateFormat("yyyy-MM-dd")
        return dtf.format(Date())
    }

    @JvmStatic
    fun iso8601DateTimeNow(): String {
        // Local time with milliseconds and no zone offset.
        val dtf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
        return dtf.format(Date())
    }

    @JvmStatic
    fun dateTimeToDbDateTime(date: Date): String {
        val dtf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
        return dtf.format(date)
    }


    /**
     * Returns the union bounding box of all detections in a price line. An empty line gives left
     * and top of `Float.MAX_VALUE` with right and bottom 0, which is an inverted rectangle.
     */
    @JvmStatic
    fun getReadPriceLineRect(readPriceLine: ReadPriceLine): RectF {
        var left = Float.MAX_VALUE
        var top = Float.MAX_VALUE
        // Starting right and bottom at 0 means these edges never come out below 0.
        var right = 0f
        var bottom = 0f

        for (inference in readPriceLine.inferences) {
            if (inference.location.left < left) left = inference.location.left
            if (inference.location.top < top) top = inference.location.top
            if (inference.location.right > right) right = inference.location.right
            if (inference.location.bottom > bottom) bottom = inference.location.bottom
        }

        return RectF(
            left,
            top,
            right,
            bottom,
        )
    }

    /**
     * Fills metrics for the activity's default display through the window manager.
     */
    @JvmStatic
    fun getDisplayMetrics(activity: Activity): DisplayMetrics {
        val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        wm.getDefaultDisplay().getMetrics(dm)
        return dm
    }

    @JvmStatic
    fun requestFocusAndShowKeyboard(context: Context, view: View) {
        view.requestFocus()

        // The keyboard request is posted 100 ms later on the view's queue, so it runs after the
        // focus request above rather than in the same call.
        view.postDelayed({
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }, 100)
    }

    /**
     * Scales both sides by the average of the two target ratios, keeping the aspect ratio. For
     * 1000x500 and target 500x500, the scales are 0.5 and 1.0, averaging 0.75, which gives
     * 750x375. Results are truncated to whole pixels.
     */
    @JvmStatic
    fun getScaledSize(width: Int, height: Int, targetWidth: Int, targetHeight: Int): Size {
        val widthScale = targetWidth.toFloat() / (width.toFloat())
        val heightScale = targetHeight.toFloat() / (height.toFloat())

        val scale = (widthScale + heightScale) / 2

        return Size((width.toFloat() * scale).toInt(), (height.toFloat() * scale).toInt())
    }

    @JvmStatic
    fun getScaledSize(bm: Bitmap, targetWidth: Int, targetHeight: Int): Size {
        return getScaledSize(bm.width, bm.height, targetWidth, targetHeight)
    }

    /**
     * Fits the height exactly and scales the width by the same factor; 1000x500 with target height
     * 250 gives 500x250.
     */
    @JvmStatic
    fun getScaledSizeByHeight(width: Int, height: Int, targetHeight: Int): Size {
        val heightScale = targetHeight.toFloat() / (height.toFloat())

        return Size((width.toFloat() * heightScale).toInt(), (height.toFloat() * heightScale).toInt())
    }

    @JvmStatic
    fun getScaledSizeByHeight(bm: Bitmap, targetHeight: Int): Size {
        return getScaledSizeByHeight(bm.width, bm.height, targetHeight)
    }

    /**
     * Fits the width exactly and scales the height by the same factor; 1000x500 with target width
     * 250 gives 250x125.
     */
    @JvmStatic
    fun getScaledSizeByWidth(width: Int, height: Int, targetWidth: Int): Size {
        val widthScale = targetWidth.toFloat() / (width.toFloat())

        return Size((width.toFloat() * widthScale).toInt(), (height.toFloat() * widthScale).toInt())
    }

    @JvmStatic
    fun getScaledSizeByWidth(bm: Bitmap, targetWidth: Int): Size {
        return getScaledSizeByWidth(bm.width, bm.height, targetWidth)
    }

    /**
     * Reverses `bitmapToBase64String`. It returns null when the decoded bytes are not an image,
     * while malformed Base64 makes `Base64.decode` throw.
     */
    @JvmStatic
    fun getImage(strBase64: String): Bitmap? {
        val decodedByte = Base64.decode(strBase64, Base64.DEFAULT)

        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.size)
    }

    // region Flutter Operations
    @JvmStatic
    fun getDataDirPath(context: Context) : String {
        // Path of the app's private data directory, the parent of the `app_flutter` folder used
        // below.
        return context.dataDir.path
    }

    @JvmStatic
    fun getAppFlutterDirPath(context: Context): String {
        return "${getDataDirPath(context)}/app_flutter"
    }
    /**
     * Formats with the currency and separators of the device's default locale.
     */
    @JvmStatic
    fun getCurrencyFormat(amount: Double): String {
        val format: NumberFormat = NumberFormat.getCurrencyInstance()

        return format.format(amount)
    }

    /**
     * German separators give "." for thousands and "," for decimals, so 1234.5 with 2 digits
     * becomes "1.234,50".
     */
    @JvmStatic
    fun toCurrencyFormat(amount: Double, fractionDigits: Int): String {
        return String.format(Locale.GERMAN, "%#,.${fractionDigits}f", amount)
    }

    /**
     * Reads the whole asset as text and closes the reader afterwards; a missing asset throws.
     */
    @JvmStatic
    fun loadStringFromAsset(application: Application, fileName: String): String {
        return application.assets.open(fileName).bufferedReader().use { it.readText() }
    }

    /**
     * Decrypts the string with `Encrypter`, Base64-decodes the result, and writes the bytes to
     * `app_flutter/fileName.ext`, replacing any existing file. It returns the directory path, not
     * the file path.
     */
    @JvmStatic
    fun fileDecryption(context: Context, encryptedString: String, fileName: String, ext: String): String {
        val decrypted = Encrypter.decryptDES(encryptedString)
        val decodedString = Base64.decode(decrypted, Base64.DEFAULT)

        val appFlutterDirPath = getAppFlutterDirPath(context)
        val outputFile = File("$appFlutterDirPath/$fileName.$ext")
        // The directory is not created here, so it must already exist for this write to succeed.
        outputFile.writeBytes(decodedString)

        return appFlutterDirPath
    }

    /**
     * Writes four files: two models read from the database by their `ModelFile` keys and two label
     * maps from assets. Assets are read through the application, while the database and file
     * output use the context.
     */
    @JvmStatic
    fun decryptionTFLiteModels(application: Application, context: Context) {
        val dbHelper = DBHelper(context)

        val priceModelData = dbHelper.getTfliteModel(ModelFile.ENCRYPTED_PRICE_MODEL_FPNLITE)
        val priceTagModelData = dbHelper.getTfliteModel(ModelFile.ENCRYPTED_PRICE_TAG_EFFICIENT)

        val priceModelLabelData = loadStringFromAsset(application, "encrypted_price_labelmap.txt")
        val priceTagModelLabelData = loadStringFromAsset(application, "encrypted_price_tag_labelmap.txt")

        // These four output names must match the names removed in
        // `deleteTFLiteModelsFromLocalPath`.
        fileDecryption(context, priceModelData, "price_model_fpnlite", "tflite")
        fileDecryption(context, priceTagModelData, "price_tag_efficient", "tflite")
        fileDecryption(context, priceModelLabelData, "price_labelmap", "txt")
        fileDecryption(context, priceTagModelLabelData, "price_tag_labelmap", "txt")
    }

    /**
     * Does nothing when the file is absent, and the result of `delete` is ignored.
     */
    @JvmStatic
    fun deleteFileFromAppFlutterPath(context: Context, fileName: String) {
        val file = File("${getAppFlutterDirPath(context)}/$fileName")

        if (file.exists()) {
            file.delete()
        }
    }

    @JvmStatic
    fun deleteTFLiteModelsFromLocalPath(context: Context) {
        deleteFileFromAppFlutterPath(context, "price_model_fpnlite.tflite")
        deleteFileFromAppFlutterPath(context, "price_tag_efficient.tflite")
        deleteFileFromAppFlutterPath(context, "price_labelmap.txt")
        deleteFileFromAppFlutterPath(context, "price_tag_labelmap.txt")
    }

    /**
     * Removes every entry whose ID equals id, where a null id matches only null IDs. It returns
     * true if anything was removed and false on no match or on an exception.
     */
    @JvmStatic
    fun removeTagInfoById(tagInfoList: ArrayList<TagInfo>, id: Int?): Boolean {
        return try {
            tagInfoList.removeIf{ it.ID == id }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Removes other entries with the same non-null barcode while keeping the one with the given
     * id. With IDs 1, 2 and 3 all holding "X" and id 2, entries 1 and 3 go. A null id removes all
     * entries with that barcode.
     */
    @JvmStatic
    fun removeTagInfoByIdAndBarcode(tagInfoList: ArrayList<TagInfo>, id: Int?, barcode: String?): Boolean {
        return try {
            tagInfoList.removeIf{
                it.barcodeModel.rawValue != null &&
                        it.barcodeModel.rawValue == barcode &&
                        (if (id != null) { it.ID != id } else true)

            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns the first entry with the given barcode, or null.
     */
    @JvmStatic
    fun findTagInfo(
        tagInfoList: ArrayList<TagInfo>,
        barcode: String,
    ): TagInfo? {
        return tagInfoList.find{
            it.barcodeModel.rawValue == barcode
        }

    }

    /**
     * Matches by title and returns the first matching field, or null if the template lacks that
     * field type.
     */
    @JvmStatic
    fun getFieldShadow(templatePlace: FieldType, fieldShadows: ArrayList<FieldShadow>): FieldShadow? {
        for (templateField in fieldShadows) {
            if (templateField.title == templatePlace.title) {
                return templateField
            }
        }

        return null
    }

    /**
     * Vibrates for 500 ms, using `VibrationEffect` from Android 8.0 (API 26) and the older
     * duration call below it.
     */
    @JvmStatic
    fun vibration(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(500)
        }
    }

    /**
     * Places the bitmap at the top-left of a square as large as its longer side, filled with
     * color. A 300x200 image becomes 300x300 with a 100-pixel band at the bottom.
     */
    @JvmStatic
    fun addBackgroundToBitmap(bm: Bitmap, color: Int) : Bitmap {
        val size = if (bm.width > bm.height) bm.width else bm.height
        // create a bitmap to hold drawing
        val bitmap = Bitmap.createBitmap(size, size, bm.config)
        // use canvas to draw
        val canvas = Canvas(bitmap)
        // fill background
        canvas.drawColor(color)
        // draw the original bitmap
        canvas.drawBitmap(bm, 0f, 0f, null)
        return bitmap
    }

    /**
     * Both lookups throw `NoSuchElementException` when no enum entry has the given index.
     */
    @JvmStatic
    fun cameraResolutionFromIndex(index: Int): CameraResolution {
        return CameraResolution.values().first { it.index == index }
    }

    @JvmStatic
    fun detectionTypeFromIndex(index: Int): DetectionType {
        return DetectionType.values().first { it.index == index }
    }

    /**
     * Scales with a matrix and no filtering; 200x100 to 100x100 uses factors 0.5 and 1.0.
     */
    @JvmStatic
    fun resizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(newWidth.toFloat() / width, newHeight.toFloat() / height)

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, false)
    }

    @JvmStatic
    fun isNumeric(str: String): Boolean {
        var result = true

        try {
            str.toDouble()
        } catch (e: NumberFormatException) {
            result = false
        }

        return result
    }

    /**
     * Converts using the given resources' display metrics.
     */
    @JvmStatic
    fun dpToPixel(dp: Float, resources: Resources): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        )
    }

    fun dp2px(dp: Float): Int {
        val scale = Resources.getSystem().displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * Draws each detection's title in red just inside its box and writes all titles together at
     * the top-left. Titles "1" and "2" produce the header "[1][2]".
     */
    @JvmStatic
    fun getPriceImgWithModelResult(priceImg: Bitmap, priceModelResult: List<Inference>): Bitmap {
        val result = Bitmap.createBitmap(priceImg.width, priceImg.height, priceImg.config)
        val canvas = Canvas(result)
        canvas.drawBitmap(priceImg, 0f,0f, null)

        val paint = Paint()
        paint.color = Color.RED
        paint.textSize = 16.0f
        paint.isAntiAlias = true
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)


        var modelLabels: String = ""
        for (priceModelResultElement in priceModelResult) {

            canvas.drawText(priceModelResultElement.title, priceModelResultElement.location.left + 10.0f, priceModelResultElement.location.top + 15.0f, paint)
            modelLabels += "[${priceModelResultElement.title}]"

        }

        canvas.drawText(modelLabels, 10f, 15.0f, paint)

        return result
    }

    /**
     * Renders the tag image, optionally reduced, with the barcode and, when present, the local
     * product price drawn in red at the top-left.
     */
    @JvmStatic
    fun generateWrongTagLog(
        appContext: Context,
        tagInfo: TagInfo,
        isTrimCenterSquare: Boolean
    ): Bitmap {
        var willConvertImage = tagInfo.tagImage

        // Both targets are a quarter of the sides, so the averaged scale is 0.25 and 4000x3000
        // becomes 1000x750.
        if (isTrimCenterSquare) {
            val imageSize = getScaledSize(
                tagInfo.tagImage,
                (tagInfo.tagImage.width / 4),
                (tagInfo.tagImage.height / 4)
            )
            willConvertImage = resizedBitmapOpenCV(
                appContext = appContext,
                bitmap = tagInfo.tagImage,
                newWidth = imageSize.width,
                newHeight = imageSize.height,
            )
        }

        val result = Bitmap.createBitmap(willConvertImage.width, willConvertImage.height, willConvertImage.config)
        val canvas = Canvas(result)
        canvas.drawBitmap(willConvertImage, 0f,0f, null)


        val paint = Paint()

        paint.color = Color.RED
        paint.textSize = 16.0f
        paint.isAntiAlias = true
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

        // A null barcode value is printed as the text "null" by the string template.
        canvas.drawText("Barkod: ${tagInfo.barcodeModel.rawValue}", 10.0f, 20.0f, paint)

        if (tagInfo.localProduct != null) {
            canvas.drawText("Gerçek Fiyat: ${tagInfo.localProduct!!.price}", 10.0f, 40.0f, paint)
        }

        return result
    }
    // endregion
}
