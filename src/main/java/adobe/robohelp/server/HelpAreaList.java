/*
 * Keeps the server's help areas in a Vector and finds them by position or by name; getItem returns
 * null for an out-of-range position instead of throwing.
 */
package adobe.robohelp.server;

import java.util.Vector;

public class HelpAreaList {
	
    private Vector<HelpArea> areaList;
    private ServerData m_svrData;
    
    public HelpAreaList(ServerData svrData)
    {
    	m_svrData = svrData;
    	areaList  = new Vector<HelpArea>();
    }

    public HelpArea getItem(int index)
    {
        HelpArea area = null;
        try
        {
            area = areaList.elementAt(index);
        }
        catch(ArrayIndexOutOfBoundsException aex)
        {
            area = null;
        }

        return area;
    }

    public int getSize()
    {
        return areaList.size();
    }

    public void add(HelpArea area)
    {
        areaList.add(area);
    }
    
    /**
     * Unlike getItem, this method does not catch an invalid index.
     */
    public void remove(int index)
    {
    	areaList.remove(index);
    }

    /**
     * Linear, case-insensitive search that returns the first area whose name matches; a null or
     * empty name, or no match, gives null.
     */
    public HelpArea getArea(String strName)
    {
        if ( strName == null || strName.isEmpty() )
            return null;

        HelpArea area = null;
        int nSize = getSize();
        for(int i=0; i<nSize; i++)
        {
            HelpArea currArea = getItem(i);
            if ( currArea != null )
            {
                if ( strName.equalsIgnoreCase(currArea.getName()) )
                {
                    area = currArea;
                    break;
                }
            }
        }
        return area;
    }
    
}
