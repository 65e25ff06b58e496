// Stand-in for React Native's ReactProp: marks a view manager's setter for one prop.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
    String name();

    /** "Color": the JavaScript number is a colour int. */
    String customType() default "__default_type__";

    float defaultFloat() default 0f;

    int defaultInt() default 0;
}
