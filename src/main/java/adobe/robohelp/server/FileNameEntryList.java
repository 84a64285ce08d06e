/*
 * Maps monikers to file names using two parallel lists of equal length; SetFileNameEntry appends a
 * pair and returns its index, or returns -1 if either argument is null.
 */
package adobe.robohelp.server;

import java.util.ArrayList;

public class FileNameEntryList
{
  private ArrayList<String> monikerList = new ArrayList();
  private ArrayList<String> filenameList = new ArrayList();
  
  public String GetFileNameFromMoniker(String moniker)
  {
    // indexOf finds the first match, so a moniker added twice always resolves to its first file
    // name.
    int index = this.monikerList.indexOf(moniker);
    if (index != -1) {
      return this.filenameList.get(index);
    }
    return null;
  }
  
  public int SetFileNameEntry(String fileName, String moniker)
  {
    if ((fileName == null) || (moniker == null)) {
      return -1;
    }
    this.monikerList.add(moniker);
    this.filenameList.add(fileName);
    return this.monikerList.size() - 1;
  }
}
