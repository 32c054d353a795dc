package com.fenrelio.sdk.directions;

import com.fenrelio.sdk.location.Location;

/**
 * Resolver for resolving a building reference by a Location.
 */
public interface BuildingRefResolver {
	
	/**
	 * Resolves the building reference for a location.
	 *
	 * @param location location to resolve
	 * @return building reference
	 */
    String resolve(Location location);
}
