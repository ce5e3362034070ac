/*
 * Prefixes each message with the feature name in brackets and forwards it to an SLF4J logger at
 * the matching level. infoIf and debugIf log only while ConfigManager.config.debugMode is true,
 * and they read that flag on every call.
 */
package fenvera.pun.utils

import fenvera.pun.config.ConfigManager
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Environment(EnvType.CLIENT)
class PunLogger(private val featureName: String) {
    /**
     * Every PunLogger asks for this same logger name, so features are told apart only by the
     * bracketed message prefix.
     */
    private val logger: Logger = LoggerFactory.getLogger("[PartyUnNoobifier] - ")

    fun info(message: String) {
        logger.info("[$featureName] $message")
    }

    fun infoIf(message: String) {
        if (ConfigManager.config.debugMode) {
            logger.info("[$featureName] $message")
        }
    }

    fun debug(message: String) {
        logger.debug("[$featureName] $message")
    }

    fun debugIf(message: String) {
        if (ConfigManager.config.debugMode) {
            logger.debug("[$featureName] $message")
        }
    }

    fun warn(message: String) {
        logger.warn("[$featureName] $message")
    }

    fun warn(message: String, throwable: Throwable) {
        logger.warn("[$featureName] $message", throwable)
    }

    fun error(message: String) {
        logger.error("[$featureName] $message")
    }

    fun error(message: String, throwable: Throwable) {
        logger.error("[$featureName] $message", throwable)
    }
}
