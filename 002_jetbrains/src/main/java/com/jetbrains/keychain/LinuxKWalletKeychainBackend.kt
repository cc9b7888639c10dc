/*
 * Stores passwords in KWallet over the D-Bus session bus. The remote wallet is looked up lazily on
 * first use, trying org.kde.kwalletd and then org.kde.kwalletd5. isAvailable forces that lookup
 * and turns a failure into false. Reads and writes reopen the network wallet on each call and pass
 * service alongside account.
 */
package com.jetbrains.keychain

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.slf4j.LoggerFactory

class LinuxKWalletKeychainBackend : KeychainBackend {
  private val logger = LoggerFactory.getLogger(LinuxKWalletKeychainBackend::class.java)
  override val name = "linux-kwallet"

  /**
   * If both lookups throw, lazy caches nothing, so the next access retries both interfaces.
   */
  private val kwallet by lazy {
    try {
      getDBusWallet(KWALLET_INTERFACE, KWALLET_PATH)
    }
    catch (e: Exception) {
      getDBusWallet(KWALLET5_INTERFACE, KWALLET5_PATH)
    }
  }

  override fun isAvailable(): Boolean = try {
    kwallet
    true
  }
  catch (t: Exception) {
    logger.warn("Could not get KWallet", t)
    false
  }

  override fun getPassword(service: String, account: String): String? {
    val walletHandle = kwallet.open(kwallet.networkWallet(), 0L, service)
    return if (kwallet.hasEntry(walletHandle, service, account, service)) {
      kwallet.readPassword(walletHandle, service, account, service)
    }
    else {
      null
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    val walletHandle = kwallet.open(kwallet.networkWallet(), 0L, service)
    kwallet.writePassword(walletHandle, service, account, password, service)
  }

  private fun getDBusWallet(iface: String, path: String): KWallet {
    val dBusConnection = DBusConnection.getConnection(DBusConnection.DBusBusType.SESSION, true, 1000)
    val kwallet = dBusConnection.getRemoteObject(iface, path, KWallet::class.java)
    // This real call makes a missing service throw inside the lazy lookup, which leads to the
    // kwalletd5 retry or to isAvailable returning false.
    kwallet.networkWallet() // to force check availability
    logger.info("Using $iface")
    return kwallet
  }

  companion object {
    const val KWALLET_INTERFACE: String = "org.kde.kwalletd"
    const val KWALLET_PATH: String = "/modules/kwalletd"
    const val KWALLET5_INTERFACE: String = "org.kde.kwalletd5"
    const val KWALLET5_PATH: String = "/modules/kwalletd5"
  }
}
