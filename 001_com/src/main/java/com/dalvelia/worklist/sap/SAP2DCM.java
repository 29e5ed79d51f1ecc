/*
 * Converts one N2RADWL item into a DICOM object by reflection. On the first call, init scans the
 * item class for getters named getN2RAD followed by a hex tag. It looks up each tag's VR in the
 * DICOM dictionary and keeps a typed setter for it. convert then runs every kept setter against
 * the item. Getters with an unknown prefix or an unsupported VR are logged and left out of the
 * result.
 */
package com.dalvelia.worklist.sap;

import com.sap.document.sap.rfc.functions.N2RADWL;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.datatype.XMLGregorianCalendar;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class SAP2DCM
{
    /**
     * SimpleDateFormat is not thread-safe; concurrent convert calls share this instance under its lock.
     */
    private static final SimpleDateFormat DateFmt = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Built lazily on first convert and then reused; init is synchronized, so a first call from two
     * threads does not race.
     */
    private static ArrayList<Setter> setters;
    
    private SAP2DCM()
    {
        // private do nothing
    }

    /**
     * Each call makes a new object; the element set depends only on the getters found by init, and
     * any setter failure aborts the whole conversion.
     */
    public final static DicomObject convert(N2RADWL item) throws Exception
    {
        init();
        DicomObject obj = new BasicDicomObject();

        for (int i = 0; i < setters.size(); i++) {
            setters.get(i).set(item, obj);
        }
        return obj;
    }

    /**
     * Builds the setters once from the getN2RAD* getters, whose name suffix is the DICOM tag in hex.
     */
    private final static synchronized void init() throws Exception
    {
        if (setters != null) {
            return;
        }
        // Assigned only after filling, so if building fails partway later calls build it again.
        ArrayList<Setter> list = new ArrayList<>();

        Class<?> clazz = N2RADWL.class;
        Method[] methods = clazz.getMethods();
        // Used only for dictionary lookups of each tag's VR and name; nothing is stored in it.
        DicomObject obj = new BasicDicomObject();

        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            // getClass is skipped because every class inherits it from Object.
            if (!(method.getName().startsWith("get"))
                    || (method.getName().equals("getClass"))) {
                continue;
            }
            if (!method.getName().startsWith("getN2RAD")) {
                log("WARNING: Unhandled getter " + method.getName());
                continue;
            }
            // "getN2RAD" is eight characters, so the remainder is the tag; getN2RAD00100010 yields
            // "00100010", the PatientName tag with VR PN, which gets a SetterString.
            String tagHex = method.getName().substring(8);
            int tag = Tag.toTag(tagHex);
            VR vr = obj.vrOf(tag);

            // DS values are copied as strings, just like the text VRs.
            if ((vr == VR.PN) || (vr == VR.LO) || (vr == VR.CS) || (vr == VR.SH) || (vr == VR.UI) || (vr == VR.AE) || (vr == VR.DS)) {
                list.add(new SetterString(method, tag, vr));
            } else if (vr == VR.DA) {
                list.add(new SetterDate(method, tag, vr));
            } else if (vr == VR.TM) {
                list.add(new SetterTime(method, tag, vr));
            } else if (vr == VR.US) {
                list.add(new SetterShort(method, tag, vr));
            } else {
                // Tags with any other VR are only logged, so those attributes never reach the
                // DICOM object.
                log("WARNING: Unhandled VR '"+vr+"' of TAG " + tagHex + " "+obj.nameOf(tag));
            }
        }
        setters = list;
    }

    private static abstract class Setter
    {
        protected Method method;
        protected int tag;
        protected VR vr;

        public Setter(Method method, int tag, VR vr)
        {
            this.method = method;
            this.tag = tag;
            this.vr = vr;
        }

        public void set(N2RADWL item, DicomObject obj) throws Exception
        {
            // The getter takes no arguments; anything it throws reaches the caller wrapped in an
            // InvocationTargetException.
            Object val = method.invoke(item);
            set(val, obj);
        }

        public abstract void set(Object val, DicomObject obj) throws Exception;
    }

    private final static class SetterString extends Setter
    {
        public SetterString(Method method, int tag, VR vr)
        {
            super(method, tag, vr);
        }

        @Override
        public void set(Object val, DicomObject obj) throws Exception
        {
            // The getter's result is cast to String; any other type throws ClassCastException.
            obj.putString(tag, vr, (String) val);
        }
    }

    private final static class SetterDate extends Setter
    {
        public SetterDate(Method method, int tag, VR vr)
        {
            super(method, tag, vr);
        }

        @Override
        public void set(Object val, DicomObject obj) throws Exception
        {
            synchronized (DateFmt) {
                // The text must follow the year-month-day pattern with dashes, or parse throws
                // ParseException.
                obj.putDate(tag, vr, DateFmt.parse((String)val));
            }
        }
    }
    
    private final static class SetterTime extends Setter
    {
        public SetterTime(Method method, int tag, VR vr)
        {
            super(method, tag, vr);
        }

        @Override
        public void set(Object val, DicomObject obj) throws Exception
        {
            // The full calendar value becomes a Date; the TM element keeps only its time of day.
            obj.putDate(tag, vr, ((XMLGregorianCalendar)val).toGregorianCalendar().getTime());
        }
    }
    
    private final static class SetterShort extends Setter
    {
        public SetterShort(Method method, int tag, VR vr)
        {
            super(method, tag, vr);
        }

        @Override
        public void set(Object val, DicomObject obj) throws Exception
        {
            // The Short is unboxed and widened to int, so a null value throws
            // NullPointerException.
            obj.putInt(tag, vr, (Short)val);
        }
    }
    
    /**
     * Writes to standard output, with the class's simple name in front of each message.
     */
    protected final static void log(Object o)
    {
        System.out.println(SAP2DCM.class.getSimpleName()+": "+o);
    }
}
