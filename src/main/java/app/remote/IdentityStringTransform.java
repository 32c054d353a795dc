/*
 * Implements StringTransform by returning its input string unchanged.
 */
package app.remote;

public class IdentityStringTransform implements StringTransform {

    @Override
    public String transform(String in) {
        return in;
    }
}
