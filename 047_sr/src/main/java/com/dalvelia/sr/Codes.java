/*
 * Holds coded-concept constants for building DICOM structured report items, grouped by coding
 * scheme into nested classes. Each constant is a Code instance with a scheme designator in S, a
 * code value in C, and in F the two joined by a caret, all fixed at class initialization. Callers
 * read the constants directly, and nothing is computed, looked up or validated at run time. Every
 * value, F included, must therefore be kept consistent by hand. Codes itself cannot be
 * instantiated and serves only as a namespace.
 */
package com.dalvelia.sr;

/**
 * Some constants used to build DICOM concept name code, coded value, units and other sequences.
 * <p>A subset of all available values is provided only, refer to the latest version of the standard part 16 to get a
 * more comprehensive list.
 */
public final class Codes {
	/**
	 * The private constructor stops instances of Codes; every member is static and is reached as
	 * Codes.Group.Name.
	 */
	private Codes() {}
	/**
	 * Code is final and its constructor protected, so no subclass can exist and only classes in
	 * this package can create codes. It does not override equals or hashCode. Two Code objects
	 * holding the same strings are therefore unequal under equals and as map keys. Comparing
	 * against these shared constants works because each is a single instance, but a Code built
	 * elsewhere from the same strings would not match them.
	 */
	public final static class Code {
		/**
		 * S is the scheme designator; in every constant here it equals the name of the enclosing
		 * group class, for example DCM or UCUM.
		 */
		public final String S;
		/**
		 * C is the code value within the scheme, kept as a string because values mix digits,
		 * letters, hyphens, spaces, braces and brackets; none in this file contains a caret.
		 */
		public final String C;
		/**
		 * F is not derived from S and C but passed in; in every constant here it is S, a caret and
		 * C, so DCM with 111018 gives DCM^111018. Since no C contains a caret, splitting F at its
		 * first caret recovers both parts, e.g. UCUM^{beats}/min gives UCUM and {beats}/min.
		 */
		public final String F;
		/**
		 * Stores the three strings as given with no checks, so a null, an empty string or an F
		 * that disagrees with S and C is accepted silently.
		 */
		protected Code(String s, String c, String f) {S=s; C=c; F=f;}}

	/**
	 * Every constant below uses DCM as S; values are either six-digit numbers or short upper-case
	 * letter codes.
	 */
	public static class DCM {
		// "DICOM Controlled Terminology" [DCM]

		public final static Code Angle    = new Code("DCM","110859","DCM^110859");
		/**
		 * The numeric codes from here to AcquisitionTime lie between 111017 and 126202 and are
		 * stored as text, so they are compared with string equality, not numeric order.
		 */
		public final static Code CADProcessingAndFindingsSummary  = new Code("DCM","111017","DCM^111017");
		public final static Code ContentDate = new Code("DCM","111018","DCM^111018");
		public final static Code ContentTime = new Code("DCM","111019","DCM^111019");
		public final static Code ImageLibrary = new Code("DCM","111028","DCM^111028");
		public final static Code MedicationType = new Code("DCM","111516","DCM^111516");
		public final static Code DateTimeStarted = new Code("DCM","111526","DCM^111526");
		public final static Code BrandName = new Code("DCM","111529","DCM^111529");
		public final static Code DrugProductIdentifier = new Code("DCM","113510","DCM^113510");
		public final static Code LanguageOfContentItemAndDescendants = new Code("DCM","121049","DCM^121049");
		public final static Code ProcedureReported = new Code("DCM","121058","DCM^121058");
		public final static Code WaveformAcquired = new Code("DCM","121143","DCM^121143");
		public final static Code Modality = new Code("DCM","121139","DCM^121139");
		public final static Code AcquisitionDuration = new Code("DCM","121142","DCM^121142");
		public final static Code Derivation   = new Code("DCM","121401","DCM^121401");
		public final static Code DrugStart   = new Code("DCM","122081","DCM^122081");
		public final static Code DrugEnd   = new Code("DCM","122082","DCM^122082");
		public final static Code DrugAdministered   = new Code("DCM","122083","DCM^122083");
		public final static Code Concentration   = new Code("DCM","122093","DCM^122093");
		public final static Code AcquisitionDeviceType = new Code("DCM","122142","DCM^122142");
		public final static Code TargetRegion = new Code("DCM","123014","DCM^123014");
		public final static Code MeasurementGroup = new Code("DCM","125007","DCM^125007");
		public final static Code ImageLibraryGroup = new Code("DCM","126200","DCM^126200");
		public final static Code AcquisitionDate = new Code("DCM","126201","DCM^126201");
		public final static Code AcquisitionTime = new Code("DCM","126202","DCM^126202");

