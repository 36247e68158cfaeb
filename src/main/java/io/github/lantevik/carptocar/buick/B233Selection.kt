/*
 * Decides whether a peer gets the B233 path. It never does when the profile disallows B233.
 * Without forcing, it goes by receiver name or a remembered observation. When forced with a
 * selected address, only that address matches, ignoring case.
 */
package io.github.lantevik.carptocar.buick

/**
 * User-selected hardware always wins over receiver identity.
 */
object B233Selection {
  fun matches(
    profile: ConnectionProfile,
    selectedAddress: String?,
    peerAddress: String?,
    peerName: String?,
    observedB233: Boolean,
  ): Boolean {
    if (!profile.allowsB233) return false
    if (!profile.forcesB233) {
      return B233Identity.looksLikeBuick(peerName) || observedB233
    }
    return when {
      !selectedAddress.isNullOrBlank() -> peerAddress.equals(
        selectedAddress,
        ignoreCase = true,
      )
      else -> profile.forceWhenNoTarget ||
        B233Identity.looksLikeBuick(peerName) ||
        observedB233
    }
  }
}
