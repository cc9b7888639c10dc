/*
 * Holds icon constants only; the private constructor blocks instances, and a new ARGB image starts
 * fully transparent.
 */
package icons;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class WordPressIcons {
  private WordPressIcons() { }

  /** A blank 16x16 placeholder. */
  public static final Icon WordPress = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
}
