/*
 * Passes each byte-array event through unchanged, with no header or footer bytes.
 */
package com.jetbrains.app.daemon.logger

import ch.qos.logback.core.encoder.EncoderBase

class IdentityLineEncoder : EncoderBase<ByteArray>() {
  override fun headerBytes(): ByteArray? = null

  override fun footerBytes(): ByteArray? = null

  override fun encode(event: ByteArray) = event
}
