/*
 * Watches incoming chat for friend-related messages and keeps FriendsData in step with them. A
 * sync starts by sending "f list 1", and each recognized page header schedules the next page 500
 * ms later until the last page, when friends seen on no page are removed. onChatMessage is the
 * entry point: during a sync it returns false for list entries and headers so the caller can
 * suppress them, and true for everything else. All sync state lives in this object's fields and is
 * cleared by resetListParsing when a sync completes, when a page arrives out of order, or on
 * cleanup.
 */
package fenvera.pun.friends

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
object FriendsListener {
    private val logger = PunLogger("PUN - FriendsListener")
    private val client: class_310
        get() = class_310.method_1551()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Commands are launched on the
     * IO dispatcher but handed back to the client thread through execute before they are sent.
     */
    private val listenerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Friend list patterns
    private val FRIEND_ADDED = Regex("You are now friends with (?:\\[.+] )?([a-zA-Z0-9_]+)")
    private val FRIEND_REMOVED = Regex("You removed (?:\\[.+] )?([a-zA-Z0-9_]+) from your friends list!")
    private val BEST_FRIEND_ADDED = Regex("(?:\\[.+] )?([a-zA-Z0-9_]+) is now a best friend!")
    private val BEST_FRIEND_REMOVED = Regex("(?:\\[.+] )?([a-zA-Z0-9_]+) is no longer a best friend!")
    private val FRIEND_JOIN_LEAVE = Regex("Friend > (\\S+) (joined|left)")
    private val FRIENDS_LIST_HEADER = Regex("\\s*(?:<<)? Friends \\(Page (\\d+) of (\\d+)\\)")
    /**
     * MULTILINE lets ^ match at the start of every line, so one message such as "Alice is in
     * Lobby\nBob is currently offline" yields both Alice and Bob.
     */
    private val FRIENDS_LIST_ENTRY = Regex("^([a-zA-Z0-9_]+) (?:is in |is currently offline)", RegexOption.MULTILINE)

    // State
    private var isParsingFriendsList = false
    private var isAutoSync = false
    private var isSyncing = false
    private var currentPage = 0
    private var maxPage = 0
    private val foundFriends = mutableSetOf<String>()
    private var initialSyncDone = false

    /**
     * Runs at most once successfully. An aborted sync leaves initialSyncDone false, so a later
     * call can retry.
     */
    fun requestFriendListSync() {
        if (initialSyncDone) {
            logger.debugIf("Friend list sync already done, skipping")
            return
        }

        if (isSyncing) {
            logger.debugIf("Friend list sync already in progress, skipping")
            return
        }

        logger.infoIf("Starting friend list sync...")
        isSyncing = true
        isParsingFriendsList = true
        isAutoSync = true
        currentPage = 0
        maxPage = 0
        foundFriends.clear()

        listenerScope.launch {
            client.execute {
                ChatUtils.command("f list 1", "Friend list sync page 1")
            }
        }
    }

    fun onChatMessage(message: class_2561): Boolean {
        val messageString = message.string
        // Strips section-sign color and format codes so the patterns see plain text.
        val cleanMessage = messageString.replace(Regex("§[0-9a-fk-or]"), "")

        // PRIORITY: Check if we're parsing a friend list entry FIRST
        if (isParsingFriendsList && isAutoSync) {
            // Check for friend list entries - if found, suppress the message
            val entries = FRIENDS_LIST_ENTRY.findAll(cleanMessage).toList()
            if (entries.isNotEmpty()) {
                entries.forEach { match ->
                    val username = match.groupValues[1]
                    // Mark as found (not best friend by default)
                    FriendsData.updateFriend(username, false)
                    foundFriends.add(username)
                    logger.debugIf("Parsed friend from list: $username")
                }
                // The header is handled after the entries are recorded, so the last page's
                // entries count before the sync finalizes, and paging advances even when the
                // header and entries arrive in one message.
                handleFriendsListHeader(cleanMessage)
                // Returning false tells the caller to suppress the entry lines during the sync.
                return false
            }

            // Headers are suppressed as well
            if (handleFriendsListHeader(cleanMessage)) {
                return false
            }
        }

        // Normal friend detection for everything not consumed above
        handleFriendsListHeader(cleanMessage)
        handleFriendMessage(cleanMessage)

        return true
    }

