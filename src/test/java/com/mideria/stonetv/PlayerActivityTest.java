/*
 * Drives PlayerActivity against the local server on ports 80 and 8555. The tests cover loading the
 * channel list into the grid, playing the first or the remembered channel, and returning to login
 * on a bad document or a failed list. They also cover zapping with the remote, retrying a failing
 * channel, reloading a stalled one, and keeping state across recreation and rotation. Most tests
 * open the player with abrirPlayer and wait in gradeCarregada for four rows. They then read the
 * outcome from the server's request log, the on-screen texts and the started intents.
 */
package com.mideria.stonetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends TesteComServidor {
    /**
     * Path prefix of the HLS playlists the server lists for CPF, whose username and password are
     * both the document. Appending the 1-based channel number and ".m3u8" gives a playlist
     * request; for example, STREAMS + "3.m3u8" is the third channel.
     */
    static final String STREAMS = "/live/" + CPF + "/" + CPF + "/";

    /**
     * Also used by PlayerMenusTest. Four rows is what this account's list yields, so reaching it
     * means the list was fetched, parsed and bound.
     */
    static RecyclerView gradeCarregada(PlayerActivity player) throws InterruptedException {
        RecyclerView grade = player.findViewById(R.id.recyclerCanais);
        esperar(() -> grade.getChildCount() == 4);
        return grade;
    }

    @Test
    public void abreEmRetratoEPaisagemESemServidorVoltaAoLogin() throws Exception {
        // Stopped before the player opens, so the list request fails in both orientations.
        servidor.parar();
        prefs().edit().putString("user_cpf_cnpj", CPF).commit();
        for (String orientacao : new String[] {"port", "land"}) {
            // The "+" adds the orientation to the current qualifiers; the assert below checks that
            // only the portrait layout has the drawer layout.
            RuntimeEnvironment.setQualifiers("+" + orientacao);
            PlayerActivity player = abrir(PlayerActivity.class, new Intent()).get();
            assertEquals(orientacao.equals("port"), player.findViewById(R.id.drawerLayout) != null);

            esperar(player::isFinishing);
            assertEquals("Erro ao carregar canais", ShadowToast.getTextOfLatestToast());
            assertEquals(LoginActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void listaDeCanaisNaGradeETocaOPrimeiro() throws Exception {
        PlayerActivity player = abrirPlayer(CPF);
        RecyclerView grade = gradeCarregada(player);

        String[] nomes = {"TV Ação", "Canal Notícias 24h", "Esporte Total", "Cine Clássicos"};
        for (int i = 0; i < nomes.length; i++) {
            assertEquals(nomes[i], ((TextView) grade.getChildAt(i).findViewById(R.id.txtNome)).getText().toString());
        }
        List<String> logos = List.of("/canais_logos/tv-acao.png", "/canais_logos/canal-noticias-24h.png",
                "/canais_logos/esporte-total.png", "/canais_logos/cine-classicos.png");
        // Logo requests are waited for because they come from real threads. The request for
        // channel 1's playlist shows the first channel was the one started.
        esperar(() -> servidor.requisicoes().containsAll(logos));
        assertTrue(servidor.requisicoes().contains(STREAMS + "1.m3u8"));
        assertEquals("TV Ação", texto(player, R.id.txtNomeAtual));
    }

    @Test
    public void documentoInvalidoOuListaRecusadaVoltaAoLogin() throws Exception {
        String[][] casos = {{"123", "Erro: CPF/CNPJ inválido"}, {DESCONHECIDO, "Erro ao carregar canais"}};
        for (String[] caso : casos) {
            PlayerActivity player = abrir(PlayerActivity.class, new Intent().putExtra("cpf_cnpj", caso[0])).get();
            esperar(player::isFinishing);
            assertEquals(caso[1], ShadowToast.getTextOfLatestToast());
            assertEquals(LoginActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        }
        // Exactly one list request for the rejected document, so the player did not retry it.
        assertEquals(1, pedidos("/get.php?username=" + DESCONHECIDO + "&password=" + DESCONHECIDO + "&type=m3u&output=hls"));
    }

    @Test
    public void canalEscolhidoNaGradeTocaEFicaParaOProximoInicio() throws Exception {
        PlayerActivity player = abrirPlayer(CPF);
        // Child 2 is the third row, Esporte Total, whose playlist on the server is 3.m3u8.
        gradeCarregada(player).getChildAt(2).performClick();

        esperar(() -> servidor.requisicoes().contains(STREAMS + "3.m3u8"));
        assertEquals("Esporte Total", texto(player, R.id.txtNomeAtual));
        assertEquals(View.VISIBLE, player.findViewById(R.id.barraInfo).getVisibility());
        // The full stream URL is saved, host and port included. A new player with the same
        // document must then start on that channel instead of the first.
        assertEquals("http://localhost:8555" + STREAMS + "3.m3u8", prefs().getString("last_channel_stream_url", null));

        PlayerActivity proximo = abrir(PlayerActivity.class, new Intent().putExtra("cpf_cnpj", CPF)).get();
        esperar(() -> "Esporte Total".equals(texto(proximo, R.id.txtNomeAtual)));
    }

    @Test
    public void zappingComOControleDaVoltaNasPontas() throws Exception {
        PlayerActivity player = abrirPlayer(CPF);
        gradeCarregada(player);
        // The playing channel must not change here; BACK then hides the grid so the keys below
        // change channel.
        tecla(player, KeyEvent.KEYCODE_DPAD_UP); // com a grade aberta, as setas andam na grade
        assertEquals("TV Ação", texto(player, R.id.txtNomeAtual));
        tecla(player, KeyEvent.KEYCODE_BACK);

        // Zapping wraps at both ends of the four channels. CHANNEL_DOWN on TV Ação gives Cine
        // Clássicos, and CHANNEL_UP there gives TV Ação again. DPAD_UP moves forward like
        // CHANNEL_UP and DPAD_DOWN moves backward, so two DPAD_DOWN presses from Canal Notícias
        // 24h end on Cine Clássicos.
        Object[][] passos = {
                {KeyEvent.KEYCODE_CHANNEL_DOWN, "Cine Clássicos"},
                {KeyEvent.KEYCODE_CHANNEL_UP, "TV Ação"},
                {KeyEvent.KEYCODE_DPAD_UP, "Canal Notícias 24h"},
                {KeyEvent.KEYCODE_DPAD_DOWN, "TV Ação"},
                {KeyEvent.KEYCODE_DPAD_DOWN, "Cine Clássicos"},
        };
        for (Object[] passo : passos) {
            // Five seconds let the info bar from the previous step hide, so each step proves the
            // key shows it again.
            avancar(5000);
            assertEquals(View.GONE, player.findViewById(R.id.barraInfo).getVisibility());
            tecla(player, (Integer) passo[0]);
            assertEquals(passo[1], texto(player, R.id.txtNomeAtual));
            assertEquals(View.VISIBLE, player.findViewById(R.id.barraInfo).getVisibility());
        }
    }

    @Test
    public void canalForaDoArTentaReconectarCincoVezes() throws Exception {
        PlayerActivity player = abrirPlayer(CPF);
        RecyclerView grade = gradeCarregada(player);
        // The fourth row's stream fails. The retries are scheduled on the looper clock, so each
        // wait below advances it 100 ms per round.
        grade.getChildAt(3).performClick();

        for (int tentativa = 1; tentativa <= 5; tentativa++) {
            String mensagem = "Erro de conexão. Tentando reconectar... (" + tentativa + "/5)";
            esperar(() -> mensagem.equals(texto(player, R.id.errorMessage)), 100);
        }
        esperar(() -> "Canal fora do ar ou indisponível no momento. Tente outro canal."
                .equals(texto(player, R.id.errorMessage)), 100);

        // Switching away and back resets the attempt count, so the message starts again at 1/5.
        grade.getChildAt(0).performClick();
        grade.getChildAt(3).performClick();
        esperar(() -> "Erro de conexão. Tentando reconectar... (1/5)".equals(texto(player, R.id.errorMessage)), 100);
    }

    @Test
    public void canalQueNaoChegaATocarERecarregado() throws Exception {
        PlayerActivity player = abrirPlayer(CPF);
        gradeCarregada(player);
        servidor.parar();
        // Port 8555 is free once the server stops. Binding it here makes playback stall instead of
        // failing with a refused connection.
        try (ServerSocket semResposta = new ServerSocket(8555)) { // aceita a conexão e não responde
            tecla(player, KeyEvent.KEYCODE_CHANNEL_UP);
            // By 4 s of looper time the bar is hidden. It shows again only when the stalled
            // channel is reloaded, and the next wait drives that by advancing 3 s per round.
            avancar(4000);
            View barraInfo = player.findViewById(R.id.barraInfo);
            assertEquals(View.GONE, barraInfo.getVisibility());
            // o canal fica carregando sem progresso; passados 5 s, o watchdog o recarrega
            esperar(() -> barraInfo.getVisibility() == View.VISIBLE, 3000);
        }
        // The reload keeps the channel that CHANNEL_UP selected.
        assertEquals("Canal Notícias 24h", texto(player, R.id.txtNomeAtual));
    }

    @Test
    public void rotacaoMantemListaCanalEMenu() throws Exception {
        ActivityController<PlayerActivity> tela = abrir(PlayerActivity.class, new Intent().putExtra("cpf_cnpj", CPF));
        gradeCarregada(tela.get()).getChildAt(2).performClick();
        tecla(tela.get(), KeyEvent.KEYCODE_BACK);

        // recreate() builds a new instance, which must restore the channel, the four-row list and
        // the hidden grid. The list must not be fetched again: only one get.php request is allowed
        // in the whole test.
        tela.recreate();
        PlayerActivity recriada = tela.get();
        esperar(() -> "Esporte Total".equals(texto(recriada, R.id.txtNomeAtual)));
        assertEquals(4, ((RecyclerView) recriada.findViewById(R.id.recyclerCanais)).getAdapter().getItemCount());
        assertEquals(View.GONE, recriada.findViewById(R.id.recyclerCanais).getVisibility());
        assertEquals(1, servidor.requisicoes().stream().filter(r -> r.startsWith("/get.php")).count());

        // The configuration change keeps the same instance, so the landscape layout without a
        // drawer is applied in place. The side menu stays hidden, the channel is kept, and its
        // playlist is requested again.
        long pedidosDoCanal = pedidos(STREAMS + "3.m3u8");
        RuntimeEnvironment.setQualifiers("+land");
        tela.configurationChange();
        assertSame(recriada, tela.get());
        assertNull(recriada.findViewById(R.id.drawerLayout));
        assertEquals(View.GONE, recriada.findViewById(R.id.menuLateral).getVisibility());
        assertEquals("Esporte Total", texto(recriada, R.id.txtNomeAtual));
        esperar(() -> pedidos(STREAMS + "3.m3u8") > pedidosDoCanal);
    }
}