		/**
		 * The letter codes from here to the end of DCM run from two letters, such as BI, to seven,
		 * as in RTIMAGE; String.equals on them is case-sensitive.
		 */
		public final static Code Autorefraction  = new Code("DCM","AR","DCM^AR");
		public final static Code UltrasoundBoneDensitometry  = new Code("DCM","BDUS","DCM^BDUS");
		public final static Code BiomagneticImaging  = new Code("DCM","BI","DCM^BI");
		public final static Code BoneMineralDensitometry  = new Code("DCM","BMD","DCM^BMD");
		public final static Code ComputedRadiography  = new Code("DCM","CR","DCM^CR");
		public final static Code ComputedTomography  = new Code("DCM","CT","DCM^CT");
		public final static Code Diaphanography  = new Code("DCM","DG","DCM^DG");
		public final static Code DigitalRadiography  = new Code("DCM","DX","DCM^DX");
		public final static Code Electrocardiography  = new Code("DCM","ECG","DCM^ECG");
		public final static Code Electroencephalography  = new Code("DCM","EEG","DCM^EEG");
		public final static Code CardiacElectrophysiology  = new Code("DCM","EPS","DCM^EPS");
		public final static Code Endoscopy  = new Code("DCM","ES","DCM^ES");
		public final static Code GeneralMicroscopy  = new Code("DCM","GM","DCM^GM");
		public final static Code HemodynamicWaveform  = new Code("DCM","HD","DCM^HD");
		public final static Code IntraOralRadiography  = new Code("DCM","IO","DCM^IO");
		public final static Code IntravascularOpticalCoherenceTomography  = new Code("DCM","IVOCT","DCM^IVOCT");
		public final static Code IntravascularUltrasound  = new Code("DCM","IVUS","DCM^IVUS");
		public final static Code Keratometry  = new Code("DCM","KER","DCM^KER");
		public final static Code Lensometry  = new Code("DCM","LEN","DCM^LEN");
		public final static Code LaserScan  = new Code("DCM","LS","DCM^LS");
		public final static Code Mammography  = new Code("DCM","MG","DCM^MG");
		public final static Code MagneticResonance  = new Code("DCM","MR","DCM^MR");
		public final static Code NuclearMedicine  = new Code("DCM","NM","DCM^NM");
		public final static Code OphthalmicAxialMeasurements  = new Code("DCM","OAM","DCM^OAM");
		public final static Code OpticalCoherenceTomography  = new Code("DCM","OCT","DCM^OCT");
		public final static Code OphthalmicPhotography  = new Code("DCM","OP","DCM^OP");
		public final static Code OphthalmicMapping  = new Code("DCM","OPM","DCM^OPM");
		public final static Code OphthalmicTomography  = new Code("DCM","OPT","DCM^OPT");
		public final static Code OphthalmicTomographyBScanVolumeAnalysis  = new Code("DCM","OPTBSV","DCM^OPTBSV");
		public final static Code OphthalmicTomographyEnFace  = new Code("DCM","OPTENF","DCM^OPTENF");
		public final static Code OphthalmicVisualField  = new Code("DCM","OPV","DCM^OPV");
		public final static Code OpticalSurfaceScanner  = new Code("DCM","OSS","DCM^OSS");
		public final static Code PositronEmissionTomography  = new Code("DCM","PT","DCM^PT");
		public final static Code PanoramicXRay  = new Code("DCM","PX","DCM^PX");
		public final static Code RespiratoryWaveform  = new Code("DCM","RESP","DCM^RESP");
		public final static Code Radiofluoroscopy  = new Code("DCM","RF","DCM^RF");
		public final static Code RadiographicImaging  = new Code("DCM","RG","DCM^RG");
		public final static Code RTImage  = new Code("DCM","RTIMAGE","DCM^RTIMAGE");
		public final static Code SlideMicroscopy  = new Code("DCM","SM","DCM^SM");
		public final static Code SubjectiveRefraction  = new Code("DCM","SRF","DCM^SRF");
		public final static Code Thermography  = new Code("DCM","TG","DCM^TG");
		public final static Code Ultrasound  = new Code("DCM","US","DCM^US");
		public final static Code VisualAcuity  = new Code("DCM","VA","DCM^VA");
		public final static Code XRayAngiography  = new Code("DCM","XA","DCM^XA");
		public final static Code ExternalCameraPhotography  = new Code("DCM","XC","DCM^XC");}



