/*
 * Removes the held Runnable from the wrapper's Handler when invoked, ignoring the Throwable it is
 * given.
 */
package app.mainthread

class HandlerCancelCallback(val handlerWrapper: MainHandlerWrapper, val callback: Runnable) :
    (Throwable?) -> Unit {
    override operator fun invoke(e: Throwable?) {
        handlerWrapper.handler.removeCallbacks(callback)
    }
}
