/*
 * Declares the mod's Lattice settings screen as a tree of annotated classes. Each @LatticeOption
 * property becomes one control and each @LatticeCategory property becomes a nested page. Private
 * functions named in @LatticeWidgetCustom or @LatticeShowIf supply the custom widgets and the
 * visibility checks. The screen never reads stored settings directly: loadFromConfig copies
 * ConfigManager.config into these fields, the widgets edit the fields in place, and saveToConfig
 * copies them back and persists them. Enum fields are converted to and from raw stored values on
 * each pass. If loadFromConfig is not run first, the controls show the initializer defaults below.
 */
package fenvera.pun.config

import com.moulberry.lattice.LatticeDynamicFrequency
import com.moulberry.lattice.WidgetFunction
import com.moulberry.lattice.annotation.LatticeCategory
import com.moulberry.lattice.annotation.LatticeOption
import com.moulberry.lattice.annotation.constraint.LatticeShowIf
import com.moulberry.lattice.annotation.widget.LatticeWidgetCustom
import com.moulberry.lattice.annotation.widget.LatticeWidgetSlider
import com.moulberry.lattice.annotation.widget.LatticeWidgetTextArea
import com.moulberry.lattice.annotation.widget.LatticeWidgetTextField

import fenvera.pun.config.widget.CustomDropdownWidget
import fenvera.pun.config.widget.MageSettingsWidget
import fenvera.pun.config.widget.SecretsThresholdWidget
import fenvera.pun.config.widget.StyledToggleWidget
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.utils.KuudraTier
import fenvera.pun.utils.RequiredKuudraRuns
import fenvera.pun.utils.RequiredSecrets
import fenvera.pun.utils.RequiredSecretsPerRun

import java.util.function.Consumer
import java.util.function.Supplier

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/**
 * Main configuration screen using Lattice.
 * This class defines the configuration UI structure using annotations.
 */
@Environment(EnvType.CLIENT)
class ConfigScreen {

    /**
     * General Settings Category
     */
    @LatticeCategory(name = "config.general.title", translate = true)
    var general = General()


    @Environment(EnvType.CLIENT)
    class General {
        // Drawn by the custom toggle from enableModWidget instead of a default control. The string
        // in @LatticeWidgetCustom names that private function, so renaming the function without
        // updating the string breaks the link.
        @LatticeOption(title = "config.general.enable_mod", description = "config.general.enable_mod.desc", translate = true)
        @LatticeWidgetCustom(function = "enableModWidget")
        var isEnabled = true

        // Edited as raw text with '&' color codes. saveToConfig converts these to '§' before
        // storing, so after the next loadFromConfig this field shows the '§' form instead of what
        // was typed.
        @LatticeOption(title = "config.general.prefix", description = "config.general.prefix.desc", translate = true)
        @LatticeWidgetTextField
        var prefix = "&aPUN &r&b> "

        // Copied to and from customRanksEnabled in ConfigManager.config, and drawn by
        // customRanksWidget.
        @LatticeOption(title = "config.general.custom_ranks", description = "config.general.custom_ranks.desc", translate = true)
        @LatticeWidgetCustom(function = "customRanksWidget")
        var customRanksEnabled = true

        // Lattice passes a getter and setter bound to isEnabled. Handing them straight to
        // StyledToggleWidget makes the toggle read and write this field, and the label comes from
        // the option's translation key rather than from Lattice.
        private fun enableModWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
            return StyledToggleWidget.create(TranslationManager.tr("config.general.enable_mod"), supplier, consumer)
        }

