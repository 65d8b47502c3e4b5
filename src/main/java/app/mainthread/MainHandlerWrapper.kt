/*
 * Turns an Android Handler into a coroutine main dispatcher. Each dispatched block is posted to
 * the handler's queue, and both delay and withTimeout go through postDelayed, so a sleeping or
 * timed-out coroutine never blocks the thread. The immediate twin shares the same handler but
 * skips the post when the caller is already on that handler's looper.
 */
package app.mainthread

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Delay
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Main-thread dispatcher over [handler]: blocks are posted to it, and delays and timeouts go through
 * postDelayed.
 * [immediate] runs a block at once when already on the handler's thread.
 */
@OptIn(InternalCoroutinesApi::class)
class MainHandlerWrapper(val handler: Handler, private val invokeImmediately: Boolean = false) :
    MainCoroutineDispatcher(), Delay {

    /**
     * The plain wrapper builds its immediate twin once. The twin returns itself, so asking for
     * immediate again gives back the same object.
     */
    override val immediate: MainHandlerWrapper =
        if (invokeImmediately) this else MainHandlerWrapper(handler, true)

    /**
     * The plain wrapper always posts. The immediate one posts only when called from a thread other
     * than the handler's looper.
     */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        // When the delay ends, resumeUndispatched resumes the coroutine right on the handler's
        // thread instead of posting a second time.
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        handler.postDelayed(block, timeMillis)
        continuation.invokeOnCancellation(HandlerCancelCallback(this, block))
    }

    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle {
        handler.postDelayed(block, timeMillis)
        // Disposing this handle removes the block, so a timeout whose body finished first never
        // fires.
        return DisposableHandle { handler.removeCallbacks(block) }
    }
}
