/*
 * Holds one settings record (label, timeout, retry count, interval and an enabled flag), with
 * chained setters that return the same object.
 */
package database;

public class CardSettings {
    private String label = null;
    /**
     * timeout is a long while interval and retries are ints; all three start at 0 and enabled
     * starts false until their setters are called.
     */
    private long   timeout;
    private int    retries;
    private int    interval;
    private boolean enabled = false;

    public CardSettings setLabel(String label) {
        this.label = label;
        return this;
    }

    public long getTimeout() { return timeout; }

    public int getInterval() { return interval; }

    public int getRetries() { return retries; }

    public CardSettings setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public CardSettings setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public CardSettings setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public CardSettings setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
