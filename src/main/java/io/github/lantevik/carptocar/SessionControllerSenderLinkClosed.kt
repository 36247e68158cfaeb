package io.github.lantevik.carptocar

// Bound reference to SessionController::onSenderLinkClosed
internal class SessionControllerSenderLinkClosed(
  private val controller: SessionController,
) : Function0<Unit> {
  /**
   * Arity 0 matches onSenderLinkClosed.
   */
  public override operator fun invoke() {
    controller.onSenderLinkClosed()
  }
}
