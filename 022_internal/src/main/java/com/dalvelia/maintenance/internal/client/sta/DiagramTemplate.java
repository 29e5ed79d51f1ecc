/*
 * Fills an SVG template by cutting out prototype fragments found by fixed id attributes and
 * replacing each with generated copies. The constructor locates the large, medium and small tick
 * groups, the first value rectangle, the unit legend texts and the first modality legend group,
 * and hands each fragment to its filler. The setters and addValue feed those fillers;
 * createFilledSvg then joins the template text between fragments with each filler's output.
 * setPeriod, setScaling and setModalities must all be called before createFilledSvg, because the
 * fillers rely on the values they set.
 */
package com.dalvelia.maintenance.internal.client.sta;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

public class DiagramTemplate {

    private static final String TagTikL = "id=\"tick-large\"";
    private static final String TagTikM = "id=\"tick-medium\"";
    private static final String TagTikS = "id=\"tick-small\"";
    private static final String TagValues = "id=\"values\"";
    private static final String TagUnits = "id=\"legend-values\"";
    private static final String TagMods = "id=\"legend-modalities\"";

    private String raw;
    private int idxTikLFr, idxTikLTo;
    private int idxTikMFr, idxTikMTo;
    private int idxTikSFr, idxTikSTo;
    private int idxValFr, idxValTo;
    private int idxUnitFr, idxUnitTo;
    private int idxModFr, idxModTo;

    private FillTik fillTik;
    private FillValue fillVal;
    private FillUnit fillUnit;
    private FillMod fillMod;

    /**
     * Template bytes are decoded with the platform default charset.
     */
    public DiagramTemplate( byte[] rawTemplate ) {
        raw = new String( rawTemplate );

        int idxTikL = raw.indexOf( TagTikL );
        int idxTikM = raw.indexOf( TagTikM );
        int idxTikS = raw.indexOf( TagTikS );

        // Large and medium tick regions each run from the '<g' opening the tagged element to the
        // last '</g>' before the next tick tag, so the template must hold the large, medium and
        // small tick groups in that order.
        idxTikLFr = raw.lastIndexOf( "<g", idxTikL );
        idxTikLTo = raw.lastIndexOf( "</g>", idxTikM ) + "</g>".length();

        idxTikMFr = raw.lastIndexOf( "<g", idxTikM );
        idxTikMTo = raw.lastIndexOf( "</g>", idxTikS ) + "</g>".length();

        idxTikSFr = raw.lastIndexOf( "<g", idxTikS );
        // The small tick region ends at the first closing group tag after its tag.
        idxTikSTo = raw.indexOf( "</g>", idxTikS ) + "</g>".length();

        fillTik = new FillTik(
            raw.substring( idxTikLFr, idxTikLTo ),
            raw.substring( idxTikMFr, idxTikMTo ),
            raw.substring( idxTikSFr, idxTikSTo ) );

        int idxValues = raw.indexOf( TagValues );
        // Only the first <rect> after the values tag, up to its '/>', is kept as the bar
        // prototype.
        idxValFr = raw.indexOf( "<rect", idxValues + TagValues.length() );
        idxValTo = raw.indexOf( "/>", idxValFr ) + 2;

        fillVal = new FillValue( raw.substring( idxValFr, idxValTo ) );


        int idxUnits = raw.indexOf( TagUnits );
        idxUnitFr = raw.indexOf( "<text", idxUnits + TagUnits.length() );
        // The unit region stops just before the next '</g>', leaving that closing tag in the
        // surrounding template text.
        idxUnitTo = raw.indexOf( "</g>", idxUnitFr );

        fillUnit = new FillUnit( raw.substring( idxUnitFr, idxUnitTo ) );


        int idxMods = raw.indexOf( TagMods );
        idxModFr = raw.indexOf( "<g", idxMods + TagMods.length() );
        // '/g>' matches the tail of the first '</g>' after the start of the modality group, and +3
        // includes that tag.
        idxModTo = raw.indexOf( "/g>", idxModFr ) + 3;

        fillMod = new FillMod( raw.substring( idxModFr, idxModTo ) );
    }

    //#############################################################

    public void setPeriod( LocalDate from, LocalDate to ) {
        fillTik.setPeriod( from, to );
    }

    public void setScaling( String hrUnit, int hrScale ) {
        fillUnit.setScaling( hrUnit, hrScale );
    }

    public void addValue( String col, double x, double y, double w, double h ) {
        fillVal.addValue( col, x, y, w, h );
    }

    public void setModalities( Diagram.ModColor[] modCols ) {
        fillMod.setModalities( modCols );
    }

    //#############################################################

