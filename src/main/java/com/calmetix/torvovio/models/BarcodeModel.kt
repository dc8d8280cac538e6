package com.calmetix.torvovio.models

import com.google.mlkit.vision.barcode.common.Barcode
import enums.BarcodeFormat

/**
 * barcodeFormat stores a BarcodeFormat ordinal, so reordering the enum changes what stored values
 * mean. A missing or non-Int JSON value becomes null.
 */
data class BarcodeModel(
    var rawValue: String?,
    var barcodeFormat: Int?
) {
    // Barkod nesnesinden oluşturan constructor
    constructor(rawValue: String?, barcode: Barcode) : this(
        rawValue,
        BarcodeFormat.fromBarcode(barcode).ordinal
    )

    // JSON'dan (Map'ten) oluşturan constructor
    constructor(json: HashMap<String, Any?>) : this(
        json["rawValue"] as? String,
        json["barcodeFormat"] as? Int
    )

    // JSON uyumlu bir Map'e dönüştüren metot
    fun toJson(): HashMap<String, Any?> {
        return hashMapOf(
            "rawValue" to rawValue,
            "barcodeFormat" to barcodeFormat
        )
    }

    // Enum karşılığını döndüren yardımcı metot
    fun getBarcodeFormatEnum(): BarcodeFormat? {
        // A null format gives null. A value outside the enum's ordinal range throws
        // ArrayIndexOutOfBoundsException.
        return barcodeFormat?.let { BarcodeFormat.values()[it] }
    }
}
