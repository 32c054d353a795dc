package app.base;

/**
 * A screen a presenter drives.
 */
public interface BaseView {
    void hideLoading();
}
