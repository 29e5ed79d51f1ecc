/*
 * Rebuilds a TextMarkup from a DICOM graphic annotation item. restoreMarkup creates the markup,
 * reads the unformatted text, then the bounding box and anchor point, and finally attaches a fresh
 * style with a plain 12 pt font, line width 1 and a horizontal alignment taken from the item.
 * Positions in DISPLAY units go to the markup as display-space values, while positions in any
 * other units are turned into patient space through the data-to-patient matrix.
 */
package com.dalvelia.markup.basic.text;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupDcmConstr;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.markup.style.MarkupStyle.TextAlign;
import com.dalvelia.markup.style.MarkupStyleFactory;
import com.dalvelia.renderer.font.FontProvider;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import java.awt.Font;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Builder for the text markup.
 */
public class TextMarkupDcmConstr implements IMarkupDcmConstr {

    @Override
    public IMarkup restoreMarkup(int uid, String foR, PatientSpaceTrafo pTra, 
                                 DicomObject graAno, IMarkupLayer layer) {

        // create text markup without points
        TextMarkup text = new TextMarkup(uid, foR, pTra, layer);

        // text content
        restoreTxtData(text, graAno);

        // the text position
        restorePosData(text, graAno);

        // The style is built new rather than read from the item, so only font, line width and
        // alignment are set here and everything else keeps the factory defaults.
        MarkupStyle style = MarkupStyleFactory.getInstance().createStyle();
        style.setFont(FontProvider.getInstance().derive(Font.PLAIN, 12f));
        style.setLineWidth(1f);

        // alignment
        String align = graAno.getString(Tag.BoundingBoxTextHorizontalJustification);
        // Only RIGHT and CENTER change the alignment; LEFT, any other value or a missing attribute
        // leave the default, and the constant-first equals cannot throw on null.
        if ("RIGHT".equals(align)) {
            style.setTextAlign(TextAlign.Right);
        } else if ("CENTER".equals(align)) {
            style.setTextAlign(TextAlign.Center);
        }

        text.setStyle(style);

        return text;
    }

    /**
     * Restores the plain text data into the object.
     */
    protected void restoreTxtData(TextMarkup markup, DicomObject graAno) {

        String text = graAno.getString(Tag.UnformattedTextValue);
        markup.setText(text);
    }

    /**
     * The text position is read from the bounding box attributes.
     * In addition the anchor point data is restored if defined.
     */
    protected void restorePosData(TextMarkup markup, DicomObject graAno) {

        // bounding box corners
        double[] tl = graAno.getDoubles(Tag.BoundingBoxTopLeftHandCorner);
        double[] br = graAno.getDoubles(Tag.BoundingBoxBottomRightHandCorner);

        // Both corners must be present, otherwise no frame points are created; when they are,
        // modify(-1, ...) on a markup without points fills both slots with the same origin point.
        if (tl != null && br != null) {

            // create the two frame points
            markup.modify(-1, new Point3d());

            // in which space are the point defined
            String bbUnits = graAno.getString(Tag.BoundingBoxAnnotationUnits);
            // Any unit value other than DISPLAY, including a missing one, falls into the pixel
            // branch below.
            if ("DISPLAY".equals(bbUnits)) {

                double[] xDispPts = new double[2];
                double[] yDispPts = new double[2];

                xDispPts[0] = tl[0];
                yDispPts[0] = tl[1];

                xDispPts[1] = br[0];
                yDispPts[1] = br[1];

                markup.setDisplaySpaceDef(xDispPts, yDispPts);

            } else {

                // get patient trafo
                PatientSpaceTrafo pTra = markup.getPatientSpaceTrafo();
                Matrix4d da2pa = pTra.getDataToPatient();

                // Each corner is shifted by -1 in x and y and set at z 0 before the transform, so
                // a top-left of (1, 1) becomes data point (0, 0, 0).
                Point3d ptTl = new Point3d(tl[0]-1, tl[1]-1, 0);
                Point3d ptBr = new Point3d(br[0]-1, br[1]-1, 0);

                da2pa.transform(ptTl);
                da2pa.transform(ptBr);

                // Index 0 receives the top-left and index 1 the bottom-right corner; each modify
                // call also increments the markup's ticket.
                markup.modify(0, ptTl);
                markup.modify(1, ptBr);
            }
         }


        double[] ap = graAno.getDoubles(Tag.AnchorPoint);
        // Without an anchor point both ap and dispAp stay unset, so getAnchorPoint returns null;
        // visibility is set only here, and only the exact value Y makes it visible.
        if (ap != null) {

            String apUnits = graAno.getString(Tag.AnchorPointAnnotationUnits);
            // A DISPLAY anchor is scaled later by getAnchorPoint with width-1 and height-1, so
            // (0.5, 0.5) on a 513x513 display becomes (256, 256) before the display-to-patient
            // transform.
            if ("DISPLAY".equals(apUnits)) {
                markup.setDisplaySpaceAnchorPoint(ap[0], ap[1]);
            } else {

                // get patient trafo
                PatientSpaceTrafo pTra = markup.getPatientSpaceTrafo();
                Matrix4d da2pa = pTra.getDataToPatient();

                // Same -1 shift as the bounding box corners.
                Point3d ptAp = new Point3d(ap[0]-1, ap[1]-1, 0);
                da2pa.transform(ptAp);

                markup.setAnchorPoint(ptAp);
            }

            // visibility of AP
            markup.setAnchorPointVisible("Y".equals(graAno.getString(Tag.AnchorPointVisibility)));
        }
    }

    public static void storeMarkup(DicomObject sc, TextMarkupVisual markup) {

        // not implemented
    }

}
