/*
 * Runs work off the main thread through AsyncTask, passing along a Context stored by init. task
 * and kickoff build a Task; complete and canceled swap in callbacks and return the same task for
 * chaining; start then executes it with one argument. init must run before any builder, because
 * each one reads context with !!.
 */
package com.solvalor.kotlin.android

import android.content.Context
import android.os.AsyncTask

object Async {

    private var context: Context? = null

    fun init(ctx: Context) {
        context = ctx
    }

    fun <T, U> task(work: (Context, T) -> U) = Task(context!!, work)

    fun <T> kickoff(work: (Context, T) -> Unit) = Task(context!!, work)

    fun kickoff(work: (Context) -> Unit) = Task<Unit, Unit>(context!!, { ctx, unit -> work(ctx) })

    class Task<T, U>(
            private val ctx: Context,
            private var work: (Context, T) -> U,
            private var complete: (Context, U) -> Unit = { ctx, unit -> },
            private var canceled: (Context) -> Unit = { ctx -> }
    ) : AsyncTask<T, Void, U>() {

        fun complete(complete: (Context, U) -> Unit): Task<T, U> {
            this.complete = complete
            return this
        }

        fun canceled(canceled: (Context) -> Unit): Task<T, U> {
            this.canceled = canceled
            return this
        }

        fun start(arg: T): Task<T, U> {
            execute(arg)
            return this
        }

        // Only the first argument is used; start always passes exactly one.
        override fun doInBackground(vararg params: T) = work(ctx, params[0])

        override fun onPostExecute(result: U) = complete(ctx, result)

        override fun onCancelled() = canceled(ctx)
    }
}
