/*
 * Wraps the Security and CoreFoundation C functions used for keychain access. Each one is resolved
 * by name from the Security framework on every call and invoked with its arguments in C order.
 * Calls that return a status hand back the OSStatus as an Int, and calls that create
 * CoreFoundation objects wrap the returned pointer in a typed ref or give null. Out-parameters are
 * PointerByReference or IntArray values that the native code fills. The two structures mirror the
 * C attribute records passed to SecKeychainItemModifyContent.
 */
@file:Suppress("FunctionName")

package com.jetbrains.keychain.interop

import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.mac.CoreFoundation.CFDictionaryRef
import com.sun.jna.platform.mac.CoreFoundation.CFIndex
import com.sun.jna.platform.mac.CoreFoundation.CFMutableDictionaryRef
import com.sun.jna.platform.mac.CoreFoundation.CFStringRef
import com.sun.jna.ptr.PointerByReference

/**
 * Throws UnsatisfiedLinkError when the framework or symbol is missing, so a method below fails
 * when it is called on a non-macOS host, not when the interface is loaded.
 */
private fun security(name: String): Function = NativeLibrary.getInstance("Security").getFunction(name)

/**
 * The Security framework's keychain calls (and the CoreFoundation calls it links), macOS only.
 * JNA runs an interface's default methods instead of binding them, so each body makes its native
 * call itself: an instance from `Native.load` and a plain object work alike.
 */
interface MacOsKeychainLibrary : Library {
  // Returns an OSStatus, and the password length and data are filled only on success. The data
  // must be released with SecKeychainItemFreeContent. When itemRef is given, it receives the item
  // so it can later be modified or deleted.
  fun SecKeychainFindGenericPassword(
    keychainOrArray: Pointer?,
    serviceNameLength: Int,
    serviceName: ByteArray,
    accountNameLength: Int,
    accountName: ByteArray,
    passwordLength: IntArray?,
    passwordData: PointerByReference?,
    itemRef: PointerByReference?,
  ): Int = security("SecKeychainFindGenericPassword").invokeInt(
    arrayOf(keychainOrArray, serviceNameLength, serviceName, accountNameLength, accountName, passwordLength, passwordData, itemRef)
  )

  /** `itemRef` may be null: the new item is not handed back. */
  fun SecKeychainAddGenericPassword(
    keychain: Pointer?,
    serviceNameLength: Int,
    serviceName: ByteArray,
    accountNameLength: Int,
    accountName: ByteArray,
    passwordLength: Int,
    passwordData: ByteArray,
    itemRef: PointerByReference? = null,
  ): Int = security("SecKeychainAddGenericPassword").invokeInt(
    arrayOf(keychain, serviceNameLength, serviceName, accountNameLength, accountName, passwordLength, passwordData, itemRef)
  )

  // A null attribute list changes only the password data and leaves the item's attributes as they
  // are.
  fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: SecKeychainAttributeList?, length: Int, data: ByteArray): Int =
    security("SecKeychainItemModifyContent").invokeInt(arrayOf(itemRef, attrList, length, data))

  fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer): Int =
    security("SecKeychainItemFreeContent").invokeInt(arrayOf(attrList, data))

  fun SecKeychainItemDelete(itemRef: Pointer): Int = security("SecKeychainItemDelete").invokeInt(arrayOf(itemRef))

  // The returned CFString is a copy the caller must CFRelease; the result is null when no message
  // is produced.
  fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): CFStringRef? =
    security("SecCopyErrorMessageString").invokePointer(arrayOf(status, reserved))?.let(::CFStringRef)

  fun SecItemCopyMatching(query: CFDictionaryRef, result: PointerByReference): Int =
    security("SecItemCopyMatching").invokeInt(arrayOf(query, result))

  // CFIndex is 64 bits wide here, so the length comes back as a Long.
  fun CFStringGetLength(theString: CFStringRef): Long = security("CFStringGetLength").invokeLong(arrayOf(theString))

  // The index is wrapped in a CFIndex so it is passed at native width, and the 16-bit UniChar
  // result maps onto a Java char.
  fun CFStringGetCharacterAtIndex(theString: CFStringRef, index: Int): Char =
    security("CFStringGetCharacterAtIndex").invoke(Char::class.javaPrimitiveType, arrayOf(theString, CFIndex(index.toLong()))) as Char

  /** [cf]: a `CFTypeRef` or its pointer. */
  fun CFRelease(cf: Any) {
    security("CFRelease").invokeVoid(arrayOf(cf))
  }

  // With null callbacks the dictionary neither retains nor releases its keys and values, so they
  // must outlive it.
  fun CFDictionaryCreateMutable(allocator: Pointer?, capacity: CFIndex, keyCallBacks: Pointer?, valueCallBacks: Pointer?): CFMutableDictionaryRef? =
    security("CFDictionaryCreateMutable").invokePointer(arrayOf(allocator, capacity, keyCallBacks, valueCallBacks))?.let(::CFMutableDictionaryRef)
}

/** `SecKeychainAttribute`. */
@Structure.FieldOrder("tag", "length", "data")
class SecKeychainAttribute : Structure() {
  @JvmField var tag: Int = 0
  @JvmField var length: Int = 0
  @JvmField var data: Pointer? = null
}

/** `SecKeychainAttributeList`. */
@Structure.FieldOrder("count", "attr")
class SecKeychainAttributeList : Structure() {
  /**
   * count says how many SecKeychainAttribute records lie one after another at attr.
   */
  @JvmField var count: Int = 0
  @JvmField var attr: Pointer? = null
}
