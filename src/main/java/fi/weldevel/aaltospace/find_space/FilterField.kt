/*
 * Each constant bundles the resource ids of one filter field's views (outer element, content,
 * value, label and icon), so code holding a FilterField can look up every view of that field
 * without separate mappings.
 */
package fi.weldevel.aaltospace.find_space

import fi.weldevel.aaltospace.R

/**
 * Filter field type enumeration with its view identifiers.
 */
enum class FilterField(
    val elementId: Int,
    val contentId: Int,
    val valueId: Int,
    val labelId: Int,
    val iconId: Int,
) {
    /**
     * The element, content, label and icon ids of this entry are named after "starts" rather than
     * the constant's name; only valueId uses "datetime".
     */
    DATETIME(
        elementId = R.id.starts,
        contentId = R.id.starts_content,
        valueId = R.id.datetimeValue,
        labelId = R.id.startsLabel,
        iconId = R.id.startsIcon
    ),
    DURATION(
        elementId = R.id.duration,
        contentId = R.id.duration_content,
        valueId = R.id.durationValue,
        labelId = R.id.durationLabel,
        iconId = R.id.durationIcon
    ),
    PEOPLE(
        elementId = R.id.people,
        contentId = R.id.people_content,
        valueId = R.id.peopleValue,
        labelId = R.id.peopleLabel,
        iconId = R.id.peopleIcon
    ),
    ROOM_TYPE(
        elementId = R.id.room_type,
        contentId = R.id.room_type_content,
        valueId = R.id.roomTypeValue,
        labelId = R.id.roomTypeLabel,
        iconId = R.id.roomTypeIcon
    )
}
