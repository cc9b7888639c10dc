// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the file templates. An internal template
// is the resource fileTemplates/internal/<name>.<extension>.ft of a plug-in; the stand-in IDE knows
// one file type, PHP, so that extension is php.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.PhpFileType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class FileTemplateManager {
  private FileTemplateManager() { }

  public static FileTemplateManager getInstance(Project project) {
    return new FileTemplateManager();
  }

  public FileTemplate getInternalTemplate(String templateName) {
    String extension = PhpFileType.INSTANCE.getDefaultExtension();
    String resource = "fileTemplates/internal/" + templateName + "." + extension + ".ft";
    try (InputStream in = FileTemplateManager.class.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) {
        throw new IllegalStateException("No internal file template " + resource);
      }
      return new FileTemplate(extension, new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The stand-in IDE defines no properties of its own for templates. */
  public Properties getDefaultProperties() {
    return new Properties();
  }
}
