// Stand-in for the source-control API library: marks a field of an advisor configuration that is written
// as a child element with a "value" attribute instead of as an attribute.
package com.ibm.team.scm.common.internal.process;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PCD_asObject {
}
