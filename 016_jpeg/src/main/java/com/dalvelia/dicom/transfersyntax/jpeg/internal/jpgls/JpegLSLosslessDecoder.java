/*
 * Decodes a JPEG-LS bitstream into integer samples. readHeader walks the markers from SOI to the
 * first SOS and keeps the frame header and any preset parameters. readImage then decodes each scan
 * and passes every reconstructed line to writeRow, which writes or packs it for an
 * IIntegerOutputStream. Each sample is predicted from its left, upper, upper-left and upper-right
 * neighbours. It is coded in run mode when all local gradients are within NEAR, and otherwise in
 * regular mode with adaptive context statistics updated after every sample. readHeader must run
 * first, because readImage starts from the marker where it stopped.
 */
package com.dalvelia.dicom.transfersyntax.jpeg.internal.jpgls;

import com.dalvelia.dicom.transfersyntax.jpeg.internal.JpegDecoder;
import com.dalvelia.utils.stream.IIntegerOutputStream;

import java.io.IOException;

public class JpegLSLosslessDecoder extends JpegDecoder
{
  /** Marker constants. */
  private static final int SOI = 0xffd8;
  private static final int SOF55 = 0xffF7;
  private static final int PRPA = 0xffF8;
  private static final int SOS = 0xffda;
  private static final int EOI = 0xffd9;

  /** Used constants. */
  /* Number of contexts for regular mode */
  private static final int nContexts          = 365;
  /* The minimum possible value of C */
  private static final int MIN_C              = -128;
  /* The maximum possible value of C */
  private static final int MAX_C              =  127;


  /**
   * The number of bits read for a run interruption, by run index.
   */
  private static final int[] J     =
  {
    /*  0 */ 0, 0, 0, 0,
    /*  4 */ 1, 1, 1, 1,
    /*  8 */ 2, 2, 2, 2,
    /* 12 */ 3, 3, 3, 3,
    /* 16 */ 4, 4,
    /* 18 */ 5, 5,
    /* 20 */ 6, 6,
    /* 22 */ 7, 7,
    /* 24 */ 8, 9, 10, 11, 12, 13, 14, 15
  };

  /** The values of rm (run length per run bit), by run index. */
  private static final int[] J_rm =
  { 1, 1, 1, 1, 2, 2, 2, 2,
    4, 4, 4, 4, 8, 8, 8, 8,
    16, 16, 32, 32, 64, 64, 128, 128,
    256, 512, 1024, 2048, 4096, 8192, 16384, 32768
  };

  /**
   * Both are filled by readHeader; when no preset segment was seen presetHeader stays null and
   * decode derives default thresholds for each scan.
   */
  private FrameHeader frameHeader;
  private PresetParameterHeader presetHeader;

  /**
   * Per-component state for line-interleaved scans, where lines of three components arrive in
   * turn: each accessor stores the value for the component just decoded and returns the saved
   * value of component (component+1)%3, so the next line resumes that component's own state.
   */
  private class InterleavedContext
  {
    private int lineWidth;
    private int[] tmpRUNIndex = new int[3];
    private int[] tmpPrevRa0 = new int[3];
    private int[][] thisRow = new int[3][];
    public int component = 0;

    public InterleavedContext(final int lineWidth)
    {
      this.lineWidth = lineWidth;
      for (int i=0; i<tmpRUNIndex.length;i++)
      {
        this.tmpRUNIndex[i] = 0;
      }
    }

    public int getRUNIndex(final int currRUNIndex)
    {
      tmpRUNIndex[this.component] = currRUNIndex;
      return tmpRUNIndex[(this.component+1)%3];
    }

    public int getPrevRa0(final int prevRa0)
    {
      tmpPrevRa0[this.component] = prevRa0;
      return tmpPrevRa0[(this.component+1)%3];
    }

    /**
     * Returns -1 after components 0 and 1, so decode's row++ is cancelled and the image row
     * counter only advances once all three component lines are done.
     */
    public int getRowMod()
    {
      if (this.component < 2)
      {
        return -1;
      }
      return 0;
    }

    /**
     * Keeps row as this component's latest line and hands back this component's older array, or a
     * new zeroed one on first use, to be overwritten by the next line.
     */
    public int[] saveThisRow(int[] row)
    {
      int[] ret = thisRow[component];
      thisRow[component] = row;
      if (ret==null)
      {
        ret = new int[lineWidth];
      }
      return(ret);
    }

