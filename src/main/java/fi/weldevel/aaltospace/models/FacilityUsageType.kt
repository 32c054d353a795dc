/*
 * Lists the usage types that a space can have and converts between them and the server's type
 * strings, the filter view ids and the display string resources. Any unrecognised input maps to
 * UNSPECIFIED, which shows the classroom label.
 */
package fi.weldevel.aaltospace.models

import android.content.Context
import androidx.annotation.IdRes
import fi.weldevel.aaltospace.R

enum class FacilityUsageType {
    SILENT,
    SHARED,
    GROUP,
    OFFICE,
    UNSPECIFIED;

    fun toResId() = when (this) {
        SILENT -> R.string.facility_type_silent
        SHARED -> R.string.facility_type_shared
        GROUP -> R.string.facility_type_group
        OFFICE -> R.string.facility_type_office
        // UNSPECIFIED has no label of its own and reuses the classroom string.
        UNSPECIFIED -> R.string.classroom
    }

    fun toContentDescription(context: Context) = when (this) {
        SILENT -> context.getString(R.string.facility_type_silent_content_description)
        SHARED -> context.getString(R.string.facility_type_shared_content_description)
        GROUP -> context.getString(R.string.facility_type_group_content_description)
        OFFICE -> context.getString(R.string.facility_type_office_content_description)
        UNSPECIFIED -> context.getString(R.string.classroom)
    }

    companion object {

        /**
         * Matches exact lowercase strings only, so callers must lowercase first, as FacilityResult
         * does.
         */
        fun findWithString(type: String) = when (type) {
            "silent" -> SILENT
            "shared" -> SHARED
            "group" -> GROUP
            "office" -> OFFICE
            else -> UNSPECIFIED
        }

        /**
         * Any view id other than the four filters, such as a cleared selection, gives UNSPECIFIED.
         */
        fun findWithResId(@IdRes id: Int) = when (id) {
            R.id.silent_filter -> SILENT
            R.id.shared_filter -> SHARED
            R.id.group_filter -> GROUP
            R.id.office_filter -> OFFICE
            else -> UNSPECIFIED
        }
    }
}
