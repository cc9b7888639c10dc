// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): makes a file from a template, filling
// each ${NAME} with the property NAME. An existing file is not overwritten.
package com.intellij.ide.fileTemplates;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

public final class FileTemplateUtil {
  private FileTemplateUtil() { }

  public static PsiElement createFromTemplate(FileTemplate template, String fileName, Properties props,
                                              PsiDirectory directory, ClassLoader classLoader) throws Exception {
    String text = template.getText();
    for (String name : props.stringPropertyNames()) {
      text = text.replace("${" + name + "}", props.getProperty(name));
    }
    String name = fileName.contains(".") ? fileName : fileName + "." + template.getExtension();
    Files.writeString(directory.getVirtualFile().toNioPath().resolve(name), text, StandardOpenOption.CREATE_NEW);
    return directory.findFile(name);
  }
}