    /**
     * Latest line of the next component, used as its upper neighbour row; when that component has
     * no line yet a zeroed array is created and stored, so its first line sees zero neighbours.
     */
    public int[] getPrevRow()
    {
      int[] ret = thisRow[(this.component+1)%3];
      if (ret==null)
      {
        ret = thisRow[(this.component+1)%3] = new int[lineWidth];
      }
      return(ret);
    }
  }

  /**
   * Refilled by each SOS segment; NEAR and the interleave mode of the current scan come from here.
   */
  private ScanHeaderLS scanHeader = new ScanHeaderLS();

  /**
   * Marker most recently read; readHeader leaves it at SOS or EOI and readImage continues from it.
   */
  private int currentMarker = 0;

  /**
   * Resets the inherited read state, requires SOI, then reads segments until SOS or EOI, parsing
   * frame and preset segments and skipping the rest.
   */
  public void readHeader() throws IOException
  {
    bufferCursor=4096;
    nextByteRead=false;
    currBytePos=0;

    currentMarker = get16();
    if (currentMarker != SOI)
    {
      throw new DecoderException("Not a JPEG-LOSSLESS file, start was "+currentMarker);
    }

    currentMarker = get16();
    while (currentMarker != SOS && currentMarker != EOI)
    {
      switch (currentMarker)
      {
      case SOF55:
        frameHeader = new FrameHeader();
        frameHeader.read(this);
        break;
      case PRPA:
        presetHeader = new PresetParameterHeader();
        presetHeader.read(this);
        break;
      // The length field counts its own two bytes, hence the -2 for the bytes still to skip.
      default:
        /* Skip unknown segment */
        skip(get16()-2);
        break;
      }
      currentMarker = get16();
    }
  }
  public FrameHeader getHeader()
  {
    return(this.frameHeader);
  }

  /**
   * Builds default thresholds from sample precision and NEAR, with RESET fixed at 64. For 8-bit
   * samples and NEAR 0: MAXVAL 255, FACTOR floor(383/256)=1, T1=1+2=3, T2=4+3=7, T3=17+4=21; for
   * 12 bits FACTOR is 16, giving 18, 67 and 276.
   */
  public PresetParameterHeader createDefaultPresetHeader(
      FrameHeader fh,
      ScanHeaderLS sh)
  {
    int BASIC_T1 = 3;
    int BASIC_T2 = 7;
    int BASIC_T3 = 21;

    int MAXVAL = (1<<fh.bitsPerSample)-1;
    int NEAR = sh.near;
    int T1,T2,T3;

    if (MAXVAL >= 128)
    {
      int FACTOR = (int)Math.floor(((double)(Math.min(MAXVAL, 4095)+128))/256.0);
      T1 = clamp(FACTOR * (BASIC_T1-2) + 2+3*NEAR, NEAR+1, MAXVAL);
      T2 = clamp(FACTOR * (BASIC_T2-3) + 3+5*NEAR, T1, MAXVAL);
      T3 = clamp(FACTOR * (BASIC_T3-4) + 4+7*NEAR, T2, MAXVAL);
    }
    else
    {
      // Below 8 bits FACTOR divides 256 by the value count and BASIC_T1/FACTOR is integer
      // division: 4-bit samples give MAXVAL 15, FACTOR 16, and thresholds 2, 3 and 4 from the
      // lower bounds of Math.max.
      int FACTOR = (int)Math.floor(256/(MAXVAL+1));
      T1 = clamp((int)Math.max(2, Math.floor(BASIC_T1 / FACTOR)+3 * NEAR),NEAR+1,MAXVAL);
      T2 = clamp((int)Math.max(3, Math.floor(BASIC_T2 / FACTOR)+5 * NEAR),T1,MAXVAL);
      T3 = clamp((int)Math.max(4, Math.floor(BASIC_T3 / FACTOR)+7 * NEAR),T2,MAXVAL);
    }
    PresetParameterHeader pph = new PresetParameterHeader();
    pph.maxVal = MAXVAL;
    pph.reset = 64;
    pph.t1 = T1;
    pph.t2 = T2;
    pph.t3 = T3;

    return pph;
  }

