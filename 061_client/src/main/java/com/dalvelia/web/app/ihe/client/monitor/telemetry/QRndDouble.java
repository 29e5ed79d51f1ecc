package com.dalvelia.web.app.ihe.client.monitor.telemetry;

/**
 * Joined with com.dalvelia.utils.math.QRndDouble, which holds the formatting (GWT compatible).
 */
public class QRndDouble extends com.dalvelia.utils.math.QRndDouble {

    public QRndDouble(double v) {
        super(v);
    }
}
