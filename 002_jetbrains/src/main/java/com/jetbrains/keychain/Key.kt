package com.jetbrains.keychain

/** A name under which a keychain entry is stored. */
internal interface Key {
  val value: String
}
