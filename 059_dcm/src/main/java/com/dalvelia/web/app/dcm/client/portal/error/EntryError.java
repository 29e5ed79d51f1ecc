/*
 * Shows a failed entry as two styled labels, the error type above its reason, added to the
 * inherited container; every instance returns the same constant key, "ERROR".
 */
package com.dalvelia.web.app.dcm.client.portal.error;

import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.lib.portal.client.ui.Entry;

public class EntryError<T> extends Entry<T> {

    public EntryError(String type, String reason) {

        setStylePrimaryName("entry-error");

        Label errorType = new Label(type);
        errorType.setStylePrimaryName("entry-error-type");
        cont.add(errorType);

        Label errorReason = new Label(reason);
        errorReason.setStylePrimaryName("entry-error-reason");
        cont.add(errorReason);
    }


    @Override
    public String getKey() {
        return "ERROR";
    }

}
