package com.dalvelia.config.variables;

import com.dalvelia.config.ConfigUtils;
import com.dalvelia.config.IConfig;
import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.config.nodes.ICfgValue;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles variable references in config tree (&lt;key&gt;${var:&lt;valueKey&gt;}&lt;key&gt;)
 */
public class ConfigVariables {

	protected final static Logger Log = LoggerFactory.getLogger(ConfigVariables.class);

	protected final static ConfigVariables instance = new ConfigVariables();

	public final static String TOKEN_VAR_START = "${var:";

	public final static int TOKEN_VAR_START_LENGTH = TOKEN_VAR_START.length();

	public final static String TOKEN_VAR_END = "}";

	public final static int TOKEN_VAR_END_LENGTH = TOKEN_VAR_END.length();

	/**
	 * Depth limit for the six-argument resolveValue; at 100 nested references it throws instead of
	 * recursing further.
	 */
	public final static int MAX_RECURSIVE_RESOLVE_CALLS = 100;
    
    public static ConfigVariables getInstance() {
    	return instance;
    }
	
	/**
	 * Resolve variables for a config node and its children
	 * 
	 * @param node
	 */
  public void resolveVariables(ConfigNode node) {
  	// Resolves the given node unconditionally; its children are then resolved only if they are
  	// flagged.
  	resolveVariables(node, true);
  }

  /**
   * Resolve variables for a config node and its children
   * 
   * @param node
   * @param recursive resolve this node even if it is not flagged for variable resolving
   */
  public void resolveVariables(ConfigNode node, boolean recursive) {

  	// check if node is somehow resolvable immediately variables should be resolved now
  	if (recursive || node.isResolveVariables()) {
	    // walk through values and resolve variable values
	    Iterator<String> itrKeys = node.getValueKeys();
	    while(itrKeys.hasNext()) {
	    	String key = itrKeys.next();
	    	List<ICfgValue> values = node.get(key);
	    	for (int i = 0; i < values.size(); i++) {
	    		ICfgValue value = values.get(i);
	    		String val = value.getString();
    			String newVal = resolveValue(node, key, val);
    			if (newVal != null) {
    				// Replaces the entry in the node's live list; a null result means the text had
    				// no reference and the original value is kept.
    				values.set(i, value.clone(newVal));
    			}
	    	}
	    }
	    
	    // check if attributes contains resolvable variable
	    Map<String, String> attributes = node.getAttributes();
	    if (attributes != null && !attributes.isEmpty()) {
		    for (Map.Entry<String, String> currentAttribute : attributes.entrySet()) {
		      String attributeName = currentAttribute.getKey();
		      String attributeValue = currentAttribute.getValue();
		      
		      // resolve it if attribute is resolvable
		      if (isResolvable(attributeValue)) {
		      	String resolvedValue = resolveValue(node, attributeName, attributeValue);
		      	// A result that is empty or only whitespace leaves the attribute unchanged.
		      	if (resolvedValue != null && !resolvedValue.trim().isEmpty()) {
		      		ConfigUtils.setAttributeValue(attributes, attributeName, resolvedValue);
		      	}
		      }
		    }
	    }
  	} 
    
    // Children are always visited, but with recursive false, so an unflagged child's own values
    // are skipped while its descendants are still searched.
    Iterator<? extends IConfig> itrChilds = node.getChildren();
    while(itrChilds.hasNext()) {
    	resolveVariables((ConfigNode)itrChilds.next(), false);
    }
  }
  
  /**
   * Resolve variable references in key value
   * 
   * @param currNode
   * @param key
   * @param value
   * @return
   */
  public static String resolveValue(ICfgNode currNode, String key, String value) {
  	
  	// Defaults: a missing variable throws, lookup searches the hierarchy, and the depth count
  	// starts at 0.
  	return resolveValue(currNode, key, value, true, true, 0);
  }

