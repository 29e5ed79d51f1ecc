/*
 * Carries no state; ReportEntry uses it as EntryPat's type argument.
 */
package com.dalvelia.web.app.perpedes.client.reports;

public class ReportInfo {

    public ReportInfo() {
    }

}
