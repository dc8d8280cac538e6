/*
 * Derives what the detector screen's bottom sheet shows from one immutable snapshot: the scanned
 * TagInfo, the detection mode, the page parameters that carry localized strings and counters, an
 * overlay tracker, the expanded flag, and the product-detail loading state and response. Each
 * visibility, text, color, drawable and height is computed on every read from those constructor
 * values, so nothing is cached and a changed screen needs a new instance. The few members that
 * resolve drawables, colors or pixel sizes take a Context or Resources from the caller. The height
 * methods add DetectorBottomSheetHeightConstant pieces chosen by mode and tag status, and they
 * never read the expanded flag.
 */
package app.torvovio.viewstate

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.Size
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat

import com.calmetix.intunetagspot.R
import com.calmetix.torvovio.models.TagInfo
import com.calmetix.torvovio.models.TagInfoStatus
import com.calmetix.torvovio.models.label_control_page_parameters.LabelControlPageParameters
import com.calmetix.torvovio.models.product_detail_response.ProductDetailResponse
import com.calmetix.torvovio.utils.DetectorBottomSheetHeightConstant
import com.calmetix.torvovio.utils.Func

import enums.DetectionType
import enums.ProductDetailShowType
import app.overlay.TagOverlay

/**
 * A null tagInfo means nothing has been read yet. Most getters then fall through to the same
 * branch they take for a status that is not one of the compared ones, because every
 * `tagInfo?.status` check sees null.
 */
