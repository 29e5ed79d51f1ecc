package com.dalvelia.web.app.uploader.client.wizard.steps;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.EventListener;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.upload.IEnableable;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;

/**
 * Input field for typed code
 *
 */
public abstract class CodeField extends TextBox implements ICodeSource, EventListener {
	/**
	 * Upper case text of the field?
	 */
	protected boolean toUpperCase;
	/**
	 * Wizard panel the field is located
	 */
	protected WizardPanel wiz;
	/**
	 * Page to go back to from this page
	 */
	protected Widget back;
	/**
	 * Item to get enabled after checks
	 */
	protected IEnableable enableable;
	/**
	 * Constructor
	 * @param wiz Wizard panel the field is located
	 * @param back Page to go back to from this page
	 * @param toUpperCase Upper case text of the field?
	 */
	public CodeField(WizardPanel wiz, Widget back, boolean toUpperCase) {
		// Runs the style and upper-case setup first; only this constructor sinks paste events, so
		// a field built with the one-argument constructor never rechecks on paste.
		this(toUpperCase);
		this.wiz = wiz;
		this.back = back;

	    // keep track of onPaste events:
	    sinkEvents(Event.ONPASTE);
	}
	/**
	 * Constructor
	 * @param toUpperCase Upper case text of the field?
	 */
	public CodeField(boolean toUpperCase) {
		setStylePrimaryName("uploader-uidfield");
		this.toUpperCase = toUpperCase;
	}
	/**
	 * Setss item to get enabled after checks
	 * @param enableable Item to get enabled after checks
	 */
	public void setEnabableable(IEnableable enableable) {
		// The same check runs on value change, key up and blur, so the enabled state follows
		// typing, pasting and leaving the field; every call adds three more handlers.
		this.enableable = enableable;
		Enabler enabler = new Enabler(enableable);
		addValueChangeHandler(enabler);
		addKeyUpHandler(enabler);
		addBlurHandler(enabler);
	}
	/**
	 * @see ICodeSource#getCode
	 */
	public String getCode() {
		String text = getText();
		// Only the returned code is upper-cased; the visible text keeps the user's case, so check
		// receives the raw text from key up and blur.
		if (toUpperCase && text != null)
			text = text.toUpperCase();
		return text;
	}
	/**
	 * @see ICodeSource#setCode
	 */
	public void setCode(String code) {
		setText(code);
	}
	/**
	 * Implementors do the checks for code validity against given code or randomly created server callbacks
	 * @param text Text to be checked
	 * @return True if it (would be) a valid code
	 */
	protected abstract boolean check(String text);
	/**
	 * Starts check of modified text
	 * GWT does not fire a value change event for pasted text
	 */
	@Override
	public void onBrowserEvent(Event event) {
	  // The superclass handles the event first so normal TextBox behaviour, including its own
	  // handlers, is kept.
	  super.onBrowserEvent(event);
	  switch (event.getTypeInt()) {
	  case Event.ONPASTE:
		  // The pasted text is not in the field until the paste event has finished, so the value
		  // change is fired deferred to read the updated text.
		  Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
		      public void execute() {
					ValueChangeEvent.fire(CodeField.this, getText());
		      }
		  });
	    break;
	    default:
	    	break;
	  }
	}
	/**
	 * Enables or disables remembered item in order to restrict input
	 */
	protected class Enabler implements ValueChangeHandler<String>, KeyUpHandler, BlurHandler {
		/**
		 * Item to get enabled after checks
		 */
		protected IEnableable enableable;
		/**
		 * Constructor
		 * @param enableable Item to get enabled after checks
		 */
		public Enabler(IEnableable enableable) {
			this.enableable = enableable;
		}
		/**
		 * React if field value changed
		 * @param event Contains value to be checked
		 */
		@Override
		public void onValueChange(ValueChangeEvent<String> event) {
			// A null enableable makes all three handlers do nothing, so check is never called.
			if (enableable != null) {
				// check on given code
				enableable.setEnabled(check(event.getValue()));
			}
		}
		/**
		 * If key up was done by the user check code
		 * @param event Event with key
		 */
		@Override
		public void onKeyUp(KeyUpEvent event) {
			if (enableable != null) {
				// check on given code
				enableable.setEnabled(check(getText()));
			}
		}
		/**
		 * If user has left field check content
		 * @param event Event with content to be checked
		 */
		@Override
		public void onBlur(BlurEvent event) {
			if (enableable != null) {
				// check on given code
				enableable.setEnabled(check(getText()));
			}
		}
	}
}