    private fun handleFriendsListHeader(message: String): Boolean {
        val match = FRIENDS_LIST_HEADER.find(message) ?: return false
        val page = match.groupValues[1].toIntOrNull() ?: return false
        val maxPage = match.groupValues[2].toIntOrNull() ?: return false

        logger.debugIf("Friends list page $page of $maxPage")

        if (!isAutoSync) return false

        // Only the first header of a sync sets the page count. Later headers reporting a different
        // total are ignored.
        if (this.maxPage == 0) {
            this.maxPage = maxPage
        }

        // Verify we're on the expected page
        val expectedPage = currentPage + 1
        // Pages must arrive in sequence starting at 1. For example, with currentPage 1 the next
        // header must say page 2. Anything else aborts the whole sync without removing any
        // friends.
        if (page != expectedPage) {
            logger.warn("Friend list sync out of order >:(")
            resetListParsing()
            return true
        }

        currentPage = page

        // With "Page 1 of 3", this requests page 2 after 500 ms. With "Page 3 of 3" it finalizes
        // instead.
        if (currentPage < this.maxPage) {
            listenerScope.launch {
                delay(500)
                client.execute {
                    ChatUtils.command("f list ${currentPage + 1}", "Friend list sync page ${currentPage + 1}")
                }
            }
        } else {
            // All pages parsed, finalize
            finalizeFriendListSync()
        }

        return true
    }

    private fun handleFriendMessage(message: String) {
        // The checks run in a fixed order and the first pattern that matches wins. A join or leave
        // message only adds the name if it is absent, and never changes best-friend status.
        var matched = FRIEND_JOIN_LEAVE.find(message)
        if (matched != null) {
            val username = matched.groupValues[1]
            FriendsData.addIfAbsent(username)
            logger.debugIf("Friend detected from join/leave: $username")
            return
        }

        matched = FRIEND_ADDED.find(message)
        if (matched != null) {
            val username = matched.groupValues[1]
            FriendsData.addFriend(username)
            return
        }

        matched = FRIEND_REMOVED.find(message)
        if (matched != null) {
            val username = matched.groupValues[1]
            FriendsData.removeFriend(username)
            return
        }

        matched = BEST_FRIEND_ADDED.find(message)
        if (matched != null) {
            val username = matched.groupValues[1]
            FriendsData.updateFriend(username, true)
            return
        }

        matched = BEST_FRIEND_REMOVED.find(message)
        if (matched != null) {
            val username = matched.groupValues[1]
            FriendsData.updateFriend(username, false)
            return
        }

        // Check friend list entries ONLY during active parsing
        if (isParsingFriendsList && isAutoSync) {
            matched = FRIENDS_LIST_ENTRY.find(message)
            if (matched != null) {
                val username = matched.groupValues[1]
                FriendsData.updateFriend(username, false)
                foundFriends.add(username)
                logger.debugIf("Parsed friend from list: $username")
            }
        }
    }

    /**
     * Prunes any stored friend whose nickname was not collected from some page. initialSyncDone is
     * set after the reset, so later sync requests are skipped.
     */
    private fun finalizeFriendListSync() {
        logger.infoIf("Friend list sync complete: ${foundFriends.size} friends found")

        // Remove friends that are no longer found
        FriendsData.removeFriends { !foundFriends.contains(it.nickname) }

        resetListParsing()
        initialSyncDone = true
    }

    /**
     * Leaves initialSyncDone untouched, so failures and cleanup do not mark the sync as done.
     */
    private fun resetListParsing() {
        isParsingFriendsList = false
        isAutoSync = false
        isSyncing = false
        currentPage = 0
        maxPage = 0
        foundFriends.clear()
    }

    /**
     * Once the scope is cancelled, coroutines launched on it later are cancelled immediately.
     * After this call, sync page requests and their delays no longer run.
     */
    fun cleanup() {
        listenerScope.cancel()
        resetListParsing()
        logger.infoIf("FriendsListener cleanup complete")
    }
}
