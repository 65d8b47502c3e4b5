/*
 * Builds a Handler on a given Looper whose messages are marked asynchronous, and creates one for
 * the main Looper when the object is first initialized. Any failure while building that main
 * Handler leaves mainHandlerWrapper null instead of throwing.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

object MainHandlerFactory {
    @Volatile
    private var choreographer: Choreographer? = null
    @JvmField
    val mainHandlerWrapper: MainHandlerWrapper? = runCatching {
        MainHandlerWrapper(
            createMainHandler(Looper.getMainLooper())
        )
    }.getOrNull()

    // Prefers an async Handler; falls back to a plain one when the hidden constructor is missing
    fun createMainHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the createAsync factory is called through reflection, and any reflection
            // failure here propagates to the caller.
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }

        val constructor: Constructor<Handler> = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (e: NoSuchMethodException) {
            return Handler(looper)
        }
        // The trailing true is the async flag of the three-argument constructor.
        return constructor.newInstance(looper, null, true)
    }
}
