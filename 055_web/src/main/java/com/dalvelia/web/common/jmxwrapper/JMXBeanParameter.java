package com.dalvelia.web.common.jmxwrapper;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Annotation specifying custom behavior for the described parameter. 
 * 	- a custom name instead of the default parameter#
 * 	- a custom description instead of the default description of the method's parameter
 **/
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JMXBeanParameter{
	String name() default "";
	
	/**
	 * Key into the bean's resource bundle, used in place of the literal name.
	 */
	String nameKey() default "";
	
	String description() default "";
	
	/**
	 * Key into the bean's resource bundle, used in place of the literal description.
	 */
	String descriptionKey() default "";
}
