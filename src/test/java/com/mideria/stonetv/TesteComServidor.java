package com.mideria.stonetv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StoneTvServer;

/** Base dos testes: o stand-in do servidor StoneTV (stubs/) nas portas do app e as telas abertas no teste. */
abstract class TesteComServidor {
    static final String CPF = "11122233344";          // Completo, 2 telas
    static final String CPF_UMA_TELA = "55566677788"; // Básico, 1 tela
    static final String CNPJ = "12345678000190";
    static final String DESCONHECIDO = "99988877766";

    protected StoneTvServer servidor;
    private final List<ActivityController<?>> telas = new ArrayList<>();

    @Before
    public void iniciarServidor() throws IOException {
        servidor = new StoneTvServer(Path.of("stubs/dados.txt"));
        // These are the ports in the URLs the app calls.
        servidor.iniciar(80, 8555);
    }

    @After
    public void fecharTelasEServidor() {
        // Closing the server first also means requests made while the screens close simply fail.
        servidor.parar(); // antes das telas: o que elas ainda pedirem não chega ao servidor do próximo teste
        for (ActivityController<?> tela : telas) {
            try {
                tela.pause().stop().destroy();
            } catch (RuntimeException ignorada) {
                // já fechada pelo teste
            }
        }
        Glide.tearDown(); // cada teste começa sem os logos da memória do anterior
    }

    <T extends Activity> ActivityController<T> abrir(Class<T> classe, Intent intent) {
        ActivityController<T> tela = Robolectric.buildActivity(classe, intent);
        // Every controller is kept so the teardown closes it, even when a test fails midway.
        telas.add(tela);
        // setup() runs the activity through create, start, resume and visible.
        return tela.setup();
    }

    PlayerActivity abrirPlayer(String documento) throws InterruptedException {
        PlayerActivity player = abrir(PlayerActivity.class, new Intent().putExtra("cpf_cnpj", documento)).get();
        // Any .m3u8 request means the channel list arrived and playback began.
        esperar(() -> servidor.requisicoes().stream().anyMatch(r -> r.endsWith(".m3u8")));
        return player;
    }

    /** Quantas vezes o servidor recebeu exatamente esta requisição. */
    long pedidos(String requisicao) {
        return servidor.requisicoes().stream().filter(requisicao::equals).count();
    }

    LoginActivity entrarCom(String documento) {
        LoginActivity login = abrir(LoginActivity.class, new Intent()).get();
        ((EditText) login.findViewById(R.id.edtDocumento)).setText(documento);
        // This returns right after the click, before any reply; callers wait for the result.
        login.findViewById(R.id.btnEntrar).performClick();
        return login;
    }

    static void tecla(Activity tela, int codigo) {
        // Only ACTION_DOWN is sent, so the app must react on key down.
        tela.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
    }

    static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** Roda a fila principal até a condição valer; as chamadas HTTP do app correm em threads de verdade. */
    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        esperar(condicao, 0);
    }

    /** Idem, avançando o relógio a cada volta (as novas tentativas do ExoPlayer são agendadas nele). */
    static void esperar(BooleanSupplier condicao, long passoMs) throws InterruptedException {
        // The condition gets at least 10 s of real time (400 × 25 ms); with a 100 ms step the
        // clock also moves 40 s.
        for (int i = 0; i < 400 && !condicao.getAsBoolean(); i++) {
            avancar(passoMs);
            Thread.sleep(25);
        }
        assertTrue("a condição não chegou a valer", condicao.getAsBoolean());
    }

    /** Avança o relógio da fila principal, rodando o que estiver agendado até lá. */
    static void avancar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static SharedPreferences prefs() {
        // The name must match the preferences file the app uses, or the tests would read other
        // prefs.
        return RuntimeEnvironment.getApplication().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
    }

    /** Uma tela do cliente aberta em outro aparelho. */
    static void abrirConexaoEmOutroAparelho(String documento) throws IOException {
        // The connection is opened straight on the portal, on port 80, as another device would.
        new URL("http://localhost/webtv/novo/controle_acesso/inserir_nova_conexao.php?senha=" + documento)
                .openStream().close();
    }

    /** O CPF/CNPJ do cliente não aparece no log do aparelho. */
    static void assertDocumentoForaDoLog(String documento) {
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> String.valueOf(l.msg).contains(documento)));
    }

    static Intent proximaTela(Activity tela) {
        // peek does not consume the intent, so it can be checked repeatedly, unlike
        // getNextStartedActivity.
        return shadowOf(tela).peekNextStartedActivity();
    }
}
