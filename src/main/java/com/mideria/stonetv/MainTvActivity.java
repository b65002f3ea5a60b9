/*
 * Acts as a splash screen that, after a fixed delay, decides where to send the user. If a saved
 * CPF/CNPJ of 11 or 14 digits exists, a background thread checks it against the server with two
 * GET requests: a login check, then an online-connection check. The UI thread then opens the
 * player or the login screen according to the result code. Without a valid saved value it goes
 * straight to login, and the splash finishes after whichever screen is started.
 */
package com.mideria.stonetv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MainTvActivity extends Activity {
    private static final String PREFS_NAME = "LoginPrefs";
    private static final String KEY_USER_CPF_CNPJ = "user_cpf_cnpj";
    /**
     * Result codes returned by validateUser, which only ever returns one of these four; the switch
     * in onCreate handles each of them.
     */
    private static final int VALIDATION_SUCCESS = 1;
    private static final int VALIDATION_INVALID_CREDENTIALS = 0;
    private static final int VALIDATION_CONNECTION_LIMIT_EXCEEDED = -1;
    private static final int VALIDATION_ERROR = -2;
    /**
     * Milliseconds passed to postDelayed.
     */
    private static final int SPLASH_DELAY = 2000; // 2 segundos

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash); // Layout simples com logo

        // Atraso para exibir a splash por um tempo mínimo
        new Handler().postDelayed(() -> {
            // Runs on the main thread once the delay ends, because the Handler is created in
            // onCreate and binds to that thread's looper.
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String cpfCnpjSalvo = prefs.getString(KEY_USER_CPF_CNPJ, null);

            // A saved value with the wrong format goes to login without any network call and is
            // left in the preferences.
            if (cpfCnpjSalvo != null && !cpfCnpjSalvo.isEmpty() && isCpfCnpjValido(cpfCnpjSalvo)) {
                Log.d("MainTvActivity", "Auto-login: CPF/CNPJ salvo encontrado");

                // Android forbids network calls on the main thread, so validation runs here and
                // the outcome is posted back with runOnUiThread.
                new Thread(() -> {
                    int result = validateUser(cpfCnpjSalvo);
                    runOnUiThread(() -> {
                        switch (result) {
                            case VALIDATION_SUCCESS:
                                Log.d("MainTvActivity", "Auto-login bem-sucedido");
                                Intent playerIntent = new Intent(MainTvActivity.this, PlayerActivity.class);
                                playerIntent.putExtra("cpf_cnpj", cpfCnpjSalvo);
                                startActivity(playerIntent);
                                break;
                            case VALIDATION_INVALID_CREDENTIALS:
                                Log.d("MainTvActivity", "Auto-login falhou (credenciais inválidas), redirecionando para LoginActivity.");
                                // Only this branch clears the saved CPF/CNPJ. After a limit or
                                // network error it stays, so the next launch tries auto-login
                                // again.
                                Toast.makeText(MainTvActivity.this, "Sua sessão expirou. Faça login novamente.", Toast.LENGTH_LONG).show();
                                // Limpar a preferência salva se as credenciais forem inválidas
                                prefs.edit().remove(KEY_USER_CPF_CNPJ).commit();
                                Intent loginIntentInvalid = new Intent(MainTvActivity.this, LoginActivity.class);
                                startActivity(loginIntentInvalid);
                                break;
                            // Also reached when the connection check itself fails, since
                            // verificaConexoesOnline turns any error into false.
                            case VALIDATION_CONNECTION_LIMIT_EXCEEDED:
                                Log.w("MainTvActivity", "Limite de conexões excedido");
                                Toast.makeText(MainTvActivity.this, "Você excedeu o limite de conexões simultâneas.", Toast.LENGTH_LONG).show();
                                Intent loginIntentLimit = new Intent(MainTvActivity.this, LoginActivity.class);
                                startActivity(loginIntentLimit);
                                break;
                            case VALIDATION_ERROR:
                                Log.e("MainTvActivity", "Erro de rede ou outro erro durante a validação");
                                Toast.makeText(MainTvActivity.this, "Erro de conexão. Tente novamente.", Toast.LENGTH_LONG).show();
                                Intent loginIntentError = new Intent(MainTvActivity.this, LoginActivity.class);
                                startActivity(loginIntentError);
                                break;
                        }
                        // Runs after every branch, so pressing back from the next screen does not
                        // return to the splash.
                        finish();
                    });
                }).start();
            } else {
                Log.d("MainTvActivity", "Nenhum CPF/CNPJ salvo. Redirecionando para Login.");
                Intent intent = new Intent(MainTvActivity.this, LoginActivity.class);
                startActivity(intent);
                finish(); // Finaliza a splash
            }
        }, SPLASH_DELAY);
    }

    // Método para verificar se o CPF/CNPJ é válido
    private boolean isCpfCnpjValido(String cpfCnpj) {
        // matches tests the whole string, so "12345678901" passes, while punctuated input such as
        // "123.456.789-01" or a 12-digit value fails.
        return cpfCnpj != null && cpfCnpj.matches("\\d{11}|\\d{14}"); // CPF (11) ou CNPJ (14) dígitos
    }

    // Método para validar o usuário no servidor
    private int validateUser(String usuario) {
        BufferedReader reader = null; // Declara reader fora do try
        HttpURLConnection conn = null; // Também declara conn fora do try para garantir o disconnect
        try {
            // The base comes from the domain string resource; the path is appended to it.
            String loginUrl = getString(R.string.domain) + "/ativacao/php/mobile/login_cliente.php";
            // UnsupportedEncodingException is an IOException, so it lands in the catch below and
            // yields VALIDATION_ERROR.
            String encodedUsuario = URLEncoder.encode(usuario, "UTF-8");
            // O próprio CPF/CNPJ é enviado como usuário e como senha
            String urlString = String.format("%s?usuario=%s&senha=%s", loginUrl, encodedUsuario, encodedUsuario);

            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000); // 10 segundos
            conn.setReadTimeout(10000); // 10 segundos
            conn.setInstanceFollowRedirects(true); // Seguir redirecionamentos explicitamente
            conn.setRequestProperty("User-Agent", "EiPlayTV/1.0 (Android)");
            conn.setRequestProperty("Accept", "text/plain");

            // This call sends the request. Any status other than 200 is reported as an error, not
            // as invalid credentials.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // Lines are joined without separators, so a body of "1\n" becomes "1" but "1\n0"
                // becomes "10".
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                String retorno = response.toString().trim();
                // Only an exact "1" after trimming counts as accepted. An empty or different body
                // means invalid credentials.
                if ("1".equals(retorno)) {
                    // Após validação básica, verificar conexões
                    if (verificaConexoesOnline(usuario)) {
                        return VALIDATION_SUCCESS;
                    } else {
                        return VALIDATION_CONNECTION_LIMIT_EXCEEDED;
                    }
                } else {
                    return VALIDATION_INVALID_CREDENTIALS;
                }
            } else {
                return VALIDATION_ERROR;
            }
        } catch (IOException e) {
            // Covers a malformed URL, timeouts and read failures. Each request may wait up to 10 s
            // to connect and 10 s per read.
            Log.e("MainTvActivity", "Erro na validação: " + e.getMessage());
            return VALIDATION_ERROR;
        } finally {
            // Runs after either return path, releasing the reader before the connection.
            closeQuietly(reader);
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Receives the same CPF/CNPJ that validateUser used as user. Returns true only for a 200
     * response whose trimmed body is exactly "1". Any other status, body or IOException gives
     * false.
     */
    private boolean verificaConexoesOnline(String senha) {
        BufferedReader reader = null; // Declara reader fora do try
        HttpURLConnection conn = null; // Também declara conn fora do try
        try {
            String baseUrl = getString(R.string.domain);
            String encodedSenha = URLEncoder.encode(senha, "UTF-8");
            String urlString = String.format("%s/webtv/novo/controle_acesso/verifica_conexoes_online.php?senha=%s", baseUrl, encodedSenha);

            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "EiPlayTV/1.0 (Android)");
            conn.setRequestProperty("Accept", "text/plain");

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                String resposta = response.toString().trim();
                return "1".equals(resposta);
            } else {
                return false;
            }
        } catch (IOException e) {
            Log.e("MainTvActivity", "Erro ao verificar conexões online: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(reader);
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Swallows the close failure so the enclosing finally still disconnects and the method's
     * return value is kept.
     */
    private void closeQuietly(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }
}
