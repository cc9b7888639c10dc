/*
 * Stores, reads and deletes generic passwords in the macOS keychain through JNA bindings to the
 * Security framework, and lists certificates held there. Each password operation encodes service
 * and account as UTF-8 and looks the item up with SecKeychainFindGenericPassword. It then reads,
 * adds, modifies or deletes the item. Every status code passes through checkForError, which logs
 * it and returns it unchanged so callers can branch on the raw value. Certificate lookup runs
 * inside withSecurityLibraryContext, builds a CoreFoundation query from cached global Security
 * constants, and parses each returned blob as X.509.
 */
package com.jetbrains.keychain

import com.jetbrains.keychain.interop.MacOsKeychainLibrary
import com.jetbrains.keychain.interop.SecKeychainAttribute
import com.jetbrains.keychain.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.platform.mac.CoreFoundation.CFArrayRef
import com.sun.jna.platform.mac.CoreFoundation.CFBooleanRef
import com.sun.jna.platform.mac.CoreFoundation.CFDataRef
import com.sun.jna.platform.mac.CoreFoundation.CFIndex
import com.sun.jna.platform.mac.CoreFoundation.CFStringRef
import com.sun.jna.platform.mac.CoreFoundation.CFTypeRef
import com.sun.jna.ptr.PointerByReference
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * [KeychainBackend] that stores generic passwords in the macOS keychain through the
 * Security framework and reads certificates from it.
 */
public class MacosKeychainBackend : KeychainBackend {
    private val logger: Logger = LoggerFactory.getLogger(MacosKeychainBackend::class.java)

    /**
     * A load failure is logged rather than thrown, so constructing the backend succeeds on any
     * platform; the fallback object relies entirely on the interface's own default members.
     */
    private val library: MacOsKeychainLibrary = try {
        Native.load("Security", MacOsKeychainLibrary::class.java)
    } catch (t: Throwable) {
        logger.error("Failed to load Security Framework", t)
        object : MacOsKeychainLibrary {}
    }

    /**
     * Evaluated once, on the first certificate lookup; a null result makes
     * withSecurityLibraryContext log a warning and return null.
     */
    private val libraryContext by lazy { SecurityLibraryContext.load() }

    override val name: String = "macos-system"

    /**
     * Availability checks only the operating system, not whether the Security library actually
     * loaded.
     */
    override fun isAvailable(): Boolean = Platform.isMac()


    /**
     * Reads a generic password from the keychain.
     *
     * Uses `SecKeychainFindGenericPassword`, decodes the returned bytes as UTF-8 and frees
     * the memory allocated by the Security framework.
     *
     * @param service service name of the keychain item
     * @param account account name of the keychain item
     * @return the password, or null if none was found or access failed
     * @see setPassword
     */
    override fun getPassword(service: String, account: String): String? {
        // The native calls take lengths in bytes, not characters; for example, an account "é" is
        // one character but two UTF-8 bytes.
        val accountNameBytes = account.toByteArray(Charsets.UTF_8)
        val serviceNameBytes = service.toByteArray(Charsets.UTF_8)

        // A one-element array serves as the out-parameter that receives the password length in
        // bytes.
        val passwordSize = IntArray(1)
        val passwordRef = PointerByReference()
        val itemRef = PointerByReference()

        val returnValue = checkForError(
            "find",
            library.SecKeychainFindGenericPassword(
                keychainOrArray = null,
                serviceNameLength = serviceNameBytes.size,
                serviceName = serviceNameBytes,
                accountNameLength = accountNameBytes.size,
                accountName = accountNameBytes,
                passwordLength = passwordSize,
                passwordData = passwordRef,
                itemRef = itemRef
            )
        )

        // Any other status, including not-found, reaches the else branch, which yields null when
        // the framework left no password pointer.
        return when (returnValue) {
            -25293, // errSecAuthFailed
            -128 -> null // errSecUserCanceled

            else -> {
                // The buffer belongs to the framework, so it is copied into a Java string first
                // and only then freed with SecKeychainItemFreeContent.
                val pwRef: Pointer = passwordRef.value ?: return null
                val byteArray = pwRef.getByteArray(0, passwordSize[0])
                val password = String(byteArray, Charsets.UTF_8)
                library.SecKeychainItemFreeContent(null, pwRef)
                password
            }
        }
    }


