package adobe.robohelp.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Records last-modified times of registered files so callers can ask whether any of them changed
 * since registration. Paths are matched ignoring case.
 */
public class MonitorFiles
{
   public class RegFile
   {
      public String strFilePath;
      public long   nTimeStamp; 
   }

   // the list of files we'll monitor
      private Vector<RegFile> regFileList = new Vector<RegFile>(); 

   /**
    * Writers exclude each other and readers of haveChanged. DoesFileExist takes no lock of its
    * own.
    */
   private ReentrantReadWriteLock lock;

   public MonitorFiles()
   {
      lock = new ReentrantReadWriteLock();
   }

   // this method is used to register a file for monitoring. It sets the file path and the timestamp.
   // UnRegister should be called for each file that will no longer be monitored.
   public void register(String strFilePath)
   {
      if (strFilePath == null) return; // a file the project does not have
      // a file already registered (compared ignoring case) only gets its timestamp updated
      lock.writeLock().lock();

      int index = DoesFileExist(strFilePath);
      File tempFile = new File(strFilePath);
      // For a missing file lastModified gives 0, so a file that appears later counts as changed.
      long nLastMod = tempFile.lastModified();
      if(index==-1){
         //the file is not registered, do it 
         RegFile addFile = new RegFile();
         addFile.strFilePath = strFilePath;
         addFile.nTimeStamp = nLastMod;
         this.regFileList.add(addFile);
      }
      else{
         //the file is already registered, update the data
         regFileList.elementAt(index).nTimeStamp = nLastMod;
      }
      
      lock.writeLock().unlock();
   	
   }

   // this method is used to register a list of files for monitoring
   public void register(ArrayList<String> strFilePaths)
   {
      if(strFilePaths==null){
         return;
      }
      for (int i=0; i<strFilePaths.size();i++){
         register(strFilePaths.get(i));
      }
   }

   //returns the index of the file in the vector of registered files
   //or -1 if the file is not registered
   public int DoesFileExist(String strNewFilePath)
   {
      if(strNewFilePath==null){
         return -1;
      }
      String strFilePath;
	
      int len = regFileList.size();	
      int fileExists = -1;
      for(int i=0;i<len;i++)
      {
         strFilePath = regFileList.elementAt(i).strFilePath;
         if(strFilePath.compareToIgnoreCase(strNewFilePath)==0)
         {
            fileExists = i;
            break;
         }
      }
      return fileExists;
   	
   }

   public void unRegister(String strFilePath)
   {
      lock.writeLock().lock();

      // file names are compared ignoring case
      int nSize = regFileList.size();
      String currFile;
      for(int i=0;i<nSize;i++){	
         currFile = regFileList.elementAt(i).strFilePath;
         if(currFile.equalsIgnoreCase(strFilePath)){
            // Only the first match is removed; register keeps paths unique, so there is at most
            // one.
            regFileList.remove(i);		
            break;
         }		
      }
      lock.writeLock().unlock();
   }

   /**
    * True as soon as one file's current time differs from the recorded one, older or newer.
    * Timestamps are not refreshed here, so the result stays true until the file is registered
    * again.
    */
   public boolean haveChanged()
   {
	   boolean bRet = false;
	   lock.readLock().lock();
	
      int nSize = regFileList.size();
      String currName;
      long nOldTime;
      File currFile;

      for(int i=0;i<nSize;i++){
         currName = regFileList.elementAt(i).strFilePath;
         nOldTime = regFileList.elementAt(i).nTimeStamp;
         currFile = new File(currName);
         if(nOldTime!= currFile.lastModified()){
            bRet = true;
            break;
         }	
      }
	
	   lock.readLock().unlock();

	   return bRet;
   }


}
