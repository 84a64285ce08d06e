/*
 * Loads localized string resources for the web application from XML files under
 * /WEB-INF/Resources, picking the best-matching locale folder and recording which locale was used.
 * LoadResources locates the file through FindXml, then parses it with this object as the SAX
 * handler, so startElement fills the name-to-value map that getString reads. Repeated loads
 * accumulate in the same map, with later entries replacing earlier ones of the same name.
 */
package adobe.robohelp.server;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResourceManager extends DefaultHandler
{

  private static final Logger logger = Logger.getLogger(ResourceManager.class.getName());

  static final String strResourceFolder = "/WEB-INF/Resources";
  private HashMap<String, String> resources;
  private Locale curLocale;

  public ResourceManager()
  {
    resources = new HashMap<String, String>();
  }

  public void LoadResources(ServletContext sc, String strFileName, Locale locale)
  {
    SAXParserFactory spf = SAXParserFactory.newInstance();
    try
    {
      // Resource files need no external entities or DTDs
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // If no candidate file exists, FindXml returns null, the next line throws, and the catch
      // below only logs it, so the map keeps whatever it already held.
      File temp = FindXml(sc, strFileName, locale);
      URL fileUrl = temp.toURI().toURL();
      SAXParser sp = spf.newSAXParser();
      sp.parse(fileUrl.openStream(), this);
    } catch (Exception ex)
    {
      logger.warn("", ex);
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    // Only resource elements that carry both a name and a value attribute are stored; a repeated
    // name overwrites the earlier value.
    if (qName.equals("resource"))
    {
      String strResName = attributes.getValue("name");
      String strResVal = attributes.getValue("value");
      if (strResName != null && strResVal != null)
        resources.put(strResName, strResVal);
    }

  }

  public String getString(String key)
  {
    return resources.get(key);
  }

  private File FindXml(ServletContext sc, String strFileName, Locale locale)
  {
    File xmlFile = null;
    try
    {
      String strResPath = sc.getRealPath(strResourceFolder);
      // The %s slot takes a separator plus a locale folder name, so for locale fr_FR and file name
      // strings the path becomes the real resource folder, then fr_FR, then strings.xml.
      String strTempFilepathFormat = strResPath + "%s" + File.separator + strFileName + ".xml";
      String strFile = "";

      // Candidates are tried in order: the full locale, its language alone, the JVM default
      // locale, its language, then LocalizationManager.defLocale; the first existing file wins and
      // sets curLocale to match.
      strFile = String.format(strTempFilepathFormat, File.separator + locale.toString());
      xmlFile = new File(strFile);
      if (xmlFile.exists())
      {
        curLocale = locale;
        return xmlFile;
      }
      strFile = String.format(strTempFilepathFormat, File.separator + locale.getLanguage());
      xmlFile = new File(strFile);
      if (xmlFile.exists())
      {
        curLocale = new Locale(locale.getLanguage());
        return xmlFile;
      }
      strFile = String.format(strTempFilepathFormat, File.separator + Locale.getDefault().toString());
      xmlFile = new File(strFile);
      if (xmlFile.exists())
      {
        curLocale = Locale.getDefault();
        return xmlFile;
      }
      strFile = String.format(strTempFilepathFormat, File.separator + Locale.getDefault().getLanguage());
      xmlFile = new File(strFile);
      if (xmlFile.exists())
      {
        curLocale = new Locale(Locale.getDefault().getLanguage());
        return xmlFile;
      }
      strFile = String.format(strTempFilepathFormat, File.separator + LocalizationManager.defLocale.toString());
      xmlFile = new File(strFile);
      if (xmlFile.exists())
      {
        curLocale = LocalizationManager.defLocale;
        return xmlFile;
      }
    } catch (Exception ex)
    {
      logger.warn("", ex);
    }
    xmlFile = null;
    return xmlFile;
  }

  public Locale GetLoadedLocale()
  {
    return curLocale;
  }
}
