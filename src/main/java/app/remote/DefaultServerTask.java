/*
 * Gives ServiceClient a concrete subclass that adds nothing to it.
 */
package app.remote;

public class DefaultServerTask extends ServiceClient {
}
