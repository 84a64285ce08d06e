/*
 * Looks up and authenticates users and roles in an LDAP directory through JNDI, with settings and
 * admin credentials fixed by the constructor. Each directory query opens a fresh context bound as
 * the admin DN and closes it in a finally block, so no connection is shared between calls. User
 * and role names are first turned into distinguished names by a subtree search on the configured
 * key attribute, and that entry is then read or bound against. The checks return false or an empty
 * string on failure, while authenticateUser lets failures reach the caller.
 */
package adobe.robohelp.server;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class Lookup {
	
	private static final Logger logger = Logger.getLogger(Lookup.class.getName());
	
    private String ldapServer;
    private String ldapUserSearchBase;
    private String ldapRoleSearchBase;
    /**
     * Key attributes for resolving names to DNs; userIdKey is also the attribute read from the
     * admin entry.
     */
    private String userIdKey;
    private String roleNameKey;
    private String adminDN;
    private String adminPassword;

    public Lookup(String strLdapServer, String strUserSearchBase,
            String strUidKey, String strRoleSearchBase, String strRoleNameKey,
            String adminDN, String password) throws NamingException {
        ldapServer = strLdapServer;
        ldapUserSearchBase = strUserSearchBase;
        ldapRoleSearchBase = strRoleSearchBase;
        userIdKey = strUidKey;
        roleNameKey = strRoleNameKey;
        this.adminDN = adminDN;
        adminPassword = password;
    }
    
    // Always get connection as admin
    private InitialDirContext getDefaultInitialDirContext() throws NamingException {
        // Each call builds a new context for the JDK LDAP provider, which the caller must close.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapServer);
        env.put(Context.SECURITY_PRINCIPAL, adminDN);
        env.put(Context.SECURITY_CREDENTIALS, adminPassword);
        return new InitialDirContext(env);
    }
    
    /**
     * Close errors are ignored so that a finally block never replaces the method's real result or
     * exception.
     */
    private void silentCloseContext(InitialDirContext ctx) {
        if (ctx == null)
            return;
        try {
            ctx.close();
        } catch (NamingException doNothing) {
        }
    }

    /**
     * Any failure is logged and yields the empty string, including the attribute being absent,
     * where attrs.get returns null.
     */
    public String getAdminUserIDAttribute() {
        InitialDirContext ctx = null; 
        String strVal = "";
        try {
        	ctx = getDefaultInitialDirContext();
        	Attributes attrs = ctx.getAttributes(adminDN, new String[]{userIdKey});
            strVal = attrs.get(userIdKey).get().toString();
        } catch (Exception ex) {
        	logger.warn("", ex);
        }
        finally {
            silentCloseContext(ctx);
        }
		return strVal;
	}

    /**
     * Returns the full DN of the first entry under searchBase whose attrName equals attrVal,
     * asking only for that attribute; for "uid" and "jdoe" the filter is "(&(uid=jdoe))" once the
     * value is encoded. Throws when nothing matches; further matches are ignored.
     */
    private String resolveDistinguishedName(String attrName, String attrVal, String searchBase) throws Exception {
    	NamingEnumeration<SearchResult> searchResults = null;
        SearchControls searchCtls = new SearchControls();
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtls.setReturningAttributes(new String[]{attrName});
        InitialDirContext ctx = null; 
        try {
        	ctx = getDefaultInitialDirContext();
        	// Only the value goes through StringUtil.encodeForLDAP; attrName is placed in the
        	// filter as given.
        	String encodedAtrrVal = StringUtil.encodeForLDAP(attrVal);
            searchResults = ctx.search(searchBase, "(&(" + attrName + "=" + encodedAtrrVal + "))", searchCtls);
            if (searchResults.hasMore() == false)
                throw new Exception(String.format("Failed to resolve DN for %s=%s,%s", attrVal, attrName, searchBase));
            return searchResults.next().getNameInNamespace();
        } finally {
            if (searchResults != null) {
                try {
                    searchResults.close();
                } catch (NamingException doNothing) {
                }
            }
            silentCloseContext(ctx);
        }
	}
    
    private String resolveDistinguishedGroupName(String roleName) throws Exception {
    	return resolveDistinguishedName(roleNameKey, roleName, ldapRoleSearchBase);
	}

	private String resolveDistinguishedUserName(String userId) throws Exception {
		return resolveDistinguishedName(userIdKey, userId, ldapUserSearchBase);
	}

	/**
	 * Returns true once a bind as the user's resolved DN succeeds, and closes that context at
	 * once. An unknown user or a rejected password arrives as an exception from the DN lookup or
	 * the InitialDirContext constructor, not as false.
	 */
	public boolean authenticateUser(String userId, String password) throws Exception {
        // an empty password would make the server accept an unauthenticated bind
        if (password == null || password.isEmpty())
            return false;
        InitialDirContext ctx = null; 
        try {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, ldapServer);
            env.put(Context.SECURITY_PRINCIPAL, resolveDistinguishedUserName(userId));
            env.put(Context.SECURITY_CREDENTIALS, password);
        	ctx = new InitialDirContext(env);
        } finally {
            silentCloseContext(ctx);
        }
        return true;
    }

    /**
     * True when a value of strRoleAttr on the role's entry equals the user's DN ignoring case, so
     * that attribute must hold member DNs as strings. Any failure, such as an unknown role or user
     * or a missing attribute, returns false.
     */
    public boolean verifyUserInRole(String userId, String roleName, String strRoleAttr) {
    	NamingEnumeration names ;
        Attributes attrs ;
        Attribute at ;
        InitialDirContext ctx = null; 
        try {
        	ctx = getDefaultInitialDirContext();
        	String roleDN = resolveDistinguishedGroupName(roleName);
            attrs = ctx.getAttributes(roleDN);
            at = attrs.get(strRoleAttr);
            names = at.getAll();
            String userDN = resolveDistinguishedUserName(userId).toLowerCase();
            while (names.hasMore()) {
                String obj = (String) names.next();
                if (userDN.equalsIgnoreCase(obj))
                    return true;
            }
        } catch (Exception ex) {
        return false;
        }
        finally {
            silentCloseContext(ctx);
        }
    	return false;
    }
    /**
     * True when the user's DN resolves and its entry has at least one attribute; any error, no
     * match included, gives false.
     */
    public boolean userExists(String strUserId) {
        InitialDirContext ctx = null; 
        try {
            ctx = getDefaultInitialDirContext();
            Attributes attrs = ctx.getAttributes(resolveDistinguishedUserName(strUserId));
            NamingEnumeration names = attrs.getAll();
            return names.hasMore();
        }catch(Exception ex){
            return false;
        }
        finally {
            silentCloseContext(ctx);
        }
    }
    /**
     * Same check as userExists, for a role under the role search base.
     */
    public boolean roleExists(String strRoleName) {
        InitialDirContext ctx = null; 
        try {
            ctx = getDefaultInitialDirContext();
            Attributes attrs = ctx.getAttributes(resolveDistinguishedGroupName(strRoleName));
            NamingEnumeration names = attrs.getAll();
            return names.hasMore();
        }catch(Exception ex){
            return false;
        }finally {
            silentCloseContext(ctx);
        }
    }
}
