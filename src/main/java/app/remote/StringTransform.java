/*
 * Single-method contract that maps one string to another string.
 */
package app.remote;

public interface StringTransform {
    String transform(String in);
}