  /**
   * Each SOS segment is parsed and its scan decoded, any other segment is skipped by its length,
   * and after each the stream is searched for the next marker until EOI.
   */
  public void readImage(IIntegerOutputStream out) throws IOException
  {
    while (currentMarker != EOI)
    {
      if (currentMarker == SOS)
      {
        /* SOS Marker */
        this.scanHeader.read(this);
        this.decode(out);
      }
      else
      {
        skip(get16()-2);
      }

      /* Find next marker */
      currentMarker = get16();
      // Shifts in one byte at a time until the value has high byte 0xff and is not 0xffff; for
      // bytes 00 ff d9 this forms 0x00ff, then 0xffd9.
      while ((currentMarker & 0xff00) != 0xff00 || currentMarker == 0xffff)
      {
        currentMarker  <<= 8;
        currentMarker  = (currentMarker | get8()) & 0xffff;
      }
    }
  }

  /**
   * Decodes the image in the same way as readImage.
   * @param out the stream receiving the decoded samples
   * @throws IOException if an error occurs
   */
  public void readImageOneComponent(IIntegerOutputStream out) throws IOException
  {
    while (currentMarker != EOI)
    {
      if (currentMarker == SOS)
      {
        /* SOS Marker */
        this.scanHeader.read(this);
        this.decode(out);
      }
      else
      {
        skip(get16()-2);
      }

      /* Find next marker */
      currentMarker = get16();
      while ((currentMarker & 0xff00) != 0xff00 || currentMarker == 0xffff)
      {
        currentMarker  <<= 8;
        currentMarker  = (currentMarker | get8()) & 0xffff;
      }
    }
  }

