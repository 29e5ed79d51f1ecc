package com.dalvelia.web.common.jmxwrapper;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Annotation specifying some custom behavior for this property. 
 * 	- a custom name instead of the default propertyName
 * 	- a custom description instead of the default description, or a <descriptionKey> of a bundle (provided <JMXBean>.resourceBundleName)
 **/
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface JMXBeanAttribute{
	String name() default "";
	
	/**
	 * Key into the bundle named by JMXBean.resourceBundleName, used in place of a literal name.
	 */
	String nameKey() default "";
	
	String description() default "";
	
	String descriptionKey() default "";
	
	/**
	 * Value used for ordering when the owning bean sets sorted.
	 */
	String sortValue() default "";
}
