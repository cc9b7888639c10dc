// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a file template: its name, the extension
// of the files it makes and its text.
package com.intellij.ide.fileTemplates;

public final class FileTemplate {
  private final String myName;
  private final String myExtension;
  private final String myText;

  FileTemplate(String name, String extension, String text) {
    myName = name;
    myExtension = extension;
    myText = text;
  }

  public String getName() {
    return myName;
  }

  public String getExtension() {
    return myExtension;
  }

  public String getText() {
    return myText;
  }
}
