package io.github.lantevik.carptocar

/**
 * pairingFallback sets both flags independently, so both may be true together.
 */
public data class PairingFallback(
  public final val useBtRetireHack: Boolean,
  public final val usePlainSession: Boolean,
)
