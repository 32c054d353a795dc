/*
 * Base presenter that keeps the context it is built with and hands out only that context's
 * application context.
 */
package fi.weldevel.aaltospace;

import android.content.Context;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;

public abstract class ReductorPresenter<V extends MvpView> extends MvpBasePresenter<V> {
	private static final String TAG = ReductorPresenter.class.getCanonicalName();

	private final Context context;

	public ReductorPresenter(Context context) {
		super();
		this.context = context;
	}

	protected Context getContext() {
		return context.getApplicationContext();
	}
}
