/*
 * Holds a list of hanging protocol objects, filled by subclasses, and picks the ones that fit a
 * query by name, user group and definition sequence. Both public query methods go through the
 * protected six-argument queryHPs, which filters by name and user group, then calls match, which
 * compares each query definition with the protocol's definitions through matchHPDefSeq. Matches
 * keep list order and are de-duplicated by protocol name. A query by name that finds nothing
 * throws NoMatchException carrying the collected mismatch reasons.
 */
package com.dalvelia.hp;

import com.dalvelia.dicom.util.DcmSorting;
import com.dalvelia.hp.internal.cfg.HPCfg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HPSource implements IHPSource {
	private static final Logger Log = LoggerFactory.getLogger(HPSource.class);
	
	protected List<DicomObject> hangingProtocols;

	@Override
	public List<DicomObject> getHPs() {
		return hangingProtocols;
	}

	@Override
    public DicomObject getHP(String name, String usergroups) {
		// The user groups are a comma-separated list; the first protocol with this exact name and
		// an overlapping group is returned, otherwise NoMatchException is thrown.
		String qrUserGroups[] = (usergroups != null) ? usergroups.split(",") : null;
		for (int i = 0; i < hangingProtocols.size(); i++) {
			DicomObject hp = hangingProtocols.get(i);
			String hpName = hp.getString(Tag.HangingProtocolName);
			if (name.equals(hpName) && (matchUserGroup(qrUserGroups, hp.getStrings(Tag.HangingProtocolUserGroupName))))
				return hp;
		}
		
		throw new NoMatchException("Hanging Protocol "+name+" not found");
	}

	/**
	 * This method applies the passed {@link DicomObject} to all
	 * hanging protocols defined in {@link #hangingProtocols} and
	 * returns a list of applicable hanging protocols.
	 */
	@Override
	public List<DicomObject> queryHPs(DicomObject query, String name, String usergroups, boolean perfectMatch) {
		return queryHPs(query, name, usergroups, perfectMatch, false, null);
	}

	@Override
	public DicomObject queryHP(DicomObject query, String name, String usergroups, boolean perfectMatch) {
		// The auto-selection suppression set is only applied when no name is given, so a protocol
		// requested by name is never suppressed.
		Set<String> suppressAutoSel = (name == null) ? HPCfg.getInstance().getSuppressAutoSel() : null;
		List<DicomObject> res = queryHPs(query, name, usergroups, perfectMatch, true, suppressAutoSel);
		// An empty result only arrives here when no name was given, because a named query without
		// matches throws in queryHPs instead.
		if (res.isEmpty())
			return null;
		else
			return res.get(0);
	}

	protected List<DicomObject> queryHPs(DicomObject query, String name, String usergroups, boolean perfectMatch, boolean firstHit, Set<String> suppressAutoSel) {
		StringBuilder sb = Log.isTraceEnabled() ? new StringBuilder("Matching:\n") : null;
		String qrUserGroups[] = (usergroups != null) ? usergroups.split(",") : null;
		List<DicomObject> matches = new ArrayList<DicomObject>();
		// Mismatch reasons are only gathered for a named query, since only that case throws them.
		NoMatchReason reason = ((name != null)) ? new NoMatchReason() : null;
		Set<String> uniqueHPName = new HashSet<String>();
		for (int i = 0; i < hangingProtocols.size(); i++) {
			DicomObject hp = hangingProtocols.get(i);
			String hpName = hp.getString(Tag.HangingProtocolName);
			if (sb != null) {
				// Log the HP's UID together with its name.
				sb.append(hp.getString(Tag.SOPInstanceUID)+" - "+hpName+" ");
			}

			if (	((name != null) && (!name.equals(hpName)))
				||  (!matchUserGroup(qrUserGroups, hp.getStrings(Tag.HangingProtocolUserGroupName))) ) {
				if (sb != null) {
					if ((name != null) && (!name.equals(hpName)))
						sb.append("Name missmatch:   "+name+" != "+hpName+"\n");
					else
						if (!matchUserGroup(qrUserGroups, hp.getStrings(Tag.HangingProtocolUserGroupName)))
							sb.append("Not in usergroup: "+Arrays.toString(qrUserGroups)+" no overlap with "+Arrays.toString(hp.getStrings(Tag.HangingProtocolUserGroupName))+"\n");
				}
			} else
				if (match(query, hp, perfectMatch, reason)) {
					// Suppressed names are dropped after matching, before they count toward
					// de-duplication or the first hit.
					if (suppressAutoSel != null) {
						if (suppressAutoSel.contains(hpName))
							continue;
					}
					
					// A later protocol with a name already matched is left out, so the first one
					// in list order wins.
					if (!uniqueHPName.contains(hpName))
						matches.add(hp);
					uniqueHPName.add(hpName);
					if (firstHit) {
						if (sb != null) {
							sb.append("MATCH\n");
							Log.trace(sb.toString()+"Stop on first Hit.");
						}
						
						// With firstHit the list returned holds exactly the first match.
						return matches;
					}
					if (sb != null) sb.append("MATCH\n");
				} else
					if (sb != null) sb.append("Definition missmatch\n");
		}

		if (sb != null)
			Log.trace(sb.toString()+"Total "+matches.size()+" Match(es).");

		if (matches.isEmpty() && (reason != null))
			throw new NoMatchException(reason.toHumanReadable());

		return matches;
	}

	/**
	 * Entries are compared with exact string equality; a null list on either side counts as a
	 * match for everyone.
	 */
	protected boolean matchUserGroup(String[] qrUserGroups, String[] hpUserGroups) {
		// If there is no HP user group defined,
		// this is the same as having it set to all users.
		if (qrUserGroups == null)
			return true;
		if (hpUserGroups == null)
			return true;
		for (int i = 0; i < qrUserGroups.length; i++)
			for (int j = 0; j < hpUserGroups.length; j++)
				if (qrUserGroups[i].equals(hpUserGroups[j]))
					return true;
		return false;
	}

	protected boolean match(DicomObject qr, DicomObject hp, boolean perfectMatch, NoMatchReason reason) {
		DicomElement hpDefSeq = hp.get(Tag.HangingProtocolDefinitionSequence);
		DicomElement qrDefSeq = qr.get(Tag.HangingProtocolDefinitionSequence);

		// With perfectMatch, each protocol definition must also be matched by at least one query
		// definition, tracked in this array.
		boolean[] hpMatched = (perfectMatch && (!hpDefSeq.isEmpty())) ? new boolean[hpDefSeq.countItems()] : null;

		int metaObjects = 0;
		for (int q = 0; q < qrDefSeq.countItems(); q++) {
			DicomObject qrDef = qrDefSeq.getDicomObject(q);
			
			// Definitions that reference another modality are not compared, only counted.
			if (!DcmSorting.isReferencingModality(qrDef)) {
				// If no matching criteria are defined in the HP we consider this to be a match.
				boolean match = (hpDefSeq.isEmpty());

				for (int d = 0; d < hpDefSeq.countItems(); d++) {
					DicomObject hpDef = hpDefSeq.getDicomObject(d);
					boolean matched = matchHPDefSeq(qrDef, hpDef);
					if (matched)
						match = true;
					// A reason is recorded for each failing pair, even when another protocol
					// definition matches the same query definition.
					if ((reason != null) && (!matched))
						reason.missmatch(hpDef, qrDef);							
					if ((hpMatched != null) && (matched))
						hpMatched[d] = true;
				}
	
				if (match == false)
					return false;
			} else
				metaObjects++;
		}
		
		if (hpMatched != null)
			for (int i = 0; i < hpMatched.length; i++)
				if (hpMatched[i] == false)
					return false;
		
		// Example: with one prior, three query definitions of which one is referencing leave two,
		// which passes; two with one referencing leave one, which fails. If all definitions are
		// referencing, the check is skipped.
		int priors = hp.getInt(Tag.NumberOfPriorsReferenced, 0);
		// The query must provide at least one definition more than the HP's number of priors.
		if ((qrDefSeq.countItems() != metaObjects) &&
			(qrDefSeq.countItems() - metaObjects < priors+1))
			return false;

		return true;
	}

	protected boolean matchHPDefSeq(DicomObject query, DicomObject hpDef) {
		// Modality, SOP class and image type are each checked only when both sides have a value;
		// image type passes if any value overlaps.
		String qrModality = query.getString(Tag.Modality);
		if (qrModality != null) {
			String hpModality[] = hpDef.getStrings(Tag.Modality);
			if (hpModality != null) {
				boolean found = false;
				for (int i = 0; (i < hpModality.length) && (!found); i++)
					found = (qrModality.equals(hpModality[i]));
				if (!found)
					return false;
			}
		}

		String sopClass = query.getString(Tag.SOPClassUID);
		if (sopClass != null) {
			String[] hpSopClass = hpDef.getStrings(Tag.SOPClassUID);
			if (hpSopClass != null) {
				boolean found = false;
				for (int i = 0; (i < hpSopClass.length) && (!found); i++)
					found = (sopClass.equals(hpSopClass[i]));
				if (!found)
					return false;
			}
		}
		
		String[] qrImageType = query.getStrings(Tag.ImageType);
		if (qrImageType != null) {
			String[] hpImageType = hpDef.getStrings(Tag.ImageType);
			if (hpImageType != null) {
				boolean found = false;
				for (int i = 0; (i < hpImageType.length) && (!found); i++) {
					for (int j = 0; (j < qrImageType.length) && (!found); j++)
						found = qrImageType[j].equals(hpImageType[i]);
				}
				if (!found)
					return false;
			}
		}
		
		DicomElement qrPPCSeq = query.get(Tag.ProcedureCodeSequence);
		DicomElement hpPPCSeq = hpDef.get(Tag.ProcedureCodeSequence);

		// Procedure codes only restrict when both sides have the sequence.
		if ((hpPPCSeq == null) || (qrPPCSeq == null))
			return true;

		// Each protocol code item must share at least one CodeValue with some query item; for
		// example a protocol item with codes A and B passes if any query item has code B.
		for (int h = 0; h < hpPPCSeq.countItems(); h++) {
			DicomObject hpPPC = hpPPCSeq.getDicomObject(h);
			String[] hpCodes = hpPPC.getStrings(Tag.CodeValue);
			boolean match = false;
			for (int m = 0; m < hpCodes.length ; m++) {
				String hpCode = hpCodes[m];
				for (int q = 0; (q < qrPPCSeq.countItems()) && (!match); q++) {
					DicomObject qrPPC = qrPPCSeq.getDicomObject(q);
					String qrCode = qrPPC.getString(Tag.CodeValue);
					match = qrCode.equals(hpCode);
				}
				if (match)
					break;
			}
			if (!match)
				return false;
		}

		return true;
	}
}
