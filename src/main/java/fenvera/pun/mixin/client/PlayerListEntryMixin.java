/*
 * Hooks the return of the player list's name lookup on the client and swaps the player's name
 * inside the returned text for a rank prefix and/or colored name. The player is identified first
 * by profile name and then, if that fails, by searching the displayed text for any known ranked
 * name. A replacement is built according to the component type. replaceNameRecursive then rebuilds
 * the text tree, splitting plain-text nodes at the name.
 */
package fenvera.pun.mixin.client;

import fenvera.pun.ranks.RanksManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_5250;
import net.minecraft.class_640;
import net.minecraft.class_8828;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_355.class)
public class PlayerListEntryMixin {

    @Inject(method = "getPlayerName", at = @At("RETURN"), cancellable = true)
    private void onGetPlayerName(class_640 entry, CallbackInfoReturnable<class_2561> cir) {
        class_2561 originalText = cir.getReturnValue();

        if (originalText == null) {
            return;
        }

        String originalStr = originalText.getString();

        String foundUsername = null;
        RanksManager.PlayerComponent foundComponent = null;

        // Method 1: Check profile name
        String profileName = entry.method_2966().name();
        // Profile names starting with "!" skip this lookup and go straight to the display-name
        // search.
        if (profileName != null && !profileName.startsWith("!")) {
            RanksManager.PlayerComponent component = RanksManager.INSTANCE.getPlayerComponent(profileName);
            if (component != null) {
                foundUsername = profileName;
                foundComponent = component;
            }
        }

        // Method 2: If not found, search in display name
        if (foundComponent == null) {
            // This search is case-sensitive and stops at the first name that both occurs and has a
            // component, so the iteration order decides between overlapping names such as "Ste"
            // and "Steve".
            for (String username : RanksManager.INSTANCE.getAllPlayerNames()) {
                if (originalStr.contains(username)) {
                    RanksManager.PlayerComponent component = RanksManager.INSTANCE.getPlayerComponent(username);
                    if (component != null) {
                        foundUsername = username;
                        foundComponent = component;
                        break;
                    }
                }
            }
        }

        if (foundUsername == null || foundComponent == null) {
            return;
        }

        class_2561 replacement;

        switch (foundComponent.getType()) {
            case RANK_PREFIX -> {
                class_5250 prefixed = class_2561.method_43473();
                if (foundComponent.getRankPrefix() != null) {
                    prefixed.method_10852(foundComponent.getRankPrefix());
                }
                // The name is re-added as unstyled text, so any style the entry had on the name is
                // lost in this case.
                prefixed.method_10852(class_2561.method_43470(foundUsername));
                replacement = prefixed;
            }
            case COLORED_NAME -> replacement = foundComponent.getColoredName();
            case RANK_AND_COLORED_NAME -> {
                class_5250 full = class_2561.method_43473();
                if (foundComponent.getRankPrefix() != null) {
                    full.method_10852(foundComponent.getRankPrefix());
                }
                if (foundComponent.getColoredName() != null) {
                    full.method_10852(foundComponent.getColoredName());
                }
                replacement = full;
            }
            default -> {
                return;
            }
        }

        // A COLORED_NAME component with no colored name yields null here, and the lookup's
        // original result is kept.
        if (replacement == null) {
            return;
        }

        class_2561 result = replaceNameRecursive(originalText, foundUsername, replacement);
        cir.setReturnValue(result);
    }

    private class_5250 replaceNameRecursive(class_2561 src, String name, class_2561 replacement) {
        // Only plain-text nodes are split; other content types are copied with their children
        // processed.
        if (src.method_10851() instanceof class_8828 p) {
            String plain = p.comp_737();
            if (plain != null) {
                // Only the first occurrence in each node is replaced; for "[VIP] Steve" and
                // "Steve", idx is 6, "[VIP] " keeps the node's style, and nothing follows because
                // afterIdx equals the length 11.
                int idx = plain.indexOf(name);
                if (idx != -1) {
                    class_5250 result = class_2561.method_43473();

                    if (idx > 0) {
                        result.method_10852(class_2561.method_43470(plain.substring(0, idx))
                                .method_10862(src.method_10866()));
                    }

                    // The same replacement object is appended at every node that contains the
                    // name.
                    result.method_10852(replacement);

                    int afterIdx = idx + name.length();
                    if (afterIdx < plain.length()) {
                        result.method_10852(class_2561.method_43470(plain.substring(afterIdx))
                                .method_10862(src.method_10866()));
                    }

                    for (class_2561 child : src.method_10855()) {
                        result.method_10852(replaceNameRecursive(child, name, replacement));
                    }

                    return result;
                }
            }
        }

        // A node with no match is copied, and its children list is rebuilt so that nested nodes
        // are still searched.
        class_5250 copy = src.method_27661();
        copy.method_10855().clear();
        for (class_2561 child : src.method_10855()) {
            copy.method_10852(replaceNameRecursive(child, name, replacement));
        }
        return copy;
    }
}
