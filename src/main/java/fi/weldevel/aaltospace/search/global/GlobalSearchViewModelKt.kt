/*
 * Feature titles excluded from global search matches, compared exactly and case-sensitively.
 */
@file:JvmName("GlobalSearchViewModelKt")

package fi.weldevel.aaltospace.search.global

val ignoredNames = listOf("A-Wing", "A Wing", "Y Wing", "B-Wing", "C-Wing", "H Wing",
        "U Wing", "M Wing", "C Wing", "B Wing")
