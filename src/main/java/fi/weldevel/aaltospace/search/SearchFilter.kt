/*
 * Holds the search screen's filter values as a data class. Each update overload returns a copy
 * with one setting changed, and isDefault compares this filter, including the contents of its
 * feature list, with one built from the defaults.
 */
package fi.weldevel.aaltospace.search

import com.fenrelio.sdk.meta.MetaFeature

import fi.weldevel.aaltospace.models.FacilityFeature
import fi.weldevel.aaltospace.models.FacilityUsageType

data class SearchFilter(
  val capacity: Int = 0,
  val search: String = "",
  val searchFromReservable: Boolean = false,
  val searchFromPrereservable: Boolean = false,
  val typeFilter: FacilityUsageType = FacilityUsageType.UNSPECIFIED,
  val features: MutableList<FacilityFeature> = mutableListOf()
) {

  fun update(capacity: Int) = copy(capacity = capacity)

  fun update(search: String) = copy(search = search)

  fun update(searchFromReservable: Boolean, searchFromPrereservable: Boolean) =
    copy(searchFromReservable = searchFromReservable).copy(searchFromPrereservable = searchFromPrereservable)

  fun update(typeFilter: FacilityUsageType) = copy(typeFilter = typeFilter)

  /**
   * The feature is added to or removed from this filter's own list in place, and the returned copy
   * holds that same list object.
   */
  fun update(feature: FacilityFeature, selected: Boolean): SearchFilter {
    if (selected)
      features.add(feature)
    else
      features.remove(feature)

    return copy(features = features)
  }

  fun isDefault() = this == SearchFilter()

  /**
   * True only when the feature's localRef contains the search text, ignoring case, and no other
   * filter is set. An empty search text matches any feature.
   */
  fun matches(feature: MetaFeature): Boolean = feature.localRef.toLowerCase().contains(search.toLowerCase()) &&
    typeFilter == FacilityUsageType.UNSPECIFIED && features.isEmpty() && !searchFromReservable && !searchFromPrereservable

}
