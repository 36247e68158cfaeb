package io.github.lantevik.carptocar

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to SessionController::appendLog
internal class SessionControllerCarPlayLog(
    controller: Any?,
) : FunctionReferenceImpl(
    1, controller, SessionController::class.java, "appendLog", "appendLog(Ljava/lang/String;)V", 0,
), Function1<String, Unit> {
    /**
     * Arity 1 matches appendLog's single String. A receiver of another type throws
     * ClassCastException.
     */
    public override operator fun invoke(message: String) {
        (receiver as SessionController).appendLog(message)
    }
}
