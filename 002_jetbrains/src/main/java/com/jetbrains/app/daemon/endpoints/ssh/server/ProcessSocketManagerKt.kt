package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag

import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

private val LOG = Logger.tag("ProcessSocketManager")

private fun ServerSocketChannel.bindAndLimitPermissions(address: UnixDomainSocketAddress) {
  // The socket file exists only after bind, so permissions are narrowed afterwards.
  bind(address)

  val perms = PosixFilePermissions.fromString("rwx------")
  try {
    Files.setPosixFilePermissions(address.path, perms)
  } catch (ex: UnsupportedOperationException) {
    LOG.debug("POSIX permissions are not supported on ${address.path}", ex)
  } catch (ex: Exception) {
    LOG.error("Unable to set socket permissions on ${address.path}:", ex)
  }
}
