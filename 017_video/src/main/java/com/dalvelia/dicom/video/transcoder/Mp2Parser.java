package com.dalvelia.dicom.video.transcoder;

import com.dalvelia.utils.IntHashtable;
import com.dalvelia.utils.dbg.ByteArrayDump;
import com.dalvelia.utils.stream.TypeInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MPEG-2 Transport Stream parser used by the {@link TranscoderMpg2TSToMp4}.
 */
public class Mp2Parser {

  private static final Logger           Log            = LoggerFactory.getLogger(Mp2Parser.class);

  /**
   * The sync byte start each TS sequence.
   */
  public static final byte              SyncByte       = 0x47;

  private long                          streamPos      = 0L;
  /**
   * Allocates the first 184-byte payload buffer; the initializer also assigns the field itself, so
   * the two writes agree.
   */
  private byte[]                        mp2Payload     = mp2PayloadInit();
  // all read / writes to mp2Payload buffer shall use mp2PayloadIdx from before the read
  // all read / writes to mp2Payload buffer shall set mp2PayloadIdx to the value after the read/write
  // means: do not change the mp2PayloadIdx without treating it as a read/write
  private int                           mp2PayloadIdx;

  /**
   * Maps a PID announced in a PAT to its program number; PIDs found here are decoded as PSI
   * tables, never as stream data.
   */
  private IntHashtable<Integer>         mp2ProgAssocTable = new IntHashtable<Integer>();
  /**
   * Maps an elementary PID from a PMT to its stream type; only payloads on PIDs in this table
   * reach the output.
   */
  private IntHashtable<Integer>         mp2ProgMapTable = new IntHashtable<Integer>();

  /**
   * Collects the 33-bit PCR base of every adaption field carrying a PCR, in stream order.
   */
  private List<Long>                    mp2PCROffset    = new LinkedList<Long>();
  private EncodedDataContainer          cont           = new EncodedDataContainer();

  /**
   * Parse a given input stream as MP2 TS stream and return it's content as chunks
   */
  public EncodedDataContainer parse(TypeInputStream in) throws IOException {
    boolean goOn = true;
    while (goOn) {
      // Parsing stops at the first packet whose leading byte is not the sync byte, including end
      // of stream (read returns -1).
      goOn = transportPacket(in);
    }
    return cont;
  }

  /**
   * Reset/Init the 184 byte payload buffer. This needs to be called whenever the buffer was
   * written to the {@link EncodedDataContainer}
   * @return the new buffer instance
   */
  private byte[] mp2PayloadInit() {
    // A fresh array is required because addChunk receives the old array itself, and reusing it
    // could overwrite data handed over earlier.
    mp2Payload = new byte[184];
    return mp2Payload;
  }

