/*
 * Answers whether a text contains any of a set of ASCII patterns, ignoring ASCII letter case. The
 * factory lowercases the patterns, drops empty ones, and drops any pattern that contains another
 * pattern. It then stores the rest in a trie of 128-way nodes. A query walks that trie from each
 * start position of the text and stops at the first terminal node it reaches. A non-ASCII pattern
 * fails at creation.
 */
package com.jetbrains.php.wordpress.hooks

private const val ASCII_CHAR_COUNT: Int = 128

class AsciiSubstringSetMatcher private constructor(private val root: Node) {

  /**
   * Tries each start offset i; for pattern "add" and text "xAdd", offset 1 follows a, d, d to a
   * terminal node. The work is bounded by the text length times the trie depth.
   */
  fun containsAny(text: CharSequence): Boolean {
    val textLen = text.length
    for (i in 0..<textLen) {
      var node = root.next(text.get(i))
      var j = i + 1
      // A null node means no pattern continues with this character, non-ASCII ones included, so
      // the walk from i ends there.
      while (node != null) {
        if (node.terminal) {
          return true
        }
        if (j == textLen) {
          break
        }
        node = node.next(text.get(j++))
      }
    }
    return false
  }

  companion object {
    @JvmStatic
    fun create(patterns: Collection<String>): AsciiSubstringSetMatcher {
      val normalizedPatterns = ArrayList<CharArray>()
      for (pattern in patterns) {
        addPattern(normalizedPatterns, pattern)
      }
      return AsciiSubstringSetMatcher(createRoot(normalizedPatterns))
    }

    /**
     * Keeps only minimal patterns, since a text that contains a longer pattern also contains the
     * shorter one. With "hook" stored, adding "do_hook" is skipped; adding "hook" first removes a
     * stored "do_hook". Scanning from the end lets removeAt run without shifting indices that are
     * still to be visited.
     */
    private fun addPattern(list: MutableList<CharArray>, patternText: String) {
      if (patternText.isEmpty()) return
      val pattern = toAsciiLowerCase(patternText)
      for (i in (list.size - 1) downTo 0) {
        val existing = list[i]
        if (contains(pattern, existing)) {
          return // 'existing' is a substring of 'pattern', no need to add
        }
        if (contains(existing, pattern)) {
          list.removeAt(i) // 'pattern' is a substring of 'existing', remove 'existing'
        }
      }
      list.add(pattern)
    }

    private fun createRoot(patterns: List<CharArray>): Node {
      val root = Node()
      for (pattern in patterns) {
        root.add(pattern)
      }
      return root
    }

    private fun toAsciiLowerCase(s: String): CharArray {
      val result = CharArray(s.length)
      for (i in 0..<s.length) {
        result[i] = toAsciiLowerCasePatternChar(s[i])
      }
      return result
    }

    private fun toAsciiLowerCasePatternChar(c: Char): Char {
      if (c.code >= ASCII_CHAR_COUNT) {
        throw IllegalArgumentException("Only ASCII patterns are supported")
      }
      return toAsciiLowerCase(c)
    }

    private fun toAsciiLowerCase(c: Char): Char {
      return if (c.code in 0x41..0x5A) (c.code + 0x20).toChar() else c
    }

    /**
     * @see String#contains
     */
    private fun contains(haystack: CharArray, pattern: CharArray): Boolean {
      if (pattern.size > haystack.size) {
        return false
      }
      for (i in 0..haystack.size - pattern.size) {
        if (startsWith(haystack, i, pattern)) {
          return true
        }
      }
      return false
    }

    private fun startsWith(haystack: CharArray, offset: Int, pattern: CharArray): Boolean {
      for (i in pattern.indices) {
        if (haystack[offset + i] != pattern[i]) {
          return false
        }
      }
      return true
    }
  }


  // Trie node indexed by lower-cased ASCII character code
  private class Node {
    /**
     * Allocated only when the first child is added, so leaf nodes hold no array.
     */
    private var next: Array<Node?>? = null
    var terminal: Boolean = false

    fun add(pattern: CharArray) {
      var currentNode = this
      for (c in pattern) {
        if (currentNode.next == null) {
          currentNode.next = arrayOfNulls(ASCII_CHAR_COUNT)
        }
        var nextNode = currentNode.next!![c.code]
        if (nextNode == null) {
          nextNode = Node()
          currentNode.next!![c.code] = nextNode
        }
        currentNode = nextNode
      }
      currentNode.terminal = true
    }

    fun next(c: Char): Node? {
      if (c.code < ASCII_CHAR_COUNT) {
        val lower = toAsciiLowerCase(c)
        return next?.get(lower.code)
      }
      else {
        return null
      }
    }
  }
}