  /**
   * Decodes one scan line by line into two alternating buffers; the context tables are created
   * here, so no statistics carry over between scans.
   */
  private void decode(IIntegerOutputStream out) throws IOException
  {
    PresetParameterHeader usedPresets = presetHeader!=null ? presetHeader :
      createDefaultPresetHeader(this.frameHeader, this.scanHeader);

    final int T1 = usedPresets.t1;
    final int T2 = usedPresets.t2;
    final int T3 = usedPresets.t3;
    final int RESET = usedPresets.reset;
    final int NEAR = this.scanHeader.near;

    final int MAXVAL = usedPresets.maxVal;
    // For NEAR 0 and MAXVAL 255: RANGE=256, qbpp=8, bpp=8 and LIMIT=2*(8+8)=32.
    final int RANGE = (int)Math.floor(((double)MAXVAL+2*NEAR)/(2*NEAR+1))+1;
    final int qbpp = (int)Math.ceil(MathUtils.log2(RANGE));
    final int bpp = (int) Math.max(2.0, Math.ceil(MathUtils.log2(MAXVAL+1)));
    final int LIMIT = 2*(bpp+Math.max(8, bpp));

    // N and A have two extra entries, 365 and 366, used by codecRunEndSample for run interruption
    // samples; B and C serve only regular contexts.
    int[] N = new int[nContexts+2];
    int[] A = new int[nContexts+2];
    int[] B = new int[nContexts];
    int[] C = new int[nContexts];
    int Nn[] = new int[2];
    int i, col, Rb, Ra, Rd, Rc;

    // Initial A is max(2, floor((RANGE+32)/64)); with RANGE 256 that is floor(4.5)=4.
    int aVal = (int)Math.max(2.0, Math.floor((RANGE+32.0)/64.0));
    for (i=0;i<nContexts;i++)
    {
      N[i] = 1;
      A[i] = aVal;
    }

    N[nContexts] = 1;
    N[nContexts+1] = 1;
    A[nContexts] = aVal;
    A[nContexts+1] = aVal;

    final int ROWS = this.frameHeader.imageHeight;
    final int COLS = this.frameHeader.imageWidth;

    int RUNIndex = 0;
    int prevRa0 = 0;

    int rowA[] = new int[COLS];
    int rowB[] = new int[COLS];

    int[] thisRow = rowA;
    int[] prevRow = rowB;

    for (int row=0; row<ROWS; row++)
    {
      for (col = 0; col < COLS; col++)
      {
        // Ra is left, Rb above, Rc above-left and Rd above-right. At column 0, Rc takes prevRa0,
        // the Ra used at column 0 of the line above, before prevRa0 becomes this line's Rb; past
        // the right edge Rd repeats Rb. The first row sees zeros above.
        if (row > 0)
        {
          Rb = prevRow[col];
          Rc = col>0 ? prevRow[col-1] : prevRa0;
          Ra = col>0 ? thisRow[col-1] : (prevRa0=Rb);
          Rd = (col + 1 < COLS) ? prevRow[col+1] : Rb;
        }
        else
        {
          Rb = Rc = Rd = 0;
          Ra = col>0 ? thisRow[col-1] : (prevRa0=0);
        }

        int D1 = Rd - Rb;
        int D2 = Rb - Rc;
        int D3 = Rc - Ra;


        // Run mode: each 1 bit fills J_rm[RUNIndex] samples with Ra; a 0 bit ends the run with
        // J[RUNIndex] bits of remaining length, then one interruption sample.
        if ((Math.abs(D1) <= NEAR) && (Math.abs(D2) <= NEAR) && (Math.abs(D3) <= NEAR))
        {
          do
          {
            final int R = get1(); /* read one bit */
            if (R != 1)
            {
              int bits = J[RUNIndex];
              int nFill = getn(0,bits);
              // The remaining length must leave at least one column for the interruption sample,
              // so it has to be below COLS-col.
              if (nFill < 0 || nFill >= COLS - col)
              {
                throw new DecoderException("Run length "+nFill+" exceeds line width at column "+col);
              }
              while (nFill-- > 0)
              {
                thisRow[col] = Ra;
                col++;
              }

              // Neighbours are recomputed because the fill moved col to the interruption column.
              if (row > 0)
              {
                Rb = prevRow[col];
                Ra = col>0 ? thisRow[col-1] : Rb;
              }
              else
              {
                Rb = 0;
                Ra = col>0 ? thisRow[col-1] : 0;
              }

              // J[RUNIndex] is taken before the decrement below, so the Golomb limit uses the run
              // index in force when the run ended.
              thisRow[col] = codecRunEndSample(
                  thisRow[col],
                  Ra,
                  Rb,
                  RANGE,
                  NEAR,
                  MAXVAL,
                  RESET,
                  LIMIT,
                  qbpp,
                  J[RUNIndex],
                  A,
                  N,
                  Nn,
                  B);

              if (RUNIndex > 0)
              {
                RUNIndex--;
              }
              break;

            }
            else
            {
              // A 1 bit covers J_rm[RUNIndex] samples, cut at the line end; once col reaches COLS
              // the do-while stops and the outer col++ ends the line.
              int rm = J_rm[RUNIndex];
              while ((rm--) > 0)
              {
                if (col<COLS)
                {
                  thisRow[col] = Ra;
                }
                else
                {
                  break;
                }
                col++;
              }
              // rm post-decrements to -1 only when the whole segment was written, so RUNIndex
              // grows only after complete segments, up to 31, the last table entry.
              if ((rm == -1) && (RUNIndex<31))
              {
                RUNIndex++;
              }
            }
          } while(col<COLS);
        }
        else
        {
          // Regular mode: each gradient is quantized to -4..4, with values within NEAR mapped to
          // 0; with T1=3, T2=7, T3=21 and NEAR 0, a gradient of 5 gives 2 and -25 gives -4.
          int SIGN = 1;
          int Q1,Q2,Q3,Q;

          if (D1 <= -T3)
          {
            Q1 = -4;
          }
          else if (D1 <= -T2)
          {
            Q1 = -3;
          }
          else if (D1 <= -T1)
          {
            Q1 = -2;
          }
          else if (D1 < -NEAR)
          {
            Q1 = -1;
          }
          else if (D1 <= NEAR)
          {
            Q1 = 0;
          }
          else if (D1 < T1)
          {
            Q1 = 1;
          }
          else if (D1 < T2)
          {
            Q1 = 2;
          }
          else if (D1 < T3)
          {
            Q1 = 3;
          }
          else
          {
            Q1 = 4;
          }

          if (D2 <= -T3)
          {
            Q2 = -4;
          }
          else if (D2 <= -T2)
          {
            Q2 = -3;
          }
          else if (D2 <= -T1)
          {
            Q2 = -2;
          }
          else if (D2 < -NEAR)
          {
            Q2 = -1;
          }
          else if (D2 <= NEAR)
          {
            Q2 = 0;
          }
          else if (D2 < T1)
          {
            Q2 = 1;
          }
          else if (D2 < T2)
          {
            Q2 = 2;
          }
          else if (D2 < T3)
          {
            Q2 =  3;
          }
          else
          {
            Q2 = 4;
          }

          if (D3 <= -T3)
          {
            Q3 = -4;
          }
          else if (D3 <= -T2)
          {
            Q3 = -3;
          }
          else if (D3 <= -T1)
          {
            Q3 = -2;
          }
          else if (D3 < -NEAR)
          {
            Q3 = -1;
          }
          else if (D3 <= NEAR)
          {
            Q3 = 0;
          }
          else if (D3 < T1)
          {
            Q3 = 1;
          }
          else if (D3 < T2)
          {
            Q3 = 2;
          }
          else if (D3 < T3)
          {
            Q3 = 3;
          }
          else
          {
            Q3 = 4;
          }

          // The triple is negated when its first nonzero value is negative, so mirrored gradient
          // patterns share a context and SIGN restores the error direction.
          if ((Q1<0 || (Q1==0 && Q2<0) || (Q1==0 && Q2==0 && Q3<0)))
          {
            Q1=-Q1;
            Q2=-Q2;
            Q3=-Q3;
            SIGN=-1;
          }

          // Maps the sign-normalized triple onto 0..364: Q1 1..4 fills 0..323 in blocks of 81,
          // Q1=0 with Q2 1..4 fills 324..359, and Q1=Q2=0 gives 360+Q3. For (1,-2,3) the index is
          // 0+18+7=25.
          if (Q1 == 0)
          {
            if (Q2 == 0)
            {
              Q = 360 + Q3;
            }
            else
            {
              Q = 324 + ((Q2-1)*9) + (Q3+4);
            }
          }
          else
          {
            Q = (Q1-1)*81 + ((Q2+4)*9) + ((Q3+4));
          }

          int Px;
          // Median edge predictor: the smaller of Ra and Rb when Rc is at or above both, the
          // larger when Rc is at or below both, otherwise Ra+Rb-Rc.
          if (Rc >= (Math.max(Ra, Rb)))
          {
            Px = Math.min(Ra, Rb);
          }
          else
          {
            if (Rc <= (Math.min(Ra, Rb)))
            {
              Px = Math.max(Ra, Rb);
            }
            else
            {
              Px = Ra + Rb - Rc;
            }
          }

          /* calculate predicted value */
          Px += (SIGN > 0) ? C[Q] : -C[Q];

          /* correct predicted value */
          Px = clampPredictedValue(Px, MAXVAL);

          int k = determineGolombParameter(N[Q], A[Q]);
          int MErrval = decodeMappedErrvalWithGolomb(k, LIMIT, qbpp);

          int Errval;
          // With NEAR 0, k 0 and a strongly negative bias the mapping is reversed: 0 gives -1, 1
          // gives 0, 2 gives -2, 3 gives 1.
          if ((NEAR == 0) && (k == 0) && (2*B[Q] <= -N[Q]))
          {
            /* eval map reversal */
            if (MErrval%2 != 0)
            {
              /* positive */
              Errval = ((MErrval - 1) / 2);
            }
            else
            {
              /* negative */
              Errval = (MErrval / 2);
              Errval = -Errval - 1;
            }
          }
          else
          {
            // Usual unmapping: 0, 1, 2, 3, 4 give 0, -1, 1, -2, 2.
            Errval = (MErrval % 2 == 0) ? (MErrval/2) : -((MErrval+1)/2);
          }

          // The context update uses the quantized error, before the NEAR scaling and SIGN flip
          // applied next.
          final int updateErrval = Errval;
          Errval = deQuantizeErrval(NEAR, Errval);

          if (SIGN < 0)
          {
            Errval = -Errval;
          }

          /* calcualate reconstructed value */
          int Rx = Px + Errval;

          /* modulo reduce reconstructed value */
          if (Rx < -NEAR)
          {
            // Brings an out-of-range reconstruction back by one period; with NEAR 0 and RANGE 256,
            // -3 becomes 253 and 258 becomes 2, and the clamp then keeps it within 0..MAXVAL.
            Rx += RANGE*(2*NEAR+1);
          }
          else if (Rx > MAXVAL + NEAR)
          {
            Rx -= RANGE*(2*NEAR+1);
          }
          Rx = clampPredictedValue(Rx, MAXVAL);
          thisRow[col] = Rx;

          /* Error feedback loop */
          /* update variables for context Q */
          B[Q] += updateErrval * (2 * NEAR + 1);
          A[Q] += Math.abs(updateErrval);

          // When N reaches RESET, A, B and N are halved before the increment, so older samples
          // weigh less.
          if (N[Q] == RESET)
          {
            A[Q] >>= 1;
            B[Q] >>= 1;
            N[Q] >>= 1;
          }
          N[Q]++;

          // Bias correction keeps B in (-N, 0] by moving it one N at a time and stepping C down or
          // up within MIN_C..MAX_C; C then shifts the prediction for the next sample of this
          // context.
          if (B[Q] <= -N[Q])
          {
            B[Q] += N[Q];
            if (C[Q] > MIN_C)
            {
              C[Q]--;
            }
            if (B[Q] <= -N[Q])
            {
              B[Q] = -N[Q]+1;
            }
          }
          else if (B[Q] > 0)
          {
            B[Q] -= N[Q];
            if (C[Q] < MAX_C)
            {
              C[Q]++;
            }
            if (B[Q] > 0)
            {
              B[Q] = 0;
            }
          }
        }
      }

      // writeRow returns null for non-interleaved scans, where the two buffers simply swap; for
      // line-interleaved scans the context exchanges this component's state for the next one's.
      final InterleavedContext context = writeRow(out, thisRow, COLS, bpp, RUNIndex);

      if (context==null)
      {
        // Swap
        int[] tmpRow = thisRow;
        thisRow = prevRow;
        prevRow = tmpRow;
      }
      else
      {
        // getRowMod undoes the loop's row++ after components 0 and 1, so ROWS counts image rows
        // while three component lines are decoded per row.
        row = row+context.getRowMod();
        RUNIndex = context.getRUNIndex(RUNIndex);
        prevRa0 = context.getPrevRa0(prevRa0);
        thisRow = context.saveThisRow(thisRow);
        prevRow = context.getPrevRow();
      }
    }
  }

