/*
 * Shows a customer's orders as a paged table fetched from the order command endpoint, with filter
 * toggles, page links and buy options below it. Every load goes through requestOrders, which sends
 * the stored usr and pwd as headers and hands the reply to OrderFiller. OrderFiller clears the
 * panel, rebuilds the table and controls from the JSON, and copies the filter flags the server
 * echoes back into onlyUnprinted and onlyUnused, so later clicks toggle from what the server
 * reported. The buy grid and payment text box are built once in the constructor and re-added after
 * each refresh, so typed payment text is kept across reloads.
 */
package com.dalvelia.web.app.uploader.client.customer.pages;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.app.uploader.client.customer.pages.tbOrders.Audience;
import com.dalvelia.web.app.uploader.client.customer.pages.tbOrders.Personalization;
import com.dalvelia.web.app.uploader.client.customer.pages.tbOrders.Sticker;

public class TbOrders extends AbsolutePanel {
  
  public static final String url = "/upl/cmd/order";
  protected String usr;
  protected String pwd;
  protected Grid payopt;
  protected TextBox payInfo;
  /**
   * These filter flags feed requestOrders(int); both start true and are overwritten by each
   * successful list response.
   */
  protected boolean onlyUnprinted = true;
  protected boolean onlyUnused = true;

  public TbOrders(String usr, String pwd) {
    setStylePrimaryName("pg-customer-cont-orders");
    this.usr = usr;
    this.pwd = pwd;
    
    final HTML info = new HTML("Loading orders ...");
    info.setWidth("100%");
    info.setHeight("50px");
    add(info, 0, 0);
    
    // Rows are package sizes 1, 12 and 24, and columns are the offers Basic, Silver and Gold, so
    // cell (1,2) reads "Buy 12 Gold" and its ClickBuy sends package 12 with offer Gold.
    payopt = new Grid(3, 3);
    for (int i=0; i<3; i++)
      for (int j=0; j<3; j++) {
        String pack = i == 0 ? "1" : (i == 1 ? "12" : "24");
        String offr = j == 0 ? "Basic" : (j == 1 ? "Silver" : "Gold");
        Label buyOrder = new Label("Buy "+pack+" "+offr);
        buyOrder.setStylePrimaryName("pg-customer-cont-orders-buy");
        buyOrder.addClickHandler(new ClickBuy(pack, offr));
        payopt.setWidget(i, j, buyOrder);
      }
    payInfo = new TextBox();
  }
  
  @Override
  protected void onLoad() {
    // Runs on every attach, so attaching the panel again reloads page 0 with the current filters.
    requestOrders(0);
  }

  public void requestOrders(int pg) {
    requestOrders(pg, onlyUnprinted, onlyUnused);
  }
  
