// Stand-in for Lattice's LatticeDynamicFrequency: how often a dynamic condition is checked (here: on every use).
package com.moulberry.lattice;

public enum LatticeDynamicFrequency {
    EVERY_TICK
}
