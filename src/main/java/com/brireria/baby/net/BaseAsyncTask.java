/*
 * AsyncTask base that adds one public, mutable unauthorized flag.
 */
package com.brireria.baby.net;

import android.os.AsyncTask;

public abstract class BaseAsyncTask <Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	public boolean unauthorized;
}
