/*
 * Reports, under the WordPress framework name, a fixed set of wp-content subdirectories that hold
 * uploads, caches, backups and temporary data as exclusion directories for a project.
 */
package com.jetbrains.php.wordpress.exclusion

import com.intellij.openapi.project.Project
import com.intellij.webcore.resourceRoots.PhpFrameworkExclusionProvider

class WordPressExclusionProvider : PhpFrameworkExclusionProvider {

  override val frameworkName: String = "WordPress"

  /**
   * The project argument is not read, so every project gets the same relative paths.
   */
  override fun getExclusionDirectories(project: Project): List<String> {
    return listOf(
      // various custom WP directories
      "wp-content/uploads",
      "wp-content/cache",
      "wp-content/w3tc-cache",
      "wp-content/w3tc",
      "wp-content/object-cache",
      "wp-content/backups",
      "wp-content/updraft",
      "wp-content/upgrade",
      "wp-content/temp",
      "wp-content/tmp"
    )
  }
}