  protected boolean transportPacket(TypeInputStream in) throws IOException {
    // decode header
    int hdrSync = in.read(); streamPos += 1;
    // Any byte other than 0x47 ends parsing quietly, so garbage after the last packet is treated
    // as end of stream, not as an error.
    if (hdrSync != SyncByte)
      // expected end of stream
      return false;

    // The 16-bit word holds three flag bits and the 13-bit PID, e.g. 0x4100 gives payloadUnitStart
    // set and pid 0x0100.
    int hdrPacketID  = in.readShort(); streamPos += 2;
    boolean transportError   = ((hdrPacketID & 0x8000) == 0x8000);
    boolean payloadUnitStart = ((hdrPacketID & 0x4000) == 0x4000);
    boolean transportPriority = ((hdrPacketID & 0x2000) == 0x2000);
    int  pid                 = (hdrPacketID & 0x1fff);

    int hdrControl = in.read(); streamPos += 1;
    int scramblingCtrl   = (hdrControl & 0xc0) >> 6;
    int adaptionFieldCtrl= (hdrControl & 0x30) >> 4;
    int continuityCount  = (hdrControl & 0x0f);

    // read the rest of payload bytes into array
    streamPos += readFullBuffer(in, mp2Payload);
    // new payload buffer -> reset read index to zero to read values from beginning of array
    mp2PayloadIdx = 0;

    // decode PID and control values
    Mp2.PID Pid = Mp2.PID.fromValue(pid);
    // Transport packets are 188 bytes: 4 header bytes read above plus the 184 payload bytes read
    // into mp2Payload.
    Mp2.AdaptionFieldControl Afc = Mp2.AdaptionFieldControl.fromValue(adaptionFieldCtrl);

    if (Log.isTraceEnabled())
      Log.trace(tracePacket(transportError,payloadUnitStart,transportPriority,
          Pid,pid,scramblingCtrl,Afc,continuityCount,mp2Payload));

    // check packet content
    if (Afc == Mp2.AdaptionFieldControl.AdaptionOnly) {
      handleAdaption(Pid,pid,payloadUnitStart);
    }
    else if (Afc == Mp2.AdaptionFieldControl.AdaptionPayload) {
      // The adaption field comes first inside the payload, so it must be consumed before the
      // payload handler reads from mp2PayloadIdx.
      handleAdaption(Pid,pid,payloadUnitStart);
      handlePayload(Pid,pid,payloadUnitStart);
    }
    else { // there is only payload
      // Every other control value, including the reserved one, is handled as payload only.
      handlePayload(Pid,pid,payloadUnitStart);
    }
    return true;
  }

  /**
   * Loops because InputStream.read may return fewer bytes than asked; a stream ending mid-packet
   * throws instead of returning a short buffer.
   */
  private static int readFullBuffer(InputStream in, byte[] buffer) throws IOException {
    int isRead;
    int toRead = buffer.length;
    while (toRead > 0) {
      isRead = in.read(buffer, buffer.length - toRead, toRead);
      if (isRead < 0)
        throw new RuntimeException("Unexpected end of Stream!");
      else
        toRead -= isRead;
    }
    return buffer.length;
  }

  private void handleAdaption(Mp2.PID Pid, int pid, boolean payloadUnitStart) {
    // The length counts the bytes after this length byte; 0 means the field holds no flags at all.
    int adaptionFieldLength = consumeByte();
    if (adaptionFieldLength == 0)
      return; // no adaption field here
    // decode flags
    int flags = consumeByte();
    boolean discontinuity = (flags & 0x80) > 0;
    boolean randomAccess  = (flags & 0x40) > 0;
    boolean streamPriority= (flags & 0x20) > 0;
    boolean pcr           = (flags & 0x10) > 0;
    boolean opcr          = (flags & 0x08) > 0;
    boolean splicingPoint = (flags & 0x04) > 0;
    boolean privateData   = (flags & 0x02) > 0;
    boolean adaptionExt   = (flags & 0x01) > 0;
    // Counts the flags byte, so the filler loop below stops exactly adaptionFieldLength bytes
    // after the length byte.
    int bytesUsed = 1;

    if (pcr) {
      int part1 = consumeInt();   // 32 bit
      int part2 = consumeShort(); // 16 bit
      bytesUsed += 6;
      // extract values from raw data
      long origProgramClockRefBase = ((long)part1 << 1) | (((part2 >> 16) & 0x0001));
      short origProgramClockRefExt = (short) (part2 & 0x01ff);
      mp2PCROffset.add(origProgramClockRefBase);
    }

    if (opcr) {
      consumeInt();  // 32 bit
      consumeByte(); //  8 bit
      bytesUsed += 5;
    }

    if (splicingPoint) {
      consumeByte(); // 8 bit
      bytesUsed += 1;
    }

    if (privateData) {
      int length = consumeByte(); // 8 bit
      byte[] data = consumeBytes(new byte[length]);
      bytesUsed += 1 + data.length;
    }

    // Any extension is skipped by its declared length.
    if (adaptionExt) {
      int extLength = consumeByte(); // 8 bit
      byte[] ext = consumeBytes(new byte[extLength]);
      bytesUsed += 1 + ext.length;
    }

    // Skips stuffing bytes; if the flagged fields already used more bytes than the length
    // declares, nothing is skipped.
    for (; bytesUsed < adaptionFieldLength; bytesUsed++)
      consumeByte(); // read padding (adaption field filler bytes)

    if (Log.isTraceEnabled())
      Log.trace(traceADF(adaptionFieldLength,traceADFFlags(
          discontinuity, randomAccess, streamPriority, pcr, opcr, splicingPoint, privateData, adaptionExt)));
  }

