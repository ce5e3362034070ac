// Stand-in for Fabric Loader's FabricLoader: config dir under the host's game dir, mod versions from fabric.mod.json.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\""), VERSION = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"");
    private static Path gameDir = Path.of(".");

    /** Host seam: the game directory; the config dir is its "config" folder. */
    public static void setGameDir(Path dir) { gameDir = dir; }

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    /**
     * Finds the mod by scanning every fabric.mod.json on the class path with regexes, taking the
     * first "id" and first "version" in each file, unlike Fabric Loader, which looks up its loaded
     * mods.
     */
    public Optional<ModContainer> getModContainer(String id) {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                String json;
                try (InputStream in = url.openStream()) { json = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
                Matcher i = ID.matcher(json), v = VERSION.matcher(json);
                if (i.find() && i.group(1).equals(id) && v.find()) {
                    String version = v.group(1);
                    return Optional.of(() -> () -> () -> version);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return Optional.empty();
    }
}
