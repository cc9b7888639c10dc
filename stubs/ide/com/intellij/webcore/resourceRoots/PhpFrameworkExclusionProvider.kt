// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the extension point through which a
// framework names the project folders to exclude from indexing.
package com.intellij.webcore.resourceRoots

import com.intellij.openapi.project.Project

interface PhpFrameworkExclusionProvider {
  val frameworkName: String

  fun getExclusionDirectories(project: Project): List<String>
}
