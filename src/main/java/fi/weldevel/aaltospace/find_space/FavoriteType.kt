package fi.weldevel.aaltospace.find_space

/**
 * Used to describe what type of data is stored in [FavoriteResults].
 */
enum class FavoriteType {
    /**
     * Each FavoriteResults holds exactly one of these values in its type.
     */
    All,
    Searched
}