data class TagInfoViewState(
    private val tagInfo: TagInfo?,
    private val detectionType: DetectionType,
    private val argument: LabelControlPageParameters?,
    private val tracker: TagOverlay?,
    private val dialogIsExpand: Boolean,
    private val productDetailLoaderShowing: Boolean,
    private val productDetailResponse: ProductDetailResponse?
) {

    /**
     * Initial state for a mode: no tag, no parameters, no tracker, collapsed, no loader and no
     * response, so the text getters return their "" or "-" fallbacks.
     */
    constructor(detectionType: DetectionType) : this(null, detectionType, null, null, false, false, null)

    /**
     * Visible only when all four hold: the sheet is collapsed, the mode is not MULTIPLE_TAG, the
     * barcode has a non-empty raw value, and printerHasConnection is exactly true (null counts as
     * false). INVISIBLE rather than GONE keeps the button's space in the layout.
     */
    val printVisibility: Int
        get() = if (dialogIsExpand) {
            View.INVISIBLE
        } else {
            if (detectionType == DetectionType.MULTIPLE_TAG) {
                View.INVISIBLE
            } else {
                if (tagInfo?.barcodeModel?.rawValue.isNullOrEmpty()) {
                    View.INVISIBLE
                } else {
                    if (argument?.printerHasConnection == true) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }
                }
            }
        }

    /**
     * Every mode other than TAG, MULTIPLE_TAG included, gets the barcode label.
     */
    val detectionTypeLabel: String?
        get() = if (detectionType == DetectionType.TAG) argument?.labelControlLang?.detectorPageDetectionTypeTag
        else argument?.labelControlLang?.detectorPageDetectionTypeBarcode

    /**
     * A price that was read but belongs to an UNDEFINED tag is still treated as absent. Alignment
     * and text therefore agree: right-aligned amount, or a centered "-".
     */
    val targetPriceGravity: Int
        get() = if (tagInfo?.price != null && tagInfo?.status != TagInfoStatus.UNDEFINED) Gravity.RIGHT
        else Gravity.CENTER

    /**
     * Formats with Func.toCurrencyFormat(price, 2) under the same condition as targetPriceGravity,
     * so the text and its alignment always switch together.
     */
    val targetPriceText: String
        get() {
            val price = tagInfo?.price
            return if (price != null && tagInfo?.status != TagInfoStatus.UNDEFINED) Func.toCurrencyFormat(price, 2)
            else "-"
        }

    /**
     * Mirrors targetPriceGravity with LEFT instead of RIGHT, using the local product's price; the
     * UNDEFINED status again suppresses a present value.
     */
    val localPriceGravity: Int
        get() = if (tagInfo?.localProduct?.price != null && tagInfo?.status != TagInfoStatus.UNDEFINED) Gravity.LEFT
        else Gravity.CENTER

    val localPriceText: String
        get() {
            val localPrice = tagInfo?.localProduct?.price
            return if (localPrice != null && tagInfo?.status != TagInfoStatus.UNDEFINED)
                Func.toCurrencyFormat(localPrice, 2)
            else "-"
        }

    /**
     * In MULTIPLE_TAG mode only the expanded flag matters. In other modes only a compared price
     * (right or wrong) shows the hint, and otherwise it becomes INVISIBLE so its space stays.
     */
    val priceHintVisibility: Int
        get() = if (detectionType == DetectionType.MULTIPLE_TAG) {
            if (!dialogIsExpand) View.GONE else View.VISIBLE
        } else {
            if (tagInfo?.status == TagInfoStatus.PRICE_IS_RIGHT ||
                tagInfo?.status == TagInfoStatus.PRICE_IS_WRONG
            ) View.VISIBLE else View.INVISIBLE
        }

    /**
     * A MANUEL show type overrides the mode and depends solely on a local product existing. In TAG
     * mode only NOT_FOUND_PRODUCT shows. In other non-multiple modes any status except null or
     * UNDEFINED shows.
     */
    val productStatusVisibility: Int
        get() = if (tagInfo?.productDetailShowType == ProductDetailShowType.MANUEL) {
            if (tagInfo?.localProduct != null) View.VISIBLE else View.GONE
        } else {
            if (detectionType == DetectionType.MULTIPLE_TAG) {
                View.GONE
            } else {
                if (detectionType == DetectionType.TAG) {
                    if (tagInfo?.status == TagInfoStatus.NOT_FOUND_PRODUCT) View.VISIBLE else View.GONE
                } else {
                    if (tagInfo?.status == null || tagInfo?.status == TagInfoStatus.UNDEFINED)
                        View.GONE else View.VISIBLE
                }
            }
        }

    /**
     * MANUEL hides the detail in every mode. TAG always shows it, MULTIPLE_TAG shows it only when
     * expanded, and any other mode hides it.
     */
    val tagDetailVisibility: Int
        get() = if (tagInfo?.productDetailShowType == ProductDetailShowType.MANUEL) {
            View.GONE
        } else {
            if (detectionType == DetectionType.TAG) View.VISIBLE
            else if (detectionType == DetectionType.MULTIPLE_TAG) {
                if (dialogIsExpand) View.VISIBLE else View.GONE
            } else {
                View.GONE
            }
        }

    /**
     * The MANUEL and MULTIPLE_TAG rules match productStatusVisibility and tagDetailVisibility.
     * Otherwise all three read outcomes (right, wrong, not found) show the result, while null or
     * UNDEFINED hides it.
     */
    val foundResultVisibility: Int
        get() = if (tagInfo?.productDetailShowType == ProductDetailShowType.MANUEL) {
            if (tagInfo?.localProduct != null) View.VISIBLE else View.GONE
        } else {
            if (detectionType == DetectionType.MULTIPLE_TAG) {
                if (dialogIsExpand) View.VISIBLE else View.GONE
            } else {
                if (tagInfo?.status == TagInfoStatus.PRICE_IS_RIGHT ||
                    tagInfo?.status == TagInfoStatus.PRICE_IS_WRONG ||
                    tagInfo?.status == TagInfoStatus.NOT_FOUND_PRODUCT
                ) View.VISIBLE else View.GONE
            }
        }

    /**
     * Shown only for a compared price while collapsed, so whenever it is visible expandVisibility
     * is GONE.
     */
    val priceResultVisibility: Int
        get() =
            if (tagInfo?.status == TagInfoStatus.PRICE_IS_RIGHT ||
                tagInfo?.status == TagInfoStatus.PRICE_IS_WRONG
            ) {
                if (dialogIsExpand) View.GONE else View.VISIBLE
            } else View.GONE

    /**
     * In TAG mode, unlike foundResultVisibility, NOT_FOUND_PRODUCT hides the content because there
     * is no price to compare.
     */
    val tagContentVisibility: Int
        get() = if (tagInfo?.productDetailShowType == ProductDetailShowType.MANUEL) {
            View.GONE
        } else {
            if (detectionType == DetectionType.TAG) {
                if (tagInfo?.status == TagInfoStatus.PRICE_IS_RIGHT ||
                    tagInfo?.status == TagInfoStatus.PRICE_IS_WRONG
                ) View.VISIBLE else View.GONE
            } else if (detectionType == DetectionType.MULTIPLE_TAG) {
                if (dialogIsExpand) View.VISIBLE else View.GONE
            } else {
                View.GONE
            }
        }

    /**
     * Requires succeeded to be exactly true; a null response, meaning none is held yet, keeps the
     * detail hidden.
     */
    val productDetailVisibility: Int
        get() = if (productDetailResponse?.succeeded == true) View.VISIBLE else View.GONE

    val productDetailLoaderVisibility: Int
        get() = if (productDetailLoaderShowing) View.VISIBLE else View.GONE

    /**
     * Needs succeeded to be exactly false and no loader running. A null response therefore shows
     * neither the detail nor the error, and an active loader hides a stale error.
     */
    val errorVisibility: Int
        get() = if (!productDetailLoaderShowing &&
            productDetailResponse?.succeeded == false
        ) View.VISIBLE else View.GONE

    val expandVisibility: Int
        get() = if (dialogIsExpand) View.VISIBLE else View.GONE

    /**
     * Hidden once a tag with a status other than UNDEFINED exists. A null tagInfo passes the first
     * test (null != UNDEFINED) but fails the second, so it reaches the else branch, where only
     * MULTIPLE_TAG suppresses the hint.
     */
    val captureHintVisibility: Int
        get() = if (tagInfo?.status != TagInfoStatus.UNDEFINED && tagInfo != null) {
            View.GONE
        } else {
            if (detectionType == DetectionType.MULTIPLE_TAG) View.GONE else View.VISIBLE
        }

    val multipleTagVisibility: Int
        get() = if (detectionType == DetectionType.MULTIPLE_TAG) View.GONE else View.VISIBLE

    val goneVisibility: Int
        get() = View.GONE

    /**
     * Same status test as priceHintVisibility's non-multiple branch, but it applies in every mode
     * and uses GONE.
     */
    val matchVisibility: Int
        get() = if (tagInfo?.status == TagInfoStatus.PRICE_IS_RIGHT ||
            tagInfo?.status == TagInfoStatus.PRICE_IS_WRONG
        ) View.VISIBLE else View.GONE

    /**
     * Degrees of rotation: 180 when expanded, 0 when collapsed.
     */
    val rotation: Int
        get() = if (dialogIsExpand) 180 else 0

    /**
     * For an undefined tag the tracker accepts, explains what could not be read;
     * otherwise falls back to the hold-steady hint.
     */
    val hintText: String
        get() {
            val info = tagInfo
            var hint: String? = null
            // A null tracker makes the safe call yield null, which is not true, so without a
            // tracker the hold-steady hint is always used.
            if (info != null && info.status == TagInfoStatus.UNDEFINED &&
                tracker?.hasEnoughNeighbors(info) == true
            ) {
                // Reports only the first missing piece, in order: template, then barcode, then
                // price. For example, two templates found, a barcode present and a null price give
                // priceNotRead. When nothing is missing the result is null and the fallback below
                // applies.
                hint = when {
                    info.numberOfTemplatesFound == 0 -> argument?.labelControlLang?.templateNotFound
                    info.barcodeModel == null -> argument?.labelControlLang?.barcodeNotRead
                    info.price == null -> argument?.labelControlLang?.priceNotRead
                    else -> null
                }
            }
            // Falls back first to the hold-steady string, then to "" when the parameters or their
            // language strings are null.
            return hint ?: argument?.labelControlLang?.detectorPageHoldPhoneSteady ?: ""
        }

    val barcodeCode: String
        get() = tagInfo?.barcodeModel?.rawValue ?: ""

    // Normal when the product was not found, bold otherwise
    fun getProductFoundResultStyle(context: Context): Int =
        if (tagInfo?.status == TagInfoStatus.NOT_FOUND_PRODUCT) Typeface.NORMAL else Typeface.BOLD

    val reportButtonText: String
        get() = argument?.labelControlLang?.reportButtonTitle ?: ""

    /**
     * Any status except right or wrong, including a null tag, gets the default border.
     */
    fun getSuccessPriceBackground(context: Context): Drawable? =
        ContextCompat.getDrawable(
            context,
            when (tagInfo?.status) {
                TagInfoStatus.PRICE_IS_RIGHT -> R.drawable.success_price_border
                TagInfoStatus.PRICE_IS_WRONG -> R.drawable.danger_price_border
                else -> R.drawable.default_price_border
            }
        )

    /**
     * The fallback is white here, whereas getColorList falls back to the warning color for the
     * same statuses.
     */
    fun getSuccessPriceTextColor(context: Context): Int =
        ContextCompat.getColor(
            context,
            when (tagInfo?.status) {
                TagInfoStatus.PRICE_IS_RIGHT -> R.color.tag_success_color
                TagInfoStatus.PRICE_IS_WRONG -> R.color.tag_danger_color
                else -> R.color.white
            }
        )

    /**
     * BARCODE mode shows the raw tag image; every other mode uses the drawn version.
     */
    val tagImage: Bitmap?
        get() = if (detectionType == DetectionType.BARCODE) tagInfo?.tagImage else tagInfo?.drawnTagImage

    /**
     * Scales the tag image to a height of 140dp, shrinking it further when it
     * would be wider than the screen minus 20dp.
     */
    fun getTagImageSize(resources: Resources): Size {
        // With no image the size is 0×0, so callers receive a zero-sized box rather than null.
        val bitmap = tagImage ?: return Size(0, 0)
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()
        // The width limit uses the system display metrics, while the dp conversions use the
        // Resources passed in.
        val maxWidth = Resources.getSystem().displayMetrics.widthPixels - Func.dpToPixel(20f, resources)
        // One factor scales both sides, so the aspect ratio is kept. Example at density 3: 140dp =
        // 420px, so a 200×100 bitmap gets scale 4.2 and becomes 840×420. That fits a 1080px
        // screen, whose limit is 1080 − 60 = 1020.
        val scale = Func.dpToPixel(140f, resources) / height
        var scaledHeight = height * scale
        var scaledWidth = width * scale
        // A 400×100 bitmap would reach 1680×420. The shrink factor 1020/1680 ≈ 0.607 brings it to
        // 1020×255, and toInt below truncates the fractions.
        if (scaledWidth > maxWidth) {
            val shrink = maxWidth / scaledWidth
            scaledHeight *= shrink
            scaledWidth *= shrink
        }
        return Size(scaledWidth.toInt(), scaledHeight.toInt())
    }

    val successCount: String
        get() = argument?.totalSuccessCount.toString()

    val warningCount: String
        get() = argument?.totalWarningCount.toString()

    val dangerCount: String
        get() = argument?.totalDangerCount.toString()

    val templateUpdateText: String
        get() = argument?.labelControlLang?.templateUpdateButton ?: ""

    /**
     * For a compared price this is the exact opposite of getPriceCompareExpandedVisibility. For
     * every other status the collapsed part stays visible and the expanded part stays gone,
     * whatever the expanded flag says.
     */
    fun getCollapsedVisibility(): Int =
        when {
            tagInfo?.status == TagInfoStatus.PRICE_IS_RIGHT ||
                    tagInfo?.status == TagInfoStatus.PRICE_IS_WRONG -> {
                if (dialogIsExpand) View.GONE else View.VISIBLE
            }

            else -> View.VISIBLE
        }

    fun getPriceCompareExpandedVisibility(): Int =
        when {
            tagInfo?.status == TagInfoStatus.PRICE_IS_RIGHT ||
                    tagInfo?.status == TagInfoStatus.PRICE_IS_WRONG -> {
                if (dialogIsExpand) View.VISIBLE else View.GONE
            }

            else -> View.GONE
        }

    // Bottom sheet height before any tag has been read
    fun getCollapsedSheetHeight(): Float =

        when (detectionType) {

            // Each mode's value equals getSheetHeight's branch for a null tag in that mode, so the
            // sheet starts at the size it keeps until a tag is read.
            DetectionType.BARCODE -> {

                DetectorBottomSheetHeightConstant.DEFAULT_CARD +
                        DetectorBottomSheetHeightConstant.COUNTER_ROW +
                        3 * DetectorBottomSheetHeightConstant.MARGIN
            }

            // Adds the price-compare row and one more margin on top of the barcode-mode height.
            DetectionType.TAG -> {

                DetectorBottomSheetHeightConstant.DEFAULT_CARD +
                        DetectorBottomSheetHeightConstant.PRICE_COMPARE_ROW +
                        DetectorBottomSheetHeightConstant.COUNTER_ROW +
                        4 * DetectorBottomSheetHeightConstant.MARGIN
            }

            DetectionType.MULTIPLE_TAG -> {

                DetectorBottomSheetHeightConstant.COUNTER_ROW +
                        2 * DetectorBottomSheetHeightConstant.MARGIN
            }

            else -> {
                // Any detection type outside these three gets zero height.
                0f
            }
        }

    // Bottom sheet height for the current detection type and tag status
    fun getSheetHeight(): Float =
        when (detectionType) {

            DetectionType.BARCODE -> {

                val status = tagInfo?.status

                when {

                    // The no-tag and UNDEFINED cases share one height, the same as the collapsed
                    // height for barcode mode.
                    tagInfo == null || status == TagInfoStatus.UNDEFINED -> {
                        DetectorBottomSheetHeightConstant.DEFAULT_CARD +
                                DetectorBottomSheetHeightConstant.COUNTER_ROW +
                                3 * DetectorBottomSheetHeightConstant.MARGIN
                    }

                    status == TagInfoStatus.PRICE_IS_RIGHT -> {

                        DetectorBottomSheetHeightConstant.EXPAND_LESS_ICON +
                                DetectorBottomSheetHeightConstant.BARCODE_ROW +
                                DetectorBottomSheetHeightConstant.PRODUCT_NOT_FOUND_CARD +
                                DetectorBottomSheetHeightConstant.COUNTER_ROW +
                                4 * DetectorBottomSheetHeightConstant.MARGIN
                    }

                    // Same parts as the PRICE_IS_RIGHT branch above without EXPAND_LESS_ICON.
                    status == TagInfoStatus.NOT_FOUND_PRODUCT -> {

                        DetectorBottomSheetHeightConstant.BARCODE_ROW +
                                DetectorBottomSheetHeightConstant.PRODUCT_NOT_FOUND_CARD +
                                DetectorBottomSheetHeightConstant.COUNTER_ROW +
                                4 * DetectorBottomSheetHeightConstant.MARGIN
                    }

                    else -> {
                        // Statuses not matched above yield 0f.
                        0f
                    }
                }
            }

            DetectionType.TAG -> {

                val status = tagInfo?.status

                when {

                    // Same sum as getCollapsedSheetHeight's TAG branch.
                    tagInfo == null || status == TagInfoStatus.UNDEFINED -> {

                        DetectorBottomSheetHeightConstant.DEFAULT_CARD +
                                DetectorBottomSheetHeightConstant.PRICE_COMPARE_ROW +
                                DetectorBottomSheetHeightConstant.COUNTER_ROW +
                                4 * DetectorBottomSheetHeightConstant.MARGIN
                    }

                    // Right and wrong prices share one height: the expand icon, the barcode row,
                    // the result card, the compare row and the counter row, separated by five
                    // margins.
                    status == TagInfoStatus.PRICE_IS_RIGHT ||
                            status == TagInfoStatus.PRICE_IS_WRONG -> {

                        DetectorBottomSheetHeightConstant.EXPAND_LESS_ICON +
                                DetectorBottomSheetHeightConstant.BARCODE_ROW +
                                DetectorBottomSheetHeightConstant.SUCCESS_AND_ERROR_CARD +
                                DetectorBottomSheetHeightConstant.PRICE_COMPARE_ROW +
                                DetectorBottomSheetHeightConstant.COUNTER_ROW +
                                5 * DetectorBottomSheetHeightConstant.MARGIN
                    }

                    // Replaces the result card with PRODUCT_NOT_FOUND_CARD and omits the expand
                    // icon, keeping five margins.
                    status == TagInfoStatus.NOT_FOUND_PRODUCT -> {

                        DetectorBottomSheetHeightConstant.BARCODE_ROW +
                                DetectorBottomSheetHeightConstant.PRODUCT_NOT_FOUND_CARD +
                                DetectorBottomSheetHeightConstant.PRICE_COMPARE_ROW +
                                DetectorBottomSheetHeightConstant.COUNTER_ROW +
                                5 * DetectorBottomSheetHeightConstant.MARGIN
                    }

                    else -> {
                        0f
                    }
                }
            }

            DetectionType.MULTIPLE_TAG -> {

                // Only the presence of a tag matters here. Once one exists, any status adds the
                // expand icon and one margin.
                if (tagInfo == null) {

                    DetectorBottomSheetHeightConstant.COUNTER_ROW +
                            2 * DetectorBottomSheetHeightConstant.MARGIN
                } else {

                    DetectorBottomSheetHeightConstant.EXPAND_LESS_ICON +
                            DetectorBottomSheetHeightConstant.COUNTER_ROW +
                            3 * DetectorBottomSheetHeightConstant.MARGIN
                }
            }

            else -> {
                0f
            }
        }

    /**
     * Wraps a single color as a state list that does not vary by view state. Unlike
     * getSuccessPriceTextColor, the fallback here is the warning color.
     */
    fun getColorList(context: Context): ColorStateList =
        ColorStateList.valueOf(
            ContextCompat.getColor(
                context,
                when (tagInfo?.status) {
                    TagInfoStatus.PRICE_IS_RIGHT -> R.color.tag_success_color
                    TagInfoStatus.PRICE_IS_WRONG -> R.color.tag_danger_color
                    else -> R.color.tag_warning_color
                }
            )
        )

    /**
     * Every mode except BARCODE uses the aim icon.
     */
    fun getDetectionIcon(context: Context): Drawable? =
        ContextCompat.getDrawable(
            context,
            when (detectionType) {
                DetectionType.BARCODE -> R.drawable.barcode
                else -> R.drawable.aim
            }
        )

    /**
     * Any status other than PRICE_IS_RIGHT, including null, gets the danger icon.
     */
    fun getMoneyIconDrawable(context: Context): Drawable? =
        ContextCompat.getDrawable(
            context,
            if (tagInfo?.status == TagInfoStatus.PRICE_IS_RIGHT)
                R.drawable.price_success_icon
            else
                R.drawable.price_danger_icon
        )

    /**
     * Paired with getTagColor: both switch to warning only for NOT_FOUND_PRODUCT and to success
     * otherwise, including for null.
     */
    fun getTagBackgroundDrawable(context: Context): Drawable? =
        ContextCompat.getDrawable(
            context,
            if (tagInfo?.status == TagInfoStatus.NOT_FOUND_PRODUCT)
                R.drawable.warning_tag_design_background
            else
                R.drawable.success_tag_design_background
        )

    fun getTagColor(context: Context): Int =
        ContextCompat.getColor(
            context,
            if (tagInfo?.status == TagInfoStatus.NOT_FOUND_PRODUCT)
                R.color.tag_warning_color
            else
                R.color.tag_success_color
        )

    /**
     * Only PRICE_IS_RIGHT shows an amount, and it is empty when no local product exists. Every
     * other status shows the productNotFound string, or "" when the strings are missing.
     */
    val moneyPriceText: String
        get() =
            if (tagInfo?.status == TagInfoStatus.PRICE_IS_RIGHT) {
                val localProduct = tagInfo?.localProduct
                if (localProduct != null) Func.toCurrencyFormat(localProduct.price, 2) else ""
            } else
                argument?.labelControlLang?.productNotFound ?: ""

    /**
     * A not-found product gets the smaller size, 25 instead of 40.
     */
    fun getTextSize(context: Context): Float =
        if (tagInfo?.status == TagInfoStatus.NOT_FOUND_PRODUCT) 25f else 40f

}
