/*
 * Covers the player's overlays: the channel grid and the side menu in portrait, where the menu
 * lives in a DrawerLayout, and in landscape, where there is no drawer layout and keys and taps
 * toggle them. It also covers the account data in the menu, refreshed every 5 s only while the
 * menu is open, the logout confirmation, and the screen slot each player takes on the server.
 * Tests open the player with abrirPlayer, drive it with tecla, taps and clicks, and advance the
 * looper clock to reach the timed hides and refreshes.
 */
package com.mideria.stonetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerMenusTest extends TesteComServidor {

    /**
     * Returns View.VISIBLE or View.GONE in these tests.
     */
    private static int grade(PlayerActivity player) {
        return player.findViewById(R.id.recyclerCanais).getVisibility();
    }

    private static int menuLateral(PlayerActivity player) {
        return player.findViewById(R.id.menuLateral).getVisibility();
    }

    /**
     * Sends only a down event at (10, 10), with no up event; the asserts show the player already
     * reacts to it.
     */
    private static void tocar(View view) {
        long agora = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /** Desenha a tela quadro a quadro, como o aparelho faz, para a gaveta terminar de abrir ou fechar. */
    private static void desenharQuadros(PlayerActivity player) {
        // The drawer's slide advances as frames are drawn. Forty steps of 16 ms move the looper
        // 640 ms, with a full draw after each step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            avancar(16);
            player.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void menusEmRetrato() throws Exception {
        PlayerActivity player = abrirPlayer(CPF);
        PlayerActivityTest.gradeCarregada(player);
        assertEquals(View.VISIBLE, grade(player));
        // In portrait, BACK hides the grid and a tap on the player shows it again.
        tecla(player, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, grade(player));
        tocar(player.findViewById(R.id.playerView));
        assertEquals(View.VISIBLE, grade(player));

        DrawerLayout gaveta = player.findViewById(R.id.drawerLayout);
        View menu = player.findViewById(R.id.menuLateral);
        // Runs twice, so opening again after a close is checked and not only the first open.
        for (int vez = 0; vez < 2; vez++) {
            player.findViewById(R.id.btnToggleMenu).performClick();
            desenharQuadros(player);
            assertTrue(gaveta.isDrawerOpen(menu));
            assertEquals(View.VISIBLE, menu.getVisibility());
            player.findViewById(R.id.btnToggleMenu).performClick();
            desenharQuadros(player);
            assertFalse(gaveta.isDrawerOpen(menu));
        }

        player.findViewById(R.id.btnToggleMenu).performClick();
        desenharQuadros(player);
        // With the drawer open, BACK closes only the drawer; the grid stays until a second BACK.
        tecla(player, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.VISIBLE, grade(player));
        tecla(player, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, grade(player));
    }

    @Test
    public void menusEmPaisagem() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        PlayerActivity player = abrirPlayer(CPF);
        esperar(() -> "TV Ação".equals(texto(player, R.id.txtNomeAtual)));
        // In landscape both overlays start hidden once the first channel plays.
        assertEquals(View.GONE, grade(player));
        assertEquals(View.GONE, menuLateral(player));

        tecla(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, grade(player));
        // The grid hides after more than 5 s and at most 6 s without a key. The DPAD_DOWN at 5 s
        // restarts that count, so the grid is still visible 5 s after it and gone 1 s later.
        avancar(5000);
        tecla(player, KeyEvent.KEYCODE_DPAD_DOWN);
        avancar(5000);
        assertEquals(View.VISIBLE, grade(player));
        avancar(1000);
        assertEquals(View.GONE, grade(player));
        tecla(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, grade(player));
        tecla(player, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, grade(player));

        // DPAD_RIGHT toggles the side menu. After the third press, a tap on the player opens the
        // grid and leaves the menu open.
        tecla(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.VISIBLE, menuLateral(player));
        tecla(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.GONE, menuLateral(player));
        tecla(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        tocar(player.findViewById(R.id.playerView));
        assertEquals(View.VISIBLE, menuLateral(player));
        assertEquals(View.VISIBLE, grade(player));
        // BACK closes the menu first and the grid on the next press.
        tecla(player, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, menuLateral(player));
        assertEquals(View.VISIBLE, grade(player));
        tecla(player, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, grade(player));
    }

    private long buscasDeDados() {
        return servidor.requisicoes().stream().filter(r -> r.startsWith("/ativacao/php/cliente/get_info.php")).count();
    }

    @Test
    public void dadosDaContaNoMenuEAtualizadosACada5s() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        PlayerActivity player = abrirPlayer(CPF);
        esperar(() -> "TV Ação".equals(texto(player, R.id.txtNomeAtual)));
        TextView nome = player.findViewById(R.id.txtNomeUsuario);
        // Before the menu is opened, all three fields still show the loading text.
        assertEquals("Carregando...", nome.getText().toString());
        assertEquals("Carregando...", texto(player, R.id.txtPacoteUsuario));
        assertEquals("Carregando...", texto(player, R.id.txtTelasUsuario));

        tecla(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        esperar(() -> ("Maria Souza - " + CPF).equals(nome.getText().toString()));
        assertEquals("Completo", texto(player, R.id.txtPacoteUsuario));
        assertEquals("2", texto(player, R.id.txtTelasUsuario));
        // The document is part of the name line on screen but must not reach the log.
        assertDocumentoForaDoLog(CPF);

        // The real 300 ms sleep lets an in-flight request finish on its thread, and avancar(0)
        // runs its posted result, so the count is stable before the text is cleared.
        Thread.sleep(300);
        avancar(0);
        long buscas = buscasDeDados();
        // Clearing the text makes the next refresh visible: after 5 s of looper time, exactly one
        // more request must have filled it again.
        nome.setText("");
        avancar(5000);
        esperar(() -> nome.getText().length() > 0);
        assertEquals(buscas + 1, buscasDeDados());

        // The next refresh then asks about DESCONHECIDO, and that answer must leave the previous
        // name and package on screen.
        prefs().edit().putString("user_cpf_cnpj", DESCONHECIDO).commit(); // o servidor responde "0"
        avancar(5000);
        esperar(() -> servidor.requisicoes().contains("/ativacao/php/cliente/get_info.php?username=" + DESCONHECIDO));
        Thread.sleep(300);
        avancar(0);
        assertEquals("Maria Souza - " + CPF, nome.getText().toString());
        assertEquals("Completo", texto(player, R.id.txtPacoteUsuario));

        // Ten seconds cover two refresh periods, and the sleep gives a stray request time to
        // arrive before the counts are compared.
        tecla(player, KeyEvent.KEYCODE_DPAD_RIGHT); // menu fechado: sem novas buscas
        long buscasComMenuAberto = buscasDeDados();
        avancar(10000);
        Thread.sleep(300);
        assertEquals(buscasComMenuAberto, buscasDeDados());
    }

    @Test
    public void sairDaContaPedeConfirmacao() throws Exception {
        prefs().edit().putString("user_cpf_cnpj", CPF).commit();
        PlayerActivity player = abrirPlayer(CPF);
        esperar(() -> "TV Ação".equals(texto(player, R.id.txtNomeAtual)));

        // While the confirmation dialog is open, the channel key does not reach the player, so TV
        // Ação keeps playing.
        player.findViewById(R.id.btnLogout).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Deseja realmente sair da sua conta?",
                ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        tecla(player, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("TV Ação", texto(player, R.id.txtNomeAtual));

        // Cancelling keeps the saved document and the player, and channel keys work again.
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        avancar(0);
        assertFalse(dialogo.isShowing());
        assertEquals(CPF, prefs().getString("user_cpf_cnpj", null));
        assertNull(proximaTela(player));
        tecla(player, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Canal Notícias 24h", texto(player, R.id.txtNomeAtual));

        player.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming clears every preference, not only the document. It then starts login as a new
        // task that clears the back stack.
        avancar(0);
        assertTrue(prefs().getAll().isEmpty());
        Intent login = shadowOf(player).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(player.isFinishing());
    }

    @Test
    public void cadaPlayerOcupaUmaTelaDoCliente() throws Exception {
        // The player registers a connection and checks it with drm.php; id_s=1 because each test
        // gets a new server, which numbers connections from 1. The check repeats after 5 s of
        // looper time.
        ActivityController<PlayerActivity> tela = abrir(PlayerActivity.class, new Intent().putExtra("cpf_cnpj", CPF_UMA_TELA));
        String drm = "/webtv/novo/controle_acesso/drm.php?id_s=1&senha=" + CPF_UMA_TELA;
        esperar(() -> servidor.requisicoes().contains(drm));
        assertEquals(1, servidor.conexoesAbertas(CPF_UMA_TELA));
        long verificacoes = pedidos(drm);
        avancar(5000);
        esperar(() -> pedidos(drm) == verificacoes + 1);

        // While the player holds the only screen, a login from another device gets the
        // connection-limit toast.
        LoginActivity outroAparelho = entrarCom(CPF_UMA_TELA);
        esperar(() -> outroAparelho.findViewById(R.id.btnEntrar).isEnabled());
        assertEquals("Você excedeu o limite de conexões simultâneas.", ShadowToast.getTextOfLatestToast());

        // Destroying the player must release its connection on the server, and after that the same
        // login opens the player.
        tela.pause().stop().destroy();
        esperar(() -> servidor.conexoesAbertas(CPF_UMA_TELA) == 0);
        LoginActivity depois = entrarCom(CPF_UMA_TELA);
        esperar(() -> proximaTela(depois) != null);
        assertEquals(PlayerActivity.class.getName(), proximaTela(depois).getComponent().getClassName());
    }
}
