package app.reference.app.attest.lifecycle;

/**
 * The owner of a lifecycle whose events reach a presenter.
 */
public interface Lifecycle {
}
