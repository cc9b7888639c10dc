// Stand-in: the int-keyed map of the maker's collections library that this program calls, written
// from its callers only; that library is not served.
package fleet.fastutil.ints

class Int2ObjectOpenHashMap<V> : HashMap<Int, V>()

inline fun <V> Int2ObjectOpenHashMap<V>.getOrPut(key: Int, defaultValue: () -> V): V =
  get(key) ?: defaultValue().also { put(key, it) }
