/*
 * FileFilter that accepts regular files whose extension, the text after the last dot, matches one
 * of the given extensions ignoring case. When the array is null it accepts every file. Directories
 * are always rejected.
 */
package com.lordara.xsafe.cert;

import java.io.File;
import java.io.FileFilter;

public class InnerExtensionFilter
  implements FileFilter
{
  private String[] extensions = null;

  public InnerExtensionFilter(String[] filterExtensions)
  {
    extensions = filterExtensions;
  }

  public boolean accept(File file)
  {
    if (file.isFile())
    {
      String name = file.getName();
      int lastIndexOf = name.lastIndexOf('.');
      String extension = "";
      // A dot at position 0 or at the end leaves the extension empty. For example, "cert.DER"
      // yields "der", while ".profile" and "key." both yield "".
      if ((lastIndexOf > 0) && (lastIndexOf < name.length() - 1)) {
        extension = name.substring(lastIndexOf + 1).toLowerCase();
      }
      if (extensions == null) {
        return true;
      }
      for (int i = 0; i < extensions.length; i++)
      {
        String filterExt = extensions[i];
        if (extension.equalsIgnoreCase(filterExt)) {
          return true;
        }
      }
    }
    return false;
  }
}
