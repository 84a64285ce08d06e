package adobe.robohelp.server;

import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;

// **************************************************************************************************
// Holds an index key with its data; keys are compared using a locale collator
// **************************************************************************************************
class WHIndexKey
{
    /**
     * m_strData is what GetIndexData returns; m_strKey is used only for ordering.
     */
    public String m_strData;
    private String m_strKey;

    public WHIndexKey()
    {
        m_strData = "";
        m_strKey = "";
    }

    public WHIndexKey(String strKey, String strData)
    {
        m_strData = strData;
        m_strKey = strKey;
    }

    public void Copy(WHIndexKey key)
    {
        // A null argument leaves this key unchanged.
        if (key != null)
        {
            m_strData = key.m_strData;
            m_strKey = key.m_strKey;
        }
    }

    // **************************************************
    // Case-insensitive string comparison
    //
    // Returns:
    //   < 0 if this key sorts before the given key.
    //   > 0 if the given key sorts before this key.
    //   0   if both keys sort equal.
    // **************************************************
    public int Compare(WHIndexKey key, String locale)
    {
        ULocale curLocale;
        // A null locale compares with en_US rules.
        if (locale == null)
            curLocale = new ULocale("en_US");
        else
            curLocale = new ULocale(locale);

        Collator coll = Collator.getInstance(curLocale);
        // Secondary strength ignores case but not accents, so "apple" and "Apple" compare 0 while
        // "resume" and "résumé" do not.
        coll.setStrength(Collator.SECONDARY);

        return coll.compare(m_strKey, key.m_strKey);
    }
    /**
     * Same locale and strength rules as above, against a plain string.
     */
    public int Compare(String strKey, String locale)
    {
        ULocale curLocale;
        if (locale == null)
            curLocale = new ULocale("en_US");
        else
            curLocale = new ULocale(locale);

        Collator coll = Collator.getInstance(curLocale);
        coll.setStrength(Collator.SECONDARY);

        return coll.compare(m_strKey, strKey);
    }

    public String GetIndexData()
    {
        // Never returns null; null data becomes "".
        if (m_strData != null)
            return m_strData;
        return "";
    }
}
