/*
 * Shows a live therapy stream as an absolute panel of titled sub-panels for pressure distribution,
 * ground reaction force and patient status, plus a 3D avatar unless the browser is mobile. The
 * constructor builds the sub-panels and registers each in panelList. setPixelSize places them in a
 * two-row grid and then repaints. paintContent stores the latest plate data and time, updates the
 * buffer/offset label, and forwards the data to every registered panel. activate sends an event
 * that puts therapy time into automatic playback at speed 1.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.dom.client.Style;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.dalvelia.web.app.host.client.gui.StyleUtil;
import com.dalvelia.web.app.host.client.gui.display.NeuroTherapyDisplay;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroText;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class NeuroTherapyLivePanel extends NeuroTherapyMainPanel {

  /**
   * Gap in pixels between neighbouring decorators, also subtracted once for the top edge and once
   * for the bottom edge.
   */
  private static final int Space = 2;
  /**
   * Number of past cycles handed to TherapyManager each time the panel is activated.
   */
  private static final int PastCycleCount = 8;
  private String uiPath;

  private DecoratorPanel dispPressurePlate;
  private DecoratorPanel dispGRF;
  private DecoratorPanel dispStats;
  private DecoratorPanel dispAvatar;

  private Panel additionalControls;
  private Label labBuffer;

  protected PressurePlateDataClient plateData;
  /**
   * Placeholder until the first paintContent call, which overwrites it.
   */
  private double currentDataTimeMillis = -10000;
  private double currentOffsetMillis = 0;
  /**
   * Receives every paintContent and repaint call, in insertion order: the avatar first when
   * present, then force, status and pressure.
   */
  private List<INeuroTherapyPanel> panelList = new ArrayList<INeuroTherapyPanel>();

  public NeuroTherapyLivePanel(String uiPath) {
    this.uiPath = uiPath;
    final String bodyBackgroundColor = StyleUtil.getBodyBackgroundColor();
    getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
    getElement().getStyle().setBackgroundColor(bodyBackgroundColor);

    labBuffer = new Label();

    additionalControls = new FlowPanel();
    additionalControls.add(labBuffer);

    GroundReactionForcePanel panelGRF = new GroundReactionForcePanel();
    PatientInformationPanel panelStats = new PatientInformationPanel();
    PressurePlateGaitogramCombiPanel panelPressure = new PressurePlateGaitogramCombiPanel();
    panelGRF.setShowLiveDataOnly(true);

    dispGRF = new DecoratorPanel("Ground Reaction Force", panelGRF);
    dispPressurePlate = new DecoratorPanel("Pressure Distribution", panelPressure);
    dispStats = new DecoratorPanel("Patient Status Information", panelStats);

    // On mobile browsers the avatar is neither built nor added, so dispAvatar stays null;
    // setPixelSize makes the same check before it touches dispAvatar.
    if (!this.isMobileBrowser()) {
      AvatarPanel panelAvatar = new AvatarPanel();
      dispAvatar = new DecoratorPanel("3D Representation", panelAvatar);
      panelList.add(panelAvatar);
      this.add(dispAvatar);
    }

    panelList.add(panelGRF);
    panelList.add(panelStats);
    panelList.add(panelPressure);

    final String tooltipDateTime = "Paste Date/Time in the format YYYY-MM-DD HH:MM:SS\n"
        +
        "Paste Date in the format YYYY-MM-DD\n"
        +
        "Paste Time in the format HH:MM:SS";
    NeuroText txtDate = new NeuroText();
    txtDate.setTitle("Date\n" + tooltipDateTime);

    NeuroText txtTime = new NeuroText();
    txtTime.setTitle("Time\n" + tooltipDateTime);

    this.add(dispPressurePlate);
    this.add(dispGRF);
    this.add(dispStats);
  }

  @Override
  public void setPixelSize(int w, int h) {
    // Non-positive sizes leave the current layout and size unchanged.
    if (w <= 0 || h <= 0) {
      return;
    }
    
    super.setPixelSize(w, h);

    // Example: w=1000, h=600 gives availableHeight 596 and availableWidth 1000, the numbers used
    // in the examples below.
    int availableHeight = h;
    availableHeight -= Space; // Top
    availableHeight -= Space; // Bottom
    availableHeight -= 0; // Avatar
    availableHeight -= 0; // Buttons
    availableHeight = Math.max(0, availableHeight);
    int availableWidth = w;
    availableWidth = Math.max(0, availableWidth);

    {
      int ppX = 0;
      int ppY = 0;
      // The pressure plate sits at the top-left with 40% of the width and half the height:
      // ppW=(int)(1000/2.5-1)=399 and ppH=(int)(596/2.0-1)=297.
      int ppW = (int) (availableWidth / 2.5 - 1);
      int ppH = (int) (availableHeight / 2.0 - 1);
      dispPressurePlate.setPixelSize(ppW, ppH);
      this.setWidgetPosition(dispPressurePlate, ppX, ppY);

      {
        int avatarX = ppX;
        int avatarY = ppY + ppH + Space;
        int avatarW = (int) (availableWidth / 5.0 - 1);
        // The avatar sits below the plate with a fifth of the width: avatarY=299, avatarW=199,
        // avatarH=596-297-1=298.
        int avatarH = availableHeight - ppH - 1;
        if (this.isMobileBrowser()) {
          // A width of -2 cancels the Space added below, so grfX becomes 0 and grfW becomes the
          // full width, and the force panel spans the whole bottom row.
          avatarW = -1 - 1;
          avatarH = -1 - 1;
        } else {
          dispAvatar.setPixelSize(avatarW, avatarH);
          this.setWidgetPosition(dispAvatar, avatarX, avatarY);
        }

        // Status fills the rest of the top row: statX=401 and statW=1000-399-2=599.
        int statX = ppX + ppW + Space;
        int statY = ppY;
        int statW = availableWidth - ppW - Space;
        int statH = (int) (availableHeight / 2.0 - 1);
        dispStats.setPixelSize(statW, statH);
        this.setWidgetPosition(dispStats, statX, statY);

        // The force panel takes the bottom row right of the avatar: grfX=201, grfY=299, grfW=799
        // and grfH=298.
        int grfX = avatarX + avatarW + Space;
        int grfY = statY + statH + Space;
        int grfW = availableWidth - avatarW - Space;
        int grfH = availableHeight - statH - 1;
        dispGRF.setPixelSize(grfW, grfH);
        this.setWidgetPosition(dispGRF, grfX, grfY);
      }

    }

    // Execute a repaint right away
    this.repaint();
  }

  @Override
  public Panel getControlsPanel() {
    return additionalControls;
  }

  @Override
  public void updateMetadata(NeuroTherapyDisplay.Metadata meta) {
    super.updateMetadata(meta);
  }

  @Override
  public void activate() {
    // Default settings for a livestream
    TherapyManager.INSTANCE.setShowPastCycles(PastCycleCount);

    // The payload tells the element at uiPath to set therapy time to -1 with auto true and speed
    // 1.0.
    final JSONObject payload = new JSONObject();
    payload.put("time", new JSONNumber(-1.0));
    payload.put("auto", JSONBoolean.getInstance(true));
    payload.put("speed", new JSONNumber(1.0));
    
    final IEvent e = EventManager.getInstance().createEvent("time.set.therapy");
    e.setDestination(uiPath);
    e.setDiscardInfo(EventDiscardInfo.Single);
    e.setPayload(payload);
    e.sendAsync();
  }

  /**
   * Returns -Double.MAX_VALUE, not the value passed to setOffsetMillis; that stored offset only
   * appears in the label text.
   */
  @Override
  public double getOffsetMillis() {
    return -Double.MAX_VALUE;
  }

  @Override
  public void setOffsetMillis(double offsetMillis) {
    currentOffsetMillis = offsetMillis;
  }

  @Override
  public void paintContent(PressurePlateDataClient plateData, double dataTimeMillis) {
    this.plateData = plateData;
    this.currentDataTimeMillis = dataTimeMillis;

    final StringBuilder sb = new StringBuilder();
    sb.append("Buffer: ");
    {
      // Buffer is how far the newest sample lies ahead of the shown time, clamped at zero.
      double lastSampleMillis = this.plateData.getLastSampleMillis();
      formatMillis(sb, Math.max(0, lastSampleMillis - dataTimeMillis));
    }
    sb.append(", Offset: ");
    formatMillis(sb, currentOffsetMillis);
    labBuffer.setText(sb.toString());

    // Each panel's exception is logged and the loop continues, so one failing panel does not stop
    // the rest from painting.
    for (INeuroTherapyPanel p : panelList) {
      try {
        p.paintContent(this.plateData, currentDataTimeMillis);
      } catch (Exception e) {
        log(Level.WARNING, e.getMessage());
      }
    }
  }

  /**
   * Appends a sign character ('-' or a space), whole seconds right-aligned to three places, a dot,
   * milliseconds zero-padded to three digits, and " s", dropping fractions of a millisecond. For
   * 1234.7 the result is "   1.234 s", and for -45 it is "-  0.045 s".
   */
  private static StringBuilder formatMillis(StringBuilder sb, double millis) {
    final boolean neg = millis < 0;
    millis = Math.abs(millis);
    final int m = (int) Math.floor(millis);
    final int s = (int) Math.floor(m / 1000.0);
    if (neg) {
      sb.append('-');
    } else {
      sb.append(' ');
    }
    if (s < 10) {
      sb.append("  ");
    } else if (s < 100) {
      sb.append(' ');
    }
    sb.append(s).append('.');
    final int mR = Math.abs(m) - s * 1000;
    if (mR < 10) {
      sb.append("00");
    } else if (mR < 100) {
      sb.append('0');
    }
    sb.append(mR).append(" s");
    return sb;
  }

  /**
   * JSNI check that matches the user agent against common mobile platforms. It runs in the
   * constructor and again on every setPixelSize call.
   */
  public final native boolean isMobileBrowser() /*-{
      return (
          navigator.userAgent.match(/Android/i)
          || navigator.userAgent.match(/BlackBerry/i)
          || navigator.userAgent.match(/iPhone|iPad|iPod/i)
          || navigator.userAgent.match(/Opera Mini/i)
          || navigator.userAgent.match(/IEMobile/i)
      );
  }-*/;

  @Override
  public void repaint() {
    // Does nothing until paintContent has supplied plate data at least once.
    if (plateData == null) {
      return;
    }
    for (INeuroTherapyPanel p : panelList) {
      try {
        p.repaint();
      } catch (Exception e) {
        log(Level.WARNING, e.getMessage());
      }
    }
  }

  /**
   * Prefixes the message with this class's simple name before writing it to the console log.
   */
  private void log(Level lvl, String message) {
    ConsoleLog.log(lvl, this.getClass().getSimpleName() + " - " + message);
  }

}
