/*
 * Checked exception that carries only a message, passed on to Exception.
 */
package app.remote;

public class ServiceException extends Exception {
    public ServiceException(String msg) {
        super(msg);
    }
}