  /**
   * Resolve variable references in key value recursively
   * 
   * @param currNode
   * @param key
   * @param value
   * @param errorIfNotFound
   * @param hierarchical
   * @param recursiveCalls
   * @return the resolved value, or null if the value contains no variable reference
   */
  public static String resolveValue(ICfgNode currNode, String key, String value, boolean errorIfNotFound, boolean hierarchical, int recursiveCalls) {

  	if (Log.isTraceEnabled()) {
    	Log.trace("Node: '"+currNode.getKey()+"'");
    	Log.trace("Key: '"+key+"'");
    	Log.trace("Value: '"+value+"'");
    	Log.trace("ResolveCounter: '"+recursiveCalls+"'");
  	}

  	// throw exception here if variable-resolve calls reach a certain size
  	if (recursiveCalls >= MAX_RECURSIVE_RESOLVE_CALLS) {
  		throw new IllegalArgumentException(MessageFormat.format("Maximum ConfigResolveVariable-Calls reached! Check Config for miss-configured referenced variable! Node=''{0}'' Key=''{1}'' Value=''{2}'' ResolveCounter=''{3}'' MaxAllowedResolves=''{4}''", currNode.getKey(), key, value, recursiveCalls, MAX_RECURSIVE_RESOLVE_CALLS));
  	}
  	
    if (value == null) {
      return null;
    }
    int idxVar = -1;

    // walk through variables ant resolve them one by one
    idxVar = value.indexOf(TOKEN_VAR_START);
    // Returns null rather than the input when there is no reference, so callers can tell "nothing
    // to resolve" from a resolved value.
    if (idxVar < 0) {
      return null;
    }
    int searchFrom = 0;
    while(idxVar >= 0) {
      // Searches for the closing brace only after the opening token, so a brace earlier in the
      // text is not taken as the end.
      int idxEnd = value.indexOf(TOKEN_VAR_END, (idxVar + TOKEN_VAR_START_LENGTH));
      if (idxEnd < 0) {
        throw new IllegalArgumentException("Variable '"+value+"' referenced in '"+currNode.getKey()+"/"+key+"' has malformed pattern!");
      }
      else {
        // get variable name and resolve it
        String var = value.substring((idxVar + TOKEN_VAR_START_LENGTH), idxEnd);
        if (Log.isTraceEnabled()) {
        	Log.trace("Var: '"+var+"'");
        }
        
        String foundVar = currNode.get(var, null, hierarchical);
        if (Log.isTraceEnabled()) {
        	Log.trace("FoundVar: '"+foundVar+"'");
        }
        if (foundVar != null) {
        	// first check if the FoundVar is resolvable itself
        	if (Log.isTraceEnabled()) {
        		Log.trace("Check if FoundVar is also resolvable");
        	}
        	if (isResolvable(foundVar)) {
        		// The count is raised only for nested resolution; references within one level do
        		// not add to it. Example: a refers to b, b refers to c gives depths 1 and 2.
        		recursiveCalls++;
        		
        		// is resolvable -> resolve it
        		if (Log.isTraceEnabled()) {
        			Log.trace("FoundVar is also resolvable -> resolve now");
        		}
        		// Called with var as the key, so error messages name the variable being resolved.
        		foundVar = resolveValue(currNode, var, foundVar, errorIfNotFound, hierarchical, recursiveCalls);
        		if (Log.isTraceEnabled()) {
        			Log.trace("Resolved FoundVar: '"+foundVar+"'");
        		}
        	}
        	
          // woohoo, found var --> make replacement now
        	String toReplace = value.substring(idxVar, (idxEnd + TOKEN_VAR_END_LENGTH));
        	if (Log.isTraceEnabled()) {
        		Log.trace("ToReplace: '"+toReplace+"'");
        	}
          // Quoted on both sides so regex metacharacters in the token or the found value are taken
          // literally; replaceFirst changes only the first occurrence of the token.
          value = value.replaceFirst(Pattern.quote(toReplace), Matcher.quoteReplacement(foundVar));
        }
        else if (errorIfNotFound) {
          throw new IllegalArgumentException("Variable '"+var+"' referenced in '"+currNode.getKey()+"/"+key+"' not found!");
        }
        else {
          searchFrom = idxEnd + TOKEN_VAR_END_LENGTH;
        }
      }
      
      if (Log.isTraceEnabled()) {
      	Log.trace("Resolved value: '"+value+"'");
      }
      
      // Scans again from after the last unresolved reference, because a substituted value can
      // change positions. An unresolved reference when errorIfNotFound is false is skipped.
      idxVar = value.indexOf(TOKEN_VAR_START, searchFrom);
    }
    
    return value;
  }

