// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): an XML tag.
package com.intellij.psi.xml;

public final class XmlTag {
  private final String myName;

  XmlTag(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }
}
