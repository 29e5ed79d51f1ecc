package com.dalvelia.web.common.jmxwrapper;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Annotation marking a class to be exposed as JMX bean. It allows to specify :
 * 	- a custom class name
 * 	- a description, or a <descriptionKey> of the bundle given by <resourceBundleName>
 * 	- whether the members are sorted
 **/

@Retention( value = RetentionPolicy.RUNTIME )
@Inherited
@Documented
public @interface JMXBean{
	/**
	 * Used with resourceBundleName to look up the description; when both are empty, description is
	 * used instead.
	 */
	String descriptionKey() default "";
	String description() default "";
	String className() default "";
	/**
	 * When true, the bean's members are sorted.
	 */
	boolean sorted() default false;
	String resourceBundleName() default "";
}
