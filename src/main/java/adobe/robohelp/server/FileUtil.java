/*
 * Static helpers for file system work: folder paths with a trailing separator, reading a file into
 * a string, copying and deleting files and folder trees, summing folder sizes, listing documents
 * to index, and closing streams with failures logged. Most errors are swallowed or logged rather
 * than thrown; copyFile and copyDirectory are the ones that throw.
 */
package adobe.robohelp.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FileUtil
{
	private static final Logger logger = Logger.getLogger(FileUtil.class.getName());

  public static String getParentFolder(String filePath)
  {
    File temp = new File(filePath);
    
    return temp.getParent();
  }
  
  /**
   * Ensures a trailing separator; null or empty gives just the separator. Example on Unix: "/a/b"
   * gives "/a/b/", and "/a/b/" is returned as it is.
   */
  public static String normalizePath(String path)
  {
    if ((path == null) || (path.isEmpty())) {
      return File.separator;
    }
    if (path.lastIndexOf(File.separator) != path.length() - 1) {
      return path + File.separator;
    }
    return path;
  }
  
  /**
   * Drops one leading separator from relPath so the join never doubles it; e.g. "/a" and "/x/y"
   * give "/a/x/y". A null or empty relPath gives the normalized base.
   */
  public static String constructPath(String absPath, String relPath)
  {
    String normPath = normalizePath(absPath);
    if ((relPath == null) || (relPath.isEmpty())) {
      return normPath;
    }
    if (relPath.charAt(0) == File.separatorChar) {
      return normPath + relPath.substring(1);
    }
    return normPath + relPath;
  }
  
  /**
   * Returns the text from the last dot on, e.g. "a.tar.gz" gives ".gz". With no dot, substring(-1)
   * throws and the catch returns ""; a null name also gives "".
   */
  public static String getFileExtension(String file)
  {
    try
    {
      return file.substring(file.lastIndexOf("."));
    }
    catch (Exception e) {}
    return "";
  }
  
  /**
   * Reads with FileReader's default charset. A missing or unreadable file does not throw: it
   * yields whatever was read so far, which is empty for a missing file.
   */
  public static String loadFile(File fileToLoad)
  {
    StringBuffer fileContents = new StringBuffer();
    char[] chArr = new char[4096];
    try
    {
      FileReader read = new FileReader(fileToLoad);
      int nChars;
      while ((nChars = read.read(chArr)) > 0) {
        fileContents.append(chArr, 0, nChars);
      }
      read.close();
    }
    catch (FileNotFoundException e) {}catch (IOException e) {}
    return fileContents.toString();
  }
  
  /**
   * Returns quietly if the destination is a directory or the source does not exist. Otherwise it
   * creates the destination and its parents, overwrites any content, and closes both streams in
   * finally.
   */
  public static void copyFile(File in, File out)
    throws java.lang.Exception
  {
    if ((out.isDirectory()) || (!in.exists())) {
      return;
    }
    if (!out.exists()) {
      CreateFile(out);
    }
    FileInputStream fis = new FileInputStream(in);
    FileOutputStream fos = new FileOutputStream(out);
    try
    {
      byte[] buf = new byte[1024];
      int i = 0;
      while ((i = fis.read(buf)) != -1)
      {
        fos.write(buf, 0, i);
      }
    }
    catch (java.lang.Exception e)
    {
      throw e;
    }
    finally
    {
      if (fis != null) {
        fis.close();
      }
      if (fos != null) {
        fos.close();
      }
    }
  }
  
  /**
   * Does nothing if the file exists; creates missing parent folders first, and an IOException is
   * only logged.
   */
  public static void CreateFile(File in)
  {
    try
    {
      if (in.exists()) {
        return;
      }
      File parent = in.getParentFile();
      if ((parent != null) && (!parent.exists())) {
        parent.mkdirs();
      }
      in.createNewFile();
    }
    catch (IOException ex)
    {
		logger.warn("", ex);
    }
  }
  
  /**
   * Recursive sum of file lengths in bytes; a path that cannot be listed, such as a plain file,
   * gives 0.
   */
  public static long getFileSize(File folder)
  {
    long foldersize = 0L;
    File[] filelist = folder.listFiles();
    if (filelist == null) {
      return foldersize;
    }
    for (int i = 0; i < filelist.length; i++) {
      if (filelist[i].isDirectory()) {
        foldersize += getFileSize(filelist[i]);
      } else {
        foldersize += filelist[i].length();
      }
    }
    return foldersize;
  }
  
  /**
   * Deletes depth-first and keeps going after a failure; the result is false if any delete failed.
   * A path that cannot be listed returns true without deleting anything.
   */
  public static boolean deleteDirectory(File folder)
  {
    boolean success = true;
    File[] filelist = folder.listFiles();
    if (filelist == null) {
      return true;
    }
    for (int i = 0; i < filelist.length; i++) {
      if (filelist[i].isDirectory()) {
        success &= deleteDirectory(filelist[i]);
      } else {
        success &= filelist[i].delete();
      }
    }
    success &= folder.delete();
    
    return success;
  }
  
  /**
   * Acts only on regular files; when the immediate delete fails or throws, deletion is deferred to
   * JVM exit.
   */
  public static void deleteFile(File fileToDelete)
  {
    if ((fileToDelete == null) || (!fileToDelete.isFile())) {
      return;
    }
    try
    {
      if (!fileToDelete.delete()) {
        fileToDelete.deleteOnExit();
      }
    }
    catch (Throwable ex)
    {
      fileToDelete.deleteOnExit();
    }
  }
  
  /**
   * Any source path equal to an ignore path (by File.compareTo) is skipped along with everything
   * below it, at any depth of the recursion.
   */
  public static void copyDirectory(File srcDir, File dstDir, ArrayList<String> ignorePaths)
    throws java.lang.Exception
  {
    if (ignorePaths != null) {
      for (String strPath : ignorePaths)
      {
        File ignFile = new File(strPath);
        if (srcDir.compareTo(ignFile) == 0) {
          return;
        }
      }
    }
    if (srcDir.isDirectory())
    {
      if (!dstDir.exists()) {
        dstDir.mkdirs();
      }
      String[] children = srcDir.list();
      for (int i = 0; i < children.length; i++) {
        copyDirectory(new File(srcDir, children[i]), new File(dstDir, children[i]), ignorePaths);
      }
    }
    else
    {
      copyFile(srcDir, dstDir);
    }
  }
  
  /**
   * Recursively collects absolute paths of files whose extension matches the list, ignoring case;
   * a null or unlistable folder gives an empty list.
   */
  public static ArrayList<String> getFileListForIndexing(File prjDir)
  {
    ArrayList<String> nameList = new ArrayList();
    if (prjDir == null) {
      return nameList;
    }
    File[] filelist = prjDir.listFiles();
    if (filelist == null) {
      return nameList;
    }
    for (int i = 0; i < filelist.length; i++) {
      if (filelist[i].isDirectory())
      {
        nameList.addAll(getFileListForIndexing(filelist[i]));
      }
      else
      {
        String lowerFileName = filelist[i].getName().toLowerCase();
        if ((lowerFileName.endsWith(".pdf")) || (lowerFileName.endsWith(".doc")) || 
          (lowerFileName.endsWith(".ppt")) || 
          (lowerFileName.endsWith(".html")) || 
          (lowerFileName.endsWith(".htm")) || 
          (lowerFileName.endsWith(".xls")) || 
          (lowerFileName.endsWith(".txt")) || 
          (lowerFileName.endsWith(".docx")) || 
          (lowerFileName.endsWith(".xlsx")) || 
          (lowerFileName.endsWith(".pptx"))) {
          nameList.add(filelist[i].getAbsolutePath());
        }
      }
    }
    return nameList;
  }
  
  public static void quietClose(InputStream inputStream)
  {
    if (inputStream != null) {
      try
      {
        inputStream.close();
      }
      catch (IOException ex)
      {
				logger.warn("", ex);
      }
    }
  }
  
  public static void quietClose(OutputStream outStream)
  {
    if (outStream != null) {
      try
      {
        outStream.close();
      }
      catch (IOException ex)
      {
				logger.warn("", ex);
      }
    }
  }
  
  /**
   * Strips from the last dot on, e.g. "report.final.pdf" gives "report.final"; ".bashrc" gives ""
   * because its only dot is at index 0.
   */
  public static String getFileNameWithoutExt(File file)
  {
    if (file == null) {
      return null;
    }
    String strName = file.getName();
    int index = strName.lastIndexOf('.');
    if (index != -1) {
      strName = strName.substring(0, index);
    }
    return strName;
  }
}