  private void handlePayload(Mp2.PID Pid, int pid, boolean payloadUnitStart) {
    // PIDs listed in the PAT are PMT PIDs and go to handlePSI; so do the fixed PIDs such as the
    // PAT itself.
    if (Pid == Mp2.PID.Assigned &&                        // an assigned PID that
             mp2ProgAssocTable.get(pid) == null)          //   was not sent in a PAT
    {
      // Packets on assigned PIDs not yet listed by a PMT are dropped, so data before the first PMT
      // is lost.
      if (mp2ProgMapTable.get(pid) != null) {             // only carries data when mentioned in a PMT
        if (isPES())
          // this packet is a PES
          handlePES();
        else
          // is not a PES -> write full payload into output
          handleData();
      }
    }
    else if (payloadUnitStart)
      // PID-value is fixed = 0x0000 for PAT, PID-value = 0x0010-0x1fff for PMT
      handlePSI();
  }

  /**
   * Only PES headers whose stream ID carries the optional header are written; other stream IDs are
   * parsed and then discarded.
   */
  private void handlePES() {
    // skip the packet start code prefix 0x000001
    consumeByte();
    consumeByte();
    consumeByte();
    // | 0000 0001 |1110 0000|
    // |  stream   | stream |
    // | start code|   id   |
    // |           |        |
    // |           | 1100 0000 | -> 0xC0 audio streams
    // |           | 1110 0000 | -> 0xE0 video streams
    int streamId = consumeByte();                       // streamId
    // The top two bytes of a 16-bit read, so this is 0..65535 and never negative.
    int pesPacketLength = consumeShort(); // 16 bit     // packet length. It may be zero for video streams. Only in
                                                        //   transport streams it must be > 0. Zero only is legal for
                                                        //   PES streams or video elementary streams inside of PES.

    int pesHeaderLength= -1;
    // Stays -1 when no PTS is present, the same marker handleData passes for continuation packets.
    long pesPts = -1; // presentation time stamp (time when frame is to be displayed)

    Mp2.StreamId strId = Mp2.StreamId.fromValue(streamId);
    // The following stream IDs have only data bytes following
    // (they have pesPacketLength and may have mark bits, but no further data)
    if (strId != Mp2.StreamId.ProgramStreamMap &&
        strId != Mp2.StreamId.PaddingStream &&
        strId != Mp2.StreamId.PrivateStream2 &&
        strId != Mp2.StreamId.ECM &&
        strId != Mp2.StreamId.EMM &&
        strId != Mp2.StreamId.ProgramStreamDirectory &&
        strId != Mp2.StreamId.IsoStream &&
        strId != Mp2.StreamId.H_222_1_E) {

      int flags = consumeShort();
      int pesScrambling = (flags & 0x3000) >> 12;     // 2 bits
      @SuppressWarnings("unused")
      boolean pesPriority   = (flags & 0x800) != 0;   // 1 bit
      boolean dataAlignment = (flags & 0x400) != 0;   // 1 bit
      boolean copyRight     = (flags & 0x200) != 0;   // 1 bit
      boolean original      = (flags & 0x100) != 0;   // 1 bit
      // 6 flag-bits follow here...
      int ptsDtsFlags = (flags & 0xc0) >> 6;          // 2 bits
      @SuppressWarnings("unused")
      boolean escr      = (flags & 0x20) != 0;        // 1 bit
      @SuppressWarnings("unused")
      boolean esRate    = (flags & 0x10) != 0;        // 1 bit
      boolean dsmTrickMode = (flags & 0x8) != 0;      // 1 bit
      @SuppressWarnings("unused")
      boolean copyInfo  = (flags & 0x4) != 0;         // 1 bit
      @SuppressWarnings("unused")
      boolean pesCRC    = (flags & 0x2) != 0;         // 1 bit
      @SuppressWarnings("unused")
      boolean pesExtension = (flags & 0x1) != 0;      // 1 bit

      // Counts the optional header bytes after this length byte; the output chunk starts at the
      // current index, after the optional header.
      pesHeaderLength = consumeByte();
      int pesHeaderEnd = mp2PayloadIdx + pesHeaderLength;
      // now handle optional bytes following
      if ((ptsDtsFlags & 0x2) != 0) {
            // Bits 36,21,6 are the "Marker Bits" which are all set to 1.
            //              32        24        16        8         0
            //              fedcba98  76543210  fedcba98  76543210
        long pts0 = consumeByte()& 0xff;    // 0100         0001
        long pts1 = consumeShort()& 0xffff; // xxxx xxxx  xxxx xxx1
        long pts2 = consumeShort()& 0xffff; // xxxx xxxx  xxxx xxx1
        // dissolves to: xxx1 xxxx  xxxx xxxx  xxxx xxxx  xxxx xxx1
        pesPts = (((pts0 & 0xe)>>1) << 30)  // get bit-range 3-1
                |(((pts1 & 0xfffe)>>1)<<15) // get bit-range 15-1
                |(((pts2 & 0xfffe)>>1)<<00);// get bit-range 15-1
      }
      // skip the remaining optional header fields and stuffing bytes
      consumeBytes(new byte[Math.max(0, pesHeaderEnd - mp2PayloadIdx)]);

      // write content of mp2Buffer to stream after header has been set
      cont.addChunk(mp2Payload, mp2PayloadIdx, mp2Payload.length, pesPts);
      // The array now belongs to the container; the next packet reads into a new one.
      mp2PayloadInit();
    }

    if (Log.isTraceEnabled())
      Log.trace(tracePES(streamId,pesPacketLength,strId,pesHeaderLength,pesPts));
  }

