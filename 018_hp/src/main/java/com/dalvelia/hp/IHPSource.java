package com.dalvelia.hp;

import java.util.List;

import org.dcm4che2.data.DicomObject;

public interface IHPSource {

    /**
     * Extension point id under which sources are registered.
     */
    public String ExtPt =  "com.dalvelia.hp.HPProvider";
	
	/**
	 * Returns every protocol this source holds, without filtering.
	 */
	public List<DicomObject> getHPs();
	
	/**
	 * Queries all the available Hanging Protcols. The implementation of the IHPSource
	 * may use the information given in the query parameter to restrict the data it returns.
	 * However it doesn't have to do so, if it can't interpret the reference dicom query
	 * object or if it just doesn't make sense to restrict the query. 
	 * @param query reference object which presents an exemplaric hanging protocol exiting in the system
	 * @param name extra information on the type of hanging protocol the caller expects to find.
	 * 	Should be the direct content of Tag.HangingProtocolName.
	 * @param userGroup extra information about the type of hanging protocols
	 * 	the caller expects to find. Should be the direct content of Tag.HangingProtocolUserGroupName.
	 * @return the matching hanging protocols
	 */
	public List<DicomObject> queryHPs(
			DicomObject query, String name, String userGroup, boolean skipVolumes);
	
	/**
	 * Looks up one protocol by exact name and user group.
	 */
	public DicomObject getHP(String name, String userGroup);
	
	/**
	 * Queries a single hanging protocol that best matches the characteristics given in the
	 * reference query.  
	 * 
	 * @param query reference object which presents an exemplaric hanging protocol existing in the system
	 * @param name extra information on the type of hanging protocol the caller expects to find.
	 * 	Should be the direct content of Tag.HangingProtocolName.
	 * @param userGroup extra information about the type of hanging protocols
	 * 	the caller expects to find. Should be the direct content of Tag.HangingProtocolUserGroupName.
	 * @return the best matching hanging protocol
	 */
	public DicomObject queryHP(
			DicomObject query, String name, String userGroup, boolean skipVolumes);

	/**
	 * Returns whether the protocol was stored.
	 */
	public boolean storeHP(DicomObject hp);
	
}
