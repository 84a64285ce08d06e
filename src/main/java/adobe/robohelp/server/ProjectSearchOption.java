/*
 * Holds a project's search settings: a keyword-map search flag that starts false and a list of
 * external URL entries that only grows.
 */
package adobe.robohelp.server;

import java.util.ArrayList;

public class ProjectSearchOption
{
   /**
    * One external link entry; each field starts as the empty string.
    */
   public static class ExternalURLInfo 
   {
      public String     url = "";
      public String     name = "";
      public String     keywords = "";
      public String     desc = "";
   }
      
   private boolean bUseKWordMapSearch = false;
   private ArrayList<ExternalURLInfo> extURLInfo = new ArrayList<ExternalURLInfo>();
   
   public ProjectSearchOption()
   {   
   }
   
   public boolean  getUseKWordMapSearch()
   {
      return bUseKWordMapSearch;
   }
   
   public void  setUseKWordMapSearch(boolean bOpt)
   {
      bUseKWordMapSearch = bOpt;
   }
   
   public void addUrlInfo(ExternalURLInfo urlInfo)
   {
      extURLInfo.add(urlInfo);
   }
   
   /**
    * Returns the list object itself, so changes made by the caller show up here.
    */
   public ArrayList<ExternalURLInfo> getExtURLInfo()
   {
      return extURLInfo;
   }
   
}
