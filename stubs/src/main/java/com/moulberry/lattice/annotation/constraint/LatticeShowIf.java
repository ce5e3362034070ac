// Stand-in for Lattice's @LatticeShowIf: the owner's no-argument boolean method named here decides if the row shows.
package com.moulberry.lattice.annotation.constraint;

import com.moulberry.lattice.LatticeDynamicFrequency;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LatticeShowIf {
    String function();
    LatticeDynamicFrequency frequency();
}
