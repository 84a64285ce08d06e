/*
 * Plain data holder for one table-of-contents entry; every field is public, and IsEmpty reports
 * true until m_bTreeHasLink is set.
 */
package adobe.robohelp.server;

class TocItem
{
    public int m_nLevel;
    public String m_strName;
    public String m_strLocal;
    public boolean m_bIsBook = false;
    public boolean m_bNew = false;
    public int m_nImageIndex;
    public boolean m_bTreeHasLink;
    public String m_strFrame;
    public String m_strComment;
    public boolean m_bRemoteURL = false;

    public TocItem()
    {
        m_bTreeHasLink = false;
        m_nImageIndex = 0;
    }

    public boolean IsEmpty()
    {
        return (!m_bTreeHasLink);
    }
}
