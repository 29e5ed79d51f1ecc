/*
 * Classifies raw numeric fields of MPEG-2 transport and program streams into enums. Each constant
 * supplies a short label through toDbg for debug output. The int constants give the fixed packet
 * identifiers and the four adaptation field control values. Each enum's fromValue maps an integer
 * to a constant by exact match or by range, and has a catch-all constant for other values. Nothing
 * here holds state, so every method can be called in any order and from any thread.
 */
package com.dalvelia.dicom.video.transcoder;

public class Mp2 {
	/**
	 * Fixed PIDs for the association, conditional access and description tables; 0x1FFF marks null
	 * packets.
	 */
	public static final int PidProgAssocTable=0X0000 ;
	public static final int PidCondAccessTable = 0X0001;
	public static final int PidTransStreamDescTable = 0X0002;
	public static final int PidNull = 0X1FFF; 
	
	/**
	 * The four values of the two-bit adaptation field control, matched by
	 * AdaptionFieldControl.fromValue.
	 */
	public static final int AfcReserved = 0X0000 ;
	public static final int AfcPayloadOnly = 0X0001;
	public static final int AfcAdaptionOnly = 0X0002;
	public static final int AfcAdaptionPayload = 0X0003;
			
	/**
	 * Each constant overrides toDbg with a two-letter tag for compact packet dumps.
	 */
	public static enum AdaptionFieldControl {
		Reserved{
			public String toDbg() {
				return "RE";
			}
		},
		PayloadOnly{
			public String toDbg() {
				return "PO";
			}
		},
		AdaptionOnly{
			public String toDbg() {
				return "AO";
			}
		},
		AdaptionPayload{
			public String toDbg() {
				return "AP";
			}
		};
		
		/**
		 * Any value outside 0-3, including a negative one, falls back to Reserved, so callers
		 * should pass only the two extracted bits.
		 */
		public static AdaptionFieldControl fromValue(int val) {
			switch(val) {
				case AfcReserved : return Reserved;
				case AfcPayloadOnly : return PayloadOnly;
				case AfcAdaptionOnly : return AdaptionOnly;
				case AfcAdaptionPayload : return AdaptionPayload;
			}
			
			return Reserved;
		}
		
		/**
		 * Abstract, so each constant must supply its own tag; a new constant without a body will
		 * not compile.
		 */
		public abstract String toDbg();
	}

	public static enum PID {
		ProgramAssociationTable{
			public String toDbg() {
				return "PAT";
			}
		},
		ConditionalAccessTable{
			public String toDbg() {
				return "CAT";
			}
		},
		TransStreamDescTable{
			public String toDbg() {
				return "TSD";
			}
		},
		Reserved{
			public String toDbg() {
				return "RES";
			}
		},
		Assigned{
			public String toDbg() {
				return "ASS";
			}
		},
		Null{
			public String toDbg() {
				return "NUL";
			}
		},
		Forbidden{
			public String toDbg() {
				return "XXX";
			}
		};
		
	
		/**
		 * Tests run in order, so the exact matches for 0-2 win before the range checks. Values
		 * 3-0xF give Reserved, 0x10-0x1FFE give Assigned (e.g. 0x100), 0x1FFF gives Null and
		 * anything larger gives Forbidden. Negative values land in Reserved.
		 */
		public static PID fromValue(int val) {
			if(val == PidProgAssocTable) {
				return ProgramAssociationTable;
			} else if(val == PidCondAccessTable) {
				return ConditionalAccessTable;
			} else if(val == PidTransStreamDescTable) {
				return TransStreamDescTable;
			}else if(val <= 0x000F) {
				return Reserved;
			} else if(val < 0X1FFF) {
				return Assigned;
			} else if(val == 0X1FFF) {
				return Null;
			}
			return Forbidden;
			
		}
		
		public abstract String toDbg();
	}

	
	/**
	 * Table ids of program specific information sections, each with a three-letter debug tag.
	 */
	public static enum PsiTableId{
		ProgramAssociationSection{
			public String toDbg() {
				return "PAS";
			}
		}, 
		ConditionalAccessSection{
			public String toDbg() {
				return "CAS";
			}
		}, 
		TSProgramMapSection{
			public String toDbg() {
				return "PMS";
			}
		},
		TSProgramDescriptionSection{
			public String toDbg() {
				return "PMS";
			}
		},
		SceneDescriptionSection{
			public String toDbg() {
				return "SDS";
			}
		},
		ObjectDescriptionSection{
			public String toDbg() {
				return "ODS";
			}
		},
		// Sections 0x06-0x37
		Reserved{
			public String toDbg() {
				return "RES";
			}
		},
		// For data_broadcast_id see ISO/IEC 13818-6
		IsoIec{
			public String toDbg() {
				return "IEC";
			}
		},
		// User private sections 0x40 - 0xFE
		UserPrivate{
			public String toDbg() {
				return "USR";
			}
		},
		Forbidden{
			public String toDbg() {
				return "XXX";
			}
		};
	
