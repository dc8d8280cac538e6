/*
 * Holds a rayon's id, name, mail-sending value and creation date, mapped from JSON through Gson,
 * and parcels them for LabelControlPageParameters. Nullable ints go out as a presence flag plus a
 * value, and Strings go through writeString. createFromParcel reads them back in the same order.
 */
package com.calmetix.torvovio.models.label_control_page_parameters

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * id and mailSending default to 0 rather than null, so they are written with flag 0 only when set
 * to null explicitly.
 */
data class RayonInfo(

    @SerializedName(value = "id")
    var id: Int? = 0,

    @SerializedName(value = "name")
    var name: String? = null,

    @SerializedName(value = "mail_sending")
    var mailSending: Int? = 0,

    @SerializedName(value = "cretion_date")
    var cretionDate: String? = null

): Parcelable{
    companion object CREATOR : Parcelable.Creator<RayonInfo> {
        override fun createFromParcel(parcel: Parcel): RayonInfo {
            // Nullable integers are preceded by a presence flag (0 = null)
            return RayonInfo(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<RayonInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (id == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(id!!)
        }

        // name sits between the two ints, so the reader must read the string right after id.
        dest.writeString(name)

        if (mailSending == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(mailSending!!)
        }

        dest.writeString(cretionDate)
    }

}
