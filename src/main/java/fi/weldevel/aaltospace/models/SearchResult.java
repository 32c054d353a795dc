package fi.weldevel.aaltospace.models;

public interface SearchResult {


    /**
     * Type tags returned by getType, used to tell facility results from feature results.
     */
    int FACILITY = 1;
    int FEATURE = 2;

    /**
     * @return either {@link SearchResult#FACILITY} or {@link SearchResult#FEATURE}
     */
    int getType();
}
