package com.dalvelia.web.lib.codemirror.client.widget;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.TextAreaElement;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.lib.codemirror.client.Config;

/**
 * A text editor: a CodeMirror editor over a text area once the panel is shown (codemirror.js must be
 * loaded by the page); without CodeMirror the plain text area is the editor.
 */
public class CodeMirrorPanel extends Widget {

	/**
	 * The editor's content.
	 */
	public static class Editor extends JavaScriptObject {

		protected Editor() {
		}

		public final native String getContent() /*-{
			return this.getValue();
		}-*/;

		public final native void setContent(String content) /*-{
			this.setValue(content);
		}-*/;
	}

	protected Config config;
	protected TextAreaElement area;
	protected Editor editor;

	public CodeMirrorPanel() {
		this(Config.getDefault());
	}

	public CodeMirrorPanel(Config config) {
		this.config = config;
		area = Document.get().createTextAreaElement();
		setElement(Document.get().createDivElement());
		getElement().appendChild(area);
		setStylePrimaryName("codemirror-panel");
	}

	public void setContent(String content) {
		if (editor != null)
			editor.setContent(content);
		else
			area.setValue(content);
	}

	/**
	 * Null before the panel was shown.
	 */
	public Editor getEditor() {
		return editor;
	}

	@Override
	protected void onLoad() {
		if (editor == null)
			editor = create(area, config);
	}

	private static native Editor create(TextAreaElement area, Config config) /*-{
		if ($wnd.CodeMirror)
			return $wnd.CodeMirror.fromTextArea(area, config);
		return { getValue : function() { return area.value; }, setValue : function(v) { area.value = v; } };
	}-*/;
}
