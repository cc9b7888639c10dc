/*
 * Holds a TLS authority string along with the CA certificate, client certificate and client
 * private key as PEM text.
 */
package com.jetbrains.app.daemon.ijent

class TlsClientData(
  val authority: String,
  val caCertificatePem: String,
  val clientCertificatePem: String,
  val clientPrivateKeyPem: String,
)
