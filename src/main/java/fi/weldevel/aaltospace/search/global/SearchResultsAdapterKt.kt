/*
 * Layout resource ids that serve as the adapter's two view types for its card kinds.
 */
@file:JvmName("SearchResultsAdapterKt")

package fi.weldevel.aaltospace.search.global

import fi.weldevel.aaltospace.R

const val FACILITY_LAYOUT = R.layout.facility_card_default
const val FEATURE_LAYOUT = R.layout.feature_card_default
