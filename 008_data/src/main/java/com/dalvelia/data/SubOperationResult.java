/*
 * Counts the instances requested and loaded during a sub-operation and gathers warning strings.
 * readWarning and getWarning both merge these into one newline-separated message. getWarning alone
 * throws DataLoadingException when none of a nonzero number of requested instances loaded.
 */
package com.dalvelia.data;

import java.util.List;

public class SubOperationResult {
	
	protected int instancesToLoad = 0;
	protected int instancesLoaded = 0;
	/**
	 * Stays null until the first non-empty addWarnings call. That first list is adopted by
	 * reference, so later warnings are appended to the caller's list.
	 */
	protected List<String> warnings;

	public SubOperationResult() {
		super();
	}

	
	public void incInstancesToLoad() {
		instancesToLoad++;
	}
	
	public void addInstancesToLoad(int instancesToLoad) {
		this.instancesToLoad += instancesToLoad;
	}
	
	public int getInstancesToLoad() {
		return instancesToLoad;
	}
	
	public void incInstancesLoaded() {
		instancesLoaded++;
	}
	
	public void addInstancesLoaded(int instancesLoaded) {
		this.instancesLoaded += instancesLoaded;
	}
	
	public int getInstancesLoaded() {
		return instancesLoaded;
	}
	
	public void addWarnings(List<String> warnings) {
		if(warnings == null || warnings.isEmpty()) return;
		
		if(this.warnings == null) this.warnings = warnings;
		else this.warnings.addAll(warnings);
	}
	
	public String readWarning() {
        String warning = null;
        // For example, 5 to load and 3 loaded gives "Failed to load 2 instance(s)."
        if(instancesLoaded < instancesToLoad) {
            warning = "Failed to load " +
                    (instancesToLoad - instancesLoaded) +
                    " instance(s).";
        }
        
        if(warnings != null) {
            // Warnings are joined with "\n" and no trailing newline. Without a shortfall, the
            // message starts directly with the first warning.
            if(warning == null) warning = "";
            else warning += "\n";

            for(int i = 0; i < warnings.size(); i++) {
                warning += warnings.get(i) + (i < warnings.size() - 1 ? "\n" : "");
            }
            
            return warning;
        }
        
        // Null when nothing is missing and no warnings were added.
        return warning;
	}
	
	public String getWarning() {
		String warning = null;
		if(instancesLoaded < instancesToLoad) {
			// Throws only when instancesToLoad is positive and nothing loaded, whereas readWarning
			// never throws.
			if(instancesLoaded == 0) {
				throw new DataLoadingException(null, "Instances not found",
								"The archive reported that the requested instances are not available. Either " +
								"they have been deleted or not sent into the archive yet.", 
								null, true);
			}
			
			warning = "Failed to load " +
						(instancesToLoad - instancesLoaded) +
						" instance(s).";
		}
		
		if(warnings != null) {
			if(warning == null) warning = "";
			else warning += "\n";

			for(int i = 0; i < warnings.size(); i++) {
				warning += warnings.get(i) + (i < warnings.size() - 1 ? "\n" : "");
			}
			
			return warning;
		}
		
		return warning;		
	}
}
