/*
 * Callback that TriggerSessionStart.selectPatient calls with each newly selected patient.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

import com.dalvelia.web.app.perpedes.client.perpedes.sections.Patient;

public interface IChangeHandler {

    public void onChange(Patient pat);
    
}
