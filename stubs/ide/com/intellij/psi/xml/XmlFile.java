// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the PSI of an XML file, parsed with the
// JDK's XML parser; a file that does not parse has no root tag.
package com.intellij.psi.xml;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XmlFile extends PsiFile {
  public XmlFile(PsiManager manager, VirtualFile file) {
    super(manager, file);
  }

  public XmlTag getRootTag() {
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler());
      return new XmlTag(builder.parse(new InputSource(new StringReader(getText()))).getDocumentElement().getTagName());
    }
    catch (Exception e) {
      return null;
    }
  }
}
