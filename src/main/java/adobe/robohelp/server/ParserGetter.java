/*
 * Subclasses HTMLEditorKit so that its protected getParser can be called as public.
 */
package adobe.robohelp.server;

import javax.swing.text.html.HTMLEditorKit;

class ParserGetter extends HTMLEditorKit {
	private static final long serialVersionUID = -2597302609361325319L;

	@Override
	public Parser getParser() {
		return super.getParser();
	}
}
