// Stand-in for Lattice's @LatticeOption: an option row.
package com.moulberry.lattice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LatticeOption {
    String title();
    String description() default "";
    boolean translate() default false;
}
