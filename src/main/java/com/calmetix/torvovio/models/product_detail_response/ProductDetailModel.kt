/*
 * Models one node in a tree of product details: a name and a value with display styling (font
 * size, text and background colors), an HTML flag with inner HTML, and nested children of the same
 * type. writeToParcel writes the fields in declaration order and recurses into each non-null
 * child. CREATOR reads them back in that same order to rebuild the tree. Reordering fields in one
 * method without the other would make every later read pick up the wrong value.
 */
package com.calmetix.torvovio.models.product_detail_response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class ProductDetailModel(
    @SerializedName("name")
    val name: String?,
    @SerializedName("value")
    val value: String?,
    @SerializedName("valueFontSize")
    val valueFontSize: Int?,
    @SerializedName("valueTextColor")
    val valueTextColor: String?,
    @SerializedName("valueBackgroundColor")
    val valueBackgroundColor: String?,
    @SerializedName("isHtmlValue")
    val isHtmlValue: Boolean?,
    @SerializedName("innerHtml")
    val innerHtml: String?,
    @SerializedName("children")
    val children: List<ProductDetailModel?>?
) : Parcelable {

    // Nullable values are written as a presence flag (0 or 1) followed by the value.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(value)
        val valueFontSize = this.valueFontSize
        if (valueFontSize == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(valueFontSize)
        }
        parcel.writeString(valueTextColor)
        parcel.writeString(valueBackgroundColor)
        val isHtmlValue = this.isHtmlValue
        if (isHtmlValue == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The Boolean is stored as an int after its presence flag: null writes 0, false writes
            // 1 then 0, and true writes 1 then 1.
            parcel.writeInt(if (isHtmlValue) 1 else 0)
        }
        parcel.writeString(innerHtml)
        val children = this.children
        if (children == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(children.size)
            for (child in children) {
                if (child == null) {
                    parcel.writeInt(0)
                    continue
                }
                parcel.writeInt(1)
                // Children are written depth first: each child's whole subtree goes out before the
                // next sibling's presence flag.
                child.writeToParcel(parcel, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProductDetailModel> {
        override fun createFromParcel(parcel: Parcel): ProductDetailModel {
            val name = parcel.readString()
            val value = parcel.readString()
            val valueFontSize = if (parcel.readInt() == 0) null else parcel.readInt()
            val valueTextColor = parcel.readString()
            val valueBackgroundColor = parcel.readString()
            // Any nonzero second int is read as true.
            val isHtmlValue = if (parcel.readInt() == 0) null else parcel.readInt() != 0
            val innerHtml = parcel.readString()
            // It is built as an ArrayList so elements can be added, then passed in where the
            // constructor takes a List.
            val children: ArrayList<ProductDetailModel?>?
            if (parcel.readInt() == 0) {
                children = null
            } else {
                val size = parcel.readInt()
                children = ArrayList(size)
                for (i in 0 until size) {
                    children.add(
                        if (parcel.readInt() == 0) null else ProductDetailModel.CREATOR.createFromParcel(parcel)
                    )
                }
            }
            // The arguments follow the declaration order of the constructor's parameters.
            return ProductDetailModel(
                name,
                value,
                valueFontSize,
                valueTextColor,
                valueBackgroundColor,
                isHtmlValue,
                innerHtml,
                children
            )
        }

        override fun newArray(size: Int): Array<ProductDetailModel?> {
            return arrayOfNulls(size)
        }
    }
}
