/*
 * Collects a CPF or CNPJ number, checks it against a remote login endpoint and then a
 * concurrent-connection endpoint, and on success saves it and opens PlayerActivity. The button
 * click checks the format on the main thread, puts the button in a loading state, and runs
 * validateUser on a new thread. The integer it returns is handled back on the main thread, where
 * the button is restored and then either navigation or a toast follows. validateUser calls
 * verificaConexoesOnline only after the login endpoint accepts the number, so both requests run
 * one after the other on the same worker thread.
 */
package com.mideria.stonetv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LoginActivity extends AppCompatActivity {
    /**
     * Preference file and key under which a validated document number is stored after a successful
     * login.
     */
    private static final String PREFS_NAME = "LoginPrefs";
    private static final String KEY_USER_CPF_CNPJ = "user_cpf_cnpj";
    /**
     * Result codes from validateUser; each one is handled by one case of the switch in the click
     * handler.
     */
    private static final int VALIDATION_INVALID_CREDENTIALS = 0;
    private static final int VALIDATION_SUCCESS = 1;
    private static final int VALIDATION_CONNECTION_LIMIT_EXCEEDED = -1;
    private static final int VALIDATION_ERROR = -2;
    private EditText edtDocumento;
    private Button btnEntrar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        edtDocumento = findViewById(R.id.edtDocumento);
        btnEntrar = findViewById(R.id.btnEntrar);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String cpfCnpj = prefs.getString(KEY_USER_CPF_CNPJ, null);
        Log.d("LoginActivity", "onCreate: Verificando auto-login, user_cpf_cnpj: " + (cpfCnpj != null ? "presente" : "nulo"));

        String intentCpfCnpj = getIntent().getStringExtra("cpf_cnpj");
        Log.d("LoginActivity", "onCreate: Extra cpf_cnpj do Intent: " + (intentCpfCnpj != null ? "presente" : "nulo"));

        btnEntrar.setOnClickListener(v -> {
            // Trimmed so that surrounding spaces do not fail the digit-only format check.
            String doc = edtDocumento.getText().toString().trim();
            Log.d("LoginActivity", "Tentativa de login manual com CPF/CNPJ (mascarado)");

            if (!isCpfCnpjValido(doc)) {
                Toast.makeText(this, "CPF/CNPJ inválido", Toast.LENGTH_SHORT).show();
                Log.w("LoginActivity", "CPF/CNPJ inválido");
                return;
            }

            // Inicia o estado de carregamento na mesma tela
            startLoadingState();
            Log.d("LoginActivity", "Login manual: Exibindo estado de carregamento");

            // Inicia a validação em uma thread separada
            new Thread(() -> {
                int validationResult = validateUser(doc);
                runOnUiThread(() -> {
                    // The button is restored before any result is handled, so it is usable again
                    // after every failure; on success the activity finishes anyway.
                    stopLoadingState();
                    Log.d("LoginActivity", "Login manual: Escondendo estado de carregamento");

                    switch (validationResult) {
                        case VALIDATION_SUCCESS:
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(KEY_USER_CPF_CNPJ, doc);
                            // commit writes synchronously, so the key is stored before
                            // PlayerActivity starts.
                            editor.commit();
                            Log.d("LoginActivity", "CPF/CNPJ salvo");

                            Intent intent = new Intent(this, PlayerActivity.class);
                            intent.putExtra("cpf_cnpj", doc);
                            startActivity(intent);
                            // Finishing removes the login screen from the back stack, so pressing
                            // Back in the player does not return here.
                            finish();
                            Log.d("LoginActivity", "Login bem-sucedido, redirecionando para PlayerActivity com CPF/CNPJ");
                            break;
                        case VALIDATION_INVALID_CREDENTIALS:
                            Toast.makeText(this, "Usuário ou senha inválidos.", Toast.LENGTH_SHORT).show();
                            Log.w("LoginActivity", "Credenciais inválidas no servidor");
                            break;
                        case VALIDATION_CONNECTION_LIMIT_EXCEEDED:
                            Toast.makeText(this, "Você excedeu o limite de conexões simultâneas.", Toast.LENGTH_LONG).show();
                            Log.w("LoginActivity", "Limite de conexões excedido");
                            break;
                        case VALIDATION_ERROR:
                            Toast.makeText(this, "Erro de conexão. Tente novamente.", Toast.LENGTH_SHORT).show();
                            Log.e("LoginActivity", "Erro de rede ou outro erro durante a validação");
                            break;
                    }
                });
            }).start();
        });
    }

    /**
     * This is a format check only. It accepts exactly 11 digits (CPF length) or 14 digits (CNPJ
     * length), with no dots, dashes or slashes: "123.456.789-09" is rejected and "12345678909"
     * passes.
     */
    private boolean isCpfCnpjValido(String doc) {
        return doc != null && doc.matches("\\d{11}|\\d{14}");
    }

    /**
     * Disables the button while a request is in flight, so a second tap cannot start another
     * validation thread, and shows the loading drawable at the button's start.
     */
    private void startLoadingState() {
        btnEntrar.setEnabled(false);
        btnEntrar.setText("Carregando...");
        btnEntrar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.avd_loading, 0, 0, 0);
    }

    private void stopLoadingState() {
        btnEntrar.setEnabled(true);
        btnEntrar.setText("Entrar");
        btnEntrar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Returns one of the VALIDATION_ codes. A 200 response whose trimmed body is exactly "1"
     * counts as accepted, and then the connection check decides between success and limit
     * exceeded. Any other body means invalid credentials, while a non-200 status or any
     * IOException, timeouts included, means VALIDATION_ERROR.
     */
    private int validateUser(String cpfCnpj) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            String domain = getString(R.string.domain);
            // The same encoded number fills both the usuario and senha query parameters. encode
            // throws UnsupportedEncodingException, an IOException subclass, so an encoding failure
            // lands in the catch below.
            String encodedCpfCnpj = URLEncoder.encode(cpfCnpj, "UTF-8");
            String urlString = String.format("%s/ativacao/php/mobile/login_cliente.php?usuario=%s&senha=%s", domain, encodedCpfCnpj, encodedCpfCnpj);
            Log.d("LoginActivity", "Validando usuário com URL (credenciais mascaradas)");
            URL url = new URL(urlString);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Ten-second limits for connecting and for each read; when one is exceeded, a
            // SocketTimeoutException is raised and handled as VALIDATION_ERROR.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "stonetv");
            conn.setRequestProperty("Accept", "text/plain");

            // getResponseCode opens the connection and sends the request, so connection failures
            // surface here as an IOException.
            int responseCode = conn.getResponseCode();
            Log.d("LoginActivity", "Código de resposta HTTP: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // Lines are joined without separators and then trimmed, so a body of "1\n" or " 1
                // " still compares equal to "1".
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                String result = response.toString().trim();
                Log.d("LoginActivity", "Resposta do servidor: \"" + result + "\"");

                if ("1".equals(result)) {
                    boolean conexoesValidas = verificaConexoesOnline(cpfCnpj);
                    if (!conexoesValidas) {
                        Log.w("LoginActivity", "Limite de conexões excedido");
                        return VALIDATION_CONNECTION_LIMIT_EXCEEDED;
                    }
                    return VALIDATION_SUCCESS;
                } else {
                    return VALIDATION_INVALID_CREDENTIALS;
                }
            } else {
                Log.e("LoginActivity", "Erro HTTP: " + responseCode);
                return VALIDATION_ERROR;
            }
        } catch (IOException e) {
            Log.e("LoginActivity", "Erro ao validar usuário: " + e.getMessage());
            return VALIDATION_ERROR;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("LoginActivity", "Erro ao fechar reader: " + e.getMessage());
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns true only when the endpoint answers 200 with a trimmed body of exactly "1". An HTTP
     * error, a timeout or any other IOException returns false, which validateUser reports as the
     * connection-limit case.
     */
    private boolean verificaConexoesOnline(String senha) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            String domain = getString(R.string.domain);
            String encodedSenha = URLEncoder.encode(senha, "UTF-8");
            String urlString = String.format("%s/webtv/novo/controle_acesso/verifica_conexoes_online.php?senha=%s", domain, encodedSenha);
            Log.d("LoginActivity", "Verificando conexões online com URL (senha mascarada)");
            URL url = new URL(urlString);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "EiPlayTV/1.0 (Android)");
            conn.setRequestProperty("Accept", "text/plain");

            int responseCode = conn.getResponseCode();
            Log.d("LoginActivity", "Código de resposta HTTP (verifica_conexoes_online): " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                String result = response.toString().trim();
                Log.d("LoginActivity", "Resposta do servidor (verifica_conexoes_online): \"" + result + "\"");

                return "1".equals(result);
            } else {
                Log.e("LoginActivity", "Erro HTTP (verifica_conexoes_online): " + responseCode);
                return false;
            }
        } catch (IOException e) {
            Log.e("LoginActivity", "Erro ao verificar conexões online: " + e.getMessage());
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("LoginActivity", "Erro ao fechar reader (verifica_conexoes_online): " + e.getMessage());
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
