/*
 * A portal page holding a single button that downloads a backup: clicking it builds a URL from the
 * host's Schepp URL with the backup command as the query and passes it to UrlAction for download.
 * The page holds no other state.
 */
package com.dalvelia.web.app.perpedes.client.backup;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.common.Host;
import com.dalvelia.web.app.perpedes.client.portal.GaitPage;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;
import com.dalvelia.web.lib.shared.client.action.UrlAction;

public class GaitBackup extends GaitPage implements ClickHandler {
    /**
     * Created while the field is initialized, with this page registered as its click handler; its
     * label comes from PerpedesApp's message bundle.
     */
    protected FlexButton button = new FlexButton(FlexButton.Type.Commit, true, PerpedesApp.Msg.BackupDownload(), this);

    public GaitBackup() {
        setStylePrimaryName("bkup-main");
        button.setStylePrimaryName("bkup-btn");
        add(button);
    }

    @Override
    public String getIconName() {
        // Relative icon path returned to the GaitPage contract.
        return "icons/portal-backup.svg";
    }

    @Override
    public void onClick(ClickEvent event) {
        // The command is appended with a leading "?", so getScheppUrl is assumed to return a URL
        // without a query string of its own.
        String url = new StringBuilder().append(Host.getInstance().getScheppUrl()).append("?cmd=backup").toString();
        UrlAction.downloadFromUrl(url);
    }

    @Override
    public void reset() {
    }

}
