/*
 * Carries a product detail payload whose JSON keys Gson maps through the SerializedName
 * annotations, and flattens it into an Android Parcel and back. writeToParcel writes the three
 * colour strings, then the tab list, the success flag and the message list. CREATOR reads them
 * back in the same sequence. Each tab and message writes and reads its own fields in the same
 * stream, so the nested classes must keep their formats in step with this one.
 */
package com.calmetix.torvovio.models.product_detail_response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ProductDetailResponse(
    @SerializedName("tabControlBackgroundColor")
    val tabControlBackgroundColor: String?,
    @SerializedName("tabControlSeperatorColor")
    val tabControlSeperatorColor: String?,
    @SerializedName("selectedTabBackgroundColor")
    val selectedTabBackgroundColor: String?,
    @SerializedName("tabs")
    val tabs: List<ProductDetailTab>?,
    @SerializedName("succeeded")
    val succeeded: Boolean?,
    @SerializedName("messages")
    val messages: List<NetworkSyncMessage>?
) : Parcelable {
    /**
     * Naming the companion CREATOR makes Kotlin emit a static field of that name, which is where
     * the Android framework looks for a Parcelable factory.
     */
    companion object CREATOR : Parcelable.Creator<ProductDetailResponse> {
        override fun createFromParcel(parcel: Parcel): ProductDetailResponse {
            // Reads must follow writeToParcel's order exactly, because a Parcel has no field names
            // and one misplaced read shifts every later value.
            val tabControlBackgroundColor = parcel.readString()
            val tabControlSeperatorColor = parcel.readString()
            val selectedTabBackgroundColor = parcel.readString()

            // A zero marker means the list was null; otherwise the size follows.
            val tabs = if (parcel.readInt() != 0) {
                // The size is written only when the marker is non-zero, so it is read only inside
                // this branch.
                val tabCount = parcel.readInt()
                ArrayList<ProductDetailTab>(tabCount).also { list ->
                    repeat(tabCount) {
                        list.add(ProductDetailTab.CREATOR.createFromParcel(parcel))
                    }
                }
            } else null

            // A nullable Boolean takes two ints: a presence marker, then 1 or 0. For example,
            // false writes 1, 0 and reads back as false, while null writes only 0.
            val succeeded = if (parcel.readInt() != 0) parcel.readInt() != 0 else null

            val messages = if (parcel.readInt() != 0) {
                val msgCount = parcel.readInt()
                ArrayList<NetworkSyncMessage>(msgCount).also { list ->
                    repeat(msgCount) {
                        list.add(NetworkSyncMessage.CREATOR.createFromParcel(parcel))
                    }
                }
            } else null

            return ProductDetailResponse(
                tabControlBackgroundColor,
                tabControlSeperatorColor,
                selectedTabBackgroundColor,
                tabs,
                succeeded,
                messages
            )
        }

        /**
         * Used by the framework when it rebuilds a typed array of these objects; all slots start
         * as null.
         */
        override fun newArray(size: Int): Array<ProductDetailResponse?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Zero declares that the written contents hold no file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(tabControlBackgroundColor)
        out.writeString(tabControlSeperatorColor)
        out.writeString(selectedTabBackgroundColor)

        // For example, two tabs write 1, 2 and then each tab's fields in turn. An empty list
        // writes 1, 0, so it comes back empty rather than null.
        if (tabs == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(tabs.size)
            tabs.forEach { it.writeToParcel(out, flags) }
        }

        if (succeeded == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (succeeded) 1 else 0)
        }

        if (messages == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(messages.size)
            messages.forEach { it.writeToParcel(out, flags) }
        }
    }
}