  private void handlePSI() {
    // decode PSI table
    // skip the bytes given by the pointer field
    int pointer_field = consumeByte();
    // The pointer field is the count of bytes before the section starts; the index is moved
    // directly, so the next consume checks the bounds.
    mp2PayloadIdx += pointer_field;
    Mp2.PsiTableId tableId = Mp2.PsiTableId.fromValue(consumeByte());
    switch (tableId) {
    case ProgramAssociationSection: handlePAS(); break;
    case TSProgramMapSection      : handlePMS(); break;
    default                       : handleUnknown(tableId); break;
    }
  }

  private void handlePAS() {
    // 1 byte see above
    int syntLen = consumeShort();
    int sectionSyntax = (syntLen & 0x8000)>>15;
    int sectionLength = (syntLen & 0xfff);

    int tsStreamId    = consumeShort();
    // versionNr is increased if a new version is sent
    int versNext     = consumeByte();
    int versionNr    = (versNext & 0x3e)>>1;
    boolean nextIndicator = ((versNext &1)==1);
    int currSectionNr= consumeByte();    // 8 bit
    int lastSectionNr= consumeByte();    // 8 bit

    // the rest of the data is for program entries of 4 bytes each, followed by a 32 bit crc
    int bytesToRead = sectionLength - 2 - 1 - 1 -1 -4;
    // Rounds up so a length not divisible by 4 still gets an array slot for the last partial entry
    // read by the loop.
    int entries = (Math.max(0, bytesToRead) + 3) / 4;
    int[] programNrs= new int[entries];
    int[] programPIDs= new int[entries];
    int i = 0;
    // Every PAT entry maps a PMT PID to a program number; program 0 entries are stored the same
    // way.
    while (bytesToRead > 0){ // without CRC
      int programNr    = consumeShort();
      int programPID   = consumeShort()&0x1fff; // 13 bit
      programNrs[i]= programNr;
      programPIDs[i]= programPID;
      mp2ProgAssocTable.put(programPID,programNr);
      bytesToRead -= 4;
      i++;
    }
    // The CRC is read only for tracing; it is never checked.
    int crc = consumeInt();

    if (Log.isTraceEnabled())
      Log.trace(tracePAS(sectionSyntax,sectionLength,tsStreamId,
          versionNr,nextIndicator,currSectionNr,lastSectionNr,programNrs,programPIDs,crc));
  }

