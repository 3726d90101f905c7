/*
 * Marks a field or getter, read through reflection at runtime, with how its value is generated;
 * strategy defaults to AUTO and generator to an empty name.
 */
package com.ls.pf.base.common.persistence.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( {ElementType.METHOD, ElementType.FIELD} )
@Retention( RetentionPolicy.RUNTIME )
public @interface GeneratedValue
{

    GenerationType strategy() default GenerationType.AUTO;

    String generator() default "";
}
