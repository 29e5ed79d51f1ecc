package com.dalvelia.web.app.maskeditor.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.maskeditor.client.btns.ColorBtn;
import com.dalvelia.web.app.maskeditor.client.btns.EmphasizeBtn;
import com.dalvelia.web.app.maskeditor.client.btns.HideBtn;
import com.dalvelia.web.app.maskeditor.client.btns.IgnoreBtn;
import com.dalvelia.web.app.maskeditor.client.composite.IMaskControlPanel;
import com.dalvelia.web.app.maskeditor.client.composite.MaskControlPanel;
import com.dalvelia.web.app.maskeditor.client.gallery.MaskGalleryClip;

import java.util.ArrayList;
import java.util.List;

/**
 * The class <code>MaskEditorPanel</code> declares an only visualized GUI panel
 * representing the common <em>MaskEditor</em> plugin
 *
 */
public class MaskEditorPanel extends SimplePanel implements ChangeHandler, ResizeHandler,
	IMasksHandler {

    /** The mask control panel */
    protected IMaskControlPanel controlPanel;

    /** The panel with masks gallery clip */
    protected MaskGalleryClip clipPanel;

    /** List box to switch between the mask selections */
    protected ListBox maskBox;

    /** Current mask ids */
    protected List<String> maskIds;

    /** Internal - the display set number the masks belong to */
    protected int ds;

    /**
     * Constructor
     */
    public MaskEditorPanel(String sId) {
	this.setStylePrimaryName("plugin-maskeditor"); // rest will be handled by
	// internals
	EventComm.setID(sId);
	// Registration happens before initialize(), so a masks notification arriving during
	// construction would reach onChange or notifyMasksAvailable while maskBox and maskIds are
	// still null.
	EventComm.registerMaskHandler(this);
	initialize();
    }

    /**
     * Creates internal presentation
     */
    private synchronized void initialize() {

	VerticalPanel p = new VerticalPanel();
	p.setStylePrimaryName("internal");
	MaskControlPanel cpanel = new MaskControlPanel();
	controlPanel = cpanel;

	clipPanel = new MaskGalleryClip(cpanel);
	clipPanel.setStylePrimaryName("gallery");
	p.add(clipPanel);

	// Create the mask selection branch
	maskIds = new ArrayList<String>();
	maskBox = new ListBox();
	maskBox.setVisibleItemCount(1);
	maskBox.setStylePrimaryName("presets");
	maskBox.addStyleName("gwt-ListBox"); // to use the generic style
	maskBox.addChangeHandler(this);
	p.add(maskBox);

	// Create the button branch
	Grid buttonGrid = new Grid(1, 4);
	buttonGrid.setStylePrimaryName("buttons");

	// adjust the cell widths
	HTMLTable.CellFormatter cf = buttonGrid.getCellFormatter();
	// Four equal columns of 25% each add up to the full grid width.
	cf.setWidth(0, 0, "25%");
	cf.setWidth(0, 1, "25%");
	cf.setWidth(0, 2, "25%");
	cf.setWidth(0, 3, "25%");

	// create the buttons to be handled
	Button btnHide = new HideBtn();
	buttonGrid.setWidget(0, 0, btnHide);

	Button btnIgnore = new IgnoreBtn();
	buttonGrid.setWidget(0, 1, btnIgnore);

	Button btnColor = new ColorBtn();
	buttonGrid.setWidget(0, 2, btnColor);

	Button btnEmphasize = new EmphasizeBtn();
	buttonGrid.setWidget(0, 3, btnEmphasize);

	p.add(buttonGrid);

	// The panel is attached before connecting, so incoming mask events find a complete widget
	// tree.
	this.add(p);

	// Connect the event communication
	EventComm.connect(-1);
    }

    /**
     * @see ResizeHandler
     */
    public void onResize(ResizeEvent event) {
	controlPanel.onResize();
    }

    /**
     * @see Widget#onBrowserEvent(com.google.gwt.user.client.Event)
     */
    @Override
    public void onBrowserEvent(Event event) {
	// Browser events are consumed here so that clicks inside the plugin do not reach the host
	// page.
	event.stopPropagation();
	event.preventDefault();
	super.onBrowserEvent(event);
    }

    /**
     * @see ChangeHandler
     */
    public void onChange(ChangeEvent event) {
	// selected item in the list box
	int selection = maskBox.getSelectedIndex();
	// -1 means nothing is selected, for example right after the list was cleared.
	if (selection == -1)
	    return;

	// maskIds is filled in the same order as the list box items, so the selected index maps
	// directly onto the mask id.
	String selItem = maskIds.get(selection);
	EventComm.sendSelectMaskEvent(ds, selItem);
    }

    /**
     * @see IMasksHandler
     */
    public void notifyMasksAvailable(DisplaySetMasks dsPre) {

	ds = dsPre.getDsNr();
	List<Mask> masks = dsPre.getMasks();
	String selected = dsPre.getSelected();

	// Both lists are cleared together so that list indices and mask ids stay aligned.
	maskBox.clear();
	maskIds.clear();

	for (int i = 0; i < masks.size(); i++) {
	    Mask m = masks.get(i);
	    maskBox.addItem(MskMsgW.getString(m.getLabel()));
	    maskIds.add(m.getId());
	}

	// The selection is applied only after the list is rebuilt; a selected id not present in the
	// new list leaves the box at its default item.
	if (selected != null)
	    notifyMaskSelected(selected);
    }

    /**
     * @see IMasksHandler
     */
    public void notifyPresetPreview(String preset, Image preview) {

    }

    /**
     * @see IMasksHandler
     */
    public void notifyMaskSelected(String preset) {
	// With duplicate ids, the last match wins because the loop does not stop at the first hit.
	for (int i = 0; i < maskIds.size(); i++) {
	    if (preset.equals(maskIds.get(i)))
		maskBox.setSelectedIndex(i);
	}
    }

    /**
     * @see Widget#onUnload()
     */
    @Override
    public void onUnload() {
	// Disconnects the event channel when the widget is removed; connect(-1) in initialize() is its
	// counterpart.
	EventComm.disconnect();
    }
}
