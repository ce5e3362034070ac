/*
 * Entry point Fabric calls once at startup; onInitialize only writes a log line.
 */
package fenvera.pun

import net.fabricmc.api.ModInitializer

import org.slf4j.LoggerFactory

object PartyUnNoobifier : ModInitializer {

    const val MOD_ID = "partyunnoobifier"

    private val logger = LoggerFactory.getLogger(MOD_ID)

    override fun onInitialize() {

        logger.info("PartyUnNoobifier initialized!")
    }
}
