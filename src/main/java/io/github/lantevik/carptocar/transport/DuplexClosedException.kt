/*
 * IOException subtype that carries only a message string.
 */
package io.github.lantevik.carptocar.transport

import java.io.IOException

class DuplexClosedException(message: String) : IOException(message)
