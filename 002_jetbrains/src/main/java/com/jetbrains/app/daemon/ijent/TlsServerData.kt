/*
 * Holds the server TLS PEM texts. serializeTlsText joins the certificate, key and CA without
 * separators, adds a terminator line, and encodes the result as UTF-8.
 */
package com.jetbrains.app.daemon.ijent

class TlsServerData(
  val serverCertificatePem: String,
  val serverPrivateKeyPem: String,
  val caCertificatePem: String,
) {
  fun serializeTlsText(): ByteArray {
    return buildString {
      append(serverCertificatePem)
      append(serverPrivateKeyPem)
      append(caCertificatePem)
      append("~END TLS DATA").append('\n')
    }.toByteArray(Charsets.UTF_8)
  }
}