  private void handlePMS() {
    // 1byte see above
    int syntLen = consumeShort();
    int sectionSyntax = (syntLen & 0x8000) >> 15;
    int sectionLength = (syntLen & 0xfff);

    int programNumber = consumeShort();
    // versionNr is increased if a new version is sent
    int versNext     = consumeByte();

    int versionNr    = (versNext & 0x3e)>>1;
    boolean nextIndicator = ((versNext &1)==1);

    int currSectionNr= consumeByte();    // 8 bit
    int lastSectionNr= consumeByte();    // 8 bit

    int twoBytes            = consumeShort();
    int pcrPid              =  twoBytes&0x1fff;            // 13 bit
    int programInfoLength = consumeShort()&0xfff;          // 12 bit
    byte[] programInfoDesc   = consumeBytes(new byte[programInfoLength]);

    // now starts the dynamic length part with streams and their pids and of type
    int bytesToRead = sectionLength - 2 - 1 - 1 -1 -2 -2 -programInfoDesc.length -4;
    List<StreamType> streamTypes = new ArrayList<StreamType>();
    while (bytesToRead > 0){
      int  streamType       = consumeByte(); // 8 bit

      int  elementaryPID    = consumeShort();// 16 bit
      elementaryPID    &= 0x1fff; // 13 bit

      int  elementaryInfoLength = consumeShort();// 16 bit
      elementaryInfoLength     &= 0xfff;// 12 bit
      byte[] elementaryInfoDesc  = consumeBytes(new byte[elementaryInfoLength]);

      // Each entry is 5 fixed bytes (type, PID, info length) plus its descriptors.
      bytesToRead = bytesToRead - 5 - elementaryInfoDesc.length;

      streamTypes.add(new StreamType(streamType,elementaryPID,elementaryInfoDesc));
      // A later PMT entry with the same PID overwrites the earlier stream type.
      mp2ProgMapTable.put(elementaryPID,streamType);
    }
    int crc = consumeInt();

    if (Log.isTraceEnabled())
      Log.trace(tracePMS(sectionSyntax,sectionLength,programNumber,versionNr,nextIndicator,
          currSectionNr,lastSectionNr,pcrPid,programInfoLength,programInfoDesc,streamTypes,crc));
  }

  private void handleUnknown(Mp2.PsiTableId tableId) {
    if (Log.isTraceEnabled())
      Log.trace(tableId.toDbg());
  }

  private void handleData() {
    // write content of mp2Buffer to stream after header has been set
    cont.addChunk(mp2Payload, mp2PayloadIdx, mp2Payload.length, -1);
    mp2PayloadInit();
  }

  private void checkRemaining(int n) {
    // Every consume call passes here, so a field running past the 184 bytes throws rather than
    // reading into the next packet.
    if (n < 0 || n > mp2Payload.length - mp2PayloadIdx)
      throw new RuntimeException("Field exceeds packet payload");
  }

  private int consumeByte() {
    checkRemaining(1);
    return (0xff & mp2Payload[mp2PayloadIdx++]);
  }

  private int consumeShort() {
    checkRemaining(2);
    return ((0xff & mp2Payload[mp2PayloadIdx++]) << 8)
          + (0xff & mp2Payload[mp2PayloadIdx++]);
  }

