/*
 * Empty deprecated marker interface that ProcessFlow implements next to the controller listener.
 */
package app.pia.flow;

@Deprecated
public interface FlowListener {
}
