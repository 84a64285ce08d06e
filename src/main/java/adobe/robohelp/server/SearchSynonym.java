/*
 * Holds one synonym pair; a pair missing either word counts as empty.
 */
package adobe.robohelp.server;

public class SearchSynonym{
    public String strOrg;
    public String strSyn;
    
    public boolean isEmpty(){
        return (StringUtil.isEmpty(strOrg) || 
                StringUtil.isEmpty(strSyn));
    }
}