  /**
   * Decodes the sample ending a run. Context 366 applies when Ra and Rb are within NEAR,
   * predicting Ra; otherwise context 365 predicts Rb, with SIGN -1 when Ra exceeds Rb. Ix is
   * replaced by the reconstruction, which is returned, and A, N and the negative-error count Nn of
   * that context are updated.
   */
  private int codecRunEndSample(
      int Ix,
      int Ra,
      final int Rb,
      final int RANGE,
      final int NEAR,
      final int MAXVAL,
      final int RESET,
      final int LIMIT,
      final int qbpp,
      int rk,
      int[] A,
      int[] N,
      int[] Nn,
      int[] B) throws IOException
  {
    final boolean RItype = Ra == Rb || Math.abs(Ra - Rb) <= NEAR;
    final int SIGN = (!RItype && (Ra > Rb)) ? -1 : 1;
    final int Px = RItype ? Ra : Rb;

    // For context 366 the Golomb parameter is computed from A plus half of N, for 365 from A
    // alone.
    final int TEMP = RItype ? A[nContexts + 1] + (N[nContexts + 1] >> 1) : A[nContexts];
    final int Q = nContexts + (RItype ? 1 : 0);
    final int k = determineGolombParameter(N[Q], TEMP);

    // The unary limit is reduced by the J bits already spent on the run length, plus one.
    final int EMErrval = decodeMappedErrvalWithGolomb(k, LIMIT - rk - 1, qbpp);
    // In context 366 one is added to EMErrval before unmapping.
    int tEMErrval = EMErrval + (RItype ? 1 : 0);

    int Errval;
    if (tEMErrval == 0)
    {
      Errval = 0;
    }
    else if (k == 0)
    {
      // With k 0 the mapping direction follows the negative-error count: when fewer than half the
      // samples were negative, 2 gives -1 and 3 gives 2.
      if (2 * Nn[Q - nContexts] < N[Q])
      {
        if ((tEMErrval % 2) == 0)
        {
          Errval = -(tEMErrval >> 1);
        }
        else
        {
          Errval = ((tEMErrval + 1) >> 1);
        }
      }
      else
      {
        if ((tEMErrval % 2) == 0)
        {
          Errval = (tEMErrval >> 1);
        }
        else
        {
          Errval = -((tEMErrval + 1) >> 1);
        }
      }
    }
    else
    {
      if ((tEMErrval % 2) == 0)
      {
        Errval = (tEMErrval >> 1);
      }
      else
      {
        Errval = -((tEMErrval + 1) >> 1);
      }
    }

    final int updateErrval = Errval;
    final int deQuantErrval;

    if (NEAR>0)
    {
      deQuantErrval = deQuantizeErrval(NEAR, Errval);
    }
    else
    {
      deQuantErrval = Errval;
    }
    Errval = deQuantErrval * (SIGN);

    /* calcualate reconstructed value */
    int Rx = Px + Errval;

    /* modulo reduce reconstructed value */
    if (Rx < -NEAR)
    {
      Rx += RANGE * (2 * NEAR + 1);
    }
    else if (Rx > MAXVAL + NEAR)
    {
      Rx -= RANGE * (2 * NEAR + 1);
    }
    Rx = clampPredictedValue(Rx, MAXVAL);
    Ix = Rx;

    if (updateErrval < 0)
    {
      Nn[Q - nContexts]++;
    }

    // A grows by (EMErrval+1-RItype)/2, about half the mapped error.
    A[Q] += ((EMErrval + 1 - (RItype ? 1 : 0)) >> 1);

    // Nn is halved together with A and N, keeping its ratio to N.
    if (N[Q] == RESET)
    {
      A[Q] = A[Q] >> 1;
      N[Q] = N[Q] >> 1;
      Nn[Q - nContexts] = Nn[Q - nContexts] >> 1;
    }
    N[Q]++;

    return(Ix);
  }

