/*
 * Stand-in for the annotation of the net.avcompris.binding library, which no registry here
 * serves; see DomBinderUtils beside it.
 */
package net.avcompris.binding.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds an interface to the node, or a getter to the value, that the XPath expression selects.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface XPath {

	String value();
}