	/**
	 * LN declares no constants, so any reference such as Codes.LN.Something fails to compile; a
	 * constant added here would take LN as S.
	 */
	public static class LN {
		// no codes for the moment

	}

	/**
	 * SCT values are nine-digit numeric strings, and F repeats S and C joined by a caret.
	 */
	public static class SCT {
		public final static Code MedicationGiven       = new Code("SCT","182833002","SCT^182833002");
		public final static Code RouteOfAdministration = new Code("SCT","410675002","SCT^410675002");
		public final static Code Mixture               = new Code("SCT","272163001","SCT^272163001");
		public final static Code Dosage                = new Code("SCT","260911001","SCT^260911001");}

	/**
	 * SRT values are one letter, a hyphen, then four or five letters and digits, such as G-A166 or
	 * T-A2400. Zeros after the hyphen, as in R-00317, are part of the value and would be lost if
	 * that part were parsed as a number.
	 */
	public static class SRT {
		public final static Code Area    = new Code("SRT","G-A166","SRT^G-A166");
		public final static Code Radius    = new Code("SRT","G-A196","SRT^G-A196");
		public final static Code AreaOfDefinedRegion= new Code("SRT","G-A16A","SRT^G-A16A");
		public final static Code Length   = new Code("SRT","G-D7FE","SRT^G-D7FE");
		public final static Code Diameter   = new Code("SRT","M-02550","SRT^M-02550");
		public final static Code Circumference   = new Code("SRT","M-02560","SRT^M-02560");
		public final static Code StandardDeviation   = new Code("SRT","R-10047","SRT^R-10047");
		public final static Code Minimum   = new Code("SRT","R-404FB","SRT^R-404FB");
		public final static Code Maximum   = new Code("SRT","G-A437","SRT^G-A437");
		public final static Code Mean   = new Code("SRT","R-00317","SRT^R-00317");
		/**
		 * Right and Left differ only in their last character, G-A100 and G-A101, while Midline
		 * below is G-A10A.
		 */
		public final static Code Right   = new Code("SRT","G-A100","SRT^G-A100");
		public final static Code Left   = new Code("SRT","G-A101","SRT^G-A101");
		public final static Code Frontal   = new Code("SRT","R-10202","SRT^R-10202");
		public final static Code Midline   = new Code("SRT","G-A10A","SRT^G-A10A");
		public final static Code OccipitalLobe   = new Code("SRT","T-A2400","SRT^T-A2400");
		public final static Code Head   = new Code("SRT","T-D1100","SRT^T-D1100");} // Body structure

