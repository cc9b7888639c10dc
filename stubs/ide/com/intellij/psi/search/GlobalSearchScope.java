// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a set of files to search: the regular
// files under the project folder, optionally of some file types only.
package com.intellij.psi.search;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GlobalSearchScope {
  private final Project myProject;
  private final Set<String> myExtensions;

  private GlobalSearchScope(Project project, Set<String> extensions) {
    myProject = project;
    myExtensions = extensions;
  }

  public static GlobalSearchScope projectScope(Project project) {
    return new GlobalSearchScope(project, null);
  }

  public static GlobalSearchScope getScopeRestrictedByFileTypes(GlobalSearchScope scope, FileType... fileTypes) {
    // Matches files by the default extension of each file type only, whereas the IDE checks each
    // file's actual type, so other extensions of the same type are left out here.
    Set<String> extensions = Arrays.stream(fileTypes).map(FileType::getDefaultExtension).collect(Collectors.toSet());
    if (scope.myExtensions != null) {
      extensions.retainAll(scope.myExtensions);
    }
    return new GlobalSearchScope(scope.myProject, extensions);
  }

  List<VirtualFile> getFiles() {
    try (Stream<Path> files = Files.walk(Path.of(myProject.getBasePath()))) {
      return files.filter(Files::isRegularFile).map(VirtualFile::new)
        .filter(file -> myExtensions == null || myExtensions.contains(file.getExtension()))
        .collect(Collectors.toList());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
