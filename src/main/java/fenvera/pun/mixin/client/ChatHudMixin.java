/*
 * Rewrites each chat message on the client before the chat HUD stores it, inserting rank prefixes
 * and/or colored names for the ranked players that RanksManager finds in its plain string.
 * modifyMessage applies applyRankToPlayer once per found player, and each pass rebuilds the whole
 * text from the previous result. applyRankToPlayer splits the text around the name and inserts the
 * player's component. applyOriginalEvents and applyEventsRecursive copy the events from the style
 * at the name's position onto the inserted text, so that clicking or hovering over the new name
 * still acts like the original.
 */
package fenvera.pun.mixin.client;

import fenvera.pun.ranks.RanksManager;
import fenvera.pun.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_338;
import net.minecraft.class_5250;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public class ChatHudMixin {

    @ModifyVariable(
            method = "addMessage(Lnet/minecraft/text/Text;Lnet/minecraft/network/message/MessageSignatureData;Lnet/minecraft/client/gui/hud/MessageIndicator;)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private class_2561 modifyMessage(class_2561 message) {
        // A null message is passed through so the HUD receives exactly what it was given.
        if (message == null) return message;

        String messageStr = message.getString();

        // Find all ranked players in the message
        List<RanksManager.FoundPlayer> foundPlayers = RanksManager.INSTANCE.findAllRankedPlayersInMessage(messageStr);

        if (foundPlayers.isEmpty()) {
            return message;
        }

        // Each loop pass feeds its rebuilt text into the next, so later passes search a string
        // that already contains earlier insertions.
        class_2561 result = message;

        // Process players in reverse order of discovery
        List<RanksManager.FoundPlayer> reversed = new ArrayList<>(foundPlayers);
        Collections.reverse(reversed);

        for (RanksManager.FoundPlayer found : reversed) {
            result = applyRankToPlayer(result, found.getUsername());
        }

        return result;
    }

    /**
     * Returns the message unchanged when the player has no component, when the name no longer
     * occurs, or when the component type is unhandled.
     */
    private class_2561 applyRankToPlayer(class_2561 message, String username) {
        String messageStr = message.getString();

        RanksManager.PlayerComponent component = RanksManager.INSTANCE.getPlayerComponent(username);
        if (component == null) return message;

        String lowerMessage = messageStr.toLowerCase();
        String lowerUsername = username.toLowerCase();
        // Matching is case-insensitive and takes only the first occurrence; for "Hi STEVE" and
        // "Steve", usernameIndex is 3 and usernameEndIndex is 8.
        int usernameIndex = lowerMessage.indexOf(lowerUsername);
        if (usernameIndex < 0) return message;

        int usernameEndIndex = usernameIndex + username.length();

        // Use TextUtils to find the style at the username position
        class_2583 originalStyle = TextUtils.INSTANCE.getStyleAtPosition(message, usernameIndex);

        class_5250 result;

        switch (component.getType()) {
            case RANK_PREFIX -> {
                result = class_2561.method_43473();
                result.method_10852(TextUtils.INSTANCE.extractRange(message, 0, usernameIndex));

                if (component.getRankPrefix() != null) {
                    class_2561 rank = applyOriginalEvents(component.getRankPrefix(), originalStyle);
                    result.method_10852(rank);
                }

                // RANK_PREFIX keeps the original name characters by resuming at usernameIndex, so
                // only the prefix is inserted before the name.
                result.method_10852(TextUtils.INSTANCE.extractRange(message, usernameIndex, messageStr.length()));
            }

            case COLORED_NAME -> {
                result = class_2561.method_43473();
                result.method_10852(TextUtils.INSTANCE.extractRange(message, 0, usernameIndex));

                if (component.getColoredName() != null) {
                    class_2561 colored = applyOriginalEvents(component.getColoredName(), originalStyle);
                    result.method_10852(colored);
                }

                // COLORED_NAME resumes at usernameEndIndex, so the original name characters are
                // replaced; if the component's colored name is null, they are dropped without a
                // replacement.
                result.method_10852(TextUtils.INSTANCE.extractRange(message, usernameEndIndex, messageStr.length()));
            }

            case RANK_AND_COLORED_NAME -> {
                result = class_2561.method_43473();
                result.method_10852(TextUtils.INSTANCE.extractRange(message, 0, usernameIndex));

                if (component.getRankPrefix() != null) {
                    class_2561 rank = applyOriginalEvents(component.getRankPrefix(), originalStyle);
                    result.method_10852(rank);
                }

                if (component.getColoredName() != null) {
                    class_2561 colored = applyOriginalEvents(component.getColoredName(), originalStyle);
                    result.method_10852(colored);
                }

                result.method_10852(TextUtils.INSTANCE.extractRange(message, usernameEndIndex, messageStr.length()));
            }

            default -> {
                return message;
            }
        }

        return result;
    }

    /**
     * Adds the original text's events to the new text.
     * The new text's own hover event has priority.
     */
    private class_2561 applyOriginalEvents(class_2561 newText, class_2583 originalStyle) {
        // The inserted text's hover is captured before any merging, so the merge helper can keep
        // it instead of the original's.
        class_2568 myHover = newText.method_10866().method_10969();

        // If original has no events, return newText as-is
        if (originalStyle.method_10969() == null &&
                originalStyle.method_10970() == null &&
                originalStyle.method_10955() == null) {
            // The three style fields checked here are the events this method carries over; when
            // the original has none of them, there is nothing to merge.
            return newText;
        }

        // Check if newText has children (siblings)
        if (newText.method_10855().isEmpty()) {
            // No siblings, merge events
            class_2583 mergedStyle = TextUtils.INSTANCE.mergeStylePreservingEvents(
                    newText.method_10866(),
                    originalStyle,
                    myHover
            );
            // The cast requires the component text to be mutable; its style is replaced in place
            // rather than on a copy.
            return ((class_5250) newText).method_10862(mergedStyle);
        } else {
            // Has siblings - apply originalStyle to ALL including nested
            class_5250 wrapper = class_2561.method_43473();
            // With siblings, restyling only the root would leave nested parts without the events,
            // so every level is rebuilt by applyEventsRecursive.
            wrapper.method_10852(applyEventsRecursive(newText, originalStyle, myHover));
            return wrapper;
        }
    }

    private class_2561 applyEventsRecursive(class_2561 text, class_2583 originalStyle, class_2568 myHover) {
        class_2583 mergedStyle = TextUtils.INSTANCE.mergeStylePreservingEvents(
                text.method_10866(),
                originalStyle,
                myHover
        );

        // The copy's siblings are cleared and then re-added as recursively merged versions of the
        // source's siblings, so every node in the tree carries the merged style.
        class_5250 result = text.method_27661().method_10862(mergedStyle);
        result.method_10855().clear();

        for (class_2561 sibling : text.method_10855()) {
            result.method_10852(applyEventsRecursive(sibling, originalStyle, myHover));
        }

        return result;
    }
}
