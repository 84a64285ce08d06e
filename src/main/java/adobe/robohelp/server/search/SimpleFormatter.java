/*
 * Lucene highlighter formatter that returns the original text unchanged, so matched terms receive
 * no markup.
 */
package adobe.robohelp.server.search;

import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.TokenGroup;

public class SimpleFormatter implements Formatter
{
	public String highlightTerm(String originalText, TokenGroup tokenGroup)
	{
		return originalText;
	}
}
