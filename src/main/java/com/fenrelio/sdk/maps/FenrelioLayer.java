/*
 * Deprecated annotation kind for style layers with no marker view: it keeps only its options,
 * reports no view and an id of -1, and ignores reset and view assignment.
 */
package com.fenrelio.sdk.maps;

@Deprecated
public final class FenrelioLayer extends FenrelioAnnotation {

    public FenrelioLayer(FenrelioAnnotationOptions options) {
        super(options);
    }

    @Override
    public Object getConcreteView() {
        return null;
    }

    @Override
    public long getId() {
        return -1;
    }

    @Override
    public void reset() {

    }

    @Override
    public void setConcreteView(Object marker) {

    }

}
