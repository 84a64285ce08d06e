/*
 * Builds a fresh webapp with reindex=true and writes a generated PDF and Word file into the
 * responsive project RespPrj. It then lists both files as topics in the project's .ppf and starts
 * a server on that webapp. A search for a word found only in one file must return that file and
 * not the other, and intro.htm must still be found. The files are written and listed before new
 * TestServer(webapp) runs, because the searches follow with no further step.
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

/** The server's own Lucene index (reindex=true), built from a project's topics, a PDF and an Office file among them. */
class ServerIndexTest {
	@Test
	void luceneIndexFindsWordsOfTopicsPdfAndOfficeFiles() throws Exception {
		TestServer.useDatabase("serverIndex");
		File webapp = TestServer.newWebapp(Map.of("reindex", "true"));
		File prj = new File(webapp, "robo/server/Default/projects_responsive/RespPrj");
		try (PDDocument pdf = new PDDocument()) {
			PDPage page = new PDPage();
			pdf.addPage(page);
			// PDFBox content stream that writes one line in Helvetica 12 at 72,700 points from the
			// page's lower left. It is closed before save so the text ends up in the page.
			PDPageContentStream text = new PDPageContentStream(pdf, page);
			text.beginText();
			text.setFont(PDType1Font.HELVETICA, 12);
			text.moveTextPositionByAmount(72, 700);
			text.drawString("Calibration of the gyroscope");
			text.endText();
			text.close();
			pdf.save(new File(prj, "manual.pdf"));
		}
		XWPFDocument docx = new XWPFDocument();
		docx.createParagraph().createRun().setText("Warranty terms for the turbine");
		try (FileOutputStream out = new FileOutputStream(new File(prj, "sheet.docx"))) {
			docx.write(out);
		}
		File ppf = new File(prj, "RespPrj.ppf");
		String strPpf = new String(Files.readAllBytes(ppf.toPath()), StandardCharsets.UTF_8);
		// Splices the two files into the topic list right after intro.htm. If the .ppf lacked that
		// exact element, replace would change nothing and neither file would be listed.
		Files.write(ppf.toPath(), strPpf.replace("<topic>intro.htm</topic>",
				"<topic>intro.htm</topic><topic>manual.pdf</topic><topic>sheet.docx</topic>").getBytes(StandardCharsets.UTF_8));
		TestServer server = new TestServer(webapp);

		String strQuery = "mgr=agm&agt=nls&cmd=search&project=RespPrj&type=responsivehelp&quesn=";
		String strIntro = server.help(strQuery + "intro").getContentAsString();
		assertTrue(strIntro.contains("RespPrj/intro.htm"), strIntro);
		// gyroscope occurs only in the PDF and turbine only in the docx, so each search must name
		// one file and not the other.
		String strPdf = server.help(strQuery + "gyroscope").getContentAsString();
		assertTrue(strPdf.contains("RespPrj/manual.pdf") && !strPdf.contains("sheet.docx"), strPdf);
		String strDocx = server.help(strQuery + "turbine").getContentAsString();
		assertTrue(strDocx.contains("RespPrj/sheet.docx") && !strDocx.contains("manual.pdf"), strDocx);
	}
}
