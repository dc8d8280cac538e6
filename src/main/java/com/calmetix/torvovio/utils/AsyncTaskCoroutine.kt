package com.calmetix.torvovio.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AsyncTask's shape on coroutines: onPreExecute runs on the caller's thread, doInBackground on the
 * IO dispatcher and onPostExecute on the main thread. As with AsyncTask, an exception thrown by
 * doInBackground is not caught: it ends the task on the main thread.
 */
abstract class AsyncTaskCoroutine<P, R> {

    abstract fun doInBackground(vararg params: P?): R?

    open fun onPreExecute() {}

    open fun onPostExecute(result: R?) {}

    fun execute(vararg params: P?) {
        onPreExecute()
        CoroutineScope(Dispatchers.Main).launch {
            onPostExecute(withContext(Dispatchers.IO) { doInBackground(*params) })
        }
    }
}
