package io.github.lantevik.carptocar

// Bound reference to SessionController::appendLog
internal class SessionControllerAppendLog(
  private val controller: SessionController,
) : Function1<String, Unit> {
  /**
   * Arity 1 matches appendLog's single String.
   */
  public override operator fun invoke(message: String) {
    controller.appendLog(message)
  }
}
