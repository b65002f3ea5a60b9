/*
 * Checks that the phone launcher and the TV (Leanback) launcher each start their expected first
 * screen, and that this screen then routes to the player or to login. verificarCaminhos replays
 * five cases in a fixed order against the local server: a saved known document, an unknown one,
 * one at its screen limit, the server stopped, and no saved document. abrirEEsperarDestino opens
 * the screen, checks its timing and returns the intent it started.
 */
package com.mideria.stonetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LancamentoTest extends TesteComServidor {

    @Test
    public void lancadorDoCelularAbreASplash() throws Exception {
        Intent lancador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mideria.stonetv");
        assertEquals(SplashActivity.class.getName(), lancador.getComponent().getClassName());
        verificarCaminhos(SplashActivity.class, lancador);
    }

    @Test
    public void lancadorDaTvAbreAMainTv() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent lancador = pm.getLeanbackLaunchIntentForPackage("com.mideria.stonetv");
        assertEquals(MainTvActivity.class.getName(), lancador.getComponent().getClassName());
        verificarCaminhos(MainTvActivity.class, lancador);
    }

    /**
     * The order matters: nothing restarts the server after parar, so the offline case has to
     * follow every case that needs an answer.
     */
    private void verificarCaminhos(Class<? extends Activity> classe, Intent lancador) throws Exception {
        prefs().edit().putString("user_cpf_cnpj", CPF).commit();
        Intent destino = abrirEEsperarDestino(classe, lancador);
        assertEquals(PlayerActivity.class.getName(), destino.getComponent().getClassName());
        assertEquals(CPF, destino.getStringExtra("cpf_cnpj"));
        assertDocumentoForaDoLog(CPF);

        prefs().edit().putString("user_cpf_cnpj", DESCONHECIDO).commit();
        assertLogin(abrirEEsperarDestino(classe, lancador), "Sua sessão expirou. Faça login novamente.");
        assertNull(prefs().getString("user_cpf_cnpj", null));

        // Takes the only screen of CPF_UMA_TELA from outside the app, so this launch finds the
        // connection limit already reached.
        abrirConexaoEmOutroAparelho(CPF_UMA_TELA);
        prefs().edit().putString("user_cpf_cnpj", CPF_UMA_TELA).commit();
        assertLogin(abrirEEsperarDestino(classe, lancador), "Você excedeu o limite de conexões simultâneas.");
        assertEquals(CPF_UMA_TELA, prefs().getString("user_cpf_cnpj", null));

        servidor.parar();
        assertLogin(abrirEEsperarDestino(classe, lancador), "Erro de conexão. Tente novamente.");

        prefs().edit().clear().commit();
        // Without the reset, the connection-error toast from the previous case would still be the
        // latest one and the null check would fail.
        ShadowToast.reset();
        assertLogin(abrirEEsperarDestino(classe, lancador), null);
    }

    private Intent abrirEEsperarDestino(Class<? extends Activity> classe, Intent lancador) throws Exception {
        Activity splash = abrir(classe, lancador).get();
        // Nothing may start within 1.5 s of looper time. After another 0.5 s the test waits, with
        // real sleeps, for the app's HTTP calls to produce the next screen.
        avancar(1500);
        assertNull(proximaTela(splash));
        avancar(500);
        esperar(() -> proximaTela(splash) != null);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private static void assertLogin(Intent destino, String aviso) {
        assertEquals(LoginActivity.class.getName(), destino.getComponent().getClassName());
        assertEquals(aviso, ShadowToast.getTextOfLatestToast());
    }
}
