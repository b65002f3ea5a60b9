/*
 * Exercises the login screen through entrarCom, which types a document and presses the button. A
 * malformed document is rejected locally with no request. A known one disables the button while
 * loading, then opens the player and saves the document. Three server outcomes keep the user on
 * login with the button restored and nothing saved.
 */
package com.mideria.stonetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends TesteComServidor {

    @Test
    public void documentoMalFormadoNaoVaiAoServidor() {
        LoginActivity login = entrarCom("123");

        assertEquals("CPF/CNPJ inválido", ShadowToast.getTextOfLatestToast());
        assertNull(proximaTela(login));
        assertTrue(servidor.requisicoes().isEmpty());
    }

    @Test
    public void documentoConhecidoEntraEAbreOPlayer() throws Exception {
        LoginActivity login = entrarCom(CNPJ);
        Button btnEntrar = login.findViewById(R.id.btnEntrar);
        // Read right after the click with no wait, so the button must already be disabled and
        // relabelled synchronously.
        assertFalse(btnEntrar.isEnabled());
        assertEquals("Carregando...", btnEntrar.getText().toString());

        esperar(() -> proximaTela(login) != null);
        Intent player = proximaTela(login);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(CNPJ, player.getStringExtra("cpf_cnpj"));
        assertEquals(CNPJ, prefs().getString("user_cpf_cnpj", null));
        assertTrue(login.isFinishing());
        assertDocumentoForaDoLog(CNPJ);
    }

    @Test
    public void respostasDoServidorQueMantemNoLogin() throws Exception {
        // Takes the single screen of CPF_UMA_TELA beforehand, so its login runs into the
        // simultaneous-connection limit.
        abrirConexaoEmOutroAparelho(CPF_UMA_TELA);
        String[][] casos = {
                {DESCONHECIDO, "Usuário ou senha inválidos."},
                {CPF_UMA_TELA, "Você excedeu o limite de conexões simultâneas."},
                {CPF, "Erro de conexão. Tente novamente."},
        };
        for (String[] caso : casos) {
            // The connection-error case comes last in the list because nothing restarts the server
            // once it is stopped.
            if (caso[0].equals(CPF)) {
                servidor.parar();
            }
            LoginActivity login = entrarCom(caso[0]);
            Button btnEntrar = login.findViewById(R.id.btnEntrar);
            // The button comes back enabled only after the attempt ends; waiting on it is how the
            // test knows the toast is final.
            esperar(btnEntrar::isEnabled);

            assertEquals(caso[1], ShadowToast.getTextOfLatestToast());
            assertEquals("Entrar", btnEntrar.getText().toString());
            assertNull(proximaTela(login));
            assertNull(prefs().getString("user_cpf_cnpj", null));
        }
    }
}