    /**
     * Logs a translated message for a failing status code and returns the code unchanged.
     * Success and item-not-found pass silently; duplicate item, failed authentication and
     * user cancellation are logged as warnings, everything else as errors.
     */
    private fun checkForError(message: String, errorCode: Int): Int {
        // Success and not-found return at once, so these codes produce no log output at all.
        val error = when (errorCode) {
            -25300, // errSecItemNotFound
            0 -> return errorCode

            else -> {
                // When the framework has no text for the code, the message falls back to the bare
                // number, e.g. "find: " followed by the code.
                val translateRef = library.SecCopyErrorMessageString(errorCode, null)

                val errorMessage = StringBuilder(message).append(": ").apply {
                    if (translateRef == null) {
                        append(errorCode)
                    } else {
                        // The CFString is copied one UTF-16 unit at a time, then released, because
                        // the Copy call hands ownership to the caller.
                        val chars = CharArray(library.CFStringGetLength(translateRef).toInt()) {
                            library.CFStringGetCharacterAtIndex(translateRef, it)
                        }

                        library.CFRelease(translateRef)
                        append(chars)
                            .append(" (")
                            .append(errorCode)
                            .append(')')
                    }
                }

                errorMessage.toString()
            }
        }

        // Expected outcomes such as a duplicate item, a refused authorization or a cancelled
        // prompt are warnings; anything else is an error.
        when (errorCode) {
            -25299, // errSecDuplicateItem
            -25293, // errSecAuthFailed
            -128 -> logger.warn(error) // errSecUserCanceled

            else -> logger.error(error)
        }
        return errorCode
    }


    /**
     * An empty password deletes the item; any other password is written to an existing item if the
     * lookup finds one, otherwise to a newly added item.
     */
    override fun setPassword(service: String, account: String, password: String) {
        val serviceNameBytes = service.toByteArray(Charsets.UTF_8)
        val accountNameBytes = account.toByteArray(Charsets.UTF_8)

        // An empty password removes the stored item.
        if (password.length == 0) {
            val itemRef = PointerByReference()
            // Passing null for the length and data requests only the item reference, so no
            // password content is read here.
            val sfwError = library.SecKeychainFindGenericPassword(
                null,
                serviceNameBytes.size,
                serviceNameBytes,
                accountNameBytes.size,
                accountNameBytes,
                null,
                null,
                itemRef
            )

            // Either code ends the delete quietly, without logging.
            when (sfwError) {
                -67701,
                -25300 -> return // errSecItemNotFound

                else -> {
                    // Other statuses are logged, but deletion is still attempted whenever an item
                    // reference came back; that reference is released afterwards.
                    checkForError("find (for delete)", sfwError)
                    itemRef.value?.let {
                        checkForError("delete", library.SecKeychainItemDelete(it))
                        library.CFRelease(it)
                    }
                }
            }
            return
        }

        val itemRef = PointerByReference()

        // The status is only logged; the add-or-modify choice rests on whether itemRef was filled,
        // so not-found leads to the add path.
        checkForError(
            "find (for save)",
            library.SecKeychainFindGenericPassword(
                null,
                serviceNameBytes.size, serviceNameBytes, accountNameBytes.size, accountNameBytes,
                null, null, itemRef
            )
        )

        val newPasswordBytes = password.toByteArray(Charsets.UTF_8)

        val itemRefValue = itemRef.value
        if (itemRefValue == null) {
            checkForError(
                "save (new)",
                library.SecKeychainAddGenericPassword(
                    null, serviceNameBytes.size, serviceNameBytes,
                    accountNameBytes.size, accountNameBytes, newPasswordBytes.size, newPasswordBytes
                )
            )
        } else {
            // The update path rewrites the account attribute with the same account bytes alongside
            // the new password data. For an empty account, length 0 is sent and data stays unset.
            val attr = SecKeychainAttribute()
            attr.tag = 1633903476 // 'acct', kSecAccountItemAttr
            attr.length = accountNameBytes.size
            if (accountNameBytes.size != 0) {
                val p = Memory(accountNameBytes.size.toLong())
                p.write(0, accountNameBytes, 0, accountNameBytes.size)
                attr.data = p
            }
            val attrList = SecKeychainAttributeList()
            attrList.attr = attr.pointer
            attrList.count = 1
            // Copies the Kotlin field values into the native memory that attrList.attr points to;
            // the framework reads that memory, so this must happen before the modify call.
            attr.write()
            checkForError(
                "save (update)",
                library.SecKeychainItemModifyContent(itemRefValue, attrList, newPasswordBytes.size, newPasswordBytes)
            )
            // Releases the reference returned by the lookup on the update path.
            library.CFRelease(itemRefValue)
        }
        logger.debug("Credentials for ($service, $account) successfully set")
        // Clears this byte copy of the password once both native calls have consumed it.
        newPasswordBytes.fill(0)
    }

