/*
 * Models one tab of a product detail screen, with its label, colours and content list, and lets it
 * travel through an Android Parcel. writeToParcel writes three strings and then the content list,
 * and CREATOR reads them back in that order. Each content item encodes itself in the same stream,
 * as each tab does inside its parent response.
 */
package com.calmetix.torvovio.models.product_detail_response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ProductDetailTab(
    @SerializedName("text")
    val text: String?,
    @SerializedName("textColor")
    val textColor: String?,
    @SerializedName("tabBackgroundColor")
    val tabBackgroundColor: String?,
    @SerializedName("contents")
    val contents: List<ProductDetailModel>?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<ProductDetailTab> {
        override fun createFromParcel(parcel: Parcel): ProductDetailTab {
            val text = parcel.readString()
            val textColor = parcel.readString()
            val tabBackgroundColor = parcel.readString()

            // A zero marker means the list was null; otherwise the size follows.
            val contents = if (parcel.readInt() != 0) {
                // The count comes from writeToParcel's own size write, so it also serves as the
                // list's initial capacity.
                val count = parcel.readInt()
                ArrayList<ProductDetailModel>(count).also { list ->
                    repeat(count) {
                        // Each model reads its own fields from the current Parcel position, so the
                        // three strings above must already have been consumed.
                        list.add(ProductDetailModel.CREATOR.createFromParcel(parcel))
                    }
                }
            } else null

            return ProductDetailTab(
                text,
                textColor,
                tabBackgroundColor,
                contents
            )
        }

        override fun newArray(size: Int): Array<ProductDetailTab?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Must mirror createFromParcel's order, because the parent response writes this tab inline and
     * keeps reading right after it.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(text)
        out.writeString(textColor)
        out.writeString(tabBackgroundColor)
        // A null list writes only 0, while an empty list writes 1, 0, so null and empty stay
        // distinct after unparcelling.
        if (contents == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(contents.size)
            contents.forEach { it.writeToParcel(out, flags) }
        }
    }
}
