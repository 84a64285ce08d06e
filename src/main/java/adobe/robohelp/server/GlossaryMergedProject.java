package adobe.robohelp.server;

import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;

public class GlossaryMergedProject 
{
	private String m_strGlossaryRoot;					// Glossary root file data
	private ArrayList<String> m_aGlossaryChunks;			// Glossary chunk files data
	private GlobalData m_gblData;						// Global data reference
	private String languageId;
	
	// Member Functions
	public void refresh(GlobalData gblData, FHGlossaryAgent glossaryagent)
	{
		// Keep global data reference
		m_gblData = gblData;
		
		// Reset data
		m_aGlossaryChunks = new ArrayList<String>();
		languageId = m_gblData.GetFlashHelpLangId();
		
		ArrayList<GlossarySingleProject> listProjectsGlossary = glossaryagent.GetGlossarySingleProjectList();
		ArrayList<GlossaryKey> sortedKeys = GetMergedGlossaryKeys(listProjectsGlossary);
		ArrayList<String> FirstKeys = new ArrayList<String>();
		ArrayList<String> LastKeys = new ArrayList<String>();
		ArrayList<Integer> Nums = new ArrayList<Integer>();
		
		// Create glossary chunks
		CreateGlossaryChunks(sortedKeys, FirstKeys, LastKeys, Nums);
		
		// Create glossary root file
		String strMasterProjName = "";
		HelpProject masterProj = m_gblData.GetMasterFlashHelpProject();
		if (masterProj != null)
		{
			strMasterProjName = masterProj.getName();
		}
		CreateGlossaryRoot(strMasterProjName, FirstKeys, LastKeys, Nums);
	}
	
	private void CreateGlossaryRoot(String strProjName, ArrayList<String> FirstKeys, ArrayList<String> LastKeys,
			ArrayList<Integer> Nums)
	{
		String	strBuff;
		String	strFirst, strLast, strUrl, strItem;
		int		i, nMax, nNum;
	
		strBuff = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?>%s<glossary>", 
				System.getProperty("line.separator"));
		nMax = FirstKeys.size();
		if ( nMax < LastKeys.size() )
			nMax = LastKeys.size();
		for ( i = 0; i < nMax; i++ )
		{
			strFirst = FirstKeys.get(i);
			strLast = LastKeys.get(i);
			nNum = Nums.get(i);
			strUrl = GetGlossaryChunkUrl(i, strProjName);
			
			strItem = "<chunkinfo url=\"" + strUrl + "\" first=\"" + EscapeText.forXML(strFirst) + "\" last=\"" + EscapeText.forXML(strLast) + "\" num=\"" + Integer.toString(nNum) + "\"/>";
			strBuff = strBuff + System.getProperty("line.separator") + strItem;
		}
		
		// Close glossary tag
		strBuff = strBuff + System.getProperty("line.separator") + "</glossary>";
	
