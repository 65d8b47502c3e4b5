package runtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Intrinsics

/**
 * The Kotlin runtime calls that the Java classes make, each handed on to Kotlin or
 * kotlinx.coroutines.
 */
object RuntimeHelpers {
    @JvmStatic
    fun createScope(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

    @JvmStatic
    fun launch(scope: CoroutineScope, block: suspend () -> Unit): Job = scope.launch { block() }

    @JvmStatic
    fun throwUninitialized(name: String) = Intrinsics.throwUninitializedPropertyAccessException(name)

    @JvmStatic
    fun checkNotNullParameter(value: Any?, name: String) = Intrinsics.checkNotNullParameter(value, name)

    @JvmStatic
    fun checkNotNullExpressionValue(value: Any?, expression: String) =
        Intrinsics.checkNotNullExpressionValue(value, expression)

    /** Closes the closeable; a failure while closing is added to [cause] when there is one. */
    @JvmStatic
    fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        if (cause == null) {
            closeable?.close()
        } else {
            try {
                closeable?.close()
            } catch (e: Throwable) {
                cause.addSuppressed(e)
            }
        }
    }
}
