package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): solver states and step actions of the
 * directions engine. The actions are the strings of RouteStep.Action.
 */
public interface NativeDirectionsConstants {
    int SP_DIRECTIONS_SOLVE_NEED_RESOURCE = 1;
    int SP_DIRECTIONS_SOLVE_ROUTE_FOUND = 2;
    int SP_DIRECTIONS_SOLVE_NO_MORE = 3;
    int SP_DIRECTIONS_SOLVE_NO_ROUTE = -4;

    String SP_DIRECTIONS_ACTION_NONE = "none";
    String SP_DIRECTIONS_ACTION_CONTINUE = "continue";
    String SP_DIRECTIONS_ACTION_GO_UP = "go_upwards";
    String SP_DIRECTIONS_ACTION_GO_DOWN = "go_downwards";
}
