/*
 * FileFilter that accepts a directory only when its name equals one of the given names, ignoring
 * case. When the array is null it accepts every directory. Regular files are always rejected.
 */
package com.lordara.xsafe.cert;

import java.io.File;
import java.io.FileFilter;

public class InnerDirectoryFilter
  implements FileFilter
{
  private String[] directoryNames = null;

  public InnerDirectoryFilter(String[] filterDirectoryNames)
  {
    directoryNames = filterDirectoryNames;
  }

  public boolean accept(File file)
  {
    if (file.isDirectory())
    {
      String name = file.getName();
      if (directoryNames == null) {
        return true;
      }
      for (int i = 0; i < directoryNames.length; i++)
      {
        String directoryName = directoryNames[i];
        if (name.equalsIgnoreCase(directoryName)) {
          return true;
        }
      }
    }
    return false;
  }
}
