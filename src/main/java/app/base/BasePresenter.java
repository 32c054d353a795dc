package app.base;

/**
 * A presenter is attached to its view while the view is shown and detached after.
 */
public interface BasePresenter {
    void attach(BaseView view);

    void detach();
}