    /**
     * Returns an empty list if the library context is missing, dictionary allocation fails, the
     * query status is non-zero, or the result is null or empty. Entries that fail to parse or are
     * not X.509 are skipped.
     */
    fun findCertificates(): List<X509Certificate> = withSecurityLibraryContext {
        val queryRef = library.CFDictionaryCreateMutable(null, CFIndex(3), null, null)
        if (queryRef == null) {
            logger.warn("Couldn't allocate with CFDictionaryCreateMutable")
            return emptyList()
        }
        try {
            val itemResultRef = PointerByReference()

            queryRef
                .setValue(
                    security.get("kSecClass") { CFStringRef(it) },
                    security.get("kSecClassCertificate") { CFStringRef(it) }
                )
            queryRef
                .setValue(
                    security.get("kSecReturnData") { CFStringRef(it) },
                    coreFoundation.get("kCFBooleanTrue") { CFBooleanRef(it) }
                )
            queryRef
                .setValue(
                    security.get("kSecMatchLimit") { CFStringRef(it) },
                    security.get("kSecMatchLimitAll") { CFStringRef(it) }
                )

            // With kSecReturnData and kSecMatchLimitAll, a successful result is an array of
            // CFData, one per certificate; not-found is non-zero here and yields an empty list.
            val queryError = checkForError(
                "query item copy certificate",
                library.SecItemCopyMatching(queryRef, itemResultRef)
            )

            if (queryError != 0) return@withSecurityLibraryContext emptyList()
            val itemResultValue = itemResultRef.value
            if (itemResultValue == null) return@withSecurityLibraryContext emptyList()
            val itemResultArrayRef = CFArrayRef(itemResultValue)
            try {
                if (itemResultArrayRef.count == 0) return@withSecurityLibraryContext emptyList()
                buildList {
                    val certificateFactory = CertificateFactory.getInstance("X.509")
                    for (itemIndex in 0..<itemResultArrayRef.count) {
                        val itemResultValueAtIndex = CFDataRef(itemResultArrayRef.getValueAtIndex(itemIndex))
                        // The bytes are copied into a Java array while the result array is still
                        // held, because it is released in the finally block below.
                        val certificateData = itemResultValueAtIndex.bytePtr.getByteArray(0, itemResultValueAtIndex.length)
                        val parsedCertificate = try {
                            certificateFactory.generateCertificate(ByteArrayInputStream(certificateData)) as? X509Certificate
                                ?: continue
                        } catch (e: CertificateParsingException) {
                            // The raw certificate is Base64-encoded so the unparseable bytes can
                            // be inspected in the debug log.
                            val certificateDataEncoded = Base64.getEncoder().encodeToString(certificateData)

                            logger.debug("Error parsing certificate $certificateDataEncoded: ", e)
                            continue
                        }
                        add(parsedCertificate)
                    }
                }
            } finally {
                // Runs on every exit, including the early empty-list return, so the result array
                // is always released.
                itemResultArrayRef.release()
            }
        } finally {
            // Releases the query dictionary even when the query or parsing returns early.
            queryRef.release()
        }
    } ?: emptyList()

    // Values of global CoreFoundation/Security constants, looked up once per symbol name.
    private val globalVariableCFTypeRefCache: ConcurrentMap<String, CFTypeRef> = ConcurrentHashMap()
    /**
     * The cache is keyed by symbol name only, across libraries. The value is the pointer stored at
     * the global's address, wrapped by block. A key must therefore always be requested with the
     * same R, otherwise the cast fails.
     */
    private inline fun <reified R : CFTypeRef> NativeLibrary.get(key: String, crossinline block: (Pointer) -> R): R {
        return globalVariableCFTypeRefCache.computeIfAbsent(key) {
            block(getGlobalVariableAddress(it).getPointer(0))
        } as R
    }

    /**
     * The function is inline, so stack frame 1 is the calling method, and the warning names the
     * operation that could not run.
     */
    private inline fun <R> withSecurityLibraryContext(block: SecurityLibraryContext.() -> R): R? {
        val context = libraryContext
        return if (context != null) {
            context.block()
        } else {
            logger.warn("Couldn't load native library context but used ${Thread.currentThread().stackTrace.getOrNull(1)?.methodName ?: "<unknown_method_name>"}")
            null
        }
    }
}
