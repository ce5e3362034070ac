// Stand-in for Minecraft's MinecraftClient (intermediary class_310): one client thread, player, screen, HUD, session.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    /** Host seam: told of every setScreen (null when a screen closes). */
    public static Consumer<class_437> screenListener = s -> {};

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Render thread");
        t.setDaemon(true);
        return t;
    });
    private final class_1144 soundManager = new class_1144();
    private final class_1041 window = new class_1041();
    private final class_7497 apiServices = new class_7497(new MinecraftSessionService());
    private class_320 session = new class_320("Player", null, "");
    private class_642 serverEntry;

    public final class_329 field_1705 = new class_329();
    public class_746 field_1724;
    public class_437 field_1755;
    public class_636 field_1761;

    public static class_310 method_1551() { return INSTANCE; }

    /** Host seam: the logged-in account. */
    public void setSession(String name, UUID id, String accessToken) {
        session = new class_320(name, id, accessToken);
    }

    /** Host seam: joins (address) or leaves (null) a server: sets the server entry, player and interaction manager. */
    public void setServer(String address) {
        serverEntry = address == null ? null : new class_642(address);
        field_1724 = address == null ? null : new class_746(new GameProfile(session.method_44717(), session.method_1676()));
        field_1761 = address == null ? null : new class_636();
    }

    /** Host seam: runs a task on the client thread; the future ends with it. */
    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, thread).whenComplete((v, e) -> {
            if (e != null) e.printStackTrace();
        });
    }

    public void execute(Runnable task) { submit(task); }

    public void method_63588(Runnable task) { submit(task); }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(window.method_4486(), window.method_4502());
        screenListener.accept(screen);
    }

    public class_1144 method_1483() { return soundManager; }

    public class_1041 method_22683() { return window; }

    public class_642 method_1558() { return serverEntry; }

    public class_320 method_1548() { return session; }

    public class_7497 method_73361() { return apiServices; }
}
