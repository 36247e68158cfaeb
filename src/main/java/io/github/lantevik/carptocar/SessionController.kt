package io.github.lantevik.carptocar

public fun pairingFallback(
  keysEstablished: Boolean,
  noPairing: Boolean,
  pairSetupRejected: Boolean,
  pairingForbidden: Boolean,
  attemptedPairing: Boolean,
  pairingUnsupported: Boolean,
  pairingTerminal: Boolean = false,
): PairingFallback {
  // Requires an attempted pairing with no rejection, no forbiddance, no terminal state and no
  // no-pairing flag.
  val retireAndReprobe: Boolean = !keysEstablished && !pairingTerminal && !noPairing &&
      !pairSetupRejected && !pairingForbidden && attemptedPairing
  // Forbidden pairing also blocks the plain fallback.
  val usePlain: Boolean = !keysEstablished && !pairingForbidden &&
      (pairingUnsupported || attemptedPairing)
  return PairingFallback(useBtRetireHack = retireAndReprobe, usePlainSession = usePlain)
}