	/**
	 * UMLS holds a single constant whose value C0449238 starts with a letter, unlike the purely
	 * numeric SCT values.
	 */
	public static class UMLS {
		public final static Code Duration = new Code("UMLS","C0449238","UMLS^C0449238");}

	/**
	 * UCUM unit strings are case-sensitive and are matched exactly as written, so prefixes and
	 * symbols such as the capital V in kV and mV must keep their case.
	 */
	public static class UCUM {
		/**
		 * NoUnit uses 1, the UCUM unity, for dimensionless values.
		 */
		public final static Code NoUnit     = new Code("UCUM","1","UCUM^1");
		public final static Code Percent    = new Code("UCUM","%","UCUM^%");
		/**
		 * Percent2 uses the word percentile as its value rather than the % sign used by Percent,
		 * so the two never compare equal although both sit under UCUM.
		 */
		public final static Code Percent2   = new Code("UCUM","percentile","UCUM^percentile");
		/**
		 * Text in braces, as in {ratio}, is a UCUM annotation with no dimension of its own; the
		 * same form appears in the per-minute and count codes below.
		 */
		public final static Code Ratio      = new Code("UCUM","{ratio}","UCUM^{ratio}");
		public final static Code Micrometer = new Code("UCUM","um","UCUM^um");
		public final static Code Millimeter = new Code("UCUM","mm","UCUM^mm");
		public final static Code Centimeter = new Code("UCUM","cm","UCUM^cm");
		public final static Code SquareMicrometer = new Code("UCUM","um2","UCUM^um2");
		public final static Code SquareMillimeter = new Code("UCUM","mm2","UCUM^mm2");
		public final static Code SquareCentimeter = new Code("UCUM","cm2","UCUM^cm2");
		public final static Code SquareMeter      = new Code("UCUM","m2","UCUM^m2");
		public final static Code CubicMicrometer = new Code("UCUM","um3","UCUM^um3");
		public final static Code CubicMillimeter = new Code("UCUM","mm3","UCUM^mm3");
		/**
		 * CubicCentimeter (cm3) and Milliliter (ml) name the same volume, yet their C values
		 * differ, so code that compares units by C treats them as different.
		 */
		public final static Code CubicCentimeter = new Code("UCUM","cm3","UCUM^cm3");
		public final static Code CubicDecimeter  = new Code("UCUM","dm3","UCUM^dm3");
		public final static Code Milliliter = new Code("UCUM","ml","UCUM^ml");
		public final static Code Millisecond = new Code("UCUM","ms","UCUM^ms");
		public final static Code Second      = new Code("UCUM","s","UCUM^s");
		public final static Code Minute      = new Code("UCUM","min","UCUM^min");
		public final static Code Hour        = new Code("UCUM","h","UCUM^h");
		public final static Code Day         = new Code("UCUM","d","UCUM^d");
		public final static Code Week        = new Code("UCUM","wk","UCUM^wk");
		public final static Code Month       = new Code("UCUM","mo","UCUM^mo");
		/**
		 * Year uses a, the UCUM symbol for the year, and Month uses mo; neither is the first
		 * letter of the English name.
		 */
		public final static Code Year        = new Code("UCUM","a","UCUM^a");
		public final static Code Femtogram  = new Code("UCUM","fg","UCUM^fg");
		public final static Code Picogram   = new Code("UCUM","pg","UCUM^pg");
		public final static Code Nanogram   = new Code("UCUM","ng","UCUM^ng");
		public final static Code Microgram  = new Code("UCUM","ug","UCUM^ug");
		public final static Code Milligram  = new Code("UCUM","mg","UCUM^mg");
		public final static Code Gram       = new Code("UCUM","g","UCUM^g");
		public final static Code Decigram   = new Code("UCUM","dg","UCUM^dg");
		public final static Code Centigram  = new Code("UCUM","cg","UCUM^cg");
		public final static Code Kilogram   = new Code("UCUM","kg","UCUM^kg");
		public final static Code MicroVolt = new Code("UCUM","uV","UCUM^uV");
		public final static Code MilliVolt = new Code("UCUM","mV","UCUM^mV");
		public final static Code KiloVolt  = new Code("UCUM","kV","UCUM^kV");
		public final static Code MicroAmpere = new Code("UCUM","uA","UCUM^uA");
		public final static Code MilliAmpere = new Code("UCUM","mA","UCUM^mA");
		public final static Code KiloAmpere  = new Code("UCUM","kA","UCUM^kA");
		/**
		 * Compound units join factors with a dot, so uA.s is microampere multiplied by second.
		 */
		public final static Code MicroAmpereSeconds = new Code("UCUM","uA.s","UCUM^uA.s");
		public final static Code Degree      = new Code("UCUM","deg","UCUM^deg");
		public final static Code Hz          = new Code("UCUM","Hz","UCUM^Hz");
		/**
		 * A slash divides, so {beats}/min is an annotated count per minute; the braces and slash
		 * are kept in both C and F.
		 */
		public final static Code HeartBeatsPerMinute = new Code("UCUM","{beats}/min","UCUM^{beats}/min");
		public final static Code StepsPerMinute      = new Code("UCUM","{steps}/min","UCUM^{steps}/min");
		public final static Code KilometersPerHour   = new Code("UCUM","km/h","UCUM^km/h");
		public final static Code Gray                = new Code("UCUM","Gy","UCUM^Gy");
		public final static Code GyPerM2             = new Code("UCUM","Gy.m2","UCUM^Gy.m2");
		/**
		 * MGy holds mGy, with a lower-case m for milli; the capital in the Java name does not
		 * carry over to the value.
		 */
		public final static Code MGy             = new Code("UCUM","mGy","UCUM^mGy");
		public final static Code MGyPerCm        = new Code("UCUM","mGy.cm","UCUM^mGy.cm");
		public final static Code PulsePerSecond  = new Code("UCUM","{pulse}/s","UCUM^{pulse}/s");
		/**
		 * The square brackets in mm[Hg] are part of the UCUM symbol and stay in C.
		 */
		public final static Code MmHg        = new Code("UCUM","mm[Hg]","UCUM^mm[Hg]");
		public final static Code Events        = new Code("UCUM","{events}","UCUM^{events}");
		/**
		 * The annotation {X-Ray sources} contains a space and a hyphen, so splitting C or F on
		 * whitespace would break it apart.
		 */
		public final static Code XRaySources   = new Code("UCUM","{X-Ray sources}","UCUM^{X-Ray sources}");}