  /**
   * Smallest k with n<<k at least aValue; for n 1 and A 4 the loop stops at k 2, and for n 4 and A
   * 3 at k 0.
   */
  private int determineGolombParameter(int n, long aValue)
  {
    int k;
    for (k = 0; (n << k) < aValue; k++);
    return(k);
  }

  /**
   * Reads a limited-length Golomb code: the zero bits are counted; below the limit the count is
   * passed to getn with k further bits, otherwise it is an escape whose qbpp bits are read
   * starting from zero, with one added.
   */
  private int decodeMappedErrvalWithGolomb(int k, final int glimit, final int qbpp) throws IOException
  {
    int value=0;
    int bitstoread;
    int offset;
    final int unarycode = countZeros();

    // With LIMIT 32 and qbpp 8, a unary part of 23 or more zeros is an escape.
    final int limit = (glimit - qbpp - 1);
    if (unarycode < limit)
    {
      value   = unarycode;
      bitstoread  = k;
      offset  = 0;
    }
    else
    {
      value   = 0;
      bitstoread = qbpp;
      offset  = 1;
    }

    value = getn(value,bitstoread);
    value += offset;

    return value;
  }

  /**
   * Scales a quantized error by 2*NEAR+1, so with NEAR 2 an error of -3 becomes -15; with NEAR 0
   * it passes through.
   */
  private int deQuantizeErrval(int NEAR, int Errval)
  {
    if (NEAR!=0)
    {
      Errval *= (2*NEAR+1);
    }
    return(Errval);
  }