  /**
   * Resolve variable references in key value
   * 
   * @param currNode
   * @param qName
   * @param key
   * @param value
   * @param errorIfNotFound
   * @param hierarchical
   * @return
   */
  public static String resolveValue(ICfgNode currNode, String qName, String key, String value, boolean errorIfNotFound, boolean hierarchical) {
  	
  	if (Log.isTraceEnabled()) {
  		Log.trace("Key: '"+key+"'");
  		Log.trace("Value: '"+value+"'");
  	}
  	
  	if ((key != null) && (value != null)) {
      int searchFrom = 0;
      int idxVar = -1;

      // walk through variables ant resolve them one by one
      idxVar = value.indexOf(TOKEN_VAR_START);
      if (idxVar >= 0) {      
	      while(idxVar >= 0) {
	        int idxEnd = value.indexOf(TOKEN_VAR_END, (idxVar + TOKEN_VAR_START_LENGTH));
	        if (idxEnd < 0) {
	          throw new IllegalArgumentException("Variable '"+value+"' referenced in '"+currNode.getKey()+"/"+qName+"/"+key+"' has malformed pattern!");
	        }
	        else {
	          // get variable name and resolve it
	          String var = value.substring((idxVar + TOKEN_VAR_START_LENGTH), idxEnd);
	          if (Log.isTraceEnabled()) {
	          	Log.trace("Var: '"+var+"'");
	          }
	          
	          String foundVar = currNode.get(var, null, hierarchical);
	          if (Log.isTraceEnabled()) {
	          	Log.trace("FoundVar: '"+foundVar+"'");
	          }
	          if (foundVar != null) {
	          	// first check if the FoundVar is resolvable itself
	          	if (Log.isTraceEnabled()) {
	          		Log.trace("Check if FoundVar is also resolvable");
	          	}
	          	if (isResolvable(foundVar)) {
	          		// is resolvable -> resolve it
	          		if (Log.isTraceEnabled()) {
	          			Log.trace("FoundVar is also resolvable -> resolve now");
	          		}
	          		// Nested call uses the counted overload with var as the key, so nesting depth is limited.
	          		foundVar = resolveValue(currNode, var, foundVar, errorIfNotFound, hierarchical, 1);
	          		if (Log.isTraceEnabled()) {
	          			Log.trace("Resolved FoundVar: '"+foundVar+"'");
	          		}
	          	}
	          	
	            // woohoo, found var --> make replacement now
	          	String toReplace = value.substring(idxVar, (idxEnd + TOKEN_VAR_END_LENGTH));
	          	if (Log.isTraceEnabled()) {
	          		Log.trace("ToReplace: '"+toReplace+"'");
	          	}
	            value = value.replaceFirst(Pattern.quote(toReplace), Matcher.quoteReplacement(foundVar));
	          }
	          else if (errorIfNotFound) {
	            throw new IllegalArgumentException("Variable '"+var+"' referenced in '"+currNode.getKey()+"/"+qName+"/"+key+"' not found!");
	          }
	          else {
	            searchFrom = idxEnd + TOKEN_VAR_END_LENGTH;
	          }
	        }
	        
	        if (Log.isTraceEnabled()) {
	        	Log.trace("Resolved value: '"+value+"'");
	        }
	        
	        idxVar = value.indexOf(TOKEN_VAR_START, searchFrom);
	      }
      }
    }
    
    return value;
  }

  /**
   * Checks if the value is resolvable
   * 
   * @param value
   * @return
   */
  public static boolean isResolvable(String value) {
  	
  	boolean isResolvable = false;
  	
  	if (Log.isTraceEnabled()) {
			Log.trace("Check if Value is resolvable: '"+value+"'");
		}
  	// Only the opening token is checked; a value with "${var:" but no closing brace counts as
  	// resolvable and later throws as malformed.
  	if ((value != null) && (value.contains(TOKEN_VAR_START))) {
  		isResolvable = true;
  	}
  	else {
  		isResolvable = false;
  	}
  	
  	if (Log.isTraceEnabled()) {
  		Log.trace("IsResolvable: '"+isResolvable+"'");
  	}
  	return isResolvable;
  }
}
