// Stand-in for authlib's MinecraftSessionService: joinServer posts the join to the session server.
package com.mojang.authlib.minecraft;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

public class MinecraftSessionService {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    public void joinServer(UUID profileId, String accessToken, String serverId) throws IOException, InterruptedException {
        String body = "{\"accessToken\":" + quote(accessToken) + ",\"selectedProfile\":" + quote(profileId.toString().replace("-", ""))
                + ",\"serverId\":" + quote(serverId) + "}";
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://sessionserver.mojang.com/session/minecraft/join"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        int status = HTTP.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
        // A non-2xx reply throws IOException here, whereas authlib's session service reports a
        // failed join with its AuthenticationException.
        if (status / 100 != 2) throw new IOException("Session server join failed: HTTP " + status);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
