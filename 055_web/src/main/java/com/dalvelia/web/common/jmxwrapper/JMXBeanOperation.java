package com.dalvelia.web.common.jmxwrapper;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Annotation specifying some custom behavior for the JMX method bean. 
 * 	- a custom name instead of the default method name
 * 	- a custom description instead of the default description, or a <descriptionKey> of a bundle (provided <JMXBean>.resourceBundleName)
 **/
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JMXBeanOperation{
	String name() default "";
	
	String nameKey() default "";
	
	String description() default "";
	
	String descriptionKey() default "";
	
	/**
	 * Tells JMX clients whether the operation only reads or also changes state; unset means
	 * UNKNOWN.
	 */
	IMPACT_TYPES impactType() default IMPACT_TYPES.UNKNOWN;

	/**
	 * Value used for ordering when the owning bean sets sorted.
	 */
	String sortValue() default "";

	public static enum IMPACT_TYPES {
		INFO,
		ACTION,
		ACTION_INFO,
		UNKNOWN;
	}

}
