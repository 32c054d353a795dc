/*
 * Empty marker type; ProcessFlow holds its view as one and casts it.
 */
package app.pia.flow;

@Deprecated
public interface FlowCallback {

}