	/**
	 * TMPL holds one constant whose value, TID 2000, contains a space; its F is TMPL^TID 2000.
	 */
	public static class TMPL {
		public final static Code BasicDiagnosticImagingReport = new Code("TMPL","TID 2000","TMPL^TID 2000");}

	/**
	 * VA codes are six-digit values grouped by their leading digits, with gaps between groups;
	 * GaitReport's GA0000 is the only one with letters. Nothing checks that values are unique. A
	 * repeated C would give two constants with identical S, C and F that still differ under
	 * equals.
	 */
	public static class VA {
		public final static Code NeuroTrendReport = new Code("VA","100000","VA^100000");
		public final static Code SleepStageAnalysis = new Code("VA","100001","VA^100001");
		public final static Code Seizures = new Code("VA","100003","VA^100003");
		public final static Code Patterns = new Code("VA","100004","VA^100004");
		public final static Code AmplitudeIntegratedEEG = new Code("VA","100005","VA^100005");
		public final static Code FrequencyBands = new Code("VA","100006","VA^100006");
		public final static Code Markers = new Code("VA","100007","VA^100007");
		public final static Code SleepStages = new Code("VA","100008","VA^100008");
		public final static Code AcquisitionInformation = new Code("VA","100009","VA^100009");

		/**
		 * Values 100050 to 100055 form their own run; the headers above stop at 100009 and skip
		 * 100002.
		 */
		public final static Code Time = new Code("VA","100050","VA^100050");
		public final static Code TimeStep = new Code("VA","100051","VA^100051");
		public final static Code Type = new Code("VA","100052","VA^100052");
		public final static Code Types = new Code("VA","100053","VA^100053");
		public final static Code Comment = new Code("VA","100054","VA^100054");
		public final static Code Deleted = new Code("VA","100055","VA^100055");