  private int consumeInt() {
    checkRemaining(4);
    return ((0xff & mp2Payload[mp2PayloadIdx++]) << 24)
          +((0xff & mp2Payload[mp2PayloadIdx++]) << 16)
          +((0xff & mp2Payload[mp2PayloadIdx++]) << 8)
           + (0xff & mp2Payload[mp2PayloadIdx++]);
  }

  private byte[] consumeBytes(byte[] b) {
    checkRemaining(b.length);
    for (int i = 0; i < b.length; i++)
      b[i] = mp2Payload[mp2PayloadIdx++];
    return b;
  }

  private boolean isPES() {
    return isPES(mp2Payload,mp2PayloadIdx);
  }

  /**
   * Checks the given array at the specified position for a PES (PacketizedElementaryStream) header.
   * A PES header starts with the first three bytes equal to {0x00,0x00,0x01}.
   */
  private static final boolean isPES(byte[] b, int p) {
    // is PES header
    if (p < 0 || p > b.length - 3)
      return false;
    if (b[p+0]==0x00 && b[p+1]==0x00 && b[p+2]==0x01)
      return true;
    return false;
  }

  private static String tracePacket(boolean transportError, boolean payloadUnitStart, boolean transportPriority,
      Mp2.PID Pid, int pid, int scramblingCtrl, Mp2.AdaptionFieldControl adaptionFieldCtrl, int continuityCount,
      byte[] payload) {
    return Pid.toDbg()+"-"+String.format("%04x", pid) + " "
         + (transportError ? "E" : "-") + (payloadUnitStart ? "U" : "-") + (transportPriority ? "P" : "-")
         + (scramblingCtrl != 0 ? Integer.toString(scramblingCtrl) : "-") + " "
         + adaptionFieldCtrl.toDbg() + " "
         + String.format("%02d", continuityCount)
         + "   " + ByteArrayDump.dump(payload, 0, payload.length);
  }

  private static String traceADF(int adaptionFieldLength, String flags) {
    StringBuilder buf = new StringBuilder();
    buf.append("    ");
    buf.append("ADF");
    buf.append(" (");
    buf.append(adaptionFieldLength);
    buf.append(") ");
    buf.append(flags);
    return buf.toString();
  }

  private static String traceADFFlags(boolean discontinuity, boolean randomAccess, boolean streamPriority,
      boolean pcr, boolean opcr, boolean splicingPoint, boolean privateData, boolean adaptionExt) {
    StringBuilder buf = new StringBuilder();
    buf.append(discontinuity ? "D" : "-");
    buf.append(randomAccess  ? "R" : "-");
    buf.append(streamPriority? "P" : "-");
    buf.append(pcr           ? "C" : "-");
    buf.append(" ");
    buf.append(opcr          ? "O" : "-");
    buf.append(splicingPoint ? "S" : "-");
    buf.append(privateData   ? "D" : "-");
    buf.append(adaptionExt   ? "E" : "-");
    return buf.toString();
  }

  private static String tracePAS(int sectionSyntax, int sectionLength, int tsStreamId,
      int versionNr, boolean nextIndicator, int currSectionNr, int lastSectionNr,
      int[] pnrs, int[] pids, int crc) {
    StringBuilder map = new StringBuilder();
    map.append("[");
    for (int i = 0; i < pnrs.length; i++) {
      map.append(Integer.toHexString(pids[i]));
      map.append("->");
      map.append(Integer.toHexString(pnrs[i]));
      if (i < pnrs.length -1)
        map.append(",");
    }
    map.append("]");

    StringBuilder buf = new StringBuilder();
    buf.append("    ");
    buf.append(Mp2.PsiTableId.ProgramAssociationSection.toDbg());
    buf.append(" (");
    buf.append(sectionLength);
    buf.append(") ");
    buf.append(sectionSyntax);
    buf.append(" id=");
    buf.append(Integer.toHexString(tsStreamId));
    buf.append(" v=");
    buf.append(Integer.toHexString(versionNr));
    buf.append(" ");
    buf.append(nextIndicator);
    buf.append(" ");
    buf.append(currSectionNr);
    buf.append("/");
    buf.append(lastSectionNr);
    buf.append(" ");
    buf.append(map.toString());
    buf.append(" {");
    buf.append(Integer.toHexString(crc));
    buf.append("}");

    return buf.toString();
  }

