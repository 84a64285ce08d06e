/*
 * Maps integer file ids to file names under a read-write lock, so lookups may run concurrently
 * while each update holds exclusive access; getFilePathName joins the stored name to the base path
 * given at construction.
 */
package adobe.robohelp.server;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ResourceFileMap
{
  private HashMap<Integer, String> fileMap = new HashMap<Integer, String>();
  private String basePath;
  private ReentrantReadWriteLock mapRWLock;

  public ResourceFileMap(String path)
  {
    basePath = path;
    mapRWLock = new ReentrantReadWriteLock();
  }

  public void setFileName(int fileId, String fileName)
  {
    mapRWLock.writeLock().lock();
    fileMap.put(new Integer(fileId), fileName);
    mapRWLock.writeLock().unlock();
  }

  public String getFileName(int fileId)
  {
    mapRWLock.readLock().lock();
    String fileName = fileMap.get(new Integer(fileId));
    mapRWLock.readLock().unlock();
    return fileName;
  }

  public String getFilePathName(int fileId)
  {
    // Returns null when either the base path or the name stored for this id is missing.
    String fileName = getFileName(fileId);
    if ((basePath != null) && (fileName != null))
    {
      return FileUtil.constructPath(basePath, fileName);
    }
    return null;
  }
}