        // Same pattern as enableModWidget. The Supplier/Consumer type must match the Boolean
        // property that names this function.
        private fun customRanksWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
            return StyledToggleWidget.create(TranslationManager.tr("config.general.custom_ranks"), supplier, consumer)
        }

        /**
         * Blacklist Settings Sub-Category
         */
        @LatticeCategory(name = "config.blacklist.title", translate = true)
        var akSettings = AkSettings()

        /**
         * AutoKick Messages Sub-Category
         */
        @LatticeCategory(name = "config.kick_messages.title", translate = true)
        var kickMessages = KickMessages()

        // Sub-page for the blacklist auto-kick switches. Both fields map one-to-one onto fields of
        // the same name in ConfigManager.config.
        @Environment(EnvType.CLIENT)
        class AkSettings {
            @LatticeOption(title = "config.blacklist.enable", description = "config.blacklist.enable.desc", translate = true)
            @LatticeWidgetCustom(function = "autoKickWidget")
            var autoKickEnabled = true

            @LatticeOption(title = "config.blacklist.send_reason", description = "config.blacklist.send_reason.desc", translate = true)
            @LatticeWidgetCustom(function = "sendKickReasonWidget")
            var sendKickReason = true

            // Toggle factories for the two Boolean fields above. Each reuses its option's title
            // key as the label, so the widget text follows the active translation when it is
            // built.
            private fun autoKickWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create(TranslationManager.tr("config.blacklist.enable"), supplier, consumer)
            }

            private fun sendKickReasonWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create(TranslationManager.tr("config.blacklist.send_reason"), supplier, consumer)
            }

        }

        // Sub-page of editable kick message templates. Braced tokens such as {user}, {class} or
        // {required} are stored verbatim and never substituted by this class, so editing a default
        // must keep the tokens its message relies on.
        @Environment(EnvType.CLIENT)
        class KickMessages {
            /**
             * Multi-line text area, copied to and from blacklistedLosersKickMessage.
             */
            @LatticeOption(title = "config.kick_messages.blacklist", description = "config.kick_messages.blacklist.desc", translate = true)
            @LatticeWidgetTextArea
            var blacklistedLosersKickMessage = "[Jarvis] Blacklisted player, Kicking {user}..."

            @LatticeOption(title = "config.kick_messages.class_filter", description = "config.kick_messages.class_filter.desc", translate = true)
            @LatticeWidgetTextArea
            var classKickMessage = "[Jarvis] {class} not allowed! Kicking {user}..."

            /**
             * Stored as dungeonsSecretsKickMessage, a different name from this field. The matching
             * lines in loadFromConfig and saveToConfig must change together if either name
             * changes.
             */
            @LatticeOption(title = "config.kick_messages.secrets", description = "config.kick_messages.secrets.desc", translate = true)
            @LatticeWidgetTextArea
            var secretsKickMessage = "[Jarvis] {user} doesn't meet secret requirement ({secrets} < {required})!"

            /**
             * Stored as dungeonsSecretsPerRunKickMessage. Its {ratio} token takes the place of
             * {secrets} in the total-secrets template above.
             */
            @LatticeOption(title = "config.kick_messages.secrets_per_run", description = "config.kick_messages.secrets_per_run.desc", translate = true)
            @LatticeWidgetTextArea
            var secretsPerRunKickMessage = "[Jarvis] {user} doesn't meet Secrets Per Run requirement ({ratio} < {required}) !"

            /**
             * Stored as kuudraRunsKickMessage. Its {tier} and {runs} tokens sit alongside the
             * {user} and {required} tokens that the other templates also use.
             */
            @LatticeOption(title = "config.kick_messages.kuudra_runs", description = "config.kick_messages.kuudra_runs.desc", translate = true)
            @LatticeWidgetTextArea
            var runsKickMessage = "[Jarvis] {user} doesn't meet Kuudra {tier} requirement ({runs} < {required})!"
        }
    }

    /**
     * AutoRequeue Settings Category
     */
    @LatticeCategory(name = "config.requeue.title", translate = true)
    var autoRequeue = AutoRequeue()


    /**
     * Auto-requeue page: a master toggle plus five options that are shown only while that toggle
     * is on.
     */
    @Environment(EnvType.CLIENT)
    class AutoRequeue {
        // Defaults to off, unlike most toggles on this screen, and is stored as
        // isAutoRequeueEnabled. The options below keep their values while hidden and are saved
        // either way.
        @LatticeOption(title = "config.requeue.enable", description = "config.requeue.enable.desc", translate = true)
        @LatticeWidgetCustom(function = "autoRequeueEnabledWidget")
        var isEnabled = false

        // Visibility is rechecked every tick through checkIsEnabled, so flipping the master toggle
        // hides or shows this row at once without reopening the screen. Hiding the row does not
        // reset its value.
        @LatticeShowIf(function = "checkIsEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
        @LatticeOption(title = "config.requeue.dungeons", description = "config.requeue.dungeons.desc", translate = true)
        @LatticeWidgetCustom(function = "dungeonsRequeueWidget")
        var isDungeonsEnabled = true

        @LatticeShowIf(function = "checkIsEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
        @LatticeOption(title = "config.requeue.kuudra", description = "config.requeue.kuudra.desc", translate = true)
        @LatticeWidgetCustom(function = "kuudraRequeueWidget")
        var isKuudraEnabled = true

        // Downtime announcement template. The {players} token is stored verbatim here.
        @LatticeShowIf(function = "checkIsEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
        @LatticeOption(title = "config.requeue.downtime_msg", description = "config.requeue.downtime_msg.desc", translate = true)
        @LatticeWidgetTextArea
        var downtimeRequestedMessage = "[Jarvis] Downtime requested by {players}. Please use !r or !ready when you're all set!"

        // Reminder template, shown under the same condition as the other requeue options and
        // stored as downtimeReminderMessage.
        @LatticeShowIf(function = "checkIsEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
        @LatticeOption(title = "config.requeue.reminder_msg", description = "config.requeue.reminder_msg.desc", translate = true)
        @LatticeWidgetTextArea
        var downtimeReminderMessage = "[Jarvis] Waiting for {players} to be ready..."

        @LatticeShowIf(function = "checkIsEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
        @LatticeOption(title = "config.requeue.all_ready_msg", description = "config.requeue.all_ready_msg.desc", translate = true)
        @LatticeWidgetTextArea
        var allReadyMessage = "[Jarvis] Everyone's ready! Re-enabling Auto-Requeue..."

        // Builds the master toggle. Its writes change isEnabled, which the next tick's
        // checkIsEnabled calls pick up to show or hide the rows below.
        private fun autoRequeueEnabledWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
            return StyledToggleWidget.create(TranslationManager.tr("config.requeue.enable"), supplier, consumer)
        }

        // Named by each @LatticeShowIf in this class. It reads the in-memory field, not
        // ConfigManager.config, so an unsaved change already drives visibility.
        private fun checkIsEnabled(): Boolean {
            return this.isEnabled
        }

        // Toggle for isDungeonsEnabled, labeled with the option's own title key.
        private fun dungeonsRequeueWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
            return StyledToggleWidget.create(TranslationManager.tr("config.requeue.dungeons"), supplier, consumer)
        }

        // Toggle for isKuudraEnabled, labeled with the option's own title key.
        private fun kuudraRequeueWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
            return StyledToggleWidget.create(TranslationManager.tr("config.requeue.kuudra"), supplier, consumer)
        }
    }

    /**
     * Helper function to convert & color codes to §
     */
    private fun convertColorCodes(text: String): String {
        // String.replace(Char, Char) swaps every '&', including one meant literally. For example,
        // "&aPUN &r&b> " becomes "§aPUN §r§b> ". Only saveToConfig calls this, and only for the
        // prefix.
        return text.replace('&', '§')
    }

    /**
     * Party chat commands page. Its master toggle also controls whether the per-command sub-page
     * is visible.
     */
    @LatticeCategory(name = "config.party_commands.title", translate = true)
    var partyCommands = PartyCommands()

    /**
     * Holds the master switch, a whitelist-only flag and the per-command sub-page. The last two
     * are shown only while isEnabled is true.
     */
    @Environment(EnvType.CLIENT)
    class PartyCommands {
        @LatticeOption(title = "config.party_commands.enable", description = "config.party_commands.enable.desc", translate = true)
        @LatticeWidgetCustom(function = "enabledWidget")
        var isEnabled = true

        // Labeled with the friends_only keys but stored as partyCommandWhitelistOnly. It is
        // hidden, with its value kept, while the master toggle is off.
        @LatticeShowIf(function = "checkIsEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
        @LatticeOption(title = "config.party_commands.friends_only", description = "config.party_commands.friends_only.desc", translate = true)
        @LatticeWidgetCustom(function = "whitelistOnlyWidget")
        var whitelistOnly = false

        // Here @LatticeShowIf sits on a sub-category, so the whole IndividualCommands page is
        // hidden along with the master toggle. The per-command values are left untouched and still
        // saved.
        @LatticeShowIf(function = "checkIsEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
        @LatticeCategory(name = "config.party_commands.individual.title", translate = true)
        var commands = IndividualCommands()

        // Master toggle for party commands. Its writes feed checkIsEnabled below.
        private fun enabledWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
            return StyledToggleWidget.create(TranslationManager.tr("config.party_commands.enable"), supplier, consumer)
        }

        // Separate from AutoRequeue.checkIsEnabled. This one reads PartyCommands.isEnabled, the
        // flag that the annotations in this class refer to.
        private fun checkIsEnabled(): Boolean {
            return this.isEnabled
        }

        // Toggle for whitelistOnly, labeled with the friends_only title key.
        private fun whitelistOnlyWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
            return StyledToggleWidget.create(TranslationManager.tr("config.party_commands.friends_only"), supplier, consumer)
        }

        // One Boolean per chat command. Option titles are the literal command text and the toggles
        // use hard-coded labels, so these labels do not change with the selected language.
        @Environment(EnvType.CLIENT)
        class IndividualCommands {
            @LatticeOption(title = "!warp", description = "config.party_commands.warp.desc", translate = true)
            @LatticeWidgetCustom(function = "warpWidget")
            var warpEnabled = true

            @LatticeOption(title = "!pt", description = "config.party_commands.pt.desc", translate = true)
            @LatticeWidgetCustom(function = "transferWidget")
            var transferEnabled = true

            @LatticeOption(title = "!allinv", description = "config.party_commands.allinv.desc", translate = true)
            @LatticeWidgetCustom(function = "allinvWidget")
            var allInviteEnabled = true

            @LatticeOption(title = "!kick", description = "config.party_commands.kick.desc", translate = true)
            @LatticeWidgetCustom(function = "kickWidget")
            var kickEnabled = true

            @LatticeOption(title = "!kickoffline", description = "config.party_commands.kickoffline.desc", translate = true)
            @LatticeWidgetCustom(function = "kickOfflineWidget")
            var kickOfflineEnabled = true

            @LatticeOption(title = "!inv", description = "config.party_commands.inv.desc", translate = true)
            @LatticeWidgetCustom(function = "invWidget")
            var inviteEnabled = true

            /**
             * Shown as !loc but stored as cmdCoordsEnabled.
             */
            @LatticeOption(title = "!loc", description = "config.party_commands.loc.desc", translate = true)
            @LatticeWidgetCustom(function = "locWidget")
            var coordsEnabled = true

            @LatticeOption(title = "!stats", description = "config.party_commands.stats.desc", translate = true)
            @LatticeWidgetCustom(function = "statsWidget")
            var statsEnabled = true

            /**
             * A single flag gates both the normal-floor and master-mode join commands. Its widget
             * label shortens the title to "!f/m1-7".
             */
            @LatticeOption(title = "!f1-7, !m1-7", description = "config.party_commands.floor.desc", translate = true)
            @LatticeWidgetCustom(function = "floorWidget")
            var joinFloorEnabled = true

            @LatticeOption(title = "!t1-5", description = "config.party_commands.kuudra.desc", translate = true)
            @LatticeWidgetCustom(function = "kuudraWidget")
            var joinKuudraEnabled = true

            /**
             * The factories below differ only in their fixed label and in the field that Lattice
             * binds through the supplier and consumer.
             */
            private fun warpWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create("!warp", supplier, consumer)
            }

            private fun transferWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create("!pt", supplier, consumer)
            }

            private fun allinvWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create("!allinv", supplier, consumer)
            }

            private fun kickWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create("!kick", supplier, consumer)
            }

            private fun kickOfflineWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create("!kickoffline", supplier, consumer)
            }

            private fun invWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create("!inv", supplier, consumer)
            }

            private fun locWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create("!loc", supplier, consumer)
            }

            private fun statsWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create("!stats", supplier, consumer)
            }

            private fun floorWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create("!f/m1-7", supplier, consumer)
            }

            /**
             * Label matches the option title for the Kuudra join command toggle.
             */
            private fun kuudraWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create("!t1-5", supplier, consumer)
            }
        }
    }

    /**
     * Filter Settings Category
     */
    @LatticeCategory(name = "config.filters.title", translate = true)
    var filters = Filters()

    /**
     * Bypass Settings Category
     */
    @LatticeCategory(name = "config.bypass.title", translate = true)
    var bypass = Bypass()


    /**
     * Filters page, grouping the dungeon class and secrets filters and the Kuudra requirements
     * into two sub-pages.
     */
    @Environment(EnvType.CLIENT)
    class Filters {
        /**
         * Dungeon Class Filters Sub-Category
         */
        @LatticeCategory(name = "config.filters.dungeons.title", translate = true)
        var dungeons = Dungeons()

        /**
         * Kuudra Filters Sub-Category
         */
        @LatticeCategory(name = "config.filters.kuudra.title", translate = true)
        var kuudra = Kuudra()

        // Dungeon filters. Several fields have no row of their own: mageAllowed and
        // dungeonsBypassMageSecrets are edited through mageSettingsWidget, and the three secrets
        // fields through secretsThresholdWidget.
        @Environment(EnvType.CLIENT)
        class Dungeons {
            @LatticeOption(title = "config.filters.allow_archer", description = "config.filters.allow_archer.desc", translate = true)
            @LatticeWidgetCustom(function = "archerWidget")
            var archerAllowed = true

            @LatticeOption(title = "config.filters.allow_berserker", description = "config.filters.allow_berserker.desc", translate = true)
            @LatticeWidgetCustom(function = "berserkerWidget")
            var berserkerAllowed = true

            // Placeholder Int that only gives Lattice an option to attach mageSettingsWidget to.
            // The widget ignores its supplier and consumer, and neither loadFromConfig nor
            // saveToConfig touches this value.
            @LatticeOption(title = "config.filters.allow_mage", description = "config.filters.allow_mage.desc", translate = true)
            @LatticeWidgetCustom(function = "mageSettingsWidget")
            var mageSettingsDummy = 0  // Dummy getter/setter

            // Has no @LatticeOption, so only the mage composite widget reads or writes it on
            // screen.
            var mageAllowed = true

            // Stored as dungeonsAllowMageBypass and edited in the same widget as mageAllowed.
            var dungeonsBypassMageSecrets = true

            @LatticeOption(title = "config.filters.allow_tank", description = "config.filters.allow_tank.desc", translate = true)
            @LatticeWidgetCustom(function = "tankWidget")
            var tankAllowed = true

            @LatticeOption(title = "config.filters.allow_healer", description = "config.filters.allow_healer.desc", translate = true)
            @LatticeWidgetCustom(function = "healerWidget")
            var healerAllowed = true

            // Chooses which of the two thresholds below applies. The secrets widget edits all
            // three fields together.
            var useSecretsPerRun = false

            // Total-secrets threshold as an enum. It is read from the stored raw value through
            // RequiredSecrets.fromValue and written back through .value.
            var requiredSecrets = RequiredSecrets.NONE

            // Per-run threshold enum, converted the same way as requiredSecrets, through
            // RequiredSecretsPerRun.fromValue and .value.
            var requiredSecretsPerRun = RequiredSecretsPerRun.NONE

            // Another placeholder Int whose only role is to host secretsThresholdWidget. Nothing
            // reads its value.
            @LatticeOption(title = "config.filters.secrets_threshold", description = "config.filters.secrets_threshold.desc", translate = true)
            @LatticeWidgetCustom(function = "secretsThresholdWidget")
            var secretsThresholdDummy = 0  // Dummy property

            private fun archerWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create(TranslationManager.tr("config.filters.allow_archer"), supplier, consumer)
            }

            private fun berserkerWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create(TranslationManager.tr("config.filters.allow_berserker"), supplier, consumer)
            }

            // The supplier and consumer belong to the placeholder Int and go unused. Instead, the
            // lambdas capture this Dungeons instance through this@Dungeons, so the widget edits
            // mageAllowed and dungeonsBypassMageSecrets directly. The widget is created at 0,0
            // with the width Lattice passes and a height of 20.
            private fun mageSettingsWidget(supplier: Supplier<Int>, consumer: Consumer<Int>): WidgetFunction {
                return WidgetFunction { textRenderer, _, _, width ->
                    MageSettingsWidget(
                        0, 0, width, 20,
                        textRenderer,
                        { this@Dungeons.mageAllowed },
                        { this@Dungeons.mageAllowed = it },
                        { this@Dungeons.dungeonsBypassMageSecrets },
                        { this@Dungeons.dungeonsBypassMageSecrets = it }
                    )
                }
            }

            private fun tankWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create(TranslationManager.tr("config.filters.allow_tank"), supplier, consumer)
            }

            private fun healerWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
                return StyledToggleWidget.create(TranslationManager.tr("config.filters.allow_healer"), supplier, consumer)
            }

            // Like mageSettingsWidget, this ignores its own supplier and consumer and binds three
            // getter/setter pairs to requiredSecrets, requiredSecretsPerRun and useSecretsPerRun.
            // Unlike it, the title Lattice passes is forwarded to the widget.
            private fun secretsThresholdWidget(supplier: Supplier<Int>, consumer: Consumer<Int>): WidgetFunction {
                return WidgetFunction { textRenderer, title, _, width ->
                    SecretsThresholdWidget(
                        0, 0, width, 20,
                        textRenderer,
                        title,
                        { this@Dungeons.requiredSecrets },
                        { this@Dungeons.requiredSecrets = it },
                        { this@Dungeons.requiredSecretsPerRun },
                        { this@Dungeons.requiredSecretsPerRun = it },
                        { this@Dungeons.useSecretsPerRun },
                        { this@Dungeons.useSecretsPerRun = it }
                    )
                }
            }
        }

        // Kuudra requirements: two enum fields shown as sliders.
        @Environment(EnvType.CLIENT)
        class Kuudra {
            @LatticeOption(
                title = "config.filters.kuudra.tier",
                description = "config.filters.kuudra.tier.desc",
                translate = true
            )
            /**
             * Slider over KuudraTier. The stored form is requiredTier.value, which is read back
             * through KuudraTier.fromValue.
             */
            @LatticeWidgetSlider
            var requiredTier = KuudraTier.ALL

            @LatticeOption(
                title = "config.filters.kuudra.runs",
                description = "config.filters.kuudra.runs.desc",
                translate = true
            )
            /**
             * Same round trip as requiredTier, through RequiredKuudraRuns.fromValue and .value.
             */
            @LatticeWidgetSlider
            var requiredRuns = RequiredKuudraRuns.NONE
        }
    }

    /**
     * Bypass page with two flags. Both are off by default and stored under the same names in
     * ConfigManager.config.
     */
    @Environment(EnvType.CLIENT)
    class Bypass {
        @LatticeOption(
            title = "config.bypass.friend",
            description = "config.bypass.friend.desc",
            translate = true
        )
        @LatticeWidgetCustom(function = "friendBypassWidget")
        var friendBypassEnabled = false

        @LatticeOption(
            title = "config.bypass.guild",
            description = "config.bypass.guild.desc",
            translate = true
        )
        @LatticeWidgetCustom(function = "guildBypassWidget")
        var guildBypassEnabled = false

        /**
         * Both toggles are labeled with their option's own title key.
         */
        private fun friendBypassWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
            return StyledToggleWidget.create(TranslationManager.tr("config.bypass.friend"), supplier, consumer)
        }

        private fun guildBypassWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
            return StyledToggleWidget.create(TranslationManager.tr("config.bypass.guild"), supplier, consumer)
        }
    }


    /**
     * Advanced page: debug mode, interface language and the telemetry opt-in.
     */
    @LatticeCategory(name = "config.advanced.title", translate = true)
    var advanced: Advanced = Advanced()

    @Environment(EnvType.CLIENT)
    class Advanced {
        // Off by default and copied to and from debugMode.
        @LatticeOption(title = "config.advanced.debug",
            description = "config.advanced.debug.desc", translate = true)
        @LatticeWidgetCustom(function = "debugModeWidget")
        var debugMode = false

        // The annotation has no description. The dropdown built by languageWidget passes its own
        // description and help text instead.
        @LatticeOption(title = "config.advanced.language",
            translate = true)
        // Starts as ENGLISH until loadFromConfig replaces it with SupportedLocale.fromCode applied
        // to the stored locale code.
        @LatticeWidgetCustom(function = "languageWidget")
        var language = TranslationManager.SupportedLocale.ENGLISH

        @LatticeOption(title = "config.advanced.telemetry",
            description = "config.advanced.telemetry.desc", translate = true)
        // Opt-in: it defaults to false and is only written back by saveToConfig.
        @LatticeWidgetCustom(function = "telemetryWidget")
        var telemetryEnabled = false

        private fun debugModeWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
            // The translated label is wrapped in extra § formatting codes on both sides, so this
            // toggle's text is styled differently from the others.
            return StyledToggleWidget.create("§4§kd§r${TranslationManager.tr("config.advanced.debug")}§4§ka", supplier, consumer)
        }

        // Builds a dropdown over every SupportedLocale entry. Unlike the other widgets, picking an
        // entry reaches beyond this field: it also sets ConfigManager.config.locale and switches
        // TranslationManager at once, before saveToConfig runs.
        private fun languageWidget(
            supplier: Supplier<TranslationManager.SupportedLocale>,
            consumer: Consumer<TranslationManager.SupportedLocale>
        ): WidgetFunction {
            // Translated once, when the widget is built. The captured string does not change if
            // the locale changes while this dropdown exists.
            val title = TranslationManager.tr("config.advanced.language")
            // The label lambda appends credit only when it is non-empty. A locale with an empty
            // credit shows just its displayName, and otherwise the two are joined by a space.
            return CustomDropdownWidget.create(
                title,
                TranslationManager.SupportedLocale.entries.toTypedArray(),
                supplier,
                { newLocale ->
                    consumer.accept(newLocale)
                    // This writes to the in-memory config only. The lambda does not call
                    // ConfigManager.saveConfig, so the choice is persisted only when saveToConfig
                    // runs.
                    ConfigManager.config.locale = newLocale.code
                    // Uses the same code as the stored locale, so the running translation and the
                    // config stay in step. saveToConfig repeats both steps from advanced.language.
                    TranslationManager.setLocale(newLocale.code)
                },
                { locale ->
                    if (locale.credit.isNotEmpty()) "${locale.displayName} ${locale.credit}" else locale.displayName
                },
                TranslationManager.tr("config.advanced.language.desc"),
                TranslationManager.tr("config.advanced.language.help_translate"),
                "https://translations.example/langs"
            )
        }

        // Telemetry toggle, labeled with the option's own title key.
        private fun telemetryWidget(supplier: Supplier<Boolean>, consumer: Consumer<Boolean>): WidgetFunction {
            return StyledToggleWidget.create(TranslationManager.tr("config.advanced.telemetry"), supplier, consumer)
        }
    }

    /**
     * Load current values from ConfigManager into this config object
     */
    fun loadFromConfig() {
        // Plain field copies from the live config. They overwrite whatever the screen fields held,
        // including unsaved edits.
        general.isEnabled = ConfigManager.config.isEnabled
        general.prefix = ConfigManager.config.prefix
        general.customRanksEnabled = ConfigManager.config.customRanksEnabled
        general.akSettings.autoKickEnabled = ConfigManager.config.autoKickEnabled
        general.akSettings.sendKickReason = ConfigManager.config.sendKickReason
        general.kickMessages.blacklistedLosersKickMessage = ConfigManager.config.blacklistedLosersKickMessage
        general.kickMessages.classKickMessage = ConfigManager.config.classKickMessage
        // The stored name (dungeonsSecretsKickMessage) differs from the field name. Keep this line
        // and its counterpart in saveToConfig in sync.
        general.kickMessages.secretsKickMessage = ConfigManager.config.dungeonsSecretsKickMessage
        general.kickMessages.secretsPerRunKickMessage = ConfigManager.config.dungeonsSecretsPerRunKickMessage
        general.kickMessages.runsKickMessage = ConfigManager.config.kuudraRunsKickMessage

        // Filter settings
        filters.dungeons.archerAllowed = ConfigManager.config.archerAllowed
        filters.dungeons.berserkerAllowed = ConfigManager.config.berserkerAllowed
        filters.dungeons.mageAllowed = ConfigManager.config.mageAllowed
        // The stored name is dungeonsAllowMageBypass and the screen field is
        // dungeonsBypassMageSecrets.
        filters.dungeons.dungeonsBypassMageSecrets = ConfigManager.config.dungeonsAllowMageBypass
        filters.dungeons.tankAllowed = ConfigManager.config.tankAllowed
        filters.dungeons.healerAllowed = ConfigManager.config.healerAllowed
        filters.dungeons.useSecretsPerRun = ConfigManager.config.dungeonsUseSecretsPerRun
        // Raw stored values become enums through fromValue. What happens for an unrecognized value
        // is decided inside RequiredSecrets and RequiredSecretsPerRun.
        filters.dungeons.requiredSecrets = RequiredSecrets.fromValue(ConfigManager.config.dungeonsRequiredSecrets)
        filters.dungeons.requiredSecretsPerRun = RequiredSecretsPerRun.fromValue(ConfigManager.config.dungeonsRequiredSecretsPerRun)
        // Same conversion for the Kuudra enums. The slider starts from whatever entry fromValue
        // returns.
        filters.kuudra.requiredTier = KuudraTier.fromValue(ConfigManager.config.kuudraRequiredTier)
        filters.kuudra.requiredRuns = RequiredKuudraRuns.fromValue(ConfigManager.config.kuudraRequiredRuns)

        // Bypass settings
        bypass.friendBypassEnabled = ConfigManager.config.friendBypassEnabled
        bypass.guildBypassEnabled = ConfigManager.config.guildBypassEnabled

        // AutoRequeue
        autoRequeue.isEnabled = ConfigManager.config.isAutoRequeueEnabled
        // Per-mode requeue flags are loaded even when the master flag is false, so they reappear
        // with their saved values when it is turned on.
        autoRequeue.isDungeonsEnabled = ConfigManager.config.isAutoRequeueDungeonsEnabled
        autoRequeue.isKuudraEnabled = ConfigManager.config.isAutoRequeueKuudraEnabled
        autoRequeue.downtimeRequestedMessage = ConfigManager.config.downtimeRequestedMessage
        autoRequeue.downtimeReminderMessage = ConfigManager.config.downtimeReminderMessage
        autoRequeue.allReadyMessage = ConfigManager.config.allReadyMessage

        // Advanced
        advanced.language = TranslationManager.SupportedLocale.fromCode(ConfigManager.config.locale)
        // Loaded without side effects. Unlike language, nothing here acts on the value.
        advanced.telemetryEnabled = ConfigManager.config.telemetryEnabled
        advanced.debugMode = ConfigManager.config.debugMode

        // Party Commands
        partyCommands.isEnabled = ConfigManager.config.partyCommandsEnabled
        // Stored as partyCommandWhitelistOnly and shown under the friends_only label.
        partyCommands.whitelistOnly = ConfigManager.config.partyCommandWhitelistOnly
        partyCommands.commands.warpEnabled = ConfigManager.config.cmdWarpEnabled
        partyCommands.commands.transferEnabled = ConfigManager.config.cmdTransferEnabled
        partyCommands.commands.allInviteEnabled = ConfigManager.config.cmdAllInviteEnabled
        partyCommands.commands.kickEnabled = ConfigManager.config.cmdKickEnabled
        partyCommands.commands.kickOfflineEnabled = ConfigManager.config.cmdKickOfflineEnabled
        partyCommands.commands.inviteEnabled = ConfigManager.config.cmdInviteEnabled
        // The !loc toggle maps to cmdCoordsEnabled.
        partyCommands.commands.coordsEnabled = ConfigManager.config.cmdCoordsEnabled
        partyCommands.commands.statsEnabled = ConfigManager.config.cmdStatsEnabled
        partyCommands.commands.joinFloorEnabled = ConfigManager.config.cmdJoinFloorEnabled
        partyCommands.commands.joinKuudraEnabled = ConfigManager.config.cmdJoinKuudraEnabled
    }

    /**
     * Save values from this config object back to ConfigManager
     */
    fun saveToConfig() {
        // Mirrors loadFromConfig section by section. A field added to only one of the two is
        // either shown but never saved, or saved but reset to its default on the next open.
        ConfigManager.config.isEnabled = general.isEnabled
        // Besides the enum values, this is the only transformation on the save path: '&' codes
        // become '§', so "&aPUN " is stored as "§aPUN ".
        ConfigManager.config.prefix = convertColorCodes(general.prefix)
        ConfigManager.config.customRanksEnabled = general.customRanksEnabled
        ConfigManager.config.autoKickEnabled = general.akSettings.autoKickEnabled
        ConfigManager.config.sendKickReason = general.akSettings.sendKickReason
        ConfigManager.config.blacklistedLosersKickMessage = general.kickMessages.blacklistedLosersKickMessage
        ConfigManager.config.classKickMessage = general.kickMessages.classKickMessage
        ConfigManager.config.dungeonsSecretsKickMessage = general.kickMessages.secretsKickMessage
        ConfigManager.config.dungeonsSecretsPerRunKickMessage = general.kickMessages.secretsPerRunKickMessage
        ConfigManager.config.kuudraRunsKickMessage = general.kickMessages.runsKickMessage

        // Filter settings
        ConfigManager.config.archerAllowed = filters.dungeons.archerAllowed
        ConfigManager.config.berserkerAllowed = filters.dungeons.berserkerAllowed
        ConfigManager.config.mageAllowed = filters.dungeons.mageAllowed
        ConfigManager.config.dungeonsAllowMageBypass = filters.dungeons.dungeonsBypassMageSecrets
        ConfigManager.config.tankAllowed = filters.dungeons.tankAllowed
        ConfigManager.config.healerAllowed = filters.dungeons.healerAllowed
        ConfigManager.config.dungeonsUseSecretsPerRun = filters.dungeons.useSecretsPerRun
        // Enums go back to raw storage values through .value, the inverse of fromValue in
        // loadFromConfig.
        ConfigManager.config.dungeonsRequiredSecrets = filters.dungeons.requiredSecrets.value
        ConfigManager.config.dungeonsRequiredSecretsPerRun = filters.dungeons.requiredSecretsPerRun.value
        ConfigManager.config.kuudraRequiredTier = filters.kuudra.requiredTier.value
        ConfigManager.config.kuudraRequiredRuns = filters.kuudra.requiredRuns.value

        // Bypass settings
        ConfigManager.config.friendBypassEnabled = bypass.friendBypassEnabled
        ConfigManager.config.guildBypassEnabled = bypass.guildBypassEnabled

        // Hidden auto-requeue options are saved too, because visibility only affects the screen.
        ConfigManager.config.isAutoRequeueEnabled = autoRequeue.isEnabled
        ConfigManager.config.isAutoRequeueDungeonsEnabled = autoRequeue.isDungeonsEnabled
        ConfigManager.config.isAutoRequeueKuudraEnabled = autoRequeue.isKuudraEnabled
        ConfigManager.config.downtimeRequestedMessage = autoRequeue.downtimeRequestedMessage
        ConfigManager.config.downtimeReminderMessage = autoRequeue.downtimeReminderMessage
        ConfigManager.config.allReadyMessage = autoRequeue.allReadyMessage

        // Advanced
        ConfigManager.config.locale = advanced.language.code
        // Re-applies the locale whether or not the dropdown already did, so the active translation
        // matches advanced.language after every save.
        TranslationManager.setLocale(advanced.language.code)
        ConfigManager.config.telemetryEnabled = advanced.telemetryEnabled
        ConfigManager.config.debugMode = advanced.debugMode

        // Party Commands
        ConfigManager.config.partyCommandsEnabled = partyCommands.isEnabled
        // Written under partyCommandWhitelistOnly, the inverse of the load line for whitelistOnly.
        ConfigManager.config.partyCommandWhitelistOnly = partyCommands.whitelistOnly
        ConfigManager.config.cmdWarpEnabled = partyCommands.commands.warpEnabled
        ConfigManager.config.cmdTransferEnabled = partyCommands.commands.transferEnabled
        ConfigManager.config.cmdAllInviteEnabled = partyCommands.commands.allInviteEnabled
        ConfigManager.config.cmdKickEnabled = partyCommands.commands.kickEnabled
        ConfigManager.config.cmdKickOfflineEnabled = partyCommands.commands.kickOfflineEnabled
        ConfigManager.config.cmdInviteEnabled = partyCommands.commands.inviteEnabled
        ConfigManager.config.cmdCoordsEnabled = partyCommands.commands.coordsEnabled
        ConfigManager.config.cmdStatsEnabled = partyCommands.commands.statsEnabled
        ConfigManager.config.cmdJoinFloorEnabled = partyCommands.commands.joinFloorEnabled
        ConfigManager.config.cmdJoinKuudraEnabled = partyCommands.commands.joinKuudraEnabled

        // Runs only after every field above has been copied, so saveConfig sees the complete set
        // of new values at once.
        ConfigManager.saveConfig()
    }

}
