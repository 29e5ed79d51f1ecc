package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Modal dialog listing drugs with their dosages. An editable list lets the user change dosages
 * and remove drugs; Apply stores the list and sends it as "[event].modified" to the processing
 * handler, Cancel drops the changes.
 */
public class DrugsEditor
{
  private static final String ProcessingHandlerPath = "neuro.processing";
  private static final int W = 400;
  private Drugs drugs;
  private String event;
  /** Clones of the drugs being edited, in table row order. */
  private List<Drug> edited = new ArrayList<Drug>();
  private List<TextBox> dosages = new ArrayList<TextBox>();
  private HTML title = new HTML();
  private FlexTable table = new FlexTable();
  private Button btnCancel = new Button("Cancel");
  private Button btnApply = new Button("Apply");
  /**
   * Not auto-hiding and modal, so the dialog closes only through its buttons.
   */
  private DialogBox dlg = new DialogBox(false, true);

  public DrugsEditor()
  {
    FlowPanel panel = new FlowPanel();
    dlg.add(panel);
    panel.setWidth(W + "px");
    panel.getElement().getStyle().setMargin(10, Style.Unit.PX);
    dlg.getElement().getStyle().setBackgroundColor("#ffffff");
    dlg.getElement().getStyle().setBorderStyle(Style.BorderStyle.SOLID);
    dlg.getElement().getStyle().setBorderWidth(4, Style.Unit.PX);
    dlg.getElement().getStyle().setZIndex(Integer.MAX_VALUE);

    panel.add(title);
    panel.add(new HTML("<br/>"));
    table.setWidth(W + "px");
    panel.add(table);
    panel.add(new HTML("<br/>"));

    HorizontalPanel panelBtns = new HorizontalPanel();
    panel.add(panelBtns);
    panelBtns.setWidth(W + "px");
    panelBtns.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

    btnCancel.addStyleName("gwt-Button");
    btnCancel.addClickHandler(new ClickHandler()
    {
      public void onClick(ClickEvent e)
      {
        dlg.hide();
      }
    });
    panelBtns.add(btnCancel);

    btnApply.addStyleName("gwt-Button");
    btnApply.addClickHandler(new ClickHandler()
    {
      public void onClick(ClickEvent e)
      {
        apply();
        dlg.hide();
      }
    });
    panelBtns.add(btnApply);
  }

  /**
   * Shows the drugs; a list that is not editable is shown read-only with a Close button.
   */
  public void show(Drugs drugs, String event)
  {
    this.drugs = drugs;
    this.event = event;
    title.setHTML("<b>" + drugs.getTitle() + "</b>");
    edited.clear();
    for (Drug drug : drugs.getDrugs())
      edited.add(drug.createClone());
    fillTable();
    btnApply.setVisible(drugs.isEditable());
    btnCancel.setText(drugs.isEditable() ? "Cancel" : "Close");
    dlg.center();
  }

  private void fillTable()
  {
    table.removeAllRows();
    dosages.clear();
    if (edited.isEmpty())
      table.setWidget(0, 0, new Label("None"));
    for (int row = 0; row < edited.size(); row++)
    {
      final Drug drug = edited.get(row);
      table.setWidget(row, 0, new Label(drug.getName()));
      TextBox dosage = new TextBox();
      dosages.add(dosage);
      if (drug.hasDosage())
      {
        dosage.setText("" + drug.getDosage());
        dosage.setWidth("60px");
        dosage.setEnabled(drugs.isEditable());
        table.setWidget(row, 1, dosage);
        table.setWidget(row, 2, new Label(drug.getUnitMeaning()));
      }
      if (drugs.isEditable())
      {
        Button btnRemove = new Button("Remove");
        btnRemove.addClickHandler(new ClickHandler()
        {
          public void onClick(ClickEvent e)
          {
            storeDosages();
            edited.remove(drug);
            fillTable();
          }
        });
        table.setWidget(row, 3, btnRemove);
      }
    }
  }

  /**
   * Takes the typed dosages into the edited drugs; a text that is no number keeps the former
   * dosage.
   */
  private void storeDosages()
  {
    for (int i = 0; i < edited.size(); i++)
    {
      Drug drug = edited.get(i);
      if (!drug.hasDosage())
        continue;
      try
      {
        drug.setDosage(Double.parseDouble(dosages.get(i).getText().trim()));
      }
      catch (NumberFormatException e)
      {
      }
    }
  }

  private void apply()
  {
    storeDosages();
    drugs.getDrugs().clear();
    drugs.getDrugs().addAll(edited);

    IEvent e = EventManager.getInstance().createEvent(event + ".modified");
    e.setDestination(ProcessingHandlerPath);
    e.setDiscardInfo(EventDiscardInfo.Single);
    e.setPayload(drugs.toJson());
    e.sendAsync();
  }
}
