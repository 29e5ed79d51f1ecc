// Stand-in for the dcm4che2 class org.dcm4che2.data.Tag, written for this project: the tags of the
// attributes the project names (values from the DICOM standard, PS3.6), and name lookups over them.
package org.dcm4che2.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class Tag {

	public static final int MessageIDBeingRespondedTo = 0x00000120;
	public static final int Status = 0x00000900;
	public static final int ErrorComment = 0x00000902;
	public static final int NumberOfRemainingSuboperations = 0x00001020;
	public static final int NumberOfCompletedSuboperations = 0x00001021;
	public static final int NumberOfFailedSuboperations = 0x00001022;
	public static final int NumberOfWarningSuboperations = 0x00001023;
	public static final int MoveOriginatorMessageID = 0x00001031;
	public static final int MediaStorageSOPClassUID = 0x00020002;
	public static final int MediaStorageSOPInstanceUID = 0x00020003;
	public static final int TransferSyntaxUID = 0x00020010;
	public static final int ImplementationVersionName = 0x00020013;
	public static final int FileSetID = 0x00041130;
	public static final int OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity = 0x00041200;
	public static final int OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity = 0x00041202;
	public static final int FileSetConsistencyFlag = 0x00041212;
	public static final int DirectoryRecordSequence = 0x00041220;
	public static final int OffsetOfTheNextDirectoryRecord = 0x00041400;
	public static final int RecordInUseFlag = 0x00041410;
	public static final int OffsetOfReferencedLowerLevelDirectoryEntity = 0x00041420;
	public static final int SpecificCharacterSet = 0x00080005;
	public static final int ImageType = 0x00080008;
	public static final int InstanceCreationDate = 0x00080012;
	public static final int InstanceCreationTime = 0x00080013;
	public static final int SOPClassUID = 0x00080016;
	public static final int SOPInstanceUID = 0x00080018;
	public static final int StudyDate = 0x00080020;
	public static final int SeriesDate = 0x00080021;
	public static final int AcquisitionDate = 0x00080022;
	public static final int ContentDate = 0x00080023;
	public static final int AcquisitionDateTime = 0x0008002A;
	public static final int StudyTime = 0x00080030;
	public static final int SeriesTime = 0x00080031;
	public static final int AcquisitionTime = 0x00080032;
	public static final int ContentTime = 0x00080033;
	public static final int AccessionNumber = 0x00080050;
	public static final int QueryRetrieveLevel = 0x00080052;
	public static final int RetrieveAETitle = 0x00080054;
	public static final int InstanceAvailability = 0x00080056;
	public static final int Modality = 0x00080060;
	public static final int ModalitiesInStudy = 0x00080061;
	public static final int SOPClassesInStudy = 0x00080062;
	public static final int ConversionType = 0x00080064;
	public static final int InstitutionName = 0x00080080;
	public static final int ReferringPhysicianName = 0x00080090;
	public static final int CodeValue = 0x00080100;
	public static final int CodingSchemeDesignator = 0x00080102;
	public static final int CodeMeaning = 0x00080104;
	public static final int StationName = 0x00081010;
	public static final int StudyDescription = 0x00081030;
	public static final int ProcedureCodeSequence = 0x00081032;
	public static final int SeriesDescription = 0x0008103E;
	public static final int ReferencedStudySequence = 0x00081110;
	public static final int ReferencedSeriesSequence = 0x00081115;
	public static final int ReferencedPatientSequence = 0x00081120;
	public static final int ReferencedImageSequence = 0x00081140;
	public static final int ReferencedInstanceSequence = 0x0008114A;
	public static final int ReferencedSOPClassUID = 0x00081150;
	public static final int ReferencedSOPInstanceUID = 0x00081155;
	public static final int ReferencedFrameNumber = 0x00081160;
	public static final int RetrieveURL = 0x00081190;
	public static final int ReferencedSOPSequence = 0x00081199;
	public static final int StudiesContainingOtherReferencedInstancesSequence = 0x00081200;
	public static final int SourceImageSequence = 0x00082112;
	public static final int DerivationImageSequence = 0x00089124;
	public static final int AcquisitionContrast = 0x00089209;
	public static final int DerivationCodeSequence = 0x00089215;
	public static final int ReferencedPresentationStateSequence = 0x00089237;
	public static final int PatientName = 0x00100010;
	public static final int PatientID = 0x00100020;
	public static final int IssuerOfPatientID = 0x00100021;
	public static final int PatientBirthDate = 0x00100030;
	public static final int PatientBirthTime = 0x00100032;
	public static final int PatientSex = 0x00100040;
	public static final int PatientAge = 0x00101010;
	public static final int PatientWeight = 0x00101030;
	public static final int CineRate = 0x00180040;
	public static final int SliceThickness = 0x00180050;
	public static final int SpacingBetweenSlices = 0x00180088;
	public static final int MultiplexGroupTimeOffset = 0x00181068;
	public static final int RadiopharmaceuticalStartTime = 0x00181072;
	public static final int RadionuclideTotalDose = 0x00181074;
	public static final int RadionuclideHalfLife = 0x00181075;
	public static final int DistanceSourceToDetector = 0x00181110;
	public static final int EstimatedRadiographicMagnificationFactor = 0x00181114;
	public static final int GantryDetectorTilt = 0x00181120;
	public static final int ImagerPixelSpacing = 0x00181164;
	public static final int PositionerPrimaryAngle = 0x00181510;
	public static final int PositionerSecondaryAngle = 0x00181511;
	public static final int ShutterShape = 0x00181600;
	public static final int CenterOfCircularShutter = 0x00181610;
	public static final int RadiusOfCircularShutter = 0x00181612;
	public static final int ShutterPresentationValue = 0x00181622;
	public static final int DetectorElementSpacing = 0x00187022;
	public static final int StudyInstanceUID = 0x0020000D;
	public static final int SeriesInstanceUID = 0x0020000E;
	public static final int StudyID = 0x00200010;
	public static final int SeriesNumber = 0x00200011;
	public static final int InstanceNumber = 0x00200013;
	public static final int ImagePositionPatient = 0x00200032;
	public static final int ImageOrientationPatient = 0x00200037;
	public static final int FrameOfReferenceUID = 0x00200052;
	public static final int Laterality = 0x00200060;
	public static final int ImageLaterality = 0x00200062;
	public static final int SliceLocation = 0x00201041;
	public static final int NumberOfStudyRelatedInstances = 0x00201208;
	public static final int NumberOfSeriesRelatedInstances = 0x00201209;
	public static final int ImageComments = 0x00204000;
	public static final int FrameLaterality = 0x00209072;
	public static final int PlanePositionSequence = 0x00209113;
	public static final int PlaneOrientationSequence = 0x00209116;
	public static final int DimensionIndexValues = 0x00209157;
	public static final int DimensionIndexPointer = 0x00209165;
	public static final int DimensionIndexSequence = 0x00209222;
	public static final int SamplesPerPixel = 0x00280002;
	public static final int PhotometricInterpretation = 0x00280004;
	public static final int PlanarConfiguration = 0x00280006;
	public static final int NumberOfFrames = 0x00280008;
	public static final int FrameIncrementPointer = 0x00280009;
	public static final int Rows = 0x00280010;
	public static final int Columns = 0x00280011;
	public static final int PixelSpacing = 0x00280030;
	public static final int PixelAspectRatio = 0x00280034;
	public static final int CorrectedImage = 0x00280051;
	public static final int BitsAllocated = 0x00280100;
	public static final int BitsStored = 0x00280101;
	public static final int HighBit = 0x00280102;
	public static final int PixelRepresentation = 0x00280103;
	public static final int SmallestImagePixelValue = 0x00280106;
	public static final int LargestImagePixelValue = 0x00280107;
	public static final int SmallestPixelValueInSeries = 0x00280108;
	public static final int LargestPixelValueInSeries = 0x00280109;
	public static final int PixelPaddingValue = 0x00280120;
	public static final int WindowCenter = 0x00281050;
	public static final int WindowWidth = 0x00281051;
	public static final int RescaleIntercept = 0x00281052;
	public static final int RescaleSlope = 0x00281053;
	public static final int WindowCenterWidthExplanation = 0x00281055;
	public static final int RedPaletteColorLookupTableDescriptor = 0x00281101;
	public static final int GreenPaletteColorLookupTableDescriptor = 0x00281102;
	public static final int BluePaletteColorLookupTableDescriptor = 0x00281103;
	public static final int RedPaletteColorLookupTableData = 0x00281201;
	public static final int GreenPaletteColorLookupTableData = 0x00281202;
	public static final int BluePaletteColorLookupTableData = 0x00281203;
	public static final int LossyImageCompression = 0x00282110;
	public static final int ModalityLUTSequence = 0x00283000;
	public static final int LUTDescriptor = 0x00283002;
	public static final int LUTExplanation = 0x00283003;
	public static final int LUTData = 0x00283006;
	public static final int VOILUTSequence = 0x00283010;
	public static final int SoftcopyVOILUTSequence = 0x00283110;
	public static final int PixelMeasuresSequence = 0x00289110;
	public static final int NumberOfWaveformSamples = 0x003A0010;
	public static final int MultiplexGroupLabel = 0x003A0020;
	public static final int ChannelDefinitionSequence = 0x003A0200;
	public static final int ChannelSourceSequence = 0x003A0208;
	public static final int ChannelSensitivity = 0x003A0210;
	public static final int ChannelSensitivityUnitsSequence = 0x003A0211;
	public static final int ChannelSensitivityCorrectionFactor = 0x003A0212;
	public static final int ChannelBaseline = 0x003A0213;
	public static final int ScheduledProcedureStepStartDate = 0x00400002;
	public static final int ScheduledProcedureStepStartTime = 0x00400003;
	public static final int ScheduledProcedureStepDescription = 0x00400007;
	public static final int ScheduledProcedureStepID = 0x00400009;
	public static final int ScheduledProcedureStepStatus = 0x00400020;
	public static final int ScheduledProcedureStepSequence = 0x00400100;
	public static final int PerformedStationAETitle = 0x00400241;
	public static final int PerformedProcedureStepStartDate = 0x00400244;
	public static final int PerformedProcedureStepStartTime = 0x00400245;
	public static final int PerformedProcedureStepEndDate = 0x00400250;
	public static final int PerformedProcedureStepEndTime = 0x00400251;
	public static final int PerformedProcedureStepStatus = 0x00400252;
	public static final int PerformedProcedureStepID = 0x00400253;
	public static final int ScheduledStepAttributesSequence = 0x00400270;
	public static final int RequestAttributesSequence = 0x00400275;
	public static final int EntranceDose = 0x00400302;
	public static final int DistanceSourceToEntrance = 0x00400306;
	public static final int OrganDose = 0x00400316;
	public static final int PerformedSeriesSequence = 0x00400340;
	public static final int MeasurementUnitsCodeSequence = 0x004008EA;
	public static final int RequestedProcedureID = 0x00401001;
	public static final int RelationshipType = 0x0040A010;
	public static final int ObservationDateTime = 0x0040A032;
	public static final int ValueType = 0x0040A040;
	public static final int ConceptNameCodeSequence = 0x0040A043;
	public static final int ContinuityOfContent = 0x0040A050;
	public static final int VerifyingObserverSequence = 0x0040A073;
	public static final int VerifyingObserverIdentificationCodeSequence = 0x0040A088;
	public static final int PersonName = 0x0040A123;
	public static final int TextValue = 0x0040A160;
	public static final int MeasuredValueSequence = 0x0040A300;
	public static final int NumericValue = 0x0040A30A;
	public static final int ReferencedRequestSequence = 0x0040A370;
	public static final int CurrentRequestedProcedureEvidenceSequence = 0x0040A375;
	public static final int CompletionFlag = 0x0040A491;
	public static final int VerificationFlag = 0x0040A493;
	public static final int ContentTemplateSequence = 0x0040A504;
	public static final int ContentSequence = 0x0040A730;
	public static final int TemplateIdentifier = 0x0040DB00;
	public static final int ReferencedContentItemIdentifier = 0x0040DB73;
	public static final int RetrieveLocationUID = 0x0040E011;
	public static final int EnergyWindowVector = 0x00540010;
	public static final int RadiopharmaceuticalInformationSequence = 0x00540016;
	public static final int DetectorVector = 0x00540020;
	public static final int PhaseVector = 0x00540030;
	public static final int RRIntervalVector = 0x00540060;
	public static final int ViewCodeSequence = 0x00540220;
	public static final int ViewModifierCodeSequence = 0x00540222;
	public static final int Units = 0x00541001;
	public static final int DecayCorrection = 0x00541102;
	public static final int SegmentationType = 0x00620001;
	public static final int SegmentSequence = 0x00620002;
	public static final int SegmentNumber = 0x00620004;
	public static final int SegmentLabel = 0x00620005;
	public static final int SegmentAlgorithmType = 0x00620008;
	public static final int SegmentAlgorithmName = 0x00620009;
	public static final int SegmentIdentificationSequence = 0x0062000A;
	public static final int ReferencedSegmentNumber = 0x0062000B;
	public static final int RecommendedDisplayGrayscaleValue = 0x0062000C;
	public static final int RecommendedDisplayCIELabValue = 0x0062000D;
	public static final int MaximumFractionalValue = 0x0062000E;
	public static final int GraphicAnnotationSequence = 0x00700001;
	public static final int GraphicLayer = 0x00700002;
	public static final int BoundingBoxAnnotationUnits = 0x00700003;
	public static final int AnchorPointAnnotationUnits = 0x00700004;
	public static final int GraphicAnnotationUnits = 0x00700005;
	public static final int UnformattedTextValue = 0x00700006;
	public static final int BoundingBoxTopLeftHandCorner = 0x00700010;
	public static final int BoundingBoxBottomRightHandCorner = 0x00700011;
	public static final int BoundingBoxTextHorizontalJustification = 0x00700012;
	public static final int AnchorPoint = 0x00700014;
	public static final int AnchorPointVisibility = 0x00700015;
	public static final int GraphicDimensions = 0x00700020;
	public static final int NumberOfGraphicPoints = 0x00700021;
	public static final int GraphicData = 0x00700022;
	public static final int GraphicFilled = 0x00700024;
	public static final int ImageRotation = 0x00700042;
	public static final int DisplayedAreaSelectionSequence = 0x0070005A;
	public static final int GraphicLayerSequence = 0x00700060;
	public static final int ContentLabel = 0x00700080;
	public static final int PresentationCreationDate = 0x00700082;
	public static final int PresentationCreationTime = 0x00700083;
	public static final int ContentCreatorName = 0x00700084;
	public static final int RegistrationSequence = 0x00700308;
	public static final int MatrixRegistrationSequence = 0x00700309;
	public static final int MatrixSequence = 0x0070030A;
	public static final int BlendingSequence = 0x00700402;
	public static final int ReferencedSpatialRegistrationSequence = 0x00700404;
	public static final int HangingProtocolName = 0x00720002;
	public static final int HangingProtocolDescription = 0x00720004;
	public static final int HangingProtocolLevel = 0x00720006;
	public static final int HangingProtocolCreator = 0x00720008;
	public static final int HangingProtocolDefinitionSequence = 0x0072000C;
	public static final int HangingProtocolUserGroupName = 0x00720010;
	public static final int NumberOfPriorsReferenced = 0x00720014;
	public static final int ImageSetsSequence = 0x00720020;
	public static final int ImageSetSelectorSequence = 0x00720022;
	public static final int ImageSetSelectorUsageFlag = 0x00720024;
	public static final int SelectorAttribute = 0x00720026;
	public static final int SelectorValueNumber = 0x00720028;
	public static final int TimeBasedImageSetsSequence = 0x00720030;
	public static final int ImageSetNumber = 0x00720032;
	public static final int ImageSetSelectorCategory = 0x00720034;
	public static final int RelativeTime = 0x00720038;
	public static final int RelativeTimeUnits = 0x0072003A;
	public static final int AbstractPriorValue = 0x0072003C;
	public static final int ImageSetLabel = 0x00720040;
	public static final int SelectorAttributeVR = 0x00720050;
	public static final int SelectorCSValue = 0x00720062;
	public static final int SelectorCodeSequenceValue = 0x00720080;
	public static final int DisplayEnvironmentSpatialPosition = 0x00720108;
	public static final int DisplaySetsSequence = 0x00720200;
	public static final int DisplaySetNumber = 0x00720202;
	public static final int DisplaySetLabel = 0x00720203;
	public static final int DisplaySetPresentationGroup = 0x00720204;
	public static final int DisplaySetPresentationGroupDescription = 0x00720206;
	public static final int SynchronizedScrollingSequence = 0x00720210;
	public static final int DisplaySetScrollingGroup = 0x00720212;
	public static final int NavigationIndicatorSequence = 0x00720214;
	public static final int NavigationDisplaySet = 0x00720216;
	public static final int ReferenceDisplaySets = 0x00720218;
	public static final int ImageBoxesSequence = 0x00720300;
	public static final int ImageBoxNumber = 0x00720302;
	public static final int ImageBoxLayoutType = 0x00720304;
	public static final int ImageBoxTileHorizontalDimension = 0x00720306;
	public static final int ImageBoxTileVerticalDimension = 0x00720308;
	public static final int BlendingOperationType = 0x00720500;
	public static final int ReformattingOperationType = 0x00720510;
	public static final int ReformattingThickness = 0x00720512;
	public static final int ThreeDRenderingType = 0x00720520;
	public static final int SortingOperationsSequence = 0x00720600;
	public static final int SortByCategory = 0x00720602;
	public static final int SortingDirection = 0x00720604;
	public static final int DisplaySetPatientOrientation = 0x00720700;
	public static final int VOIType = 0x00720702;
	public static final int DisplaySetHorizontalJustification = 0x00720717;
	public static final int OriginalAttributesSequence = 0x04000561;
	public static final int CreationDate = 0x21000040;
	public static final int CreationTime = 0x21000050;
	public static final int DVHType = 0x30040001;
	public static final int DoseUnits = 0x30040002;
	public static final int DoseGridScaling = 0x3004000E;
	public static final int DVHSequence = 0x30040050;
	public static final int DVHDoseScaling = 0x30040052;
	public static final int DVHData = 0x30040058;
	public static final int DVHReferencedROISequence = 0x30040060;
	public static final int DVHMinimumDose = 0x30040070;
	public static final int DVHMaximumDose = 0x30040072;
	public static final int DVHMeanDose = 0x30040074;
	public static final int ReferencedFrameOfReferenceSequence = 0x30060010;
	public static final int RTReferencedStudySequence = 0x30060012;
	public static final int RTReferencedSeriesSequence = 0x30060014;
	public static final int ContourImageSequence = 0x30060016;
	public static final int StructureSetROISequence = 0x30060020;
	public static final int ROINumber = 0x30060022;
	public static final int ROIName = 0x30060026;
	public static final int ROIDisplayColor = 0x3006002A;
	public static final int ROIGenerationAlgorithm = 0x30060036;
	public static final int ROIContourSequence = 0x30060039;
	public static final int ContourSequence = 0x30060040;
	public static final int ContourGeometricType = 0x30060042;
	public static final int NumberOfContourPoints = 0x30060046;
	public static final int ContourData = 0x30060050;
	public static final int ReferencedROINumber = 0x30060084;
	public static final int DoseReferenceSequence = 0x300A0010;
	public static final int DoseReferencePointCoordinates = 0x300A0018;
	public static final int TargetPrescriptionDose = 0x300A0026;
	public static final int ReferencedRTPlanSequence = 0x300C0002;
	public static final int ReferencedStructureSetSequence = 0x300C0060;
	public static final int ReferencedDoseSequence = 0x300C0080;
	public static final int SharedFunctionalGroupsSequence = 0x52009229;
	public static final int PerFrameFunctionalGroupsSequence = 0x52009230;
	public static final int WaveformSequence = 0x54000100;
	public static final int WaveformBitsAllocated = 0x54001004;
	public static final int WaveformSampleInterpretation = 0x54001006;
	public static final int WaveformData = 0x54001010;
	public static final int OverlayRows = 0x60000010;
	public static final int OverlayColumns = 0x60000011;
	public static final int OverlayBitPosition = 0x60000102;
	public static final int OverlayData = 0x60003000;
	public static final int PixelData = 0x7FE00010;
	public static final int Item = 0xFFFEE000;
	public static final int SequenceDelimitationItem = 0xFFFEE0DD;

	// Older spellings some callers use for the same attributes.
	public static final int FrameofReferenceUID = FrameOfReferenceUID;
	public static final int FrameofReferenceTransformationMatrix = 0x300600C6;
	public static final int ImageSetSelectorUsage = ImageSetSelectorUsageFlag;

	private static Map<String, Integer> byName;
	private static Map<Integer, String> byTag;

	private Tag() {
	}

	private static synchronized void index() {
		if (byName != null)
			return;
		byName = new HashMap<String, Integer>();
		byTag = new HashMap<Integer, String>();
		for (Field f : Tag.class.getFields()) {
			if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers()))
				continue;
			try {
				int tag = f.getInt(null);
				byName.put(f.getName(), tag);
				byTag.putIfAbsent(tag, f.getName());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The tag of an attribute keyword, e.g. "PatientName".
	 * 
	 * @throws IllegalArgumentException for a name this class does not know
	 */
	public static int forName(String name) {
		index();
		Integer tag = byName.get(name);
		if (tag == null)
			throw new IllegalArgumentException("Unknown tag name: " + name);
		return tag;
	}

	/**
	 * The tag of an attribute keyword, or else of eight hex digits such as "00100010".
	 */
	public static int toTag(String s) {
		index();
		Integer tag = byName.get(s);
		return tag != null ? tag : (int) Long.parseLong(s, 16);
	}

	/** The keyword of a tag, or null when this class does not name it. */
	static String nameOf(int tag) {
		index();
		return byTag.get(tag);
	}
}
