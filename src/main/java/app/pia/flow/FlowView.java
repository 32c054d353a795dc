/*
 * Empty marker interface; ResultHolder keeps one reference of this type.
 */
package app.pia.flow;

public interface FlowView {

}
