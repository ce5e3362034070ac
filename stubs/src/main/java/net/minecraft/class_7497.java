// Stand-in for Minecraft's ApiServices (intermediary class_7497): only the session service.
package net.minecraft;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record class_7497(MinecraftSessionService comp_837) {
}
