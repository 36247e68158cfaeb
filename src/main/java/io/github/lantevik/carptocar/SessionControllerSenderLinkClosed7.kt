package io.github.lantevik.carptocar

// Bound reference to SessionController::onSenderLinkClosed
internal class SessionControllerSenderLinkClosed7(
  private val controller: Any?,
) : Function0<Unit> {
  /**
   * Arity 0 matches onSenderLinkClosed. A receiver of another type throws ClassCastException.
   */
  public override operator fun invoke() {
    (controller as SessionController).onSenderLinkClosed()
  }
}