    public byte[] createFilledSvg() {

        // Stitches template text and filled output in document order, so the offsets must ascend
        // through ticks, values, units and modalities or substring throws. The range from
        // idxTikLFr to idxTikSTo is replaced as one block covering all three tick groups.
        StringBuilder buf = new StringBuilder();
        buf.append( raw.substring( 0, idxTikLFr ) );

        buf.append( fillTik.createFilledSvg() );
        buf.append( raw.substring( idxTikSTo, idxValFr ) );

        buf.append( fillVal.createFilledSvg() );
        buf.append( raw.substring( idxValTo, idxUnitFr ) );

        buf.append( fillUnit.createFilledSvg() );
        buf.append( raw.substring( idxUnitTo, idxModFr ) );

        buf.append( fillMod.createFilledSvg() );
        buf.append( raw.substring( idxModTo ) );

        // Encoded with the platform default charset.
        return buf.toString().getBytes();
    }


    //#############################################################

    protected static class FillTik {
        protected String rawL, rawM, rawS;
        protected LocalDate from, to;
        public FillTik( String rawL, String rawM, String rawS ) {
            this.rawL = rawL;
            this.rawM = rawM;
            this.rawS = rawS;
        }
        public void setPeriod( LocalDate from, LocalDate to ) {
            this.from = from;
            this.to = to;
        }
        /**
         * Emits copies of each tick prototype, placing each at a horizontal fraction of the
         * period: its days from 'from' divided by the period length.
         */
        public String createFilledSvg() {
            StringBuilder buf = new StringBuilder();
            double maxDays = ChronoUnit.DAYS.between( from, to );

            // The prototype is everything from the first '<g' after the tag up to the region's
            // last '</g>', that is, the content inside the outer group, whose own opening and
            // closing text are copied around the copies.
            int lFr = rawL.indexOf( "<g", rawL.indexOf( TagTikL ) );
            int lTo = rawL.lastIndexOf( "</g>" );
            String lTmpl = rawL.substring( lFr, lTo );

            buf.append( rawL.substring( 0, lFr ) );

            // Starts at 31 December of the year before to's year and steps back one year while
            // still after from. Each copy gets an id from the counter, its year in place of '2022'
            // and its position. Example: from 2021-06-01 to 2023-03-10 gives ticks at 2022-12-31
            // and 2021-12-31, then stops at 2020-12-31.
            LocalDate date = LocalDate.of( to.getYear(), 1, 1 ).minusDays( 1 );
            int y = 0;
            while( date.isAfter( from ) ) {
                int days = (int) ChronoUnit.DAYS.between( from, date );
                buf.append( lTmpl
                    .replace( "tick-large-0", "tick-large-" + y )
                    .replace( "tick-large-line-0", "tick-large-line-" + y )
                    .replace( "tick-large-decription-0", "tick-large-decription-" + y )
                    .replace( "tick-large-text-0", "tick-large-text-" + y )
                    .replace( "2022", new StringBuilder().append( date.getYear() ).toString() )
                    .replace( "translate(0.2)", new StringBuilder().append( "translate(" ).append( days / maxDays ).append( ")" ).toString() ) );
                date = date.minusYears( 1 );
                y++;
            }

            buf.append( rawL.substring( lTo ) );


            int mFr = rawM.indexOf( "<g", rawM.indexOf( TagTikM ) );
            int mTo = rawM.lastIndexOf( "</g>" );
            String mTmpl = rawM.substring( mFr, mTo );

            buf.append( rawM.substring( 0, mFr ) );

            // Starts on the day before the first of to's month and steps back with minusMonths
            // while still after from. The label is the short English name of the following month,
            // so a tick on 2023-01-31 reads FEB.
            LocalDate month = LocalDate.of( to.getYear(), to.getMonthValue(), 1 ).minusDays( 1 );
            int m = 0;
            while( month.isAfter( from ) ) {
                int days = (int) ChronoUnit.DAYS.between( from, month );
                buf.append( mTmpl
                    .replace( "tick-medium-0", "tick-medium-" + m )
                    .replace( "tick-medium-line-0", "tick-medium-line-" + m )
                    .replace( "tick-medium-decription-0", "tick-medium-decription-" + m )
                    .replace( "tick-medium-text-0", "tick-medium-text-" + m )
                    .replace( "JAN", new StringBuilder().append( month.plusMonths( 1 ).getMonth().getDisplayName( TextStyle.SHORT, Locale.ENGLISH ) ).toString() )
                    .replace( "translate(0.3)", new StringBuilder().append( "translate(" ).append( days / maxDays ).append( ")" ).toString() ) );
                month = month.minusMonths( 1 );
                m++;
            }

            buf.append( rawM.substring( mTo ) );

            // ISO weekday of to, from 1 for Monday to 7 for Sunday.
            int mondayOffset = to.getDayOfWeek().getValue();

            int sFr = rawS.indexOf( "<path" );
            int sTo = rawS.indexOf( "/>" ) + "/>".length();
            String sTmpl = rawS.substring( sFr, sTo );

            buf.append( rawS.substring( 0, sFr ) );

            // Small ticks go every 7 days back from day index maxDays minus that weekday, stopping
            // before index 0, and the day index also forms the id. Example: 30 days ending on a
            // Wednesday give indexes 27, 20, 13 and 6.
            for( int w=(int)maxDays-mondayOffset; w>0; w-=7 ) {
                buf.append( sTmpl
                    .replace( "tick-s-0", "tick-s-" + w )
                    .replace( "translate(0.4)", new StringBuilder().append( "translate(" ).append( w / maxDays ).append( ")" ).toString() ) );
            }

            buf.append( rawS.substring( sTo ) );

            return buf.toString();
        }
    }

