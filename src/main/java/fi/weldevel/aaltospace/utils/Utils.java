/*
 * Generic list helpers driven by RxJava Func1 callbacks. map builds a new ArrayList, and find
 * returns the first item the predicate accepts. The two mapTo variants fill fixed-size arrays in
 * list order.
 */
package fi.weldevel.aaltospace.utils;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;

public class Utils {
    public static <A, B> List<A> map(final List<B> list, final Func1<B, A> callback) {
        final List<A> result = new ArrayList<>();
        for (final B item : list) {
            result.add(callback.call(item));
        }
        return result;
    }

    public static <A> A find(final List<A> list, final Func1<A, Boolean> callback) {
        for (final A item : list) {
            // A null Boolean from the callback throws on unboxing. A null result means either no
            // match or a matching item that is itself null.
            if (callback.call(item)) {
                return item;
            }
        }
        return null;
    }

    public static <B> String[] mapToString(final List<B> list, final Func1<B, String> callback) {
        final String[] result = new String[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            result[i] = callback.call(list.get(i));
        }
        return result;
    }

    public static <B> boolean[] mapToBoolean(final List<B> list, final Func1<B, Boolean> callback) {
        final boolean[] result = new boolean[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            // The callback's Boolean is unboxed here, so a null result throws.
            result[i] = callback.call(list.get(i));
        }
        return result;
    }
}
