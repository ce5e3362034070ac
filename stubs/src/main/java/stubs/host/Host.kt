// Stands in for Fabric Loader and the Minecraft client's part: runs the mod's entrypoints and mixin hooks from
// fabric.mod.json, starts the services stand-in, and plays the client: joins and leaves, typed commands, lines from
// the server, chat buttons, screens, containers, the tab list. Tests drive it in-process; main reads stdin lines.
package stubs.host

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.terraformersmc.modmenu.api.ModMenuApi
import kotlinx.serialization.json.*
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.*
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.ModifyVariable
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable
import com.mojang.authlib.GameProfile
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.UnaryOperator
import kotlin.system.exitProcess

object Host {
    @JvmStatic val client: class_310 get() = class_310.method_1551()
    @JvmStatic val dispatcher = CommandDispatcher<FabricClientCommandSource>()
    private val source = object : FabricClientCommandSource {}
    private lateinit var mod: JsonObject
    private var started = false
    private var syncId = 0
    private val printed = IntArray(3)

    /** Everything sent to the server, addresses opened, texts copied by chat buttons. */
    @JvmStatic val sent: List<String> get() = class_634.SENT
    @JvmStatic val opened: List<String> get() = class_156.OPENED
    @JvmStatic val copied = CopyOnWriteArrayList<String>()
    @JvmStatic val chat: List<class_2561> get() = client.field_1705.method_1743().lines
    @JvmStatic val chatLines: List<String> get() = chat.map { plain(it) }
    @JvmStatic val screen: class_437? get() = client.field_1755

    @JvmStatic fun plain(text: class_2561?) = plain(text?.string ?: "")
    @JvmStatic fun plain(s: String) = s.replace(Regex("§."), "")

