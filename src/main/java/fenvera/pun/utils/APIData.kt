/*
 * Holds the base address for API calls and the user agent string sent with them.
 */
package fenvera.pun.utils

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
object APIData {
    const val API_ENDPOINT = "https://pun-api.example"
    const val USER_AGENT = "PartyUnNoobifier/1.0"
}
