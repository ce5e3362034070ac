package fenvera.pun.party

import fenvera.pun.config.ConfigManager
import fenvera.pun.requeue.AutoRequeueManager
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.PunLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_310

@Environment(EnvType.CLIENT)
object PartyListener {
  private val logger = PunLogger("PUN - PartyListener")
  private val client: class_310
    get() = class_310.method_1551()

  private val trackerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  private var currentLeader: String? = null
  private val partyMembers = mutableSetOf<String>()

  // Hide party list messages
  private var hidePartyListUntil = 0L

  /** Check if the current player is the party leader */
  fun isPartyLeader(): Boolean {
    val playerName = client.field_1724?.method_5477()?.string ?: return false
    val result = currentLeader?.equals(playerName, ignoreCase = true) ?: false
    logger.debugIf(
        "isPartyLeader check: currentLeader=$currentLeader, player=$playerName, result=$result"
    )
    return result
  }

  /** Get the current party leader name */
  fun getLeader(): String? = currentLeader

  /** Get all party members */
  fun getMembers(): Set<String> = partyMembers.toSet()

  /** Parse a chat message for party information */
  fun onChatMessage(message: class_2561): Boolean {
    // Returning false tells the caller to hide this message; when the feature is disabled nothing
    // is parsed and every message is shown.
    if (!ConfigManager.config.isEnabled) return true
    val text = message.string

    // Strip color codes for parsing
    val cleanText = text.replace(Regex("§[0-9a-fk-or]"), "")

    // Parse different party messages
    detectLeader(cleanText)
    // Parsing runs before the hide check, so /pl output that gets hidden still updates the leader
    // and member set.
    detectMemberJoin(cleanText)
    detectMemberLeave(cleanText)
    detectPartyDisband(cleanText)
    // This runs after detectMemberJoin, so a Party Finder joiner is already in the set when a /pl
    // refresh is scheduled.
    detectPartyFinderQueue(cleanText)

    // Check if this message should be hidden
    if (shouldHideMessage(cleanText)) {
      logger.debugIf("Hiding party list message: $cleanText")
      return false
    }

    return true
  }

  /** Detect party leader from various messages */
  private fun detectLeader(message: String) {
    // Pattern: "Party Leader: LeaderName ●"
    val leaderPattern = Regex("Party Leader: (.+) ●")
    // Each pattern returns on its first match, so one message sets at most one leader or member
    // update, in this order.
    leaderPattern.find(message)?.let {
      val leader = stripRank(it.groupValues[1].trim())
      setLeader(leader)
      return
    }

    // Pattern: "You have joined LeaderName's party!"
    val joinedPattern = Regex("You have joined (.+)'s? party!")
    joinedPattern.find(message)?.let {
      val leader = stripRank(it.groupValues[1].trim())
      setLeader(leader)
      return
    }

    // Pattern: "The party was transferred to NewLeader by Player1"
    val transferPattern = Regex("The party was transferred to (.+?) by")
    transferPattern.find(message)?.let {
      val leader = stripRank(it.groupValues[1].trim())
      setLeader(leader)
      return
    }

    // Pattern: "LeaderName invited PlayerName to the party! They have 60 seconds to accept."
    val invitePattern =
        Regex("(.+) invited .+ to the party! They have 60 seconds to accept.")
    invitePattern.find(message)?.let {
      // This only applies while no members are known, and only if the inviter is the local player,
      // since an invite by someone else says nothing about who leads.
      if (partyMembers.isEmpty()) {
        val leader = stripRank(it.groupValues[1].trim())
        // Only the local player's own invites set the leader
        if (leader.equals(client.field_1724?.method_5477()?.string, ignoreCase = true))
            setLeader(leader)
      }
      return
    }

    // Pattern: "[Moderator] PlayerA has promoted PlayerB to Party Leader"
    val promotedPattern = Regex("has promoted (.+) to Party Leader")
    promotedPattern.find(message)?.let {
      val newLeader = stripRank(it.groupValues[1].trim())
      setLeader(newLeader)
      logger.infoIf("Detected promotion to Party Leader: $newLeader")
      return
    }

    // Pattern: "Party Members: member1 ● member2 ● member3 ●"
    val membersPattern = Regex("Party Members: (.+)")
    // Member and moderator lines only add names; only the "Party Leader:" line above sets the
    // leader.
    membersPattern.find(message)?.let {
      val membersLine = it.groupValues[1]
      parsePartyMembersLine(membersLine)
      return
    }

    // Pattern: "Party Moderators: mod1 ●"
    val moderatorsPattern = Regex("Party Moderators: (.+)")
    moderatorsPattern.find(message)?.let {
      val moderatorsLine = it.groupValues[1]
      parsePartyMembersLine(moderatorsLine)
      return
    }

    // Pattern: "[Moderator] NewMod is now a Party Moderator"
    val modPattern = Regex("is now a Party Moderator")
    modPattern.find(message)?.let {
      // The leading bracket tag is optional and non-greedy, so "[Moderator] Sam is now a Party
      // Moderator" yields "Sam".
      val modMatch = Regex("^(?:\\[.+?\\] )?(.+?) is now a Party Moderator").find(message)
      modMatch?.let { match ->
        val moderator = stripRank(match.groupValues[1].trim())
        addMember(moderator)
        logger.infoIf("Detected new Party Moderator: $moderator")
      }
      return
    }
  }

