/*
 * Describes one area of a tag template by its ids and its left, top, width and height values,
 * mapped from JSON by Gson and made Parcelable. Every field is nullable, so each one is written as
 * an int presence flag followed, only when non-null, by an int or double value. writeToParcel and
 * the Parcel constructor walk the seven fields in the same order. Adding, removing or reordering a
 * field in one without the other shifts every later read.
 */
package com.calmetix.torvovio.models.label_control_page_parameters

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator

import com.google.gson.annotations.SerializedName

/**
 * The SerializedName key for tagTemplateAreaTypeId is "tagTemplateAreaType", not the property name, so
 * renaming either one leaves the other unchanged.
 */
data class TagTemplateAreaDto(
    @field:SerializedName("id")
    var id: Int? = null,
    @field:SerializedName("tagTemplateId")
    var tagTemplateId: Int? = null,
    @field:SerializedName("tagTemplateAreaType")
    var tagTemplateAreaTypeId: Int? = null,
    @field:SerializedName("leftDistance")
    var leftDistance: Double? = null,
    @field:SerializedName("topDistance")
    var topDistance: Double? = null,
    @field:SerializedName("width")
    var width: Double? = null,
    @field:SerializedName("height")
    var height: Double? = null
): Parcelable {
    companion object {
        @JvmField
        val CREATOR: Creator<TagTemplateAreaDto> = object : Creator<TagTemplateAreaDto> {
            override fun createFromParcel(source: Parcel): TagTemplateAreaDto = TagTemplateAreaDto(source)
            override fun newArray(size: Int) = arrayOfNulls<TagTemplateAreaDto>(size)
        }
    }

    // Each value is preceded by a presence flag; 0 means null
    constructor(source: Parcel) : this(
        source.readInt().takeIf { it != 0 }?.let { source.readInt() },
        source.readInt().takeIf { it != 0 }?.let { source.readInt() },
        source.readInt().takeIf { it != 0 }?.let { source.readInt() },
        source.readInt().takeIf { it != 0 }?.let { source.readDouble() },
        source.readInt().takeIf { it != 0 }?.let { source.readDouble() },
        source.readInt().takeIf { it != 0 }?.let { source.readDouble() },
        source.readInt().takeIf { it != 0 }?.let { source.readDouble() })

    override fun describeContents() = 0

    /**
     * The !! calls are needed because these are var properties, which Kotlin will not smart-cast
     * after the null check.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // For id=5 this writes 1 then 5. For id=null it writes only 0, and the reader's takeIf
        // yields null without reading a value.
        if (id == null) writeInt(0) else {writeInt(1); writeInt(id!!)}
        if (tagTemplateId == null) writeInt(0) else {writeInt(1); writeInt(tagTemplateId!!)}
        if (tagTemplateAreaTypeId == null) writeInt(0) else {writeInt(1); writeInt(tagTemplateAreaTypeId!!)}
        if (leftDistance == null) writeInt(0) else {writeInt(1); writeDouble(leftDistance!!)}
        if (topDistance == null) writeInt(0) else {writeInt(1); writeDouble(topDistance!!)}
        if (width == null) writeInt(0) else {writeInt(1); writeDouble(width!!)}
        if (height == null) writeInt(0) else {writeInt(1); writeDouble(height!!)}
    }
}
