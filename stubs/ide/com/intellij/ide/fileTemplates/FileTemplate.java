// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a file template: the extension of the
// files it makes and its text.
package com.intellij.ide.fileTemplates;

public final class FileTemplate {
  private final String myExtension;
  private final String myText;

  FileTemplate(String extension, String text) {
    myExtension = extension;
    myText = text;
  }

  public String getExtension() {
    return myExtension;
  }

  public String getText() {
    return myText;
  }
}