  private int clampPredictedValue(int X, final int MAXVAL)
  {
    if (X > MAXVAL)
    {
      X = MAXVAL;
    }
    else if (X < 0)
    {
      X = 0;
    }
    return X;
  }

  /**
   * Returns i when it lies within j..MAXVAL; any value outside that range, above or below, gives
   * j.
   */
  private int clamp(final int i, final int j, final int MAXVAL)
  {
    if ((i <= MAXVAL) && (i >= j))
    {
      return i;
    }
    return j;
  }

  /**
   * Mode 0 with one component writes the line at once, mode 0 with several components buffers it
   * per plane, mode 2 is rejected, and any other mode goes to the three-component line-interleaved
   * path.
   */
  private InterleavedContext writeRow(
      final IIntegerOutputStream out,
      final int[] buffer,
      final int n,
      final int bpp,
      int RUNIndex) throws IOException
  {
    if (this.scanHeader.interleavedMode == 0)
    {
      if (this.frameHeader.components.length == 1)
      {
        writeRowILV0_1(out, buffer, n, bpp);
      }
      else
      {
        writeRowILV0_3(out, buffer, n, bpp);
      }
      return(null);
    }
    else if (this.scanHeader.interleavedMode == 2)
    {
      throw new DecoderException("Sample interleaved mode is not supported");
    }
    else
    {
      return(writeRowILV1_3(out, buffer, n, bpp, RUNIndex));
    }

  }

