/*
 * Reads the plain text out of a document file, given its path, with PDFBox or Apache POI. There is
 * one static method per format: PDF, binary and XML Word, binary and XML PowerPoint, and binary
 * and XML Excel. Each method catches its own failures, logs them as warnings and returns an empty
 * string instead of throwing. The caller picks the method that matches the file type. The methods
 * share nothing but the logger.
 */
package adobe.robohelp.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.poi.hslf.extractor.PowerPointExtractor;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xslf.XSLFSlideShow;
import org.apache.poi.xslf.extractor.XSLFPowerPointExtractor;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/*---------------------------------------------------------
 * Methods to read raw text from external files (non-XML)
 ---------------------------------------------------------*/

public class ExternalFileReader 
{

	private final static Logger logger = Logger.getLogger(ExternalFileReader.class.getName());


	/**
	 * Parses the stream into a PDDocument, then has PDFTextStripper write the text of every page
	 * into a StringWriter.
	 */
	public static String getPDFText(String filePath)
	{
		InputStream		in = null;
		PDDocument 		doc = null;
		String 			strRawText = "";

		try {

			in = new FileInputStream(filePath);
			StringWriter out = new StringWriter();
			PDFTextStripper textStripper = new PDFTextStripper();

			PDFParser parser = new PDFParser( in );
			parser.parse();
			doc = parser.getPDDocument();

			textStripper.writeText( doc, out );
			strRawText = out.toString();

		} catch(Exception ex) {
			logger.warn("", ex);
		}
		finally
		{
			// Closes the document before the input stream. A failure to close the document is
			// logged, while a failure to close the stream is discarded without logging.
			try {
				if (doc != null)
					doc.close();
			} catch (IOException e1) {
				logger.warn("", e1);
			}
			try {
				if (in != null)
					in.close();
			} catch (IOException e1) {
			}
		}
		
		return strRawText;
	}

	
	/**
	 * Returns one line per paragraph, each followed by the platform line separator. For example,
	 * paragraphs "A" and "B" on Windows give "A\r\nB\r\n".
	 */
	public static String getDocText(String filePath)
	{
		InputStream in = null;
		StringBuffer strRawText = new StringBuffer("");

		try {

			in = new FileInputStream(filePath);
			WordExtractor extractor = new WordExtractor(in);
			String[] arr = extractor.getParagraphText();
			for(int i=0; i<arr.length; ++i) {
				strRawText.append(arr[i] + System.getProperty("line.separator"));
			}

		}catch(Exception ex) {
			logger.warn("", ex);
		}
		finally
		{
			try {
				if (in != null)
					in.close();
			} catch (IOException e1) {
				logger.warn("", e1);
			}
		}
		
		return strRawText.toString();
	}

	
	public static String getDocXText(String filePath)
    {
		InputStream in = null;
		String strRawText = "";

		try {

			in = new FileInputStream(filePath);
			// Besides Exception, this method also catches Throwable, so errors such as
			// NoClassDefFoundError from the XML stack are logged and the method returns an empty
			// string.
			XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(in));
			strRawText = extractor.getText();

		} catch(Exception ex) {
			logger.warn("", ex);
		}  catch(Throwable t) {
			logger.warn("", t);
		} finally
		{
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				logger.warn("", e);
			}
		}

		return strRawText;
    }

	
	public static String getPPTText(String filePath)
	{
		InputStream in = null;
		String strRawText = "";

		try {

			in = new FileInputStream(filePath);
			PowerPointExtractor extractor = new PowerPointExtractor(in);			
			// The two flags ask for both the slide text and the notes text.
			strRawText = extractor.getText(true,true); 

		} catch(Exception ex) {
			logger.warn("", ex);
		}
		finally
		{
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				logger.warn("", e);
			}
		}			

		return strRawText;
	}
	
	
	public static String getPPTXText(String filePath)
	{
		String strRawText = "";

		XSLFSlideShow slideShow = null;

		try {
			// Opens the package by path rather than by stream. The revert in the finally block
			// closes it without writing anything back to the file.
			slideShow = new XSLFSlideShow(filePath);
			XSLFPowerPointExtractor extractor = new XSLFPowerPointExtractor(slideShow);
			strRawText = extractor.getText(true,true); 

		} catch(Exception ex) {
			logger.warn("", ex);
		}
		finally
		{
			if (slideShow != null)
				slideShow.getPackage().revert();
		}

		return strRawText;
	}
	

	public static String getXcelText(String filePath)
	{
		InputStream		in = null;
		String 			strRawText = "";

		try {

			in = new FileInputStream(filePath);
			// The binary Excel workbook is read through a POIFS container built from the stream.
			POIFSFileSystem		fileIn = new POIFSFileSystem(in);
			ExcelExtractor 		extractor = new ExcelExtractor(fileIn);
			strRawText = extractor.getText();

		} catch(Exception ex) {
			logger.warn("", ex);
		}			
		finally
		{
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				logger.warn("", e);
			}
		}

		return strRawText;
	}
	
	public static String getXcelXText(String filePath)
	{
		String 			strRawText = "";
		XSSFExcelExtractor 		extractor = null;
		try {

			// Opens by path as well, and its package is reverted in the finally block so the file
			// is released unchanged.
			extractor = new XSSFExcelExtractor(filePath);
			strRawText = extractor.getText();

		} catch(Exception ex) {
			logger.warn("", ex);
		}			
		finally
		{
			if (extractor != null)
				extractor.getPackage().revert();
		}
		return strRawText;
	}
}