    /**
     * Splits the rect prototype at its placeholder colour, id, width, height, x and y, which must
     * appear in that order. Each bar is then rebuilt by interleaving the fixed pieces with new
     * values.
     */
    protected static class FillValue {
        private static final String TagCol = "#ff0000";
        private static final String TagId = "value-0";
        private static final String TagWi = "0.02";
        private static final String TagHi = "0.30000001";
        private static final String TagPosX = "0.5";
        private static final String TagPosY = "0.1";
        private StringBuilder buf = new StringBuilder();
        private String s1, s2, s3, s4, s5, s6, s7;
        private int id = 0;
        public FillValue( String raw ) {
            int idxCol = raw.indexOf( TagCol );
            int idxId = raw.indexOf( TagId );
            int idxWi = raw.indexOf( TagWi );
            int idxHi = raw.indexOf( TagHi );
            int idxPosX = raw.indexOf( TagPosX );
            int idxPosY = raw.indexOf( TagPosY );

            s1 = raw.substring( 0, idxCol );
            s2 = raw.substring( idxCol + TagCol.length(), idxId );
            s3 = raw.substring( idxId + TagId.length(), idxWi );
            s4 = raw.substring( idxWi + TagWi.length(), idxHi );
            s5 = raw.substring( idxHi + TagHi.length(), idxPosX );
            s6 = raw.substring( idxPosX + TagPosX.length(), idxPosY );
            s7 = raw.substring( idxPosY + TagPosY.length() );
        }
        /**
         * Appends one rect per call, with ids running value-0, value-1 and so on in call order;
         * the doubles are written in Java's default format.
         */
        public void addValue( String col, double x, double y, double w, double h )
        {
            buf.append( s1 );
            buf.append( col );
            buf.append( s2 );
            buf.append( "value-" + id );
            buf.append( s3 );
            buf.append( w );
            buf.append( s4 );
            buf.append( h );
            buf.append( s5 );
            buf.append( x );
            buf.append( s6 );
            buf.append( y );
            buf.append( s7 );

            id++;
        }
        public String createFilledSvg() {
            return buf.toString();
        }
    }

    protected static class FillUnit {
        protected String raw;
        protected String hrUnit;
        protected int hrScale;
        public FillUnit( String raw ) {
            this.raw = raw;
        }
        public void setScaling( String hrUnit, int hrScale ) {
            this.hrUnit = hrUnit;
            this.hrScale = hrScale;
        }
        /**
         * Rewrites the four axis labels as the full scale and its quarters using integer division;
         * for example, scale 16 with MiB gives 16MiB, 12MiB, 8MiB and 4MiB.
         */
        public String createFilledSvg() {
            String ret = raw;
            ret = ret.replace( "100MiB", new StringBuilder().append( hrScale ).append( hrUnit ).toString() );
            ret = ret.replace( "75MiB", new StringBuilder().append( hrScale*3/4 ).append( hrUnit ).toString() );
            ret = ret.replace( "50MiB", new StringBuilder().append( hrScale*2/4 ).append( hrUnit ).toString() );
            ret = ret.replace( "25MiB", new StringBuilder().append( hrScale*1/4 ).append( hrUnit ).toString() );
            return ret;
        }
    }

    protected static class FillMod {
        protected String raw;
        protected Diagram.ModColor[] modCols;
        public FillMod( String raw )
        {
            this.raw = raw;
        }
        public void setModalities( Diagram.ModColor[] modCols )
        {
            this.modCols = modCols;
        }
        /**
         * Emits one legend entry per modality, 20 to a row, 100 apart horizontally and 20 apart
         * vertically, so entry 23 sits at (300,20). The placeholder ids, the colour and the CT
         * label are replaced with each entry's own values.
         */
        public String createFilledSvg()
        {
            StringBuilder buf = new StringBuilder();
            for( int i=0; i<modCols.length; i++ ) {
                String ret = raw;
                int x = (i%20) * 100, y = (i/20) * 20;
                ret = ret.replace( "modality-0", new StringBuilder().append( "modality-" ).append( i ).toString() );
                ret = ret.replace( "translate(10,20)", new StringBuilder().append( "translate(" ).append( x ).append( "," ).append( y ).append( ")" ).toString() );
                ret = ret.replace( "modality-color-0", new StringBuilder().append( "modality-color-" ).append( i ).toString() );
                ret = ret.replace( "#ff0000", modCols[i].col );
                ret = ret.replace( "modality-span-0", new StringBuilder().append( "modality-span-" ).append( i ).toString() );
                ret = ret.replace( "CT", modCols[i].mod );
                buf.append( ret );
            }
            return buf.toString();
        }
    }
}
