package fi.weldevel.aaltospace.utils;

/**
 * Exception for a failed aircon remote control request.
 */

public class AirconRequestFailedException extends Exception {}
