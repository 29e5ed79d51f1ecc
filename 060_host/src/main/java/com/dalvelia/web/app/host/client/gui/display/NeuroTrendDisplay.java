/*
 * Shows processed trend rows (seizures, patterns, aEEG, frequency, bursts, heart rate, sleep
 * stages) for one data source next to an EEG display, with controls for scale, trend visibility,
 * processing state, follow mode, date/time entry and time scrolling. Server data arrives through
 * setContent (data time bounds plus marker JSON) and updateProperties (view window, visibility,
 * selection, modification state); both end by re-initialising the scroller and date/time handler
 * and repainting. setPixelSize lays out every child and derives viewWidthMM, which
 * updateProperties divides into the screen's time span, so a layout must precede meaningful
 * property updates. User actions leave as asynchronous events to this display's uiPath, the EEG's
 * path or the processing handler path.
 */
package com.dalvelia.web.app.host.client.gui.display;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.dalvelia.web.app.host.client.EventComm;
import com.dalvelia.web.app.host.client.gui.StyleUtil;
import com.dalvelia.web.app.host.client.gui.display.neuro.DateTimeHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.FollowHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroButton;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroContentPanel;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroKeyHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroLabelPanel;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroMouseHandlerExt;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroText;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroTimeScroller;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroTrafo;
import com.dalvelia.web.app.host.client.gui.display.neuro.TimeLinePanel;
import com.dalvelia.web.app.host.client.gui.display.neuro.TrendScalesX;
import com.dalvelia.web.app.host.client.gui.display.neuro.TrendScalesXHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.TrendToggle;
import com.dalvelia.web.app.host.client.gui.display.neuro.TrendsPanel;
import com.dalvelia.web.app.host.client.internal.DelayedPainterContext;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ITopOverlayPlane;
import com.dalvelia.web.app.host.client.wigs.IHPWidget;
import com.dalvelia.web.app.host.shared.SerializedWidget;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

import java.util.ArrayList;
import java.util.Date;

public class NeuroTrendDisplay extends CustomDisplay
{
	/**
	 * A widget whose wigUid matches the serialized one is reused and cast to NeuroTrendDisplay;
	 * otherwise a new display is built and the existing widget is ignored.
	 */
	public static NeuroTrendDisplay modOrCreate(final SerializedWidget w, final IHPWidget exist, final ITopOverlayPlane pgPlane, final ITopOverlayPlane dsPlane)
	{
		final String wigUid = w.getWigUid();
		if (exist != null && exist.getWigUid().equals(wigUid))
		{
			NeuroTrendDisplay nd = (NeuroTrendDisplay) exist;
			mod(nd, w);
			return nd;
		}
		else
		{
			return create(wigUid, w, pgPlane, dsPlane);
		}
	}

	/**
	 * dsNr, tileIdx and updateIdx must be present integer strings, because Integer.parseInt throws
	 * on null or non-numeric text; the optional "mouse" JSON is strictly parsed into an object, or
	 * null when absent.
	 */
	protected static NeuroTrendDisplay create(final String wigUid, final SerializedWidget w, final ITopOverlayPlane pgPlane, final ITopOverlayPlane dsPlane)
	{
		final int dsNr = Integer.parseInt(w.get("dsNr"));
		final int tileIdx = Integer.parseInt(w.get("tileIdx"));
		final int updateIdx = Integer.parseInt(w.get("updateIdx"));
		final JSONObject ui = w.containsKey("neuro") ? JSONParser.parseStrict(w.get("neuro")).isObject() : null;
		final String mouseInteraction = w.get("mouse");
		final JSONObject mouseInteractionJson = mouseInteraction != null ? JSONParser.parseStrict(mouseInteraction).isObject() : null;
		return new NeuroTrendDisplay(dsNr, tileIdx, updateIdx, mouseInteractionJson, pgPlane, dsPlane, wigUid);
	}

	/**
	 * Does nothing, so a reused display keeps all of its current state.
	 */
	protected static void mod(final NeuroTrendDisplay nd, final SerializedWidget w)
	{
		// no common properties ...
	}

	/**
	 * Destination of the markers.store event sent by save.
	 */
	protected static final String ProcessingHandlerPath = "neuro.processing";

	protected DelayedPainterContext ctxt = new DelayedPainterContext();

	/**
	 * Looked up on first use through getNeuroDisplay; callers check the result for null.
	 */
	protected NeuroDisplay neuroDisplay; // create on demand
	/**
	 * Built in the constructor from the channel and dsNr - 1, e.g. channel 3 and dsNr 2 give
	 * "ch.3.ui.ds.1.front"; scrollEegTo sends time.set events here.
	 */
	protected String      uiPathEeg;
	protected String      uiPathMarkers;

	/**
	 * Taken from renInf in updateProperties; paintContent does nothing while it is false.
	 */
	private boolean isVisible;

	/**
	 * Set to 0 on attach and applied to the parent element when the display becomes visible.
	 */
	private int zIndex;

