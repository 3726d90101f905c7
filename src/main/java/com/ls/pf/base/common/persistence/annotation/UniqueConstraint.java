/*
 * Runtime annotation whose empty target list lets it appear only nested as another annotation's
 * member value.
 */
package com.ls.pf.base.common.persistence.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( {} )
@Retention( RetentionPolicy.RUNTIME )
public @interface UniqueConstraint
{

    String[] columnNames() default {};
}