  /** Parse a party members/moderators line */
  private fun parsePartyMembersLine(line: String) {
    // Split by ● symbol
    val members = line.split("●").filter { it.isNotBlank() }

    members.forEach { member ->
      val cleanMember = stripRank(member.trim())
      if (cleanMember.isNotBlank()) {
        addMember(cleanMember)
      }
    }

    logger.debugIf("Parsed ${members.size} members from party list line")
  }

  /** Detect when a member joins */
  private fun detectMemberJoin(message: String) {
    // Pattern: "[VIP] Player joined the party."
    val joinPattern = Regex("(.+) joined the party.")
    joinPattern.find(message)?.let {
      val member = stripRank(it.groupValues[1].trim())
      addMember(member)
      return
    }

    // Pattern: "Party Finder > PlayerName joined the dungeon group!"
    val dungeonGroupPattern = Regex("Party Finder > (.+) joined the dungeon group!")
    dungeonGroupPattern.find(message)?.let {
      val member = stripRank(it.groupValues[1].trim())
      addMember(member)
      return
    }

    // Pattern: "Party Finder > PlayerName joined the group!"
    val groupPattern = Regex("Party Finder > (.+) joined the group!")
    groupPattern.find(message)?.let {
      val member = stripRank(it.groupValues[1].trim())
      addMember(member)
      return
    }
  }

  /** Detect when a member leaves */
  private fun detectMemberLeave(message: String) {
    // Pattern: "[MVP+] Player has left the party."
    val leavePattern = Regex("(.+) has left the party.")
    leavePattern.find(message)?.let {
      val member = stripRank(it.groupValues[1].trim())
      removeMember(member)
      return
    }

    // Pattern: "Player has been removed from the party."
    val kickPattern = Regex("(.+) has been removed from the party.")
    kickPattern.find(message)?.let {
      val member = stripRank(it.groupValues[1].trim())
      removeMember(member)
      return
    }

    // Pattern: "[Admin] Player was removed from your party because they disconnected."
    val disconnectPattern = Regex("(.+) was removed from your party because they disconnected")
    disconnectPattern.find(message)?.let {
      val member = stripRank(it.groupValues[1].trim())
      removeMember(member)
      return
    }
  }

  /** Detect when the party is disbanded */
  private fun detectPartyDisband(message: String) {
    val disbandPatterns =
        listOf(
            "has disbanded the party!",
            "The party was disbanded because all invites expired",
            "You left the party.",
            "You are not currently in a party.",
            "You have been kicked from the party",
            "The party was disbanded because the party leader disconnected"
        )

    // Plain substring checks, so any line containing one of these phrases resets all party state.
    if (disbandPatterns.any { message.contains(it) }) {
      disbandParty()
    }
  }

  /** Strip rank prefixes like [VIP], [MVP++], etc. */
  private fun stripRank(name: String): String {
    // Non-greedy, so every bracket tag is removed: "[MVP+] [X] Alex" becomes "Alex".
    return name.replace(Regex("\\[.+?\\]\\s*"), "").trim()
  }

  /** Set the party leader */
  private fun setLeader(leader: String) {
    // A repeated leader line does nothing, so the leader is not logged again or re-added.
    if (leader != currentLeader) {
      logger.infoIf("Party leader changed: $currentLeader -> $leader")
      currentLeader = leader
      addMember(leader) // Add leader to members
    }
  }

