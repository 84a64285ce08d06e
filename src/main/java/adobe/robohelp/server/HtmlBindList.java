/*
 * Caches one parsed HtmlBind per resource file id, using ResourceFileMap to resolve each id to a
 * path. Parsing is lazy: the first bindParams call for an id loads and stores the template, and
 * later calls reuse it. A read/write lock guards the map.
 */
package adobe.robohelp.server;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HtmlBindList 
{
	private HashMap<Integer, HtmlBind> bindFileList;
    private ResourceFileMap resFileMap;
    private ReentrantReadWriteLock fileListRWLock;

	public HtmlBindList(ResourceFileMap fileMap)
	{
		bindFileList = new HashMap<Integer, HtmlBind>();
        fileListRWLock = new ReentrantReadWriteLock();
        resFileMap = fileMap;
	}

	/**
	 * Returns null without caching anything when there is no map, the id has no path, or the file
	 * does not exist. A later call for that id then tries again.
	 */
	private HtmlBind setBindFile(int fileId)
	{
		String filePathName = null;
		HtmlBind bind = null;
		
		if (resFileMap != null)
			filePathName = resFileMap.getFilePathName(fileId);
		if (filePathName != null) {
	        File file = new File(filePathName);
	        if (file.exists()) {
				bind = new HtmlBind(filePathName);
	    		setHtmlBind(fileId, bind);
			}
		}

		return bind;
	}

	/**
	 * Returns null when the template for fileId cannot be found.
	 */
	public String bindParams(int fileId, HtmlBind.HtmlBindParams paramList)
	{
		HtmlBind bind = getHtmlBind(fileId);
		if (bind == null)
			bind = setBindFile(fileId);
		
		if (bind != null)
			return bind.bindParams(paramList);
		else
			return null;
	}

	private HtmlBind getHtmlBind(int id)
	{
		HtmlBind bind = null;
		Integer intId = new Integer(id);
		
		fileListRWLock.readLock().lock();
		bind = bindFileList.get(intId);
		fileListRWLock.readLock().unlock();
		return bind;
	}
	
	private void setHtmlBind(int id, HtmlBind bind)
	{
        Integer intId = new Integer(id);

        fileListRWLock.writeLock().lock();
        bindFileList.put(intId, bind);
        fileListRWLock.writeLock().unlock();		
	}
}
