/*
 * Holds the label-control screen's settings, its success, warning and danger counters and its
 * printer state, mapped from JSON keys through Gson annotations. It also moves between Android
 * components as a Parcelable. writeToParcel writes the fields in constructor order, and
 * CREATOR.createFromParcel reads them back in that same order. The two methods must change
 * together, because one missing or extra int shifts every read that follows.
 */
package com.calmetix.torvovio.models.label_control_page_parameters

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList
import com.google.gson.annotations.SerializedName

/**
 * openForPro and detectorCacheStatus have no defaults, so every caller must pass them. Every other
 * field defaults to null.
 */
data class LabelControlPageParameters(

    @SerializedName(value = "openForPro")
    var openForPro: Boolean,

    @SerializedName(value = "labelControlLang")
    var labelControlLang: LabelControlLang? = null,

    @SerializedName(value = "rayonInfo")
    var rayonInfo: RayonInfo? = null,

    @SerializedName(value = "selectedBranch")
    var selectedBranch: Branch? = null,

    @SerializedName(value = "detectorCacheStatus")
    var detectorCacheStatus: Boolean,

    @SerializedName(value = "totalSuccessCount")
    var totalSuccessCount: Int? = null,

    @SerializedName(value = "totalWarningCount")
    var totalWarningCount: Int? = null,

    @SerializedName(value = "totalDangerCount")
    var totalDangerCount: Int? = null,

    @SerializedName(value = "detectionType")
    var detectionType: Int? = null,

    @SerializedName(value = "section")
    val section: Section? = null,

    @SerializedName(value = "selectedBranchForPro")
    val selectedBranchForPro: BranchDto? = null,

    @SerializedName(value = "tagTemplateList")
    var tagTemplateList: ArrayList<TagTemplateDto>? = null,

    @SerializedName(value = "printerHasConnection")
    var printerHasConnection: Boolean? = null

):Parcelable{
    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that the Parcelable
     * machinery looks up on the class.
     */
    companion object CREATOR : Parcelable.Creator<LabelControlPageParameters> {
        override fun createFromParcel(parcel: Parcel): LabelControlPageParameters {
            // Each nullable value is preceded by a presence flag (0 = null)
            return LabelControlPageParameters(
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else LabelControlLang.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else RayonInfo.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Branch.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else Section.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else BranchDto.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else {
                    // The size read here sets the list's starting capacity and the loop count, so
                    // it must match the count written by writeToParcel.
                    val size = parcel.readInt()
                    ArrayList<TagTemplateDto>(size).apply {
                        repeat(size) { add(TagTemplateDto.CREATOR.createFromParcel(parcel)) }
                    }
                },
                if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<LabelControlPageParameters?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This must be the first int written, because createFromParcel reads openForPro first.
        dest.writeInt(if (openForPro) 1 else 0)

        if (labelControlLang == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // labelControlLang is a var, so Kotlin cannot smart-cast it after the null check, and
            // the call needs !! instead.
            labelControlLang!!.writeToParcel(dest, flags)
        }

        if (rayonInfo == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            rayonInfo!!.writeToParcel(dest, flags)
        }

        if (selectedBranch == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            selectedBranch!!.writeToParcel(dest, flags)
        }
        // This has no presence flag, which matches the plain readInt in the reader.
        dest.writeInt(if (detectorCacheStatus) 1 else 0)

        // Each counter is written as a flag and then its value. A count of 5 writes 1 then 5, and
        // null writes a single 0.
        if (totalSuccessCount == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(totalSuccessCount!!)
        }

        if (totalWarningCount == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(totalWarningCount!!)
        }

        if (totalDangerCount == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(totalDangerCount!!)
        }

       if (detectionType == null) {
          dest.writeInt(0)
        } else {
          dest.writeInt(1)
          dest.writeInt(detectionType!!)
       }

        if (section == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // section is a val, so the null check smart-casts it and no !! is needed.
            section.writeToParcel(dest, flags)
        }

        if (selectedBranchForPro == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            selectedBranchForPro.writeToParcel(dest, flags)
        }

        if (tagTemplateList == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The size is written before the elements, so the reader knows how many records to
            // read.
            dest.writeInt(tagTemplateList!!.size)

            tagTemplateList!!.forEach { tagTemplate ->
                tagTemplate.writeToParcel(dest, flags)
            }
        }

        if (printerHasConnection == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (printerHasConnection!!) 1 else 0)
        }
    }

}