		/**
		 * Values 0-5 map one to one, 0x06-0x37 give Reserved, 0x38-0x3F give IsoIec, 0x40-0xFE
		 * give UserPrivate, and 0xFF or more give Forbidden; e.g. 0x42 is UserPrivate. Negative
		 * input falls into Reserved because the range tests check only upper bounds.
		 */
		public static PsiTableId fromValue(int valy) {
			if(valy == 0X00) {
				return ProgramAssociationSection;
			} else if(valy == 0X01) {
				return ConditionalAccessSection;
			} else if(valy == 0X02) {
				return TSProgramMapSection;
			} else if(valy == 0X03) {
				return TSProgramDescriptionSection;
			} else if(valy == 0X04) {
				return SceneDescriptionSection;
			} else if(valy == 0X05) {
				return ObjectDescriptionSection;
			} else if(valy <= 0X37) {
				return Reserved;
			} else if(valy <= 0X3F) {
				return IsoIec;
			} else if(valy <= 0XFE) {
				return UserPrivate;
			}
			return Forbidden;
		}
		
		public abstract String toDbg();
	}
 
	
	/**
	 * Stream id byte of a packetized elementary stream header, with longer descriptive labels than
	 * the other enums.
	 */
	public static enum StreamId{
		ProgramStreamMap {
			public String toDbg() {
				return "program_stream_map";
			}
		},
		PrivateStream1 {
			public String toDbg() {
				return "private_stream_1";
			}
		},
		PaddingStream{
			public String toDbg() {
				return "padding_stream";
			}
		},
		PrivateStream2{
			public String toDbg() {
				return "private_stream_2";
			}
		},
		ISOAudio {
			public String toDbg() {
				return "ISO 13818-3, ISO 11172-3, ISO 13818-7, ISO 14496-3 Audio";
			}
		},
		ISOVideo {
			public String toDbg() {
				return "ISO 13818-2, ISO 11172-2, ISO 14496-2 Video";
			}
		},
		ECM {
			public String toDbg() {
				return "ECM";
			}
		},
		EMM {
			public String toDbg() {
				return "EMM";
			}
		},
		IsoStream {
			public String toDbg() {
				return "ITU H.222.0, ISO 13818-1, ISO 13818-6 Stream";
			}
		},
		ISO13522 {
			public String toDbg() {
				return "ISO 13522 Stream";
			}
		}, 
		H_222_1_A {
			public String toDbg() {
				return "ITU-T Rec. H.222.1 type A";
			}
		}, 
		H_222_1_B {
			public String toDbg() {
				return "ITU-T Rec. H.222.1 type B";
			}
		},
		H_222_1_C {
			public String toDbg() {
				return "ITU-T Rec. H.222.1 type C";
			}
		},
		H_222_1_D {
			public String toDbg() {
				return "ITU-T Rec. H.222.1 type D";
			}
		},
		H_222_1_E {
			public String toDbg() {
				return "ITU-T Rec. H.222.1 type E";
			}
		},
		Ancillary {
			public String toDbg() {
				return "ancillary_stream";
			}
		},
		ISO14496_Packetized {
			public String toDbg() {
				return "ISO/IEC14496-1_SL-packetized_stream";
			}
		},
		ISO14496_FlexMux {
			public String toDbg() {
				return "ISO/IEC14496-1_FlexMux_stream";
			}
		},
		ProgramStreamDirectory {
			public String toDbg() {
				return "program_stream_directory";
			}
		},
		Other {
			public String toDbg() {
				return "Other";
			}
		},
		;
		
		
		/**
		 * Expects an 8-bit id. Single ids are matched exactly, while two masks cover whole ranges:
		 * (valy & 0xE0) == 0xC0 accepts 0xC0-0xDF as audio (e.g. 0xC3), and (valy & 0xF0) == 0xE0
		 * accepts 0xE0-0xEF as video. Ids not listed, such as 0xFC-0xFE, return Other.
		 */
		public static StreamId fromValue(int valy) {
			if(valy==0XBC) {
				return ProgramStreamMap;
			}else if(valy==0XBD) {
				return PrivateStream1;
			}else if(valy==0XBE) {
				return PaddingStream;
			}else if(valy==0XBF) {
				return PrivateStream2;
			} else if((valy & 0XE0) == 0XC0) {
				return ISOAudio;
			} else if((valy & 0XF0) == 0XE0) {
				return ISOVideo;
			} else if(valy==0XF0) {
				return ECM;
			} else if(valy==0XF1) {
				return EMM;
			} else if(valy==0XF2) {
				return IsoStream;
			} else if(valy==0XF3) {
				return ISO13522;
			} else if(valy==0XF4) {
				return H_222_1_A;
			} else if(valy==0XF5) {
				return H_222_1_B;
			} else if(valy==0XF6) {
				return H_222_1_C;
			} else if(valy==0XF7) {
				return H_222_1_D;
			} else if(valy==0XF8) {
				return H_222_1_E;
			} else if(valy==0XFA) {
				return ISO14496_Packetized;
			} else if(valy==0XFB) {
				return ISO14496_FlexMux;
			} else if(valy==0XFF) {				
				return ProgramStreamDirectory;
			}
			
			return Other;
		}
		
		public abstract String toDbg();
	}
}
