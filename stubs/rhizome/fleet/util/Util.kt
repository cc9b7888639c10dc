// Stand-in: the helpers of the maker's utility library that this program calls, written from its
// callers only; that library is not served.
package fleet.util

import java.util.UUID

/** A durable entity's id, kept in snapshots as its string. */
@JvmInline
value class UID private constructor(private val id: String) {
  override fun toString(): String = id

  companion object {
    fun fromString(id: String): UID = UID(id)

    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}

/** The only element, null when there is none; throws when there are more. */
fun <T> Iterable<T>.singleOrNullOrThrow(): T? {
  val elements = iterator()
  if (!elements.hasNext()) return null
  val single = elements.next()
  require(!elements.hasNext()) { "More than one element" }
  return single
}
