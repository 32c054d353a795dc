/*
 * Holds one FlowView reference in a public field and nothing else.
 */
package app.pia.flow;

public class ResultHolder {

    public FlowView flowView;

    public ResultHolder(FlowView flowView) {
        this.flowView = flowView;
    }

}
