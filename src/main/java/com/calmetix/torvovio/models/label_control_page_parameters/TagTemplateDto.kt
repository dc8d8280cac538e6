/*
 * Holds one tag template that Gson fills from the JSON keys in the SerializedName annotations, and
 * lets it pass through an Android Parcel. The fields are var, so they can still change after
 * parsing. writeToParcel and CREATOR.createFromParcel must handle the fields in the same order:
 * id, name, tagTemplateImage, priority, then tagTemplateAreas. Each nested area is written and
 * read by TagTemplateAreaDto's own writeToParcel and CREATOR, so its layout sits inside this one.
 */
package com.calmetix.torvovio.models.label_control_page_parameters

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class TagTemplateDto(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("tagTemplateImage")
    var tagTemplateImage: String? = null,
    @SerializedName("priority")
    var priority: Int? = null,
    @SerializedName("tagTemplateAreas")
    var tagTemplateAreas: ArrayList<TagTemplateAreaDto?>? = null
) : Parcelable {

    /**
     * Returning 0 means no special objects, such as file descriptors, are flagged in the contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    // Nullable values are written as a presence flag (0 or 1) followed by the value.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val id = this.id
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        // Strings need no presence flag, because writeString and readString already carry null
        // through the parcel.
        parcel.writeString(name)
        parcel.writeString(tagTemplateImage)
        val priority = this.priority
        if (priority == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(priority)
        }
        val tagTemplateAreas = this.tagTemplateAreas
        if (tagTemplateAreas == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The list is written as a flag, its size, then a flag per element; for example, [a,
            // null] writes 1, 2, 1, the fields of a, then 0.
            parcel.writeInt(tagTemplateAreas.size)
            for (area in tagTemplateAreas) {
                if (area == null) {
                    parcel.writeInt(0)
                    continue
                }
                parcel.writeInt(1)
                area.writeToParcel(parcel, flags)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TagTemplateDto> {
            override fun createFromParcel(parcel: Parcel): TagTemplateDto {
                // The flag is read first, and the value is read only when the flag was 1, matching
                // the order used in writeToParcel.
                val id = if (parcel.readInt() == 0) null else parcel.readInt()
                val name = parcel.readString()
                val tagTemplateImage = parcel.readString()
                val priority = if (parcel.readInt() == 0) null else parcel.readInt()
                val tagTemplateAreas: ArrayList<TagTemplateAreaDto?>?
                if (parcel.readInt() == 0) {
                    tagTemplateAreas = null
                } else {
                    val size = parcel.readInt()
                    // The capacity is set to the size that the writer stored, so the list does not
                    // grow while elements are added.
                    tagTemplateAreas = ArrayList(size)
                    for (i in 0 until size) {
                        tagTemplateAreas.add(
                            if (parcel.readInt() == 0) null else TagTemplateAreaDto.CREATOR.createFromParcel(parcel)
                        )
                    }
                }
                return TagTemplateDto(id, name, tagTemplateImage, priority, tagTemplateAreas)
            }

            override fun newArray(size: Int): Array<TagTemplateDto?> {
                return arrayOfNulls(size)
            }
        }
    }
}
