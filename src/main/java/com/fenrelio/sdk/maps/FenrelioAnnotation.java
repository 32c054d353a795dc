/*
 * Deprecated base for map annotations: it keeps the immutable options it was built with and leaves
 * the concrete view, id and reset to subclasses.
 */
package com.fenrelio.sdk.maps;

@Deprecated
public abstract class FenrelioAnnotation {

    private final FenrelioAnnotationOptions options;

    public FenrelioAnnotation(FenrelioAnnotationOptions options) {
        this.options = options;
    }

    public abstract Object getConcreteView();

    public abstract long getId();

    public abstract void reset();

    public FenrelioAnnotationOptions getOptions() {
        return options;
    }

    public abstract void setConcreteView(Object marker);

}
