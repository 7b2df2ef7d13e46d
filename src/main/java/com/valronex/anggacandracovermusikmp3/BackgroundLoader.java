/*
 * Subclasses supply load; execute runs it on the AsyncTask worker thread with the first argument.
 * The main-thread callbacks then pass that argument back to the listener as state, with the result
 * after a normal finish or alone after a cancel. Exceptions from load are printed and turned into
 * a null result.
 */
package com.valronex.anggacandracovermusikmp3;

import android.os.AsyncTask;

/**
 * An AsyncTask that looks something up for one argument on a worker thread and hands the result
 * to a Listener on the main thread. The argument given to execute is passed back as the state.
 * A failed lookup gives a null result; a cancelled one calls onLoadCanceled instead.
 */
abstract class BackgroundLoader<P> extends AsyncTask<P, Void, Object> {

    interface Listener {
        /** Runs on the main thread with the result, which is null when the lookup failed. */
        void onLoadComplete(BackgroundLoader loader, Object state, Object result);

        /** Runs on the main thread once the task has been cancelled; no result follows. */
        void onLoadCanceled(BackgroundLoader loader, Object state);
    }

    private final Listener listener;
    /**
     * Volatile because the worker thread writes it and the main-thread callbacks read it.
     */
    private volatile P state;

    BackgroundLoader(Listener listener) {
        this.listener = listener;
    }

    /** Looks up the result for the argument on the worker thread; null or an exception is failure. */
    abstract Object load(P param) throws Exception;

    @Override
    protected final Object doInBackground(P... params) {
        // Only the first argument counts; with none, or a null array, load and the listener get
        // null.
        state = (params != null && params.length > 0) ? params[0] : null;
        try {
            return load(state);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            listener.onLoadComplete(this, state, result);
        }
    }

    @Override
    protected void onCancelled(Object result) {
        if (listener != null) {
            listener.onLoadCanceled(this, state);
        }
    }
}
