/*
 * Resolves resource paths against this loader's class, caching it on first use, and wraps a found
 * image as an icon; both methods return null when the resource is not found.
 */
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

class ResourceLoader {
 private Class ownerClass;
 URL getResource(String path) {
  if (ownerClass == null) {
    ownerClass = getClass();
    if (ownerClass == null) {
      return null;
    }
  }
  return ownerClass.getResource(path);
 }
 ImageIcon getIcon(String path) {
  if (ownerClass == null) {
      ownerClass = getClass();
    if (ownerClass == null) {
     return null;
    }
  }
  try {
      URL url = getResource(path);
    if (url == null) {
      return null;
    }
    return new ImageIcon(Toolkit.getDefaultToolkit().getImage(url));
  } catch (NullPointerException e) {}
   return null;
 }
}