		// assign to member data
		m_strGlossaryRoot = strBuff;
	}
	
	private String GetGlossaryChunkUrl(int nGlossary, String strProjName)
	{
		String strUrl = m_gblData.getServletUrl () + "?type=" + "flashhelp" + 
				"&amp;mgr=agm&amp;agt=gls&amp;cmd=chunk&amp;prj=" +
				strProjName + "&amp;chunk=" + Integer.toString(nGlossary) + "&amp;" +
				"area" + "=" + m_gblData.getAreaName();
		
		return strUrl;
	}
	
	// Splits the sorted keys into xml chunks, recording first and last key names
	// and the number of keys of each chunk
	private void CreateGlossaryChunks(ArrayList<GlossaryKey> sortedKeys, ArrayList<String> FirstKeys, 
			ArrayList<String> LastKeys, ArrayList<Integer> Nums)
	{
		if ( sortedKeys == null )
			return;
		
		int		nNum[] = {0};
		String	strBuff = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + 
		System.getProperty("line.separator") + "<glossarydata>";
	
		final int MAX_CHUNK_SIZE = 12288;       	// Max size of a chunk
		
		int posFirst = 0;
		for(int i = 0; i < sortedKeys.size(); i++)
		{
			GlossaryKey curKey = sortedKeys.get(i);
			
			// append key, 
			strBuff = strBuff + curKey.OutputXml(nNum);
		
			if ( strBuff.length() > MAX_CHUNK_SIZE || i == (sortedKeys.size() - 1) )
			{
				// End the buffer
				strBuff = strBuff + System.getProperty("line.separator") + "</glossarydata>";
				m_aGlossaryChunks.add(strBuff);
				
				// Start new buffer
				strBuff = new String("<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + 
						System.getProperty("line.separator") + "<glossarydata>");
				
				// Keep info - first & last key names, number of entries
				GlossaryKey firstKey = sortedKeys.get(posFirst);
				if ( firstKey != null )
				{
					FirstKeys.add(firstKey.m_sName);
					LastKeys.add(curKey.m_sName);
					
					Nums.add(new Integer(nNum[0]));
				}
				// the next chunk starts with the next key
				posFirst = i + 1;
				
				// reset counters
				nNum[0] = 0;
			}
		}
	}
	
	private ArrayList<GlossaryKey> GetMergedGlossaryKeys(ArrayList<GlossarySingleProject> glossaryProjectList)
	{
		ArrayList<GlossaryKey> sortedKeys = new ArrayList<GlossaryKey>();
		
		int len = 0;
		if (glossaryProjectList != null)
			len = glossaryProjectList.size();
		for(int i = 0; i < len; i++)
		{
			GlossarySingleProject singleProj = glossaryProjectList.get(i);
			ArrayList<GlossaryKey> SingleProjKeys = singleProj.GetGlossaryKeyList();
			this.MergeKeys(sortedKeys, SingleProjKeys);
		}
		return sortedKeys;
	}
	
	/*
	 * Merges the sorted keysToBoMerged into sortedKeys in place.
	 * Keys are compared with an ICU collator at secondary strength, so case is ignored.
	 * Values of keys that compare equal are joined.
	 */
	private void MergeKeys(ArrayList<GlossaryKey> sortedKeys, ArrayList<GlossaryKey> keysToBoMerged)
	{
		ULocale curLocale;
		if (languageId == null)
			curLocale = new ULocale("en_US");
		else
			curLocale = new ULocale(languageId);
		Collator coll = Collator.getInstance(curLocale);
		coll.setStrength(Collator.SECONDARY);
		
		if ( keysToBoMerged == null )
			return;
		
		// Assigning the parameter does not reach the caller; it just returns.
		if ( sortedKeys == null )
		{
			sortedKeys = keysToBoMerged;
			return;
		}

		// Compare the lists
		// Since both lists are sorted this should go pretty fast
		int compVal = 0;
		String curNewKeyName;
		String curSortedKeyName;
		int indexNewKeys = 0;
		GlossaryKey curSortedKey;
		GlossaryKey curNewKey;
		
		// compare current element of new list and current element of sorted list. If equal, join the
		// values; if the new one is smaller, insert it before the sorted one. Otherwise advance in the
		// sorted list. Any leftover keysToBoMerged are appended at the end.
		int indexSorted = 0;
		for(indexSorted = 0; indexSorted < sortedKeys.size(); indexSorted++) 
		{
			// stop when done with the new sorted list
			if (indexNewKeys >= keysToBoMerged.size()) 
			{
				break;
			}
			
			curSortedKey = sortedKeys.get(indexSorted);
			curNewKey = keysToBoMerged.get(indexNewKeys);
			
			// get the key strings
			curSortedKeyName = curSortedKey.m_sName;
			curNewKeyName = curNewKey.m_sName; // Compare the keys
			compVal = coll.compare(curNewKeyName, curSortedKeyName);
			if (compVal == 0)
			{
				curSortedKey.m_svalue += (System.getProperty("line.separator") + curNewKey.m_svalue);
				indexNewKeys++; // number added
			}
			else if (compVal < 0)
			{
				GlossaryKey temp = new GlossaryKey(curNewKey);
				sortedKeys.add(indexSorted, temp);
				indexNewKeys++; // number added
			}
		}
		while(indexNewKeys < keysToBoMerged.size())
		{
			GlossaryKey temp = new GlossaryKey(keysToBoMerged.get(indexNewKeys));
			sortedKeys.add(temp);
			indexNewKeys++;
		}
	}

	public String GetGlossaryRoot()
	{
		return m_strGlossaryRoot;
	}
	
	public String GetGlossaryChunk(int id)
	{
		if(id < m_aGlossaryChunks.size())
			return m_aGlossaryChunks.get(id);
		return "";
	}
}
