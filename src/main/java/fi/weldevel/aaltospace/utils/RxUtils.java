package fi.weldevel.aaltospace.utils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Shared pieces of the Rx chains: work on the io scheduler with results on the main thread, and
 * subscriber actions that ignore a value or log an error.
 */
public final class RxUtils {
    private RxUtils() {
    }

    public static <T> Observable.Transformer<T, T> applySchedulers() {
        return observable -> observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> Action1<T> noop() {
        return value -> {
        };
    }

    public static Action1<Throwable> error(final String tag) {
        return throwable -> Timber.tag(tag).e(throwable);
    }
}
