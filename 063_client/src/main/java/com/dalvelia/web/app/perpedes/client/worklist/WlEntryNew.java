/*
 * Shows an add-entry button and swaps it for an inline WlEdit form on request. Cancel removes the
 * form. Commit sends the form's fields as JSON through TriggerWorklistAdd. A "success" status
 * closes the form and asks for a worklist refresh, while other statuses and network errors go to
 * ErrorHandling.
 */
package com.dalvelia.web.app.perpedes.client.worklist;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.error.ErrorHandling;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerWorklistAdd;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerWorklistRefresh;
import com.dalvelia.web.lib.portal.client.ui.Entry;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;

public class WlEntryNew extends Entry<WlEdit> 
{
protected FlexButton button;

public WlEntryNew()
{
  super();
  
  button = new FlexButton(FlexButton.Type.Commit, true, PerpedesApp.Msg.AddWorklistEntry(), this);
  button.setStylePrimaryName("wl-btn-nw");
  cont.add(button);
}

@Override
public String getKey()
{
  return "NEW";
}

protected void showEdit()
{
  // A non-null edit means a form is already open, so a second call is ignored instead of adding
  // another WlEdit and losing the first one.
  if (edit != null)
    return;

  // Hides the button container while the form is shown; hideEdit restores the "entry-cont" style.
  cont.setStylePrimaryName("entry-cont-hidden");
  edit = new WlEdit(new CancelHandler(), new CommitHandler());
  add((Widget) edit);
  
  edit.getElement().scrollIntoView();
}

protected void hideEdit()
{
  if (edit == null)
    return;

  cont.setStylePrimaryName("entry-cont");
  remove((Widget) edit);
  edit.cleanUp();
  
  // Clearing the reference lets showEdit open a fresh form later and makes further hideEdit calls
  // return early.
  edit = null;
}

protected class CancelHandler implements ClickHandler
{
@Override
public void onClick(ClickEvent event)
{
  hideEdit();
}
}

protected class CommitHandler implements ClickHandler
{
@Override
public void onClick(ClickEvent event)
{
  JSONObject dcm = new JSONObject();
  edit.fillDcm(dcm);
  
  TriggerWorklistAdd trigger = new TriggerWorklistAdd();
  trigger.addHandler(new CreateWlEntryHandler());
  trigger.triggerSubmit(dcm.toString());
  
  return;
}
}

protected class CreateWlEntryHandler implements IResponseHandler
{
@Override
public void handleResponse(JSONObject resp)
{
  String status = resp.get("s").isString().stringValue();
  // Only the exact status "success" counts; any other value, such as "failed", passes the whole
  // response to ErrorHandling.
  if ("success".equals(status))
  {
    hideEdit();
    // The refresh is requested only after the form is removed, so the reloaded worklist no longer
    // sits beside an open editor.
    TriggerWorklistRefresh.getInstance().triggerRequest();
  }
  else
    ErrorHandling.getInstance().handleFailed("Worklist new", resp);
}

@Override
public void handleError(int statusCode, String statusText, RequestInfo ri)
{
  ErrorHandling.getInstance().handleNetworkError("Worklist new", statusCode, statusText, ri);
}
}
}