  private static String tracePMS(int sectionSyntax, int sectionLength, int programNumber,
      int versionNr, boolean nextIndicator, int currSectionNr, int lastSectionNr,
      int pcrPid, int piLength, byte[] piDesc,
      List<StreamType> streamTypes, int crc) {
    StringBuilder map = new StringBuilder();
    map.append("[");
    for (int i = 0; i < streamTypes.size(); i++) {
      StreamType streamType = streamTypes.get(i);
      map.append(Integer.toHexString(streamType.elementaryPID));
      map.append("->");
      map.append(Integer.toHexString(streamType.streamType));
      map.append("(");
      map.append(new String(streamType.info));
      map.append(")");
      if (i < streamTypes.size() -1)
        map.append(",");
    }
    map.append("]");

    StringBuilder buf = new StringBuilder();
    buf.append("    ");
    buf.append(Mp2.PsiTableId.TSProgramMapSection.toDbg());
    buf.append(" (");
    buf.append(sectionLength);
    buf.append(") ");
    buf.append(sectionSyntax);
    buf.append(" n=");
    buf.append(Integer.toHexString(programNumber));
    buf.append(" v=");
    buf.append(Integer.toHexString(versionNr));
    buf.append(" ");
    buf.append(nextIndicator);
    buf.append(" ");
    buf.append(currSectionNr);
    buf.append("/");
    buf.append(lastSectionNr);
    buf.append(" pcr=");
    buf.append(Integer.toHexString(pcrPid));
    buf.append(" des='");
    buf.append(new String(piDesc));
    buf.append("'(");
    buf.append(piLength);
    buf.append(") ");
    buf.append(map.toString());
    buf.append(" {");
    buf.append(Integer.toHexString(crc));
    buf.append("}");

    return buf.toString();
  }

  private static String tracePES(int streamId, int pesPacketLength, Mp2.StreamId strId, int pesHeaderLength, long pes) {
    StringBuilder buf = new StringBuilder();
    buf.append("    ");
    buf.append("PES");
    buf.append(" (");
    buf.append(pesPacketLength);
    buf.append(") ");
    buf.append(strId.toDbg());
    buf.append(" (");
    buf.append(Integer.toBinaryString(streamId));
    buf.append(") ");
    buf.append("[");
    buf.append("pes=" + Long.toString(pes));
    buf.append("](");
    buf.append(pesHeaderLength);
    buf.append(")");

    return buf.toString();
  }

  /**
   * Returns variables of the parser dumped in a well readable format
   * - used for logging in case of erroneous parsing.
   */
  public String dumpState() {
    StringBuilder sb = new StringBuilder();
    sb.append("Mp2ParserState:\n");
    sb.append("  Chunks read:     ").append(cont.chunksRead())
      .append(" (").append(cont.computeSize()).append(" bytes)\n");
    // Subtracts one payload length to report where the current buffer began.
    sb.append("  Stream Position: ").append(streamPos - mp2Payload.length).append("\n");
    sb.append("  Buffer Content:  ").append(ByteArrayDump.dump(mp2Payload, 0, mp2Payload.length)).append("\n");
    sb.append("  Buffer Index:    ").append(mp2PayloadIdx).append("\n");
    return sb.toString();
  }

  private static class StreamType {
    public int streamType;
    public int elementaryPID;
    public byte[] info;

    public StreamType(int streamType, int elementaryPID, byte[] info) {
      this.streamType = streamType;
      this.elementaryPID = elementaryPID;
      this.info = info;
    }

  }

}
