package io.github.lantevik.carptocar

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to SessionController::onSenderLinkClosed
internal class SessionControllerSenderLinkClosed11(
  controller: Any?,
) : FunctionReferenceImpl(
  0, controller, SessionController::class.java, "onSenderLinkClosed", "onSenderLinkClosed()V", 0,
), Function0<Unit> {
  /**
   * Arity 0 matches onSenderLinkClosed. A receiver of another type throws ClassCastException.
   */
  public override operator fun invoke() {
    (receiver as SessionController).onSenderLinkClosed()
  }
}
