/*
 * Shows the customer's personalization attributes as a table loaded from the customer command
 * endpoint. onLoad calls requestSettings, which sends usr and pwd as headers with method=attrs,
 * and SettingsFiller clears the panel and builds a grid from the "pers" array of the reply.
 */
package com.dalvelia.web.app.uploader.client.customer.pages;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;

public class TbSettings extends AbsolutePanel {
  
  public static final String url = "/upl/cmd/customer";
  protected String usr;
  protected String pwd;

  public TbSettings(String usr, String pwd) {
    setStylePrimaryName("pg-customer-cont-orders");
    this.usr = usr;
    this.pwd = pwd;
    
    final HTML info = new HTML("Loading settings ...");
    info.setWidth("100%");
    info.setHeight("50px");
    add(info, 0, 0);
  }
  
  @Override
  protected void onLoad() {
    requestSettings();
  }

  protected void requestSettings() {
    final RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, url+"?method=attrs");
    builder.setHeader("usr", usr);
    builder.setHeader("pwd", pwd);
    try {
      builder.sendRequest(null, new SettingsFiller());
    } catch (final RequestException rex) {
      Window.alert("FAIL");
    }
  }
 
  protected class SettingsFiller implements RequestCallback {
    @Override
    public void onResponseReceived(Request request, Response response) {
      // The panel is cleared before the status check, so a non-200 reply leaves it empty, without
      // the loading text.
      clear();
      if (response.getStatusCode() != 200)
        return;
      
      final int cols = 3;
      final JSONObject attrs = JSONParser.parseStrict(response.getText()).isObject();
      final JSONArray pers = attrs.get("pers").isArray();
      // Two fixed rows come before the attributes, the header at row 0 and a "None" row at 1, so
      // attribute i lands in row i+2; three attributes give a five-row grid.
      final Grid list = new Grid(pers.size()+2, cols);
      list.setText(0, 0, "Active");
      list.setText(0, 1, "Name");
      list.setText(0, 2, "Appearance");
      // The Active column is left blank in every row.
      list.setText(1, 0, "");
      list.setText(1, 1, "None");
      list.setText(1, 2, "");
      for (int i=0; i<pers.size(); i++) {
        final JSONObject attr = pers.get(i).isObject();
        final String name = attr.get("name").isString().stringValue();
        // The "img" value is used as the image URL and the image is shown at 100 by 50 pixels.
        final Image img = new Image(attr.get("img").isString().stringValue());
        img.setSize("100px", "50px");
        list.setText(i+2, 0, "");
        list.setText(i+2, 1, name);
        list.setWidget(i+2, 2, img);
      }
      add(list);
    }
    @Override
    public void onError(Request request, Throwable exception) {
      // Transport errors only raise an alert, and the loading text stays in place.
      Window.alert("FAIL2");
    }
  }
}
