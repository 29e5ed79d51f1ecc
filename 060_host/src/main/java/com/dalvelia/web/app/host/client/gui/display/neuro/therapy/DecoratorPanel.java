/*
 * Wraps one content widget in a rounded, shadowed frame with a bold title bar and an optional menu
 * button. If the content implements IDecorated, it receives this panel through setDecorator and
 * fills the popup menu when the button is clicked. setPixelSize insets the frame by the shadow
 * size and fits the content below the title.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;

public class DecoratorPanel extends AbsolutePanel implements IDecorator {
	private static final int shadowSize = 4;
	
	private AbsolutePanel frame;
	private Widget content;
	private Label nm;
	private Button btnMenu;
	
	public DecoratorPanel(String title, Widget content) {
		// Runs the no-argument constructor first, so the frame, label and button exist before the
		// title and content are set.
		this();
		setTitleLabel(title);
		setContent(content);
	}
	
	public DecoratorPanel() {
		frame = new AbsolutePanel();
		frame.getElement().getStyle().setProperty("borderRadius", "8px");
		frame.getElement().getStyle().setProperty("boxShadow", "0 0 4px 0px rgba(0,0,0,0.75)");
		add(frame);
		
		nm = new Label();
		nm.setStylePrimaryName("therapy-decorator-panel");
		nm.setWidth("100%");
		nm.setHeight("27px");
		nm.getElement().getStyle().setLineHeight(25, Style.Unit.PX);
		nm.getElement().getStyle().setTextIndent(13, Style.Unit.PX);
		nm.getElement().getStyle().setFontWeight(Style.FontWeight.BOLD);
		nm.getElement().getStyle().setProperty("borderBottom", "1px solid #222222");
		
		frame.add(nm);
		
		final Image img = new Image("vdots16.png");
		
		btnMenu = new Button();
		btnMenu.setWidth("32px");
		btnMenu.setHeight("32px");
		btnMenu.getElement().getStyle().setBorderStyle(Style.BorderStyle.NONE);
		btnMenu.getElement().getStyle().setBackgroundColor("#FFFFFF00");
		btnMenu.getElement().appendChild(img.getElement());
		btnMenu.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// The popup hides itself automatically; fillMenu must put a MenuBar into it,
				// because its widget is cast to MenuBar and focused.
				PopupPanel popup = new PopupPanel(true);
				dofillMenu(popup);
				popup.showRelativeTo((Widget)event.getSource());
				((MenuBar)popup.getWidget()).focus();
			}
		});
		
		// The button stays hidden until setMenuAvailable(true) is called.
		btnMenu.setVisible(false);
	}
	
	protected void dofillMenu(PopupPanel popup) {
		IDecorated d = getDecorated();
		if(d == null) return;
		d.fillMenu(popup);
	}
	
	private IDecorated getDecorated() {
		if(content instanceof IDecorated) return (IDecorated)content;
		return null;
	}
	
	public void setContent(Widget content) {
		// The old content and the button are removed together, and the button is added again after
		// the new content, which keeps it after the content in the frame's child order.
		if(this.content != null) { 
			frame.remove(this.content);
			frame.remove(btnMenu);
		}
		this.content = content;
		frame.add(this.content);
		frame.add(btnMenu);
		
		IDecorated d = getDecorated();
		if(d != null) d.setDecorator(this);
	}

	@Override
	public void setPixelSize(int w, int h) {
		super.setPixelSize(w, h);
		int space = shadowSize;
		// Example: a 300x200 panel gives a 292x192 frame placed at (4, 4).
		w -= space*2;
		h -= space*2;
		setWidgetPosition(frame, space, space);
		frame.setPixelSize(w, h);
		frame.setWidgetPosition(nm, 0, 0);
		frame.setWidgetPosition(btnMenu, w - btnMenu.getOffsetWidth() - 5, -2);
		
		if(content != null) {
			int trim = 8;
			int offset = nm.getOffsetHeight() + 5;
			// Content starts 5 px under the title bar with an 8 px margin on each side; with a 27
			// px title, the offset is 32 and the content is 276x152. The height never goes below
			// zero.
			int h2 = Math.max(0, h - offset - trim);
			frame.setWidgetPosition(content, trim, offset);
			content.setPixelSize(w - trim - trim, h2);
		}
	}
	
	@Override
	public String getTitleLabel() {
		return nm.getText();
	}
	
	@Override
	public void setTitleLabel(String title) {
		nm.setText(title);
	}
	
	@Override
	public void setMenuAvailable(boolean available) {
		btnMenu.setVisible(available);
	}
	
}