  /**
   * Picks 1 for bpp up to 8, 2 up to 16 and 4 above, and passes it as write's last argument.
   */
  private void writeRowILV0_1(final IIntegerOutputStream out,final int[] buffer, final int n, final int bpp) throws IOException
  {
    int comp = 4;
    if (bpp <= 8)
    {
      comp = 1;
    }
    else if (bpp <= 16)
    {
      comp = 2;
    }
    out.write(buffer, 0, n, comp);
  }
  /**
   * Shared packing buffer for three-component output and its count of samples stored so far; the
   * count divided by the buffer length selects the component being filled.
   */
  protected int tmpBuff[] = null;
  protected int tmpBuffCnt = 0;

  /**
   * Non-interleaved scans deliver each component's whole plane in turn, so the buffer holds the
   * full image: plane 0 goes in from bit 16, plane 1 is ORed in at bit 8, plane 2 at bit 0, and
   * the image is written once the third plane is complete.
   */
  private void writeRowILV0_3(final IIntegerOutputStream out,final int[] buffer, final int n, final int bpp) throws IOException
  {
    if (this.tmpBuff == null)
    {
      this.tmpBuff = new int[this.frameHeader.imageWidth * this.frameHeader.imageHeight];
    }
    int offset = this.tmpBuffCnt % this.tmpBuff.length;
    if (this.tmpBuffCnt / this.tmpBuff.length == 0)
    {
      for (int i=0; i<n; i++)
      {
        this.tmpBuff[i+offset] = (buffer[i] << 16);
      }
    }
    else if (this.tmpBuffCnt / this.tmpBuff.length == 1)
    {
      for (int i=0; i<n; i++)
      {
        this.tmpBuff[i+offset] |= (buffer[i] << 8);
      }
    }
    else if (this.tmpBuffCnt / this.tmpBuff.length == 2)
    {
      for (int i=0; i<n; i++)
      {
        this.tmpBuff[i+offset] |= buffer[i];
      }
    }

    this.tmpBuffCnt+=n;
    if (this.tmpBuffCnt == this.tmpBuff.length * 3)
    {
      out.write(this.tmpBuff, 0, this.tmpBuff.length, 3);
    }
  }

  protected InterleavedContext interleavedContext;
  /**
   * Line-interleaved scans send one line of each component in turn, so the buffer is one image row
   * wide; lines are packed as in writeRowILV0_3 and the component index is recorded in the shared
   * context for decode.
   */
  private InterleavedContext writeRowILV1_3(
      final IIntegerOutputStream out,
      final int[] buffer,
      final int n,
      final int bpp,
      final int RUNIndex) throws IOException
  {
    if (this.tmpBuff == null)
    {
      this.tmpBuff = new int[this.frameHeader.imageWidth];
      this.interleavedContext = new InterleavedContext(this.frameHeader.imageWidth);
    }
    int offset = this.tmpBuffCnt % this.tmpBuff.length;
    if (this.tmpBuffCnt / this.tmpBuff.length == 0)
    {
      for (int i=0; i<n; i++)
      {
        this.tmpBuff[i+offset] = (buffer[i] << 16);
      }

     this.interleavedContext.component = 0;
    }
    else if (this.tmpBuffCnt / this.tmpBuff.length == 1)
    {
      for (int i=0; i<n; i++)
      {
        this.tmpBuff[i+offset] |= (buffer[i] << 8);
      }
     this.interleavedContext.component = 1;
    }
    else if (this.tmpBuffCnt / this.tmpBuff.length == 2)
    {
      for (int i=0; i<n; i++)
      {
        this.tmpBuff[i+offset] |= buffer[i];
      }
     this.interleavedContext.component = 2;
    }

    this.tmpBuffCnt+=n;
    // After the third component the packed row is written and the count reset, so the next line
    // starts again at component 0.
    if (this.tmpBuffCnt == this.tmpBuff.length * 3)
    {
      out.write(this.tmpBuff, 0, this.tmpBuff.length, 3);
      this.tmpBuffCnt = 0;
    }
    return(interleavedContext);
  }
}