    /** Starts services, sets game dir and session, weaves the mixin hooks, runs the entrypoints, registers commands. */
    @JvmStatic @JvmOverloads @Synchronized
    fun start(gameDir: Path = Path.of(System.getProperty("stubs.gameDir", "run")), name: String = "PunTester", uuid: String = "02c953dea6464e9fa9e82e86cdd45043") {
        if (started) return
        started = true
        stubs.services.Services.start()
        FabricLoader.setGameDir(gameDir)
        client.setSession(name, UUID(java.lang.Long.parseUnsignedLong(uuid.take(16), 16), java.lang.Long.parseUnsignedLong(uuid.drop(16), 16)), "host-token")
        class_310.screenListener = Consumer { emit(); println("[screen] " + if (it == null) "closed" else "open " + plain(it.method_25440())) }
        mod = Json.parseToJsonElement(resource("fabric.mod.json")).jsonObject
        mod["mixins"]?.jsonArray?.forEach { weave(Json.parseToJsonElement(resource(it.jsonPrimitive.content)).jsonObject) }
        onClient {
            entrypoints("main").forEach { (it as ModInitializer).onInitialize() }
            entrypoints("client").forEach { (it as ClientModInitializer).onInitializeClient() }
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null)
        }
        emit()
    }

    private fun resource(name: String) = Host::class.java.classLoader.getResource(name)!!.readText()

    private fun entrypoints(kind: String) = mod["entrypoints"]?.jsonObject?.get(kind)?.jsonArray.orEmpty().map { e ->
        val kotlin = e is JsonObject && e["adapter"]?.jsonPrimitive?.content == "kotlin"
        val c = Class.forName(if (e is JsonObject) e["value"]!!.jsonPrimitive.content else e.jsonPrimitive.content)
        if (kotlin) c.getField("INSTANCE").get(null) else c.getDeclaredConstructor().newInstance()
    }

    // As Mixin would: @ModifyVariable at HEAD on ChatHud.addMessage, @Inject at RETURN on PlayerListHud.getPlayerName.
    private fun weave(config: JsonObject) {
        val pkg = config["package"]!!.jsonPrimitive.content
        for (name in config["client"]?.jsonArray.orEmpty()) {
            val c = Class.forName(pkg + "." + name.jsonPrimitive.content)
            val mixin = c.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            for (m in c.declaredMethods) {
                m.isAccessible = true
                val modify = m.getAnnotation(ModifyVariable::class.java)
                val inject = m.getAnnotation(Inject::class.java)
                if (modify != null && modify.at.value == "HEAD")
                    class_338.HEAD_HOOKS.add(UnaryOperator { call(m, mixin, it) as class_2561? })
                if (inject != null && inject.at.any { it.value == "RETURN" })
                    class_355.RETURN_HOOKS.add(BiConsumer<class_640, CallbackInfoReturnable<class_2561>> { e, cir -> call(m, mixin, e, cir) })
            }
        }
    }

    private fun call(m: Method, target: Any, vararg args: Any?): Any? = try {
        m.invoke(target, *args)
    } catch (e: InvocationTargetException) {
        throw e.cause!!
    }

    /** Runs the block on the client thread and answers its result. */
    @JvmStatic fun <T> onClient(block: () -> T): T {
        var result: Result<T>? = null
        client.submit { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    @JvmStatic fun join(address: String) = onClient {
        disconnect()
        client.setServer(address)
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.field_1724.field_3944, null, client)
    }

    @JvmStatic fun leave() = onClient { disconnect() }

    private fun disconnect() {
        val player = client.field_1724 ?: return
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_3944, client)
        client.setServer(null)
    }

    /** A typed command (leading "/" optional): the client dispatcher when it knows the root, else the server. */
    @JvmStatic fun command(line: String) = onClient {
        val cmd = line.removePrefix("/")
        if (dispatcher.root.getChild(cmd.substringBefore(' ')) == null) {
            client.field_1724?.field_3944?.method_45729("/$cmd") ?: println("[host] not connected: /$cmd")
            return@onClient
        }
        val hud = client.field_1705.method_1743()
        try {
            dispatcher.execute(cmd, source)
        } catch (e: CommandSyntaxException) {
            hud.method_1812(class_2561.method_43470(e.message ?: "").method_54663(0xFF5555))
        } catch (e: Exception) {
            e.printStackTrace()
            hud.method_1812(class_2561.method_43470("An unexpected error occurred trying to execute that command").method_54663(0xFF5555))
        }
    }

    /** A line from the server: through ALLOW_GAME, then the chat HUD when allowed. */
    @JvmStatic fun server(text: String) = server(class_2561.method_43470(text))

    @JvmStatic fun server(text: class_2561) = onClient {
        if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(text, false))
            client.field_1705.method_1743().method_1812(text)
    }

    /** Clicks the newest chat component whose visible text holds [label] and that has a click event. */
    @JvmStatic fun clickChat(label: String): Boolean {
        val event = onClient {
            chat.asReversed().firstNotNullOfOrNull { line ->
                buttons(line, null).filter { plain(it.first).contains(label) }.minByOrNull { it.first.length }?.second
            }
        } ?: return false
        when (event) {
            is class_2558.class_10609 -> command(event.comp_3506)
            is class_2558.class_10608 -> onClient { class_156.method_668().method_673(event.comp_3505) }
            is class_2558.class_10606 -> copied.add(event.comp_3503).also { println("[copy] " + event.comp_3503) }
            is class_2558.class_10610 -> println("[suggest] " + event.comp_3507)
        }
        return true
    }

    // Each node's text with its click event, inherited from the parent as Style does.
    private fun buttons(t: class_2561, inherited: class_2558?): List<Pair<String, class_2558>> {
        val click = t.method_10866().method_10970() ?: inherited
        return listOfNotNull(click?.let { t.string to it }) + t.method_10855().flatMap { buttons(it, click) }
    }

    /** The open screen's drawn texts (with their rectangles), in drawing order; items are numbered from 1. */
    @JvmStatic fun screenItems(): List<class_332.Drawn> = onClient {
        class_332().also { screen?.method_25394(it, 0, 0, 0f) }.texts.toList()
    }

    /** The number of the first item whose visible text contains [label], or 0. */
    @JvmStatic fun find(label: String) = screenItems().indexOfFirst { plain(it.text).contains(label) } + 1

    private fun <T> at(n: Int, block: (class_437, Double, Double) -> T): T {
        val d = screenItems()[n - 1]
        return onClient { block(screen!!, d.x + d.width / 2.0, d.y + d.height / 2.0) }
    }

    @JvmStatic @JvmOverloads fun screenClick(n: Int, button: Int = 0) = at(n) { s, x, y -> s.method_25402(class_11909(x, y, button), false) }

    @JvmStatic fun screenScroll(n: Int, amount: Double) = at(n) { s, x, y -> s.method_25401(x, y, 0.0, amount) }

    @JvmStatic fun screenType(n: Int, text: String) = screenClick(n) && onClient { screen!!.hostType(text) }

    /** Closes the open screen as Escape does (when the screen allows it). */
    @JvmStatic fun screenClose() = onClient { screen?.takeIf { it.method_25422() }?.method_25419() != null }

    @JvmStatic fun modMenu() = onClient {
        client.method_1507((entrypoints("modmenu").first() as ModMenuApi).modConfigScreenFactory.create(null))
    }

    /** A server container screen: HandledScreen with one slot per item name. */
    @JvmStatic fun container(title: String, items: List<String>) = onClient {
        val handler = class_1703(++syncId)
        items.forEachIndexed { i, item -> handler.field_7761.add(class_1735(i, class_1799(class_2561.method_43470(item)))) }
        client.method_1507(class_465(handler, class_2561.method_43470(title)))
    }

    /** The name PlayerListHud shows for a player, through the RETURN hooks. */
    @JvmStatic fun tabName(name: String): class_2561 = onClient {
        class_355().method_1918(class_640(GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()), name), null))
    }

    /** Lets the client thread run what is queued on it, and prints what is new. */
    @JvmStatic fun flush() {
        client.submit {}.join()
        emit()
    }

    /** Lets background work run for [ms], then flushes the client thread. */
    @JvmStatic fun waitMs(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(minOf(50, end - System.currentTimeMillis()).coerceAtLeast(0))
            emit()
        }
        flush()
    }

    /** Polls [condition] (flushing the client thread) until it holds; throws after [timeoutMs]. */
    @JvmStatic @JvmOverloads fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            flush()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    @JvmStatic @JvmOverloads fun waitChat(text: String, timeoutMs: Long = 5000): String {
        waitUntil(timeoutMs) { chatLines.any { text in it } }
        return chatLines.last { text in it }
    }

    @JvmStatic @JvmOverloads fun waitSent(text: String, timeoutMs: Long = 5000): String {
        waitUntil(timeoutMs) { sent.any { text in it } }
        return sent.last { text in it }
    }

    /** Forgets chat lines, sent lines, opened addresses and copied texts. */
    @JvmStatic @Synchronized fun clear() {
        (chat as MutableList).clear(); class_634.SENT.clear(); class_156.OPENED.clear(); copied.clear()
        printed.fill(0)
    }

    /** Prints the chat lines, sent lines and opened addresses not printed yet. */
    @JvmStatic @Synchronized fun emit() {
        listOf("[chat] " to chatLines, "[sent] " to sent, "[open] " to opened).forEachIndexed { i, (prefix, list) ->
            while (printed[i] < list.size) println(prefix + list[printed[i]++])
        }
        System.out.flush()
    }

    /** One action: join <address>, leave, /<command>, server <text>, click <text>, screen [click|scroll|type <n> ...|close],
     *  modmenu, container <title> | <item>..., tab <name>, wait <ms>. */
    @JvmStatic fun step(line: String) {
        val (cmd, rest) = line.trim().let { it.substringBefore(' ') to it.substringAfter(' ', "").trim() }
        val args = rest.split(' ', limit = 3)
        when {
            cmd.startsWith("/") -> command(line.trim())
            cmd == "join" -> join(rest)
            cmd == "leave" -> leave()
            cmd == "server" -> server(rest.replace("\\n", "\n"))
            cmd == "click" -> if (!clickChat(rest)) println("[host] no chat button with: $rest")
            cmd == "screen" && rest.isEmpty() -> printScreen()
            cmd == "screen" && args[0] == "click" -> println("[screen] handled: " + screenClick(args[1].toInt(), args.getOrNull(2)?.toInt() ?: 0))
            cmd == "screen" && args[0] == "scroll" -> println("[screen] handled: " + screenScroll(args[1].toInt(), args[2].toDouble()))
            cmd == "screen" && args[0] == "type" -> println("[screen] handled: " + screenType(args[1].toInt(), args.getOrElse(2) { "" }))
            cmd == "screen" && args[0] == "close" -> if (!screenClose()) println("[screen] not closed")
            cmd == "modmenu" -> modMenu()
            cmd == "container" -> rest.split('|').map { it.trim() }.let { container(it[0], it.drop(1)) }
            cmd == "tab" -> println("[tab] " + plain(tabName(rest)))
            cmd == "wait" -> waitMs(rest.toLong())
            cmd.isEmpty() || cmd.startsWith("#") -> {}
            else -> println("[host] unknown action: $line")
        }
    }

    private fun printScreen() {
        val s = screen ?: return println("[screen] none")
        println("[screen] " + plain(s.method_25440()) + " (" + s.javaClass.simpleName + ")")
        screenItems().forEachIndexed { i, d -> println("  ${i + 1}. ${plain(d.text).ifEmpty { "\"\"" }} @${d.x},${d.y}") }
        if (s is class_465<*>) s.method_17577().field_7761.forEach { println("  slot ${it.field_7874}: " + plain(it.method_7677().method_7964())) }
    }

    /** args[0]: a server address to join at start; the game dir from -Dstubs.gameDir (default run/). */
    @JvmStatic fun main(args: Array<String>) {
        start()
        args.firstOrNull()?.let { join(it) }
        flush()
        System.`in`.bufferedReader().forEachLine { line ->
            println("> $line")
            try {
                step(line)
            } catch (e: Throwable) {
                println("[host] error: $e")
            }
            flush()
        }
        exitProcess(0)
    }
}
