/*
 * Holds one section record and makes it Parcelable. Gson maps its JSON keys through
 * SerializedName, and all nine fields are nullable. writeToParcel writes the fields in declaration
 * order, and the Parcel constructor, reached through CREATOR, reads them back in that same order,
 * so the two must change together. Strings carry their own null through writeString and
 * readString; only isDeleted needs an explicit flag.
 */
package com.calmetix.torvovio.models.label_control_page_parameters

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator

import com.google.gson.annotations.SerializedName

data class Section(
    @field:SerializedName("id")
    var id: String? = null,
    @field:SerializedName("name")
    var name: String? = null,
    @field:SerializedName("creationTime")
    var creationTime: String? = null,
    @field:SerializedName("creatorUser")
    var creatorUser: String? = null,
    @field:SerializedName("lastModificationTime")
    var lastModificationTime: String? = null,
    @field:SerializedName("lastModifierUser")
    var lastModifierUser: String? = null,
    @field:SerializedName("isDeleted")
    var isDeleted: Boolean? = null,
    @field:SerializedName("deleterUser")
    var deleterUser: String? = null,
    @field:SerializedName("deletionTime")
    var deletionTime: String? = null): Parcelable {
    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable mechanism looks
         * up by that exact name.
         */
        @JvmField
        val CREATOR: Creator<Section> = object : Creator<Section> {
            override fun createFromParcel(source: Parcel): Section = Section(source)
            override fun newArray(size: Int) = arrayOfNulls<Section>(size)
        }
    }

    /**
     * For isDeleted=true the parcel holds 1 then 1, which is read back as true; for null it holds
     * a lone 0, so the second readInt never runs.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        if (source.readInt() == 0) null else source.readInt() != 0,
        source.readString(),
        source.readString())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(name)
        writeString(creationTime)
        writeString(creatorUser)
        writeString(lastModificationTime)
        writeString(lastModifierUser)
        // A null flag of 0, or a flag of 1 followed by the value
        writeInt((if (isDeleted == null) false else {writeInt(1); isDeleted!!}).compareTo(false))
        writeString(deleterUser)
        writeString(deletionTime)
    }
}