		/**
		 * This run starts at 100201 after a gap from 100055; ContinuityIndex and SuppressionFlag
		 * continue it with 100205 and 100206.
		 */
		public final static Code VoltageBurst = new Code("VA","100201","VA^100201");
		public final static Code VoltageIBI = new Code("VA","100202","VA^100202");
		public final static Code TimeIBI = new Code("VA","100203","VA^100203");
		public final static Code TimeBurst = new Code("VA","100204","VA^100204");

		public final static Code ContinuityIndex = new Code("VA","100205","VA^100205");
		public final static Code SuppressionFlag = new Code("VA","100206","VA^100206");


		/**
		 * Seizure takes the round value 100300, while the seizure kinds run from 100320 to 100331
		 * without gaps.
		 */
		public final static Code Seizure = new Code("VA","100300","VA^100300");
		public final static Code Rhythmic = new Code("VA","100320","VA^100320");
		public final static Code RhythmicPlus = new Code("VA","100321","VA^100321");
		public final static Code Tachycardia = new Code("VA","100322","VA^100322");
		public final static Code Tonic = new Code("VA","100323","VA^100323");
		public final static Code GeneralisedTonicClonic = new Code("VA","100324","VA^100324");
		public final static Code TonicOrAtonic = new Code("VA","100325","VA^100325");
		public final static Code Absence = new Code("VA","100326","VA^100326");
		public final static Code Myoclonic = new Code("VA","100327","VA^100327");
		public final static Code Focal = new Code("VA","100328","VA^100328");
		public final static Code ProlongedOrRepeatedSeizuresAndConvulsiveStatusEpilepticusInTheCommunity = new Code("VA","100329","VA^100329");
		public final static Code ConvulsiveStatusEpilepticusInHospital = new Code("VA","100330","VA^100330");
		public final static Code RefractoryConvulsiveStatusEpilepticus = new Code("VA","100331","VA^100331");


		/**
		 * Pattern is 100400 and its kinds run from 100420 to 100424, the same layout as the
		 * seizure block above.
		 */
		public final static Code Pattern = new Code("VA","100400","VA^100400");
		public final static Code PD = new Code("VA","100420","VA^100420");
		public final static Code RDA = new Code("VA","100421","VA^100421");
		public final static Code PDAPlusS = new Code("VA","100422","VA^100422");
		public final static Code RTA = new Code("VA","100423","VA^100423");
		public final static Code RAA = new Code("VA","100424","VA^100424");

		/**
		 * The minimum and maximum codes run from 100501 to 100504, left before right.
		 */
		public final static Code LeftMinimum = new Code("VA","100501","VA^100501");
		public final static Code LeftMaximum = new Code("VA","100502","VA^100502");
		public final static Code RightMinimum = new Code("VA","100503","VA^100503");
		public final static Code RightMaximum = new Code("VA","100504","VA^100504");

		/**
		 * SleepStage is 100800, and the stages follow from 100801 to 100806.
		 */
		public final static Code SleepStage = new Code("VA","100800","VA^100800");
		public final static Code Wakefulness = new Code("VA","100801","VA^100801");
		public final static Code NREM1 = new Code("VA","100802","VA^100802");
		public final static Code NREM2 = new Code("VA","100803","VA^100803");
		public final static Code NREM3 = new Code("VA","100804","VA^100804");
		public final static Code REM = new Code("VA","100805","VA^100805");
		public final static Code NonREMSleep = new Code("VA","100806","VA^100806");

