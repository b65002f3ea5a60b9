/*
 * Feeds M3UParser a playlist with mixed CRLF and LF endings, a blank line between an EXTINF and
 * its URL, commas inside quoted attributes, an extra directive line and two EXTINF lines without a
 * URL. It expects only the two entries that have a URL, in list order.
 */
package com.mideria.stonetv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class M3UParserTest {

    @Test
    public void cadaExtinfComSuaUrlViraUmCanalNaOrdemDaLista() {
        String m3u = "#EXTM3U\r\n"
                + "#EXTINF:-1 tvg-name=\"Filmes, Séries\" group-title=\"A, B\",Filmes, Séries HD\r\n"
                + "\r\n"
                + "http://localhost:8555/live/u/p/7.m3u8\r\n"
                + "#EXTINF:-1,Sem URL\n"
                + "#EXTINF:-1 tvg-logo=\"x.png\",Notícias\n"
                + "#EXTGRP:Jornalismo\n"
                + "http://localhost:8555/live/u/p/2.m3u8\n"
                + "#EXTINF:-1,Último sem URL\n";

        ArrayList<Canal> canais = M3UParser.parse(m3u);

        assertEquals(2, canais.size());
        // The quoted attributes hold commas too, so the name must start at the comma after them
        // and still keep its own comma.
        assertEquals("Filmes, Séries HD", canais.get(0).getNome());
        assertEquals("http://localhost:8555/live/u/p/7.m3u8", canais.get(0).getUrlStream());
        assertEquals("Notícias", canais.get(1).getNome());
        assertEquals("http://localhost:8555/live/u/p/2.m3u8", canais.get(1).getUrlStream());
    }
}
