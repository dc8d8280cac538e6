/*
 * Carries a content and type string pair read from JSON, and parcels both strings in that fixed
 * order.
 */
package com.calmetix.torvovio.models.product_detail_response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class NetworkSyncMessage(
    @SerializedName("content")
    val content: String?,
    @SerializedName("type")
    val type: String?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(content)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion object CREATOR gives the class the static CREATOR field that Android's
     * Parcelable lookup expects.
     */
    companion object CREATOR : Parcelable.Creator<NetworkSyncMessage> {
        override fun createFromParcel(parcel: Parcel): NetworkSyncMessage {
            // Kotlin evaluates arguments left to right, so content is read before type, matching
            // the write order.
            return NetworkSyncMessage(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<NetworkSyncMessage?> {
            return arrayOfNulls(size)
        }
    }

}