		/**
		 * These codes step by hundreds, from 101000 to 101600, rather than by one.
		 */
		public final static Code ICTSummaryReport = new Code("VA","101000","VA^101000");
		public final static Code ICTSummaryRecord = new Code("VA","101100","VA^101100");
		public final static Code Drug = new Code("VA","101200","VA^101200");
		public final static Code Drugs = new Code("VA","101300","VA^101300");
		public final static Code DrugsGiven = new Code("VA","101400","VA^101400");
		public final static Code DrugsSuggested = new Code("VA","101500","VA^101500");
		public final static Code SeizuresPerHour = new Code("VA","101600","VA^101600");

		/**
		 * GaitReport's value GA0000 has letters, while the gait codes after it are six-digit
		 * numbers starting at 109001, so parsing VA values as numbers fails on this one.
		 */
		public final static Code GaitReport = new Code("VA","GA0000","VA^GA0000");
		public final static Code MachineSettings = new Code("VA","109001","VA^109001");
		public final static Code Cadence = new Code("VA","109004","VA^109004");
		public final static Code Speed = new Code("VA","109005","VA^109005");
		public final static Code GaitCycleDuration = new Code("VA","109006","VA^109006");
		public final static Code General = new Code("VA","109007","VA^109007");
		public final static Code BodyWeight = new Code("VA","109008","VA^109008");
		public final static Code RecordedGaitCycles = new Code("VA","109009","VA^109009");
		public final static Code SupportRatio = new Code("VA","109010","VA^109010");
		public final static Code MovingTime = new Code("VA","109011","VA^109011");
		public final static Code BreakTime = new Code("VA","109012","VA^109012");

		public final static Code SymmetryIndex = new Code("VA","109013","VA^109013");

		/**
		 * Gait parameter codes skip values, for example from 109016 to 109019 and from 109019 to
		 * 109022, so the next free number is not simply one past the last.
		 */
		public final static Code GaitParameters = new Code("VA","109014","VA^109014");
		public final static Code StepLength = new Code("VA","109015","VA^109015");
		public final static Code StanceTime = new Code("VA","109016","VA^109016");
		public final static Code SwingTime = new Code("VA","109019","VA^109019");
		public final static Code DoubleSupportTime = new Code("VA","109022","VA^109022");
		public final static Code StrideLength = new Code("VA","109023","VA^109023");

		public final static Code Balance = new Code("VA","109024","VA^109024");
		public final static Code Timing = new Code("VA","109025","VA^109025");
		public final static Code HeelStrike = new Code("VA","109026","VA^109026");
		public final static Code ToeOff = new Code("VA","109029","VA^109029");
		public final static Code Visualization = new Code("VA","109032","VA^109032");
		public final static Code DynamicGaitogram = new Code("VA","109033","VA^109033");
		public final static Code CoP = new Code("VA","109034","VA^109034");
		public final static Code StanceLine = new Code("VA","109035","VA^109035");

		/**
		 * Codes resume at 109038 after StanceLine at 109035, and Opacity at 109047 follows
		 * StanceLinesContainer at 109045; the numbers in between are not declared in this file.
		 */
		public final static Code GroundReactionForce = new Code("VA","109038","VA^109038");
		public final static Code GRFLine = new Code("VA","109039","VA^109039");
		public final static Code LineType1 = new Code("VA","109041","VA^109041");
		public final static Code LineType2 = new Code("VA","109042","VA^109042");
		public final static Code LineType3 = new Code("VA","109043","VA^109043");
		public final static Code FillType1 = new Code("VA","109044","VA^109044");
		public final static Code StanceLinesContainer = new Code("VA","109045","VA^109045");
		public final static Code Opacity = new Code("VA","109047","VA^109047");
	}

}
