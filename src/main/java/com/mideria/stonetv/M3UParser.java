/*
 * Downloads an M3U playlist over HTTP as text and turns it into a list of Canal objects. baixarM3U
 * fetches the body, parse walks it line by line, and extrairNome pulls the display name from each
 * #EXTINF line.
 */
package com.mideria.stonetv;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class M3UParser {

    // Baixa a lista M3U do servidor
    public static String baixarM3U(String urlString) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // The request is sent here; any code other than 200 becomes an IOException, so callers
            // do not receive an error body as playlist text.
            int responseCode = conn.getResponseCode();
            Log.d("M3UParser", "Código de resposta HTTP (M3U): " + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Erro HTTP ao baixar M3U: " + responseCode);
            }
            StringBuilder conteudo = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    conteudo.append(line).append('\n');
                }
            }
            return conteudo.toString();
        } finally {
            // Runs after success and after any thrown exception, releasing the connection.
            conn.disconnect();
        }
    }

    // Cada linha #EXTINF:...,<nome> seguida da URL do stream vira um Canal, na ordem da lista
    public static ArrayList<Canal> parse(String m3u) {
        ArrayList<Canal> canais = new ArrayList<>();
        // Holds the name waiting for its URL line; it is reset after use, so a URL with no
        // preceding #EXTINF is ignored, and a second #EXTINF before a URL replaces the first.
        String nome = null;
        for (String linha : m3u.split("\r?\n")) {
            linha = linha.trim();
            if (linha.startsWith("#EXTINF:")) {
                nome = extrairNome(linha);
            } else if (!linha.isEmpty() && !linha.startsWith("#") && nome != null) {
                canais.add(new Canal(nome, linha));
                nome = null;
            }
        }
        Log.d("M3UParser", "Canais encontrados: " + canais.size());
        return canais;
    }

    // O nome vem depois da primeira vírgula fora de aspas (atributos podem conter vírgulas)
    private static String extrairNome(String linha) {
        boolean entreAspas = false;
        for (int i = 0; i < linha.length(); i++) {
            char c = linha.charAt(i);
            if (c == '"') {
                entreAspas = !entreAspas;
            } else if (c == ',' && !entreAspas) {
                // For #EXTINF:-1 group="A, B",News the comma inside the quotes is skipped, and
                // "News" is returned.
                return linha.substring(i + 1).trim();
            }
        }
        return "";
    }
}