	/**
	 * Last positive size given to setPixelSize, reused by updateProperties to lay out again once
	 * the content is shown.
	 */
	private int pixelW;
	private int pixelH;

	private long dataAcqTimeMillis        = 0;   // time the front sends the data to be repainted
	private long dataLengthMillis         = 0;   // length of data in a recording in [ms]
	private long dataFirstSampleMillis    = 0;   // start time of the data to be repainted in [ms]
	private long dataLastSampleMillis     = 0;   // end   time of the data to be repainted in [ms]

	/**
	 * Set by updateProperties: the first sample comes from renInf and the last is the first plus
	 * the screen's time span.
	 */
	private long viewFirstSampleMillis    = 0;   // start time of the data shown in the view in [ms]
	private long viewLastSampleMillis     = 0;   // end   time of the data shown in the view in [ms]

	/**
	 * Processing progress from the marker meta data; compared with dataLengthMillis for the
	 * percentage and used to cut off the time line paint.
	 */
	private long progressMillis           = 0;

	/**
	 * Shared with TrendsPanel, so setViewScaleX and init calls here change how the trends are
	 * painted too.
	 */
	protected NeuroTrafo trafo = new NeuroTrafo();

	protected FlowPanel         controlsPanelTop;
	protected AbsolutePanel     controlsPanelBot;
	protected NeuroContentPanel cPanel;

	private NeuroButton          btnHide;

	private NeuroLabelPanel     panelScalesX;
	private TrendScalesX        scalesX;
	private TrendScalesXHandler scalesXHandler;

	/**
	 * One toggle per trend type, all updated from the same visibility object.
	 */
	private ArrayList<TrendToggle> toggles = new ArrayList<TrendToggle>();

	private NeuroLabelPanel panelProcessing;
	private NeuroButton     btnProcessing;

	/**
	 * Width of the trend area in mm, computed in setPixelSize and 0 until then; updateProperties
	 * divides the screen's time span by it.
	 */
	private double         viewWidthMM;
	private TimeLinePanel  timeLinePanel;
	private NeuroTimeScroller scroller;
	private NeuroText txtDate;
	private NeuroText txtTime;
	private DateTimeHandler txtDateTimeHandler;
	private NeuroButton  btnCopyDateTime;
	protected FollowHandler  followHandler;


	protected ScrollPanel trendsScroll;
	protected TrendsPanel trendsPanel;

	/**
	 * First non-empty error reported in meta or renInf; updateError never replaces it once set.
	 */
	private String error;
	/**
	 * Set from marker meta data; selects the "SR Processing Results" label and disables follow
	 * mode.
	 */
	private boolean markersCreatedFromSR;
	private boolean markersModified;

	protected Date date = new Date();

