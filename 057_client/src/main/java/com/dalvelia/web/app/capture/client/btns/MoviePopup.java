/*
 * Auto-hiding popup that lets the user name a movie and pick its speed and quality, then sends
 * those choices as a JSON movie event through EventComm. initialize must be called before show,
 * because it builds every widget. When it is given an existing movie, it preselects list entries
 * from that movie's frame count, frame rate and width. OK maps quality to width, height and fps,
 * maps speed to a frame count, adds the movie index only for an existing movie, and hides the
 * popup; Cancel only hides it.
 */
package com.dalvelia.web.app.capture.client.btns;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.capture.client.Capture;
import com.dalvelia.web.app.capture.client.EventComm;
import com.dalvelia.web.app.capture.client.movies.Movie;

public class MoviePopup extends PopupPanel {
	public MoviePopup() {
		// autoHide is true, so a click outside closes the popup; modal is false, so other widgets
		// still receive events.
		super(true,false);
	}
	/**
	 * nextMov only feeds the default name and is ignored when currMovie is given.
	 */
	public void initialize(int posLeft, int posTop, double width, int nextMov, final Movie currMovie) {
	
	    final TextBox txtLabel = new TextBox();
	    // For a new movie with nextMov 3, the text is the localized movie word followed by " 3".
	    txtLabel.setText((currMovie!=null)?currMovie.getName():(Capture.Msg.Movie()+" "+nextMov));
	
	    HorizontalPanel speedPanel = new HorizontalPanel();
	    speedPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
	    Label lblSpeed = new Label(Capture.Msg.MovieSpeed()+":");
        final ListBox lbSpeed=new ListBox();
        lbSpeed.setWidth("120px");
        lbSpeed.insertItem(Capture.Msg.MovieSpeedSlow(),0);
        lbSpeed.insertItem(Capture.Msg.MovieSpeedRegular(),1);
        lbSpeed.insertItem(Capture.Msg.MovieSpeedFast(),2);
        lbSpeed.setVisibleItemCount(1);
        int selectedItemSpeed=1;
        if ( currMovie != null ) {
            // Duration in whole seconds by integer division: 75 frames at 25 fps gives 3 and
            // selects Regular, 125 at 25 gives 5 and selects Slow, and 30 at 30 gives 1 and
            // selects Fast. Any other quotient also selects Regular.
            switch ( currMovie.getNrOfFrames()/currMovie.getFps() ) {
                case 5:
                    selectedItemSpeed=0;
                    break;
                case 1:
                    selectedItemSpeed=2;
                    break;
                default:
                    selectedItemSpeed=1;
            }
        }
        lbSpeed.setSelectedIndex(selectedItemSpeed);
        speedPanel.add(lblSpeed);
        speedPanel.add(lbSpeed);
	
        HorizontalPanel qualityPanel = new HorizontalPanel();
        qualityPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        Label lblQuality = new Label(Capture.Msg.MovieQuality()+":");
        final ListBox lbQuality=new ListBox();
        lbQuality.setWidth("120px");
        lbQuality.insertItem(Capture.Msg.MovieQualityYoutube(),0);
        lbQuality.insertItem(Capture.Msg.MovieQualityDVD(),1);
        lbQuality.insertItem(Capture.Msg.MovieQualityHD(),2);
        lbQuality.setVisibleItemCount(1);
        int selectedItemQuality=0;
        if ( currMovie != null ) {
            // Only the width is compared: 720 selects DVD, 1920 selects HD, and anything else,
            // including 320, selects YouTube.
            switch ( currMovie.getHori() ) {
                case 720:
                    selectedItemQuality=1;
                    break;
                case 1920:
                    selectedItemQuality=2;
                    break;
                default:
                    selectedItemQuality=0;
            }
        }
        lbQuality.setSelectedIndex(selectedItemQuality);
        qualityPanel.add(lblQuality);
        qualityPanel.add(lbQuality);

        ClickHandler hanCancel = new ClickHandler() {
          public void onClick(ClickEvent sender) {
              hide();
          }
        };
        Button btnCancel = new Button(Capture.Msg.Cancel(),hanCancel);
        ClickHandler hanOk = new ClickHandler() {
          public void onClick(ClickEvent sender) {
              int width,height,fps;
              // These widths are the values the preselection above reads back, so reopening an
              // edited movie shows the same quality.
              switch (lbQuality.getSelectedIndex()) {
                case 1: // DVD
                    width=720;
                    height=480;
                    fps=25;
                    break;
                case 2: // HD
                    width=1920;
                    height=1080;
                    fps=30;
                    break;
                default: // YouTube
                    width=320;
                    height=240;
                    fps=25;
                    break;
              }
              int nrOfFrames;
              // Example: HD with Slow gives 30*5 = 150 frames, which reads back as 150/30 = 5 and
              // reselects Slow.
              switch (lbSpeed.getSelectedIndex()) {
                case 0: // 5 sec
                  nrOfFrames=fps*5;
                  break;
                case 2: // 1 sec
                  nrOfFrames=fps;
                  break;
                default: // 3 sec
                  nrOfFrames=fps*3;
                  break;
              }
              JSONObject obj=new JSONObject();
              obj.put("name",new JSONString(txtLabel.getText()));
              // hDim carries the width and vDim the height.
              obj.put("vDim",new JSONNumber(height));
              obj.put("hDim",new JSONNumber(width));
              obj.put("nrOfFrames",new JSONNumber(nrOfFrames));
              obj.put("fps",new JSONNumber(fps));
              // Only an edit of an existing movie carries mov; the event for a new movie has none.
              if ( currMovie != null ) {
                  obj.put("mov",new JSONNumber(currMovie.getIdx()));
              }
              EventComm.sendNewMovieEvent(obj);
              MoviePopup.this.hide();
          }
        };
        Button btnOk = new Button("OK",hanOk);
	
        VerticalPanel verti= new VerticalPanel();
        verti.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        HorizontalPanel buttonsPanel = new HorizontalPanel();
        buttonsPanel.add(btnOk);
        buttonsPanel.add(btnCancel);
        verti.add(txtLabel);
        verti.add(speedPanel);
        verti.add(qualityPanel);
        verti.add(buttonsPanel);
        // The popup is only positioned here; the caller still has to call show.
        setWidget(verti);
       setPopupPosition(posLeft,posTop);
	}
}
