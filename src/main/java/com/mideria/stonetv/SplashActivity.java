/*
 * Shows a splash screen, waits two seconds, then routes the user either to PlayerActivity or to
 * LoginActivity based on a CPF/CNPJ saved in SharedPreferences. If the saved value is 11 or 14
 * digits, a background thread runs two HTTP GET checks one after the other: a login check, then an
 * online-connections check. That thread returns a result code, and the UI thread maps it to a
 * Toast and a destination. Every path finishes this activity, and only the invalid-credentials
 * outcome removes the saved value.
 */
package com.mideria.stonetv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before the Handler callback reads preferences and starts routing.
     */
    private static final int SPLASH_DELAY = 2000; // 2 segundos
    /**
     * The saved value is found only if it was written under this preferences file and key.
     */
    private static final String PREFS_NAME = "LoginPrefs";
    private static final String KEY_USER_CPF_CNPJ = "user_cpf_cnpj";

    // Constantes para o resultado da validação
    private static final int VALIDATION_SUCCESS = 1;
    /**
     * Result codes passed from validateUser to the switch in onCreate; success needs both server
     * checks to answer "1".
     */
    private static final int VALIDATION_INVALID_CREDENTIALS = 0;
    /**
     * Also returned when the online check itself fails with a network or non-200 error, because
     * verificaConexoesOnline returns false in those cases.
     */
    private static final int VALIDATION_CONNECTION_LIMIT_EXCEEDED = -1;
    /**
     * Returned for a non-200 login response or an IOException during the login request.
     */
    private static final int VALIDATION_ERROR = -2; // Para erros de rede ou outros problemas

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Usa Handler para introduzir um delay na navegação
        new Handler().postDelayed(() -> {
            // Runs inside the delayed callback on the main thread, so preferences are read only
            // after the splash delay.
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String savedCpfCnpj = prefs.getString(KEY_USER_CPF_CNPJ, null);

            // Filters malformed values before any network call; for example, "123.456.789-09"
            // fails because of its punctuation, so the user goes to login and the stored value is
            // left in place.
            if (savedCpfCnpj != null && !savedCpfCnpj.isEmpty() && isCpfCnpjValido(savedCpfCnpj)) {
                Log.d("SplashActivity", "Auto-login: CPF/CNPJ salvo encontrado");
                // Executar validação em background
                new Thread(() -> {
                    final int validationResult = validateUser(savedCpfCnpj);
                    // Toasts and startActivity must run on the UI thread, so the result is handed
                    // back here.
                    runOnUiThread(() -> {
                        switch (validationResult) {
                            case VALIDATION_SUCCESS:
                                Log.d("SplashActivity", "Auto-login bem-sucedido");
                                Intent playerIntent = new Intent(SplashActivity.this, PlayerActivity.class);
                                // The player receives the CPF/CNPJ under the extra key "cpf_cnpj".
                                playerIntent.putExtra("cpf_cnpj", savedCpfCnpj);
                                startActivity(playerIntent);
                                break;
                            case VALIDATION_INVALID_CREDENTIALS:
                                Log.d("SplashActivity", "Auto-login falhou (credenciais inválidas), redirecionando para LoginActivity.");
                                Toast.makeText(SplashActivity.this, "Sua sessão expirou. Faça login novamente.", Toast.LENGTH_LONG).show();
                                // Limpar o CPF/CNPJ inválido das SharedPreferences
                                prefs.edit().remove(KEY_USER_CPF_CNPJ).commit(); // Usar commit() para garantir remoção síncrona
                                Intent loginIntentInvalid = new Intent(SplashActivity.this, LoginActivity.class);
                                startActivity(loginIntentInvalid);
                                break;
                            case VALIDATION_CONNECTION_LIMIT_EXCEEDED:
                                Log.w("SplashActivity", "Limite de conexões excedido");
                                Toast.makeText(SplashActivity.this, "Você excedeu o limite de conexões simultâneas.", Toast.LENGTH_LONG).show();
                                Intent loginIntentLimit = new Intent(SplashActivity.this, LoginActivity.class);
                                startActivity(loginIntentLimit);
                                break;
                            case VALIDATION_ERROR:
                                Log.e("SplashActivity", "Erro de rede ou outro erro durante a validação");
                                Toast.makeText(SplashActivity.this, "Erro de conexão. Tente novamente.", Toast.LENGTH_LONG).show();
                                Intent loginIntentError = new Intent(SplashActivity.this, LoginActivity.class);
                                startActivity(loginIntentError);
                                break;
                            default:
                                break;
                        }
                        // Runs after every branch, including default, so the splash is never left
                        // on the back stack.
                        finish(); // Finaliza SplashActivity após determinar o destino
                    });
                }).start();
            } else {
                Log.d("SplashActivity", "Nenhum CPF/CNPJ salvo ou inválido para auto-login, redirecionando para LoginActivity.");
                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }, SPLASH_DELAY);
    }

    /**
     * Checks only length and digits, not check digits: "12345678901" (11 digits) passes, while
     * "1234567890" (10 digits) fails.
     */
    private boolean isCpfCnpjValido(String cpfCnpj) {
        // Validação simplificada, pode ser expandida se necessário
        return cpfCnpj != null && (cpfCnpj.matches("\\d{11}") || cpfCnpj.matches("\\d{14}"));
    }

    // Método de validação de usuário
    private int validateUser(String cpfCnpj) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            // The domain string resource is the prefix of every request URL.
            String domain = getString(R.string.domain);
            // Encoded once and sent as both usuario and senha.
            String encodedInput = URLEncoder.encode(cpfCnpj, "UTF-8");

            // Senha é o CPF/CNPJ
            String urlString = String.format("%s/ativacao/php/mobile/login_cliente.php?usuario=%s&senha=%s",
                    domain, encodedInput, encodedInput);
            Log.d("SplashActivity", "Validando usuário com URL (credenciais mascaradas)");

            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "EiPlayTV/1.0 (Android)");
            connection.setRequestProperty("Accept", "text/plain");

            // getResponseCode sends the request; timeouts surface as IOException and become
            // VALIDATION_ERROR.
            int responseCode = connection.getResponseCode();
            Log.d("SplashActivity", "Código de resposta HTTP: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // readLine strips line terminators, so a body of "1\n" becomes "1" and still
                // matches after trim.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                String result = response.toString().trim();
                Log.d("SplashActivity", "Resposta do servidor: \"" + result + "\"");

                // Any body other than exactly "1", including an empty one, counts as invalid
                // credentials.
                if ("1".equals(result)) {
                    // Credenciais válidas, agora verificar conexões online
                    boolean conexoesPermitidas = verificaConexoesOnline(cpfCnpj);
                    if (!conexoesPermitidas) {
                        Log.w("SplashActivity", "Limite de conexões excedido");
                        return VALIDATION_CONNECTION_LIMIT_EXCEEDED;
                    }
                    return VALIDATION_SUCCESS;
                } else {
                    return VALIDATION_INVALID_CREDENTIALS;
                }
            } else {
                Log.e("SplashActivity", "Erro HTTP: " + responseCode);
                return VALIDATION_ERROR;
            }
        } catch (IOException e) {
            Log.e("SplashActivity", "Erro ao validar usuário: " + e.getMessage());
            return VALIDATION_ERROR;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("SplashActivity", "Erro ao fechar reader: " + e.getMessage());
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Método para verificar conexões online
    private boolean verificaConexoesOnline(String senha) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            String domain = getString(R.string.domain);
            String encodedSenha = URLEncoder.encode(senha, "UTF-8");
            // Uses a different path from the login check and sends only the senha parameter.
            String urlString = String.format("%s/webtv/novo/controle_acesso/verifica_conexoes_online.php?senha=%s",
                    domain, encodedSenha);
            Log.d("SplashActivity", "Verificando conexões online com URL (senha mascarada)");

            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "EiPlayTV/1.0 (Android)");
            connection.setRequestProperty("Accept", "text/plain");

            int responseCode = connection.getResponseCode();
            Log.d("SplashActivity", "Código de resposta HTTP (verifica_conexoes_online): " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                String result = response.toString().trim();
                Log.d("SplashActivity", "Resposta do servidor (verifica_conexoes_online): \"" + result + "\"");
                // Any other body, such as "0" or an empty response, means connections are not
                // allowed.
                return "1".equals(result); // "1" indica que a conexão é permitida
            } else {
                Log.e("SplashActivity", "Erro HTTP (verifica_conexoes_online): " + responseCode);
                // Returning false here makes the caller report the connection limit as exceeded
                // rather than a network error.
                return false; // Assume que não pode conectar em caso de erro
            }
        } catch (IOException e) {
            Log.e("SplashActivity", "Erro ao verificar conexões online: " + e.getMessage());
            return false; // Assume que não pode conectar em caso de erro
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("SplashActivity", "Erro ao fechar reader (verifica_conexoes_online): " + e.getMessage());
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