	public NeuroTrendDisplay(final int dsNr, final int tileIdx, final int updateIdx, final JSONObject mouseInteraction, final ITopOverlayPlane pgPlane, final ITopOverlayPlane dsPlane, final String wigUid)
	{
		super(wigUid, dsNr, tileIdx, updateIdx);

		getElement().getStyle().setPosition(Style.Position.ABSOLUTE);

		final String bodyBackgroundColor = StyleUtil.getBodyBackgroundColor();

		setStylePrimaryName("neuro-content-panel");
		getElement().getStyle().setBackgroundColor(bodyBackgroundColor);

		// Suppresses the browser context menu over the whole display and keeps the event from
		// reaching ancestors.
		addDomHandler(new ContextMenuHandler() {
			public void onContextMenu(ContextMenuEvent event)
			{
				event.preventDefault();
				event.stopPropagation();
			}}, ContextMenuEvent.getType());

		// Initialises the transform before TimeLinePanel below reads its canvas scale.
		trafo.init(true);

		uiPathEeg    = new StringBuilder("ch." ).append(EventComm.getChannel()).append(".ui.ds.").append(dsNr - 1).append(".front").toString();
		// Same path pattern with the fixed data source number 30000.
		uiPathMarkers = new StringBuilder("ch." ).append(EventComm.getChannel()).append(".ui.ds.").append(30000).append(".front").toString();

		cPanel = new NeuroContentPanel();
		cPanel.getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
		cPanel.setStylePrimaryName("neuro-content-panel");
		cPanel.getElement().getStyle().setBackgroundColor(bodyBackgroundColor);
		add(cPanel);

		controlsPanelTop = new FlowPanel();
		controlsPanelTop.setStylePrimaryName("neuro-controls-panel-top");
		cPanel.add(controlsPanelTop);

		controlsPanelBot = new AbsolutePanel();
		controlsPanelBot.setStylePrimaryName("neuro-controls-panel-bot");
		cPanel.add(controlsPanelBot);


		// Clicking sends setVisible with false to uiPath instead of hiding locally; the server's
		// next isVisible value decides what happens.
		btnHide = new NeuroButton("EEG");
		cPanel.add(btnHide);
		btnHide.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event)
			{
				hide();
			}
		});

		scalesX = new TrendScalesX();
		// X scale selections are handled by scalesXHandler, which is given this display's uiPath.
		scalesXHandler = new TrendScalesXHandler(uiPath, scalesX);
		scalesX.setListener(scalesXHandler);
		panelScalesX = new NeuroLabelPanel("X", scalesX);
		panelScalesX.setWidth("120px");
		controlsPanelTop.add(panelScalesX);

		// Each toggle is built with uiPath, the "setTrendVisible" name and its content key; the
		// order here is the order in the top panel.
		addToggle("seizures", "Seizures");
		addToggle("patterns", "Pattern" );
		addToggle("aeegs"   , "AEEG"    );
		addToggle("freqs"   , "Frequency");
		addToggle("bursts"  , "Burst"   );
		addToggle("bpms"    , "Heartrate");
		addToggle("sleeps"  , "Sleep St");

		btnProcessing = new NeuroButton("");
		panelProcessing = new NeuroLabelPanel("Processing", btnProcessing);
		panelProcessing.setWidth("200px");
		controlsPanelTop.add(panelProcessing);
		// Checks in the same priority as updateButtonProcessing: an error is shown in an alert and
		// blocks saving; otherwise a save is sent only while markers are modified, and a click in
		// any other state does nothing.
		btnProcessing.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event)
			{
				if (error != null)
				{
					Window.alert(error);
				}
				else if (markersModified)
				{
					save();
				}
			}
		});

		followHandler = new FollowHandler(uiPath);
		controlsPanelTop.add(followHandler.getWidget());

		timeLinePanel = new TimeLinePanel(trafo.getCanvasScale());
		cPanel.add(timeLinePanel);

		String tooltipDateTime =
				"Paste Date/Time in the format YYYY-MM-DD HH:MM:SS\n" +
				"Paste Date in the format YYYY-MM-DD\n" +
				"Paste Time in the format HH:MM:SS";

		txtDate = new NeuroText();
		txtDate.setTitle(new StringBuilder("Date\n").append(tooltipDateTime).toString());
		cPanel.add(txtDate);

		txtTime = new NeuroText();
		txtTime.setTitle(new StringBuilder("Time\n").append(tooltipDateTime).toString());
		cPanel.add(txtTime);

		btnCopyDateTime = new NeuroButton("Copy");
		btnCopyDateTime.setTitle("Copy Date/Time to clipboard");
		cPanel.add(btnCopyDateTime);

		// One handler serves both text boxes, so a change in either is interpreted together with
		// the other.
		txtDateTimeHandler = new DateTimeHandler(uiPath, txtDate, txtTime);
		txtDate.addChangeHandler(txtDateTimeHandler);
		txtTime.addChangeHandler(txtDateTimeHandler);
		btnCopyDateTime.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event)
			{
				txtDateTimeHandler.copyToClipboard();
			}
		});

		// The scroller shares the date/time handler, so scrolling and typed dates act on the same
		// state.
		scroller = new NeuroTimeScroller(uiPath, txtDateTimeHandler, false);
		controlsPanelBot.add(scroller);

		// Needs the scroller and both text boxes already built.
		followHandler.init(scroller, txtDate, txtTime);


		trendsScroll = new ScrollPanel();
		cPanel.add(trendsScroll);

		trendsPanel = new TrendsPanel(uiPath, trafo);
		trendsScroll.add(trendsPanel);
		// The handler registers itself on the trends canvas; no reference is kept.
		new TrendMouseHandler(trendsPanel.getCanvas());

		// Content stays hidden until updateProperties reports isVisible as true.
		cPanel.setVisible(false);

		addAttachHandler(new AttachEvent.Handler() {
			@Override
			public void onAttachOrDetach(AttachEvent event)
			{
				if (event.isAttached())
				{
					// keep the display behind others until it is shown
					zIndex = 0;
					// getParent() must be non-null on attach; z-index -1 places the parent behind
					// its siblings.
					getParent().getElement().getStyle().setZIndex(-1);
				}
			}
		});
	}

	private void addToggle(final String contentKey, final String lbl)
	{
		TrendToggle toggle = new TrendToggle(uiPath, "setTrendVisible", contentKey, lbl);
		toggles.add(toggle);
		NeuroLabelPanel nlp = new NeuroLabelPanel("", toggle);
		controlsPanelTop.add(nlp);
	}

	/**
	 * Each toggle reads its own state out of the shared visibility object.
	 */
	private void updateToggles(final JSONObject visibility)
	{
		for (int i = 0; i < toggles.size(); i++)
		{
			toggles.get(i).update(visibility);
		}
	}

	private NeuroDisplay getNeuroDisplay()
	{
		if (neuroDisplay == null)
		{
			neuroDisplay = NeuroDisplay.getInstance(uiPathEeg);
		}
		return neuroDisplay;
	}

	/**
	 * Asks the processing handler to store the markers; the result returns through later
	 * setContent or updateProperties calls.
	 */
	private void save()
	{
		IEvent e = EventManager.getInstance().createEvent("markers.store");
		e.setDestination(ProcessingHandlerPath);
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.sendAsync();
	}

	/**
	 * Reports the current width as the original, so no separate original size is kept.
	 */
	@Override
	public int getOriginalWidth()
	{
		return getWidth();
	}

	@Override
	public int getOriginalHeight()
	{
		return getHeight();
	}

	@Override
	public void setPixelSize(int w, int h)
	{
		// Non-positive sizes are ignored, which keeps pixelW and pixelH at the last usable size.
		if (w <= 0 || h <= 0)
		{
			return;
		}

		pixelW = w;
		pixelH = h;

		super.setPixelSize(w, h);

		int lx = 0;
		int ty = 0;

		int ix, iy;
		// Width of the left label column; the left margin is 5, so for w = 1000 the content width
		// cw is 1000 - 5 - 10 = 985.
		int BTN_LBL_W = 70;

		lx += 5;
		ty += 5;

		int cw = w - lx - 10;

		setWidgetPosition(cPanel, 0, 0);
		cPanel.setPixelSize(w, h);

		cPanel.setWidgetPosition(controlsPanelTop, BTN_LBL_W + 10, 0);
		controlsPanelTop.setWidth(new StringBuilder().append(cw).append("px").toString());

		// Offset heights are measured from the DOM and are 0 while cPanel is hidden, which is why
		// updateProperties lays out again after showing it.
		int cy = h - controlsPanelBot.getOffsetHeight();
		cPanel.setWidgetPosition(controlsPanelBot, BTN_LBL_W + 10, cy);
		// For cw = 985 the bottom bar is 985 - 70 - 5 - 20 = 890 px wide, starting at x = 80 like
		// the top bar.
		controlsPanelBot.setWidth(new StringBuilder().append(cw - BTN_LBL_W - 5 - 20).append("px").toString());

		int TIME_LINE_H = 26;
		int VER_SCROLL_W = 5;

		// Height left for the trends and the time line: with h = 600, a 40 px top bar and a 30 px
		// bottom bar, ch = 600 - (40 + 30 + 26 + 5) = 499, the trends scroll area gets 494 and the
		// time line sits at y = 539.
		int ch = h - (controlsPanelTop.getOffsetHeight() + controlsPanelBot.getOffsetHeight() + TIME_LINE_H + VER_SCROLL_W);

		int cx = lx;

		cy  = controlsPanelTop.getOffsetHeight();

		int trendsScrollY = cy;
		int trendsScrollW = cw;
		int trendsScrollH = ch - VER_SCROLL_W;

		cPanel.setWidgetPosition(timeLinePanel, cx + BTN_LBL_W, cy + ch);
		// For cw = 985 the time line is 985 - 140 - 25 = 820 px wide, the same width as
		// viewWidthPixels below.
		timeLinePanel.setPixelSize(trendsScrollW - 2 * BTN_LBL_W - 5 - 20, TIME_LINE_H);

		controlsPanelBot.setWidgetPosition(scroller, 0, 0);
		scroller.layout();

		int INSET   = 5;
		int DATE_H   = 12;

		ix = INSET;
		iy = cy + ch;

		// Both boxes are 80 - 10 = 70 px wide and 12 px high; the time box sits 14 px below the
		// date box, so the pair fills the 26 px time line row in the left column.
		txtDate.setPixelSize(BTN_LBL_W + 10 - 2 * INSET, DATE_H);
		cPanel.setWidgetPosition(txtDate, ix, iy);

		txtTime.setPixelSize(BTN_LBL_W + 10 - 2 * INSET, DATE_H);
		cPanel.setWidgetPosition(txtTime, ix, iy + TIME_LINE_H - DATE_H);

		// The copy button matches the date box's width and the scroller's height and sits in the
		// bottom bar row at the left margin.
		btnCopyDateTime.setPixelSize(txtDate.getOffsetWidth(), scroller.getOffsetHeight());
		cPanel.setWidgetPosition(btnCopyDateTime, lx, h - controlsPanelBot.getOffsetHeight());


		btnHide.setPixelSize(BTN_LBL_W + 10 - 2 * INSET, controlsPanelTop.getOffsetHeight() - 2 * INSET);
		cPanel.setWidgetPosition(btnHide, lx, ty);

		cPanel.setWidgetPosition(trendsScroll, cx, trendsScrollY);
		trendsScroll.setPixelSize(trendsScrollW, trendsScrollH);

		trendsPanel.setParentSize(trendsScrollW, trendsScrollH);

		// The time line width in pixels is scaled to canvas coordinates and then converted to mm
		// after trafo.init(false), giving viewWidthMM.
		int viewWidthPixels  = cw - 2 * BTN_LBL_W - 5 - 20;
		int viewWidthCoords  = (int) Math.round(viewWidthPixels  * trafo.getCanvasScale());

		trafo.init(false);
		viewWidthMM = trafo.pix2mmX(viewWidthCoords);

		// Both read getViewWidthMillis, which depends on the viewWidthMM just computed.
		updateScroller();
		updateDateTimeHandler();

		// Update selected scale according to width and currently selected scale-index...
		ResizeEvent.fire(scalesX, 0, 0);

		// Repaints only if the display is visible.
		paintContent();
	}

	/**
	 * A minor step equals the time line's major grid step and a major step equals one full view
	 * width.
	 */
	private void updateScroller()
	{
		long scrollStepMinor = timeLinePanel.getGridStepMajor(trafo);
		long scrollStepMajor = getViewWidthMillis();
		scroller.init(dataLastSampleMillis, getViewWidthMillis(), viewFirstSampleMillis, scrollStepMinor, scrollStepMajor);
	}

	private void updateDateTimeHandler()
	{
		txtDateTimeHandler.init(dataAcqTimeMillis, dataLastSampleMillis, getViewWidthMillis());
		txtDateTimeHandler.update(viewFirstSampleMillis);
	}

	/**
	 * Adding 0.5 before truncation rounds non-negative durations to the nearest millisecond, e.g.
	 * 59999.6 becomes 60000.
	 */
	private long getViewWidthMillis()
	{
		return (long) (trafo.mm2ms(viewWidthMM) + 0.5);
	}

	@Override
	public DelayedPainterContext getDelayedContext()
	{
		return ctxt;
	}

	@Override
	protected void setContent(final JSONObject renContent, final byte[] content)
	{
		// Each of the four fields must be present and numeric, or the chained isNumber call fails.
		dataAcqTimeMillis        = (long) renContent.get("dataAcqTimeMillis"       ).isNumber().doubleValue();
		dataLengthMillis         = (long) renContent.get("dataLengthMillis"        ).isNumber().doubleValue();
		dataFirstSampleMillis    = (long) renContent.get("dataFirstSampleMillis"   ).isNumber().doubleValue();
		dataLastSampleMillis     = (long) renContent.get("dataLastSampleMillis"    ).isNumber().doubleValue();

		// The binary content is decoded as a JSON object holding the markers and an optional
		// "meta" block.
		final JSONObject markers = JSONParser.parseStrict(new String(content)).isObject();

		if (markers.containsKey("meta"))
		{
			JSONObject meta = markers.get("meta").isObject();
			markersCreatedFromSR = meta.get("createdFromSR").isBoolean().booleanValue();
			markersModified      = meta.get("modified").isBoolean().booleanValue();
			// Follow mode is disabled here for results created from SR; this method does not
			// enable it again.
			if (markersCreatedFromSR)
			{
				followHandler.setEnabled(false);
			}
			progressMillis       = (long) meta.get("progress" ).isNumber().doubleValue();
			updateError(meta);
			updateButtonProcessing();
		}

		// Trends are replaced before the scroller and date/time handler pick up the new data
		// bounds, then everything is repainted.
		trendsPanel.setContent(markers);

		updateScroller();

		updateDateTimeHandler();

		paintContent();
	}

	@Override
	public void updateProperties(final JSONObject info, final String url)
	{
		// Updates without render info change nothing.
		final JSONValue renInfVal = info.get("renInf");
		if (renInfVal == null)
		{
			return;
		}
		final JSONObject renInf = renInfVal.isObject();
		long viewScaleMsPerScreen  = (long) renInf.get("viewScaleX"             ).isNumber().doubleValue();
		viewFirstSampleMillis      = (long) renInf.get("viewFirstSampleMillis"  ).isNumber().doubleValue();
		viewLastSampleMillis       = viewFirstSampleMillis + viewScaleMsPerScreen;
		// Converts the screen's time span into ms per mm for the transform, e.g. 60000 ms over 200
		// mm gives 300 ms/mm.
		double viewScaleMsPerMm    = viewScaleMsPerScreen / viewWidthMM;
		trafo.setViewScaleX(viewScaleMsPerMm);
		followHandler.updateWidget(renInf.get("follow").isBoolean().booleanValue());
		scalesX.setSelected(viewScaleMsPerScreen);
		isVisible = renInf.get("isVisible").isBoolean().booleanValue();
		if (!isVisible)
		{
			// Hidden displays are only pushed behind their siblings; cPanel stays visible once it
			// has been shown.
			getParent().getElement().getStyle().setZIndex(-1);
		}
		else
		{
			cPanel.setVisible(true);
			// Lays out again with the stored size now that cPanel is displayed, so offset heights
			// measured during layout are real.
			setPixelSize(pixelW, pixelH);
			getParent().getElement().getStyle().setZIndex(zIndex);
		}

		// "visibility" must be present; it drives both the trend rows and the toggle states.
		final JSONObject visibility = renInf.get("visibility").isObject();
		trendsPanel.updateVisibility(visibility);
		updateToggles(visibility);

		if (renInf.containsKey("selection"))
		{
			final JSONArray selectedTypes = renInf.get("selection").isArray();
			trendsPanel.updateSelectedTypes(selectedTypes);
		}

		if (renInf.containsKey("deleted"))
		{
			trendsPanel.updateDeleted(renInf.get("deleted").isObject());
		}

		// Marker modification state may arrive here as well as in setContent meta data.
		if (renInf.containsKey("modified"))
		{
			markersModified      = renInf.get("modified").isBoolean().booleanValue();
		}

		// The processing button depends on both the error and the modified state, so it is
		// refreshed after updateError.
		updateError(renInf);
		updateButtonProcessing();
		updateScroller();
		updateDateTimeHandler();
		paintContent();
	}

	@Override
	public void checkRemove()
	{
		// never remove this!?!
	}

	/**
	 * Accepts either marker meta data or render info; the "error" value must be a JSON string when
	 * present.
	 */
	private void updateError(final JSONObject json)
	{
		if (json.containsKey("error"))
		{
			final String error = json.get("error").isString().stringValue();
			if (error != null && error.length() > 0 && this.error == null)
			{
				// only the first reported error is kept and displayed
				this.error = error;
				trendsPanel.setError(error);
			}
		}
	}

	/**
	 * Priority is error, then unsaved changes, then processing status; both alert states use a
	 * dark red background with white text, and the other states clear those colours.
	 */
	private void updateButtonProcessing()
	{
		if (error != null && error.length() > 0)
		{
			btnProcessing.setHTML("ERROR");
			btnProcessing.getElement().getStyle().setBackgroundColor("#a00000");
			btnProcessing.getElement().getStyle().setColor("#ffffff");
			btnProcessing.setTitle(error);
		}
		else if (markersModified)
		{
			btnProcessing.setHTML("SAVE CHANGES");
			btnProcessing.getElement().getStyle().setBackgroundColor("#a00000");
			btnProcessing.getElement().getStyle().setColor("#ffffff");
		}
		else
		{
			btnProcessing.getElement().getStyle().clearBackgroundColor();
			btnProcessing.getElement().getStyle().clearColor();

			if (markersCreatedFromSR)
			{
				btnProcessing.setHTML("SR Processing Results");
			}
			else if (progressMillis < dataLengthMillis)
			{
				// The percentage is truncated to one decimal: 1234 of 10000 ms gives 12.34, then
				// 123 / 10.0 = 12.3. With progress 0 and length 0 the branch is skipped and
				// "Finished" is shown.
				double progressPercent = 100.0 * ((double) progressMillis / (double) dataLengthMillis);
				btnProcessing.setHTML(new StringBuilder().append("Processing ... ").append((int)(progressPercent * 10.0) / 10.0).append(" %").toString());
			}
			else
			{
				btnProcessing.setHTML("Finished");
			}
		}
	}

	protected void paintContent()
	{
		if (!isVisible)
		{
			return;
		}

		trendsPanel.paintContent(dataAcqTimeMillis, viewFirstSampleMillis, viewLastSampleMillis);

		// The time line is painted only up to the processing progress when that lies before the
		// view end.
		long lastSampleMillis = Math.min(viewLastSampleMillis, progressMillis);

		timeLinePanel.paint(trafo, dataAcqTimeMillis, viewFirstSampleMillis, lastSampleMillis, "#a0a0a0");
	}

	private void show()
	{
		setVisibleEvent(true);
	}

	private void hide()
	{
		setVisibleEvent(false);
	}

	/**
	 * The payload is the JSON string "true" or "false"; the display itself changes only when
	 * updateProperties reports the new isVisible.
	 */
	private void setVisibleEvent(final boolean isVisible)
	{
		IEvent e = EventManager.getInstance().createEvent("setVisible");
		e.setDestination(uiPath);
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.setPayload(new JSONString(new StringBuilder().append(isVisible).toString()));
		e.sendAsync();
	}

	/**
	 * Asks the EEG display to jump to the given time, sent as a decimal string.
	 */
	private void scrollEegTo(final long millis)
	{
		IEvent e = EventManager.getInstance().createEvent("time.set");
		e.setDestination(uiPathEeg);
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.setPayload(new JSONString(new StringBuilder().append(millis).toString()));
		e.sendAsync();
	}

	/**
	 * Interprets pointer gestures on the trends canvas: a short click without movement scrolls the
	 * EEG to the clicked time and hides this display; holding scrolls the EEG after 125 ms and
	 * hides this display after 250 ms, dragging then pans the EEG, and releasing shows this
	 * display again. A drag before the hold timers fire pans the trend view instead; wheel, pinch
	 * and vertical swipes scroll or rescale the trends.
	 */
	protected class TrendMouseHandler extends NeuroMouseHandlerExt
	{
		private NeuroKeyHandler keyHandler;

		public TrendMouseHandler(final Canvas canvas)
		{
			super(canvas);

			// Pressing Ctrl sets isCtrl and isFirstWheelEvent; releasing it clears isCtrl.
			keyHandler = new NeuroKeyHandler() {
				@Override
				public void onKeyDown(int keyCode)
				{
					if (!isCtrl)
					{
						isCtrl = true;
						isFirstWheelEvent = true;
					}
				}

				@Override
				public void onKeyUp(int keyCode)
				{
					isCtrl = false;
				}
			};

			// Marks that the EEG was already scrolled, so onDragStop does not scroll it a second
			// time.
			timerEegScroll = new Timer() {
				@Override
				public void run()
				{
					didTimerEegScrollFire = true;
					scrollEegTo(eegScrollMillis);
				}
			};

			// Marks a long hold, which makes horizontal swipes pan the EEG and releasing show this
			// display again.
			timerHide = new Timer() {
				@Override
				public void run()
				{
					didTimerHideFire = true;
					hide();
				}
			};
		}

		private boolean isCtrl;
		private boolean isFirstWheelEvent = true;
		private long wheelSampleMillis;
		private long wheelOffsetMillis;
		private long wheelViewWidthMillis;

		private boolean didDrag;

		/**
		 * Drag start state is captured only when a press begins with no buttons down, so extra
		 * fingers or buttons do not reset it.
		 */
		private boolean allButtonsReleased = true;

		private long dragStartTime;

		private long dragStartViewFirstSampleMillis;
		private long dragStartSampleMillis;
		private long dragStartOffsetMillis;
		private long dragStartViewWidthMillis;

		private int dragStartScrollPos;

		private int dragStartX;
		private int dragStartY;
		private int dragLastX;
		private int dragLastY;

		/**
		 * Time the EEG is scrolled to, computed at drag start.
		 */
		private long eegScrollMillis;
		private Timer timerEegScroll;
		private boolean didTimerEegScrollFire;
		private Timer timerHide;
		private boolean didTimerHideFire;

		@Override
		public boolean onDragStart(boolean isMouse)
		{
			dragStartX = getClientX(0);
			dragStartY = getClientY(0);
			dragLastX  = getClientX(0);
			dragLastY  = getClientY(0);

			if (allButtonsReleased)
			{
				// Centres the EEG view on the clicked time and clamps it to the recording, e.g. a
				// click at 100000 ms with a 10000 ms EEG view gives 95000.
				eegScrollMillis = getMouseMillis(getRelativeX(0));
				final NeuroDisplay eegDisplay = getNeuroDisplay();
				if (eegDisplay != null)
				{
					eegScrollMillis -= eegDisplay.getViewLengthMillis() / 2;
				}
				if (eegScrollMillis < 0)                   eegScrollMillis = 0;
				if (eegScrollMillis > dataLengthMillis) eegScrollMillis = dataLengthMillis;

				dragStartTime              = System.currentTimeMillis();

				dragStartViewFirstSampleMillis = viewFirstSampleMillis;
				// Zoom anchor for pinching: the sample under the view centre, its offset from the
				// view start and the view width at drag start.
				dragStartSampleMillis          = getMouseMillis(getRelativeCenterX());
				dragStartOffsetMillis          = dragStartSampleMillis - dragStartViewFirstSampleMillis;
				dragStartViewWidthMillis       = getViewWidthMillis();

				dragStartScrollPos         = trendsScroll.getVerticalScrollPosition();

				didDrag                = false;
				didTimerEegScrollFire  = false;
				didTimerHideFire = false;

				// Hold timers run only for a single button or touch; multi-touch gestures never
				// trigger them.
				if (getButtonDownCount() == 1)
				{
					timerEegScroll.schedule(125);
					timerHide.schedule(250);
				}
			}
			allButtonsReleased = false;
			return super.onDragStart(isMouse);
		}
		@Override
		public void onDragStop(final boolean isMouse)
		{
			super.onDragStop(isMouse);

			// While other buttons or touches remain down, pending timers are cancelled and the
			// drag start state is kept.
			if (getFutureButtonDownCount() != 0)
			{
				timerEegScroll.cancel();
				timerHide.cancel();
				return;
			}

			allButtonsReleased = true;

			long time = System.currentTimeMillis() - dragStartTime;
			// A release within 250 ms counts as a click: without movement it scrolls the EEG,
			// unless the timer already did, and hides this display.
			if (time < 250)
			{
				timerEegScroll.cancel();
				timerHide.cancel();
				if (!didDrag)
				{
					if (!didTimerEegScrollFire)
					{
						scrollEegTo(eegScrollMillis);
					}
					hide();
				}
			}
			else if (didTimerHideFire)
			{
				show();
			}
		}
		@Override
		public void onDrag(final boolean isMouse)
		{
			// Repeated events at the same position are ignored, and until the pointer leaves a 5
			// px box around the start point in x or y the press still counts as a click.
			if (dragLastX == getClientX(0) && dragLastY == getClientY(0)) return;

			dragLastX = getClientX(0);
			dragLastY = getClientY(0);

			if (!didDrag)
			{
				if (Math.abs(dragLastX - dragStartX) < 5 && Math.abs(dragLastY - dragStartY) < 5)
				{
					return;
				}
			}
			didDrag = true;

			// Once a drag starts, pending hold timers are cancelled so the press is no longer
			// treated as a click or hold.
			timerEegScroll.cancel();
			timerHide.cancel();

			super.onDrag(isMouse);
		}

		@Override
		public boolean onMove()
		{
			return true;
		}

		@Override
		public boolean onWheel()
		{
			// The left 75 px hold the vertical axis, the same offset getMouseMillis subtracts.
			if (getRelativeX(0) < 75)
			{
				return false; // don't wheel while mouse over vertical axis!
			}

			if (!isControlDown())
			{
				followHandler.disableFollow();
				// Plain wheel scrolls one step per event, two with Shift, and turns follow mode
				// off; a zero delta gives a step of 0.
				final int step = (int) Math.signum(getWheelDeltaY()) * (isShiftDown() ? 2 : 1);
				scroller.doStep(step);
			}
			else
			{
				// Ctrl+wheel changes the time scale around the sample at the view center
				if (isFirstWheelEvent)
				{
					// Captures the anchor for zooming: sample under the view centre, its offset
					// from the view start, and the current view width.
					wheelSampleMillis   = getMouseMillis(getRelativeCenterX());
					wheelOffsetMillis   = wheelSampleMillis - viewFirstSampleMillis;
					wheelViewWidthMillis   = getViewWidthMillis();
				}
				final long info[] = new long[] { wheelSampleMillis, wheelOffsetMillis, wheelViewWidthMillis };
				// The info array order (sample, offset, width) matches the one built in onPinchX;
				// a positive wheel delta moves the scale index up by one.
				scalesX.moveSelectedIndex(getWheelDeltaY() > 0 ? 1: -1, info);
			}
			return true;
		}

		@Override
		public void onSwipeStartX()
		{
			// Scroller updates and follow mode are paused during the swipe and restored in
			// onSwipeStopX.
			scroller.setUpdateEnabled(false);
			followHandler.disableFollow();
		}
		@Override
		public void onSwipeStopX()
		{
			followHandler.reEnableFollow();
			scroller.setUpdateEnabled(true);
		}
		@Override
		public void onSwipeX(final int deltaX, final int absX)
		{
			// Uses the total displacement absX applied to the view start captured at drag start,
			// not the step deltaX, so rounding errors do not accumulate; after a long hold the
			// same displacement pans the EEG instead.
			if (!didTimerHideFire)
			{
				final int dx = absX;
				long viewFirstSampleMillis = Math.round(dragStartViewFirstSampleMillis + getMouseDeltaMillis(-dx));
				scroller.moveTo(viewFirstSampleMillis);
			}
			else
			{
				final NeuroDisplay neuroDisplay = getNeuroDisplay();
				if (neuroDisplay == null)
				{
					return;
				}
				final int dx = absX;
				neuroDisplay.scrollByMouseDelta(eegScrollMillis, dx);
			}
		}
		@Override
		public void onSwipeStartY()
		{
		}
		@Override
		public void onSwipeStopY()
		{
		}
		@Override
		public void onSwipeY(final int deltaY, final int absY)
		{
			final int dy = absY;
			// Scrolls relative to the position saved at drag start using the total displacement.
			trendsScroll.setVerticalScrollPosition(dragStartScrollPos - dy);
		}
		private int pinchDeltaAccu;
		private int pinchDeltaStep = 20;
		@Override
		public void onPinchStartX()
		{
			followHandler.disableFollow();
			pinchDeltaAccu = 0;
		}
		@Override
		public void onPinchStopX()
		{
		}
		@Override
		public void onPinchX(final int deltaX, final int absX)
		{
			// Pinch distance accumulates and every 20 px moves the scale index by one: 45 px gives
			// 2 steps with 5 left, and -45 gives -2 with -5 left because Java's / and % truncate
			// toward zero.
			pinchDeltaAccu += deltaX;

			final int nSteps = pinchDeltaAccu / pinchDeltaStep;
			if (nSteps == 0) return;

			pinchDeltaAccu %= pinchDeltaStep;

			final long info[] = new long[] { dragStartSampleMillis, dragStartOffsetMillis, dragStartViewWidthMillis };
			// The index moves opposite to the pinch delta, anchored on the view state captured at
			// drag start.
			scalesX.moveSelectedIndex(-nSteps, info);
		}
		@Override
		public void onPinchStartY()
		{
		}
		@Override
		public void onPinchStopY()
		{
		}
		@Override
		public void onPinchY(final int deltaY, final int absY)
		{
		}
		protected long getMouseMillis(final int relativeX)
		{
			// Removes the 75 px axis, scales to canvas coordinates, converts to milliseconds
			// relative to the view start, then rounds by adding 0.5 before truncation.
			final int x = (int) Math.round((relativeX - 75) * trafo.getCanvasScale());
			return (long) (trafo.pix2ms(x) + viewFirstSampleMillis + 0.5);
		}
		protected double getMouseDeltaMillis(final int deltaX)
		{
			// Converts a pixel distance to a time distance without the axis offset or view start,
			// for relative movements.
			final int dx = (int) Math.round((deltaX) * trafo.getCanvasScale());
			return trafo.pix2ms(dx);
		}
	}
}
