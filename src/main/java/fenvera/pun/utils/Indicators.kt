/*
 * Holds fixed indicator constants, created once when the object is first used. Each passes the
 * same integer as its first argument and as the colour of its label text, with a bracketed tag as
 * the last argument.
 */
package fenvera.pun.utils

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_7591

@Environment(EnvType.CLIENT)
object Indicators {
    /**
     * PUN, PUNRED and PUNCYAN share the same label and tag and differ only in that integer.
     * SUCCESS reuses PUN's integer with its own label.
     */
    val PUN = class_7591(5635925, null, class_2561.method_43470("From PartyUnNoobifier").method_54663(5635925), "[PartyUnNoobifier]")
    val PUNRED = class_7591(16733525, null, class_2561.method_43470("From PartyUnNoobifier").method_54663(16733525), "[PartyUnNoobifier]")
    val PUNCYAN = class_7591(5569788, null, class_2561.method_43470("From PartyUnNoobifier").method_54663(5569788), "[PartyUnNoobifier]")
    val SUCCESS = class_7591(5635925,null,class_2561.method_43470("✓ Success").method_54663(5635925),"[PartyUnNoobifier Success]")
    val ERROR = class_7591(11010048,null,class_2561.method_43470("✗ Error").method_54663(11010048), "[PartyUnNoobifier Error]")
    val WARNING = class_7591(16536660,null,class_2561.method_43470("⚠ Warning").method_54663(16536660),"[PartyUnNoobifier Warning]")
    val INFO = class_7591(16579668,null,class_2561.method_43470("ℹ Info").method_54663(16579668),"[PartyUnNoobifier Info]")
    val DEBUG = class_7591(5636095,null, class_2561.method_43470("🔧 Debug").method_54663(5636095),"[PartyUnNoobifier Debug]")
    val UPDATE = class_7591(16772608, null, class_2561.method_43470("🔄 Update").method_54663(16772608), "[PartyUnNoobifier Updater]")
}
