// Stand-in for Lattice's @LatticeCategory: categories nest; the field holds the category's object.
package com.moulberry.lattice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LatticeCategory {
    String name();
    boolean translate() default false;
}