  /** Add a party member */
  private fun addMember(member: String) {
    // Set membership is case-sensitive; only a newly added name clears a pending force requeue,
    // and a duplicate leaves it in place.
    if (partyMembers.add(member)) {
      logger.debugIf("Added party member: $member (total: ${partyMembers.size})")

      // Clear forceRequeue when a new member joins
      AutoRequeueManager.clearPendingForceRequeue("new member joined: $member")
    }
  }

  /** Remove a party member */
  private fun removeMember(member: String) {
    // Removal needs the exact stored spelling; downtime is cleared only for a name that was
    // actually in the set.
    if (partyMembers.remove(member)) {
      logger.debugIf("Removed party member: $member (total: ${partyMembers.size})")

      // Remove from downtime tracking
      AutoRequeueManager.removeDowntime(member)
    }
  }

  /** Disband the party (reset state) */
  private fun disbandParty() {
    logger.infoIf("Party disbanded. Leader: $currentLeader, Members: ${partyMembers.size}")
    currentLeader = null
    // Downtime is cleared in bulk here instead of per member through removeMember.
    AutoRequeueManager.clearPlayersInDowntime()
    partyMembers.clear()
  }

  /** Detect Party Finder queue message and auto-execute /pl */
  private fun detectPartyFinderQueue(message: String) {
    // Pattern: "Party Finder > Your party has been queued in the dungeon finder!"
    // or "Party Finder > Your party has been queued in the party finder!"
    val queuePattern = Regex("Party Finder > Your party has been queued in the (dungeon|party) finder!")

    if (queuePattern.containsMatchIn(message)) {
      logger.infoIf("Party Finder queue detected (created party), executing /pl to confirm leader status")
      executePartyList(delayMs = 250)
      return
    }

    // Pattern: "Party Finder > PlayerName joined the group!" with no current leader set
    if (message.contains("Party Finder >") && (message.contains("joined the dungeon group!") || message.contains("joined the group!"))) {
      // A /pl refresh is only requested while the leader is unknown, so later joins do not trigger
      // repeated refreshes.
      if (currentLeader == null) {
        logger.infoIf("Party Finder join detected but no leader set, executing /pl")
        executePartyList(delayMs = 500)
      }
    }
  }

  /** Execute /pl command after a delay */
  private fun executePartyList(delayMs: Long) {
    // The delay runs off the client thread; the command and the hide window are set on the client
    // thread through client.execute.
    trackerScope.launch {
      delay(delayMs)
      client.execute {
        // The one-second window starts when /pl is sent, not when it was scheduled, so the full
        // delay does not use any of it.
        hidePartyListUntil = System.currentTimeMillis() + 1000 // Hide messages for 1 second
        logger.debugIf("Hiding party list messages for 1 second")
        ChatUtils.command("pl", "PartyListener - Auto party list refresh")
        logger.debugIf("Executed /pl to get party leader info")
      }
    }
  }

  /** Check if a party list message should be hidden */
  private fun shouldHideMessage(message: String): Boolean {
    // Only hide if within the hide window
    if (System.currentTimeMillis() > hidePartyListUntil) {
      return false
    }

    // Hide party list borders, headers, and member lines
    if (message.contains("-----------------------------------------------------")) {
      return true
    }
    if (message.contains("Party Members (")) {
      return true
    }
    if (message.contains("Party Leader:")) {
      return true
    }
    if (message.contains("Party Members:")) {
      return true
    }
    if (message.contains("Party Moderators:")) {
      return true
    }

    // Hide lines that are just empty or only contain whitespace
    if (message.trim().isEmpty()) {
      return true
    }

    return false
  }

  /** Reset party state (for manual command) */
  fun reset() {
    logger.infoIf("Manual party reset")
    disbandParty()
  }

  /** Stop hiding party list messages */
  fun stopHiding() {
    hidePartyListUntil = 0
    logger.debugIf("Stopped hiding party list messages")
  }

  /** Cancel the coroutine scope */
  fun cleanup() {
    // After cancelling, later executePartyList calls start no new /pl refresh.
    trackerScope.cancel()
    logger.infoIf("PartyListener coroutine scope cancelled")
  }
}
