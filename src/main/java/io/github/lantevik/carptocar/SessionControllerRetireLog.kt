package io.github.lantevik.carptocar

// Bound reference to SessionController::appendLog
internal class SessionControllerRetireLog(
    private val controller: Any?,
) : Function1<String, Unit> {
    /**
     * Arity 1 matches appendLog's single String. A receiver of another type throws
     * ClassCastException.
     */
    public override operator fun invoke(message: String) {
        (controller as SessionController).appendLog(message)
    }
}
