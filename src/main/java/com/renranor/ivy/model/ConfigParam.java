package com.renranor.ivy.model;

import edu.cmu.sphinx.frontend.BaseDataProcessor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for Sphinx configuration parameters, that can bind any class field
 * to Sphinx config.parm entries.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigParam {
	/**
	 * Config param name
	 * 
	 */
	String name();

	/**
	 * Sphinx pipeline data processor that this parameter belongs to.
	 */
	Class<? extends BaseDataProcessor> processor() default BaseDataProcessor.class;

	/**
	 * Documentation for param.
	 */
	String doc() default "";
}