  public void requestOrders(int pg, boolean unprinted, boolean unused) {
    // Example: page 2 with unprinted true and unused false gives
    // "?method=list&pg=2&onlyUnprinted=true&onlyUnused=false".
    final String filter = "&onlyUnprinted="+(unprinted ? "true" : "false")+"&onlyUnused="+(unused ? "true" : "false");
    final RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, url+"?method=list&pg="+pg+filter);
    builder.setHeader("usr", usr);
    builder.setHeader("pwd", pwd);
    try {
      builder.sendRequest(null, new OrderFiller());
    } catch (final RequestException rex) {
      // Only reached when the request can't be sent; the panel keeps its previous content.
      Window.alert("FAIL");
    }
  }
  
  protected class OrderFiller implements RequestCallback {
    @Override
    public void onResponseReceived(Request request, Response response) {
      // The panel is cleared before the status check, so a non-200 reply leaves it empty, without
      // even the loading text.
      clear();
      if (response.getStatusCode() != 200)
        return;
      
      final JSONObject resp = JSONParser.parseStrict(response.getText()).isObject();
      final JSONObject pages = resp.get("pages").isObject();
      final int avail = (int)pages.get("avail").isNumber().doubleValue();
      final int curr  = (int)pages.get("curr").isNumber().doubleValue();
      // Taking the flags from the reply keeps the filter label styles and the toggle handlers in
      // step with the filter the server applied.
      onlyUnprinted = pages.get("onlyUnprinted").isBoolean().booleanValue();
      onlyUnused    = pages.get("onlyUnused").isBoolean().booleanValue();
      
      final JSONArray orders = resp.get("orders").isArray();
      final Personalization pers = new Personalization(TbOrders.this, usr, pwd);
      // Only the first order is checked for an "audi" key; when the list is empty or it lacks the
      // key, no Audience column is built.
      final Audience audi = (orders.size() > 0 && orders.get(0).isObject().containsKey("audi")) ? new Audience(TbOrders.this, usr, pwd) : null;
      // The base is 9 columns; Print Date takes index 9 when unprinted orders aren't filtered out,
      // and Audience follows at 9 or 10. Example: onlyUnprinted false with an audience gives cols
      // 11 and aIdx 10.
      final int cols = 9 + (audi != null ? 1 : 0) + (onlyUnprinted ? 0 : 1);
      final int aIdx = 9 + (onlyUnprinted ? 0 : 1);
      final Grid list = new Grid(orders.size() + 1, cols);
      list.setText(0, 0, "Order");
      list.setText(0, 1, "Date");
      list.setText(0, 2, "Type");
      list.setText(0, 3, "Package");
      list.setText(0, 4, "Available");
      list.setText(0, 5, "Payment");
      list.setText(0, 6, "Payment Info");
      list.setText(0, 7, "Stickers");
      list.setText(0, 8, "Personal Info");
      if (!onlyUnprinted)
        list.setText(0, 9, "Print Date");
      if (audi != null)
        list.setText(0, aIdx, "Audience");
      for (int i=0; i<orders.size(); i++) {
        final JSONObject order = orders.get(i).isObject();
        final int row = i+1;
        list.setText(row, 0, order.get("id").isString().stringValue());
        list.setText(row, 1, order.get("date").isString().stringValue());
        list.setText(row, 2, order.get("offer").isString().stringValue());
        list.setText(row, 3, order.get("pack").isString().stringValue());
        list.setText(row, 4, order.get("avail").isNumber().doubleValue()+"");
        list.setText(row, 5, order.get("meth").isString().stringValue());
        list.setText(row, 6, order.get("info").isString().stringValue());
        list.setWidget(row, 7, Sticker.createLink(usr, pwd, order.get("id")));
        list.setWidget(row, 8, pers.create(order.get("pers"), order.get("persI"), order.get("id")));
        // Column 9 is the Print Date column only when onlyUnprinted is false; when it is true and
        // the Audience column exists, the audience widget written next replaces this cell.
        if (order.containsKey("print"))
          list.setText(row, 9, order.get("print").isString().stringValue());
        if (audi != null)
          list.setWidget(row, aIdx, audi.create(order.get("audi"), order.get("id")));
        // Data rows start at 1, so the first order gets the odd style; header row 0 is styled
        // separately below.
        list.getRowFormatter().setStyleName(row, (row%2) == 0 ? "pg-order-table-row-even" : "pg-order-table-row-odd");
      }
      list.setStylePrimaryName("pg-order-table");
      list.getRowFormatter().setStylePrimaryName(0, "pg-order-table-row-first");
      final HTMLTable.CellFormatter cF = list.getCellFormatter();
      // This pass covers the header row too, since r starts at 0.
      for (int r=0; r<list.getRowCount(); r++) {
        final int cells = list.getCellCount(r);
        for (int c=0; c<cells; c++)
          cF.setStylePrimaryName(r, c, "pg-order-table-cell");
      }
      add(list);
      final Grid commander = new Grid(1, 3);
      final Label unprinted = new Label("Unprinted");
      unprinted.setStylePrimaryName(onlyUnprinted ? "pg-order-filter-sel" : "pg-order-filter");
      // The toggle handlers capture the current page, so flipping a filter reloads the same page
      // index with just that flag changed.
      unprinted.addClickHandler(new ClickUnprinted(curr));
      commander.setWidget(0, 0, unprinted);
      final Label unused = new Label("Unused");
      unused.setStylePrimaryName(onlyUnused ? "pg-order-filter-sel" : "pg-order-filter");
      unused.addClickHandler(new ClickUnused(curr));
      commander.setWidget(0, 1, unused);
      // One cell per available page; labels are 1-based while curr and ClickPage use 0-based
      // indexes. Example: avail 3 and curr 1 show "1 2 3", with "2" styled as current and left
      // without a click handler.
      final Grid navigator = new Grid(1, avail);
      navigator.setStylePrimaryName("pg-order-navi");
      final HTMLTable.CellFormatter nF = navigator.getCellFormatter();
      for (int i=0; i<avail; i++) {
        final Label lbl = new Label((i+1)+"");
        navigator.setWidget(0, i, lbl);
        if (i == curr)
          nF.setStylePrimaryName(0, i, "pg-order-navi-cell-curr");
        else {
          nF.setStylePrimaryName(0, i, "pg-order-navi-cell");
          lbl.addClickHandler(new ClickPage(i));
        }
      }
      commander.setWidget(0, 2, navigator);
      add(commander);
      // clear() removed the buy grid and payment box, so they are added again after the table and
      // controls.
      add(payopt);
      add(payInfo);
    }
    
    @Override
    public void onError(Request request, Throwable exception) {
      // Transport errors only raise an alert; the panel is not cleared here.
      Window.alert("FAIL2");
    }
  }
  
  protected class ClickUnprinted implements ClickHandler {
    protected int pg;
    public ClickUnprinted(int pg) {
      this.pg = pg;
    }
    @Override
    public void onClick(ClickEvent event) {
      // Reads the flags at click time, which hold the values from the last successful list
      // response.
      requestOrders(pg, !onlyUnprinted, onlyUnused);
    }
  }

  protected class ClickUnused implements ClickHandler {
    protected int pg;
    public ClickUnused(int pg) {
      this.pg = pg;
    }
    @Override
    public void onClick(ClickEvent event) {
      requestOrders(pg, onlyUnprinted, !onlyUnused);
    }
  }
  
  protected class ClickPage implements ClickHandler {
    protected int page;
    public ClickPage(int page) {
      this.page = page;
    }
    public void onClick(ClickEvent event) {
      requestOrders(page);
    }
  }
  
  protected class ClickBuy implements ClickHandler {
    protected String pack;
    protected String offr;
    public ClickBuy(String pack, String offr) {
      this.pack = pack;
      this.offr = offr;
    }
    public void onClick(ClickEvent event) {
      // Offer and package come from the fixed constructor grid, so only the free payment text is
      // encoded. Example: "Buy 24 Basic" with info "a b" gives
      // "?method=buy&offer=Basic&package=24&info=a+b".
      final RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, url+"?method=buy&offer="+offr+"&package="+pack+"&info="+URL.encodeQueryString(payInfo.getText()));
      builder.setHeader("usr", usr);
      builder.setHeader("pwd", pwd);
      try {
        builder.sendRequest(null, new BuyHandler());
      } catch (final RequestException rex) {
        Window.alert("FAIL");
      }
    }
  }
  
  protected class BuyHandler implements RequestCallback {
    @Override
    public void onResponseReceived(Request request, Response response) {
      if (response.getStatusCode() != 200) {
        Window.alert("Failed");
        return;
      }
      // After a successful buy, the list reloads from page 0 with the current filters.
      requestOrders(0);
    }
    @Override
    public void onError(Request request, Throwable exception) {
      Window.alert("FAIL2");
    }
  }
  
}
