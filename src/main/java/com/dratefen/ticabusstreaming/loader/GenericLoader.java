package com.dratefen.ticabusstreaming.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the app's loaders. It loads on its own once started, if verifyLoad() allows it, and
 * hands a result it already holds straight to a returning screen.
 */
public abstract class GenericLoader<T> extends AsyncTaskLoader<T> {

	protected Context mContext;

	private T mResult;

	public GenericLoader(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Whether the loader has what it needs to load.
	 */
	protected abstract boolean verifyLoad();

	@Override
	protected void onStartLoading() {
		if (mResult != null)
			deliverResult(mResult);
		else if (verifyLoad())
			forceLoad();
	}

	@Override
	public void deliverResult(T data) {
		mResult = data;
		super.deliverResult(data);
	}

}
