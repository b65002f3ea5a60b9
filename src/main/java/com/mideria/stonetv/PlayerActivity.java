/*
 * Plays live TV channels full screen. The user's CPF/CNPJ, read from preferences or the launch
 * intent, builds an M3U address; a background thread downloads and parses the playlist, and the
 * channels fill a grid whose clicks start ExoPlayer. Grid clicks, channel keys, D-pad keys, the
 * watchdog and lifecycle restores go through reproduzirCanal, which loads the stream, persists its
 * URL and resets the per-channel counters. Stalls are handled in layers: a 3-second position
 * watchdog, a 10-second buffering timer and onPlayerError retries capped by counters. onStart and
 * onStop create and release the player, and dispatchKeyEvent routes remote keys between grid, side
 * menu and channel switching.
 */
package com.mideria.stonetv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and written on the main thread. The exceptions are the worker threads in
 * carregarCanais, enviarConexaoInicial, enviarDrmRequest, enviarLogoutRequest and fetchUserInfo,
 * which do network I/O and hand results back through runOnUiThread or handler. The one field such
 * a worker assigns directly is userId, in enviarConexaoInicial.
 */
public class PlayerActivity extends AppCompatActivity {
    /**
     * Null before onStart and after onStop. It is also null during the release-and-rebuild steps
     * in onPlayerError and executarReconexaoAposErro. Code that touches it checks for null, and
     * reproduzirCanal returns without effect while it is absent.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    private TextView errorMessage;
    private ProgressBar loadingSpinner;
    private RecyclerView recyclerCanais;
    private View containerGrade;
    private LinearLayout barraInfo;
    private ImageView imgLogoAtual;
    private TextView txtNomeAtual;
    private TextView txtTelasUsuario;
    /**
     * After onCreate the field keeps one list instance. carregarCanais clears and refills it in
     * place, configurarRecyclerView hands that same reference to each new adapter, and
     * onSaveInstanceState writes it to the Bundle as a Parcelable list.
     */
    private ArrayList<Canal> canais;
    private ActionBarDrawerToggle toggle;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private LinearLayout menuLateral;
    private ImageButton btnToggleMenu;
    private Button btnLogout;
    private TextView txtNomeUsuario;
    private TextView txtPacoteUsuario;
    private ImageView imgLogoEmpresa;
    private AlertDialog logoutDialog;
    /**
     * Tracks the channel grid (recyclerCanais plus containerGrade), not the side menu; the side
     * menu's state is read from menuLateral's visibility. It starts true in portrait and false in
     * landscape, then follows exibirMenuComAnimacao and esconderMenuLogica.
     */
    private boolean menuVisivel = false;
    /**
     * playbackPosition and playWhenReady form a snapshot taken in onStop, onConfigurationChanged
     * and the decoder-error path. onStart, onConfigurationChanged and carregarCanais re-apply them
     * with seekTo after reproduzirCanal. onSaveInstanceState writes them when no player exists.
     */
    private long playbackPosition = 0;
    private boolean playWhenReady = true;
    /**
     * Index into canais of the playing channel, with -1 meaning none is chosen. Readers check 0 <=
     * index < canais.size() before calling get, because the list can be refilled or empty.
     */
    private int currentCanalIndex = -1;
    private static final String PREFS_NAME = "LoginPrefs";
    private static final String KEY_USER_CPF_CNPJ = "user_cpf_cnpj";
    /**
     * Holds the last played stream URL in LoginPrefs so the choice outlives the process.
     * reproduzirCanal writes it and resolverUltimoCanalSalvo matches it against the fresh
     * playlist. The clear() in showLogoutDialog erases it together with the stored CPF/CNPJ.
     */
    private static final String KEY_LAST_CHANNEL_STREAM_URL = "last_channel_stream_url";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. They restore state
     * after recreation but play no part in a new launch.
     */
    private static final String KEY_PLAYBACK_POSITION = "playback_position";
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";
    private static final String KEY_CURRENT_CANAL_INDEX = "current_canal_index";
    private static final String KEY_CANAIS = "canais";
    private static final String KEY_MENU_VISIBLE = "menu_visible";

    /**
     * Position seen at the previous watchdog tick. The value -1 marks a fresh session, set by
     * startPositionWatchdog and reproduzirCanal, so the first tick after either only records a
     * baseline.
     */
    private long lastKnownPlaybackPosition;
    /**
     * Wall-clock time when progress last counted. The watchdog compares the gap against 5000 ms,
     * so a value that is left stale is what turns into a reload.
     */
    private long lastPositionUpdateTime = 0;
    /**
     * Minimum movement in ms for a watchdog tick to count as progress. It is also the width of the
     * near-zero band used to spot a position reset.
     */
    private static final long MIN_PROGRESS_THRESHOLD = 500;
    /**
     * Kept separate from handler so that stopPositionWatchdog's removeCallbacks touches only the
     * watchdog, not the menu, retry or periodic runnables.
     */
    private final Handler positionWatchdogHandler = new Handler(Looper.getMainLooper());
    private Runnable positionWatchdogRunnable;

    // Contador de erros de pipeline MediaCodec
    private int mediaCodecErrorRetryCount = 0;

    // Variáveis para controlar o buffering
    private long bufferingStartTime = 0;
    /**
     * True from the first BUFFERING with playWhenReady until READY, a channel change, a
     * reconnection or onStop. While it is true, further BUFFERING callbacks do not restart the
     * 10-second timer.
     */
    private boolean isBuffering = false;
    private final Handler bufferingHandler = new Handler(Looper.getMainLooper());
    /**
     * One-shot check posted on bufferingHandler. It is kept in a field so handleReadyState,
     * reproduzirCanal, both reconnection methods and onStop can cancel it by reference.
     */
    private Runnable bufferingReconnectRunnable;
    private static final long BUFFERING_TIMEOUT = 10000; // 10 segundos

    // Variáveis para controlar tentativas de reconexão após erro
    private int reconnectionAttempts = 0;
    /**
     * Shared by the network branch and the unknown-error branch of onPlayerError. handleReadyState
     * and reproduzirCanal reset reconnectionAttempts to 0, so the cap counts consecutive failures
     * with no READY in between.
     */
    private static final int MAX_RECONNECTION_ATTEMPTS = 5;

    // Variáveis para o requisito periódico
    private String userId = null;
    /**
     * Re-posts itself every 5000 ms on handler. The network work runs on enviarDrmRequest's own
     * thread, so the main thread only schedules. enviarConexaoInicial starts it once userId is
     * known, and cancelarPeriodicDrmRequest removes it. handler is read when run() executes, after
     * all field initializers have finished.
     */
    private final Runnable periodicDrmRequestRunnable = new Runnable() {
        @Override
        public void run() {
            enviarDrmRequest();
            handler.postDelayed(this, 5000);
        }
    };

    // Runnable for periodic user info update
    private final Runnable periodicUserInfoUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            fetchUserInfo();
            handler.postDelayed(this, 5000); // Update every 5 seconds
        }
    };

    /**
     * Main-looper handler shared by the menu hide timer, the info bar timers, the error retries
     * and both periodic runnables. Callbacks are cancelled by runnable identity, so lambdas posted
     * inline, such as the retry delays, cannot be removed one by one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds the screen in a fixed order: window flags before setContentView, orientation-specific
     * menu setup, view lookup, menu visibility, then Bundle restore. The player is not created
     * here; onStart does that. The playlist is fetched only when no channels were restored, so a
     * recreation with a saved list skips the network.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; once content has been added the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);

        // Landscape uses menuLateral as a plain view toggled by the right arrow, while portrait
        // wraps it in a DrawerLayout. configurarDrawer runs after configurarMenuLateralPortrait
        // and rebinds btnLogout, so in portrait the logout button opens the confirmation dialog.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            configurarMenuLateralLand();
        } else {
            configurarMenuLateralPortrait();
            configurarDrawer();
        }

        // Runs after the menu setup, so txtTelasUsuario is looked up again here across the whole
        // layout, and this later assignment is the one kept.
        inicializarViews();

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // In landscape the grid starts hidden. In portrait, menuVisivel starts true without
        // calling exibirMenuComAnimacao, so the grid keeps the visibility the layout gives it and
        // no refresh timer starts.
        if (!isPortrait && recyclerCanais != null) {
            recyclerCanais.setVisibility(View.GONE);
            if (containerGrade != null) {
                containerGrade.setVisibility(View.GONE);
            }
            menuVisivel = false;
        } else {
            menuVisivel = true;
        }

        Log.d("PlayerActivity", "Estado inicial: isPortrait=" + isPortrait + ", menuVisivel=" + menuVisivel);

        if (playerView != null) {
            // Posted so that focus is requested after the first layout pass; D-pad keys then reach
            // playerView's key listener.
            playerView.post(() -> {
                playerView.requestFocus();
                Log.d("PlayerActivity", "Foco inicial em playerView, hasFocus=" + playerView.hasFocus());
            });
        } else {
            Log.e("PlayerActivity", "playerView é null, foco inicial não configurado");
        }

        // Restored values override the defaults set above, and menuVisivel falls back to true in
        // portrait. Showing or hiding goes through the normal methods so that timers and focus
        // match the restored state.
        if (savedInstanceState != null) {
            playbackPosition = savedInstanceState.getLong(KEY_PLAYBACK_POSITION, 0);
            playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY, true);
            currentCanalIndex = savedInstanceState.getInt(KEY_CURRENT_CANAL_INDEX, -1);
            menuVisivel = savedInstanceState.getBoolean(KEY_MENU_VISIBLE, isPortrait);
            canais = savedInstanceState.getParcelableArrayList(KEY_CANAIS);

            if (menuVisivel && recyclerCanais != null) {
                exibirMenuComAnimacao();
            } else if (recyclerCanais != null) {
                esconderMenuLogica();
            }
        }

        // Covers a fresh start and a Bundle without the list, so later code can call size() and
        // isEmpty() without null checks.
        if (canais == null) {
            canais = new ArrayList<>();
        }

        configurarCliqueTela();
        configurarDeteccaoInteracaoMenu();

        // On TV devices, tablets included (see isTvDevice), a plain click on the player toggles
        // the grid in place of the phone touch listener. Phones get fullscreen applied here; TV
        // devices get it in onStart.
        if (isTvDevice()) {
            View rootView = findViewById(android.R.id.content);
            if (rootView != null) {
                rootView.setFocusable(true);
                rootView.requestFocus();
            }

            if (playerView != null) {
                playerView.setOnClickListener(v -> alternarMenu());
            }
        } else {
            updateFullscreenMode();
        }

        // The adapter is set first, so a restored list shows at once; carregarCanais rebuilds the
        // adapter after its download.
        configurarRecyclerView();
        if (canais.isEmpty()) {
            carregarCanais();
        }
    }

    /**
     * Binds the playback views from the current content view and configures playerView.
     * onConfigurationChanged calls it again after setContentView, because the old references point
     * at the discarded layout. Missing views are only logged, so later code null-checks them.
     */
    private void inicializarViews() {
        playerView = findViewById(R.id.playerView);
        errorMessage = findViewById(R.id.errorMessage);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        recyclerCanais = findViewById(R.id.recyclerCanais);
        containerGrade = findViewById(R.id.containerGrade);
        barraInfo = findViewById(R.id.barraInfo);
        imgLogoAtual = findViewById(R.id.imgLogoAtual);
        txtNomeAtual = findViewById(R.id.txtNomeAtual);
        txtTelasUsuario = findViewById(R.id.txtTelasUsuario);

        if (playerView == null) Log.e("PlayerActivity", "player_view não encontrado");
        if (errorMessage == null) Log.e("PlayerActivity", "errorMessage não encontrado");
        if (loadingSpinner == null) Log.e("PlayerActivity", "loadingSpinner não encontrado");
        if (recyclerCanais == null) Log.e("PlayerActivity", "recyclerCanais não encontrado");
        if (containerGrade == null) Log.w("PlayerActivity", "containerGrade não encontrado (esperado no portrait)");
        if (barraInfo == null) Log.e("PlayerActivity", "barraInfo não encontrado");
        if (imgLogoAtual == null) Log.e("PlayerActivity", "imgLogoAtual não encontrado");
        if (txtNomeAtual == null) Log.e("PlayerActivity", "txtNomeAtual não encontrado");
        if (txtTelasUsuario == null) Log.e("PlayerActivity", "txtTelasUsuario não encontrado");

        if (playerView != null) {
            // The built-in controller and buffering indicator are turned off; the activity shows
            // its own loadingSpinner and drives playback from keys. Making the view focusable in
            // touch mode lets requestFocus work on phones too.
            playerView.setControllerAutoShow(false);
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            playerView.setFocusable(true);
            playerView.setFocusableInTouchMode(true);
            playerView.setClickable(true);
        }

        Log.d("PlayerActivity", "inicializarViews concluído, orientation=" +
                getResources().getConfiguration().orientation);
    }

    /**
     * Keeps the dialog in logoutDialog so dispatchKeyEvent can swallow keys while it shows and
     * onDestroy can dismiss it. The yes, no and cancel paths and the exception path each set the
     * field back to null.
     */
    private void showLogoutDialog() {
        try {
            logoutDialog = new AlertDialog.Builder(this)
                    .setMessage("Deseja realmente sair da sua conta?")
                    .setPositiveButton("SIM", (dialog, which) -> {
                        // Clears the whole LoginPrefs file, which removes the stored CPF/CNPJ and
                        // the last channel URL. It then starts LoginActivity in a fresh task, so
                        // Back cannot return to the player.
                        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        prefs.edit().clear().apply();
                        Log.d("PlayerActivity", "Logout: preferências limpas");
                        Intent intent = new Intent(PlayerActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        logoutDialog = null;
                        Log.d("PlayerActivity", "Logout: atividade finalizada");
                    })
                    .setNegativeButton("NÃO", (dialog, which) -> {
                        logoutDialog = null;
                    })
                    .setOnCancelListener(dialog -> {
                        logoutDialog = null;
                    })
                    .create();
            logoutDialog.show();
            Log.d("PlayerActivity", "Logout: diálogo aberto");
        } catch (Exception e) {
            Log.e("PlayerActivity", "Erro ao exibir diálogo de logout: " + e.getMessage());
            logoutDialog = null;
        }
    }

    /**
     * Returns a fixed label that does not depend on the account data fetchUserInfo writes into
     * txtPacoteUsuario.
     */
    private String getUserPackage() {
        return "Premium";
    }

    /**
     * Landscape variant. It binds the side-menu views with no null checks, so the landscape layout
     * must contain menuLateral and each child or this throws. The texts show a loading placeholder
     * until fetchUserInfo's UI callback replaces them.
     */
    private void configurarMenuLateralLand() {
        menuLateral = findViewById(R.id.menuLateral);
        imgLogoEmpresa = menuLateral.findViewById(R.id.imgLogoEmpresa);
        txtNomeUsuario = menuLateral.findViewById(R.id.txtNomeUsuario);
        txtPacoteUsuario = menuLateral.findViewById(R.id.txtPacoteUsuario);
        txtTelasUsuario = menuLateral.findViewById(R.id.txtTelasUsuario);
        btnLogout = menuLateral.findViewById(R.id.btnLogout);

        btnLogout.setOnClickListener(v -> showLogoutDialog());

        // Set initial placeholders while fetching
        txtNomeUsuario.setText("Carregando...");
        txtPacoteUsuario.setText("Carregando...");
        txtTelasUsuario.setText("Carregando...");
    }

    /**
     * Portrait variant. It returns early if the drawer, the menu or the toggle button is missing,
     * leaving the menu fields unset. The toggle opens the drawer with a 300 ms fade and moves
     * focus to btnLogout so a remote can reach it. Closing also sets the menu GONE, which
     * dispatchKeyEvent treats as closed.
     */
    private void configurarMenuLateralPortrait() {
        drawerLayout = findViewById(R.id.drawerLayout);
        menuLateral = findViewById(R.id.menuLateral);
        btnToggleMenu = findViewById(R.id.btnToggleMenu);

        if (drawerLayout == null || menuLateral == null || btnToggleMenu == null) {
            Log.e("PlayerActivity", "Erro: drawerLayout, menuLateral ou btnToggleMenu não encontrados");
            return;
        }

        imgLogoEmpresa = menuLateral.findViewById(R.id.imgLogoEmpresa);
        txtNomeUsuario = menuLateral.findViewById(R.id.txtNomeUsuario);
        txtPacoteUsuario = menuLateral.findViewById(R.id.txtPacoteUsuario);
        txtTelasUsuario = menuLateral.findViewById(R.id.txtTelasUsuario);
        btnLogout = menuLateral.findViewById(R.id.btnLogout);

        // configurarDrawer, called next in both onCreate and onConfigurationChanged, replaces this
        // listener on the same button with showLogoutDialog.
        btnLogout.setOnClickListener(v -> realizarLogout());
        btnLogout.setFocusable(true);
        btnLogout.setFocusableInTouchMode(true);

        // Set initial placeholders while fetching
        txtNomeUsuario.setText("Carregando...");
        txtPacoteUsuario.setText("Carregando...");
        txtTelasUsuario.setText("Carregando...");

        btnToggleMenu.setOnClickListener(v -> {
            if (drawerLayout.isDrawerOpen(menuLateral)) {
                drawerLayout.closeDrawer(menuLateral);
                menuLateral.setVisibility(View.GONE);
            } else {
                drawerLayout.openDrawer(menuLateral);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(300);
                menuLateral.startAnimation(fadeIn);
                btnLogout.requestFocus();
                Log.d("PlayerActivity", "Menu lateral aberto com animação, foco no btnLogout");
            }
        });
    }

    /**
     * Attaches an ActionBarDrawerToggle to drawerLayout and rebinds the side-menu views. Unlike
     * the portrait setup it does not null-check drawerLayout or menuLateral, so it relies on both
     * existing in the portrait layout. syncState aligns the toggle indicator with the drawer's
     * current open state.
     */
    private void configurarDrawer() {
        drawerLayout = findViewById(R.id.drawerLayout);
        menuLateral = findViewById(R.id.menuLateral);
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        imgLogoEmpresa = menuLateral.findViewById(R.id.imgLogoEmpresa);
        txtNomeUsuario = menuLateral.findViewById(R.id.txtNomeUsuario);
        txtPacoteUsuario = menuLateral.findViewById(R.id.txtPacoteUsuario);
        txtTelasUsuario = menuLateral.findViewById(R.id.txtTelasUsuario);
        btnLogout = menuLateral.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(v -> showLogoutDialog());

        // Set initial placeholders while fetching
        txtNomeUsuario.setText("Carregando...");
        txtPacoteUsuario.setText("Carregando...");
        txtTelasUsuario.setText("Carregando...");
    }

    /**
     * Clears the preferences file opened under the name prefs and restarts at SplashActivity in a
     * new task. In onCreate and onConfigurationChanged its click binding is replaced by
     * configurarDrawer.
     */
    private void realizarLogout() {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        prefs.edit().clear().apply();
        Intent intent = new Intent(PlayerActivity.this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Returns the playlist address, or null. The identifier comes from LoginPrefs first and from
     * the launch intent's cpf_cnpj extra second, and it must be exactly 11 or 14 digits. For
     * example, 12345678909 passes, while 123.456.789-09 fails on the punctuation and yields null,
     * which sends carregarCanais back to login.
     */
    private String buildM3uUrl() {
        String domain = getString(R.string.domain);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String cpfCnpj = prefs.getString(KEY_USER_CPF_CNPJ, null);
        if (cpfCnpj == null) {
            Intent intent = getIntent();
            cpfCnpj = intent.getStringExtra("cpf_cnpj");
            Log.d("PlayerActivity", "CPF/CNPJ obtido do Intent: " + (cpfCnpj != null ? "presente" : "nulo"));
        }
        if (cpfCnpj == null || !cpfCnpj.matches("\\d{11}|\\d{14}")) {
            Log.e("PlayerActivity", "CPF/CNPJ inválido ou ausente");
            return null;
        }
        // The same identifier fills both query parameters. The domain string resource is used as
        // given, with the port appended after it.
        String url = String.format("%s:8555/get.php?username=%s&password=%s&type=m3u&output=hls",
                domain, cpfCnpj, cpfCnpj);
        Log.d("PlayerActivity", "M3U URL gerada (credenciais mascaradas)");
        return url;
    }

    /**
     * Idempotent: it builds the watchdog runnable once and returns if a player already exists, so
     * onStart, carregarCanais and the error paths can call it freely. A new player gets the custom
     * LoadControl, is attached to playerView without a controller, triggers enviarConexaoInicial
     * and receives the error and state listener. It returns before any of this if playerView is
     * missing.
     */
    private void inicializarPlayer() {
        if (playerView == null) {
            Log.e("PlayerActivity", "playerView é null em inicializarPlayer");
            return;
        }

        // Initialize the position watchdog runnable once; it always reads the current player field
        if (positionWatchdogRunnable == null) {
            // Runs every 3000 ms on positionWatchdogHandler once started. It reads the player
            // field on each tick, so it keeps working across releases and rebuilds; it keeps
            // rescheduling while player is null, and only stopPositionWatchdog ends it.
            positionWatchdogRunnable = new Runnable() {
                @Override
                public void run() {
                    if (player == null) {
                        positionWatchdogHandler.postDelayed(this, 3000); // Still reschedule in case player comes back
                        return;
                    }
                    // Stalls are judged only while the player wants to play. Paused ticks go to
                    // the else branch, which refreshes the timestamp so a resume does not count
                    // the pause as a stall.
                    if (player.getPlayWhenReady()) {
                        int state = player.getPlaybackState();
                        long currentPosition = player.getCurrentPosition();
                        long currentTime = System.currentTimeMillis();

                        long timeSinceLastUpdate = currentTime - lastPositionUpdateTime;
                        long positionDelta = Math.abs(currentPosition - lastKnownPlaybackPosition);

                        Log.d("PlayerActivity", String.format("Watchdog check - Estado: %d, Posição atual: %d ms, Última posição: %d ms, Delta posição: %d ms, Tempo desde última atualização: %d ms, playWhenReady: %b",
                                state, currentPosition, lastKnownPlaybackPosition, positionDelta, timeSinceLastUpdate, player.getPlayWhenReady()));

                        // Stuck case: less than 500 ms of movement and more than 5000 ms since
                        // progress last counted. Trace it from startPositionWatchdog at t=0 with a
                        // BUFFERING stream frozen at 0. The tick at 0 ms records baseline 0. At
                        // 3000 ms the delta is 0 and the gap 3000. At 6000 ms the gap is 6000 >
                        // 5000, so the third tick reloads. Normal playback moves about 3000 ms per
                        // tick and refreshes the time.
                        boolean shouldReload = false;

                        // Case 1: Player is IDLE, BUFFERING, or READY but position hasn't advanced significantly for too long
                        if ((state == Player.STATE_IDLE || state == Player.STATE_BUFFERING || state == Player.STATE_READY)
                                && positionDelta < MIN_PROGRESS_THRESHOLD && timeSinceLastUpdate > 5000) {
                            Log.w("PlayerActivity", String.format("Watchdog: Possível travamento detectado (Estado: %d, Progresso < %d ms por %d ms). Forçando recarga.",
                                    state, MIN_PROGRESS_THRESHOLD, timeSinceLastUpdate));
                            shouldReload = true;
                        }
                        // Case 2: Player is ENDED unexpectedly
                        else if (state == Player.STATE_ENDED) {
                            // ENDED reloads the same channel at once, without waiting for the
                            // 5-second gap.
                            Log.w("PlayerActivity", "Watchdog: Player inesperadamente no estado ENDED. Forçando recarga.");
                            shouldReload = true;
                        }
                        // Case 3: Player position went back near 0 after playing and is not READY
                        else if (currentPosition >= 0 && currentPosition < MIN_PROGRESS_THRESHOLD
                                && lastKnownPlaybackPosition > MIN_PROGRESS_THRESHOLD && state != Player.STATE_READY) {
                            // Position fell back under 500 ms after having been past 500 ms, while
                            // not READY; for example, 42000 dropping to 120 during BUFFERING. When
                            // the player is READY this case does not apply.
                            Log.w("PlayerActivity", String.format("Watchdog: Player resetou a posição para %d ms (de %d ms) e NÃO está READY. Forçando recarga.",
                                    currentPosition, lastKnownPlaybackPosition));
                            shouldReload = true;
                        }
                        // Case 4: Negative position while READY is normal in live streams
                        else if (currentPosition < 0 && state == Player.STATE_READY) {
                            // Reached only when case 1 did not match. A negative position while
                            // READY is recorded as progress, and the timestamp is refreshed.
                            Log.d("PlayerActivity", String.format("Watchdog: Posição negativa detectada (%d ms) mas player está READY. Isso é NORMAL em streams ao vivo. Continuando...",
                                    currentPosition));
                            lastKnownPlaybackPosition = currentPosition;
                            lastPositionUpdateTime = currentTime;
                        }

                        // The reload goes through reproduzirCanal, which sets
                        // lastKnownPlaybackPosition to -1 and the timestamp to now, so another
                        // reload needs a fresh stall longer than 5 s.
                        if (shouldReload) {
                            if (canais != null && currentCanalIndex >= 0 && currentCanalIndex < canais.size()) {
                                Log.d("PlayerActivity", "Watchdog: Recarregando canal: " + canais.get(currentCanalIndex).getNome());
                                reproduzirCanal(canais.get(currentCanalIndex));
                            } else {
                                Log.e("PlayerActivity", "Watchdog: Não foi possível recarregar o canal: lista de canais vazia ou índice inválido.");
                                mostrarMensagemErro("Erro crítico: Não foi possível recarregar o canal. Por favor, reinicie o aplicativo.");
                            }
                        } else {
                            // The -1 sentinel makes the first tick after a reset log as progress,
                            // even when the position reads 0.
                            if (currentPosition != lastKnownPlaybackPosition || lastKnownPlaybackPosition == -1) {
                                Log.d("PlayerActivity", String.format("Watchdog: Progresso normal - Atualizando última posição conhecida de %d ms para %d ms",
                                        lastKnownPlaybackPosition, currentPosition));
                            }
                            lastKnownPlaybackPosition = currentPosition;
                            // Sem progresso em BUFFERING/READY o tempo continua contando até o limite de 5 s
                            if (positionDelta >= MIN_PROGRESS_THRESHOLD || state == Player.STATE_IDLE) {
                                lastPositionUpdateTime = currentTime;
                            }
                        }
                    } else {
                        // Player is not playing, but we still need to update lastPositionUpdateTime
                        // to prevent false positives when playback resumes
                        lastPositionUpdateTime = System.currentTimeMillis();
                        Log.d("PlayerActivity", "Watchdog: Player não está em playWhenReady=true. Timer de watchdog resetado.");
                    }
                    positionWatchdogHandler.postDelayed(this, 3000); // Check every 3 seconds
                }
            };
        }

        // Returning here leaves the current player in place, so a second instance and a second
        // connection request are not created.
        if (player != null) {
            return;
        }

        // Criar LoadControl personalizado
        LoadControl loadControl = criarLoadControlPersonalizado();

        // Built on the main thread, so the listener callbacks also arrive on the main looper and
        // can touch views and fields directly.
        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build();
        playerView.setUseController(false);
        playerView.setPlayer(player);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        Log.d("PlayerActivity", "Player inicializado com LoadControl personalizado");

        // Send initial connection request when player is initialized
        enviarConexaoInicial();

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                String errorMsg = error.getMessage();
                int errorCode = error.errorCode;
                int playerState = player != null ? player.getPlaybackState() : -1;
                long currentPos = player != null ? player.getCurrentPosition() : -1;
                
                Log.e("PlayerActivity", String.format("Erro de reprodução detectado:%n" +
                    "Código: %d%n" +
                    "Mensagem: %s%n" +
                    "Estado do player: %d%n" +
                    "Posição atual: %d ms%n" +
                    "Contador de erros MediaCodec: %d",
                    errorCode, errorMsg, playerState, currentPos, mediaCodecErrorRetryCount));

                // The match is a substring test on the exception message, so a change in that text
                // sends the error to the unknown-error branch instead. mediaCodecErrorRetryCount
                // is shown in the on-screen message and is not compared against a limit here.
                if (errorMsg != null && errorMsg.contains("[OMX.google.h264.decoder] setPortMode on output to DynamicANWBuffer failed w/ err -1010")) {
                    mediaCodecErrorRetryCount++;
                    Log.w("PlayerActivity", String.format("Erro de decodificador detectado (tentativa %d). Tentando recarregar o canal.%n" +
                        "Estado do player antes do reset: %d%n" +
                        "Última posição conhecida: %d ms%n" +
                        "Tempo desde última atualização: %d ms",
                        mediaCodecErrorRetryCount, playerState, lastKnownPlaybackPosition,
                        System.currentTimeMillis() - lastPositionUpdateTime));
                    
                    mostrarMensagemErro("Erro de decodificador, tentando retomar... (" + mediaCodecErrorRetryCount + ")");
                    
                    // Liberar o player atual
                    if (player != null) {
                        // Salvar a posição e o estado antes de liberar
                        playbackPosition = player.getCurrentPosition();
                        // The snapshot is kept in the fields so onSaveInstanceState has values
                        // while player is null during the 2-second gap.
                        playWhenReady = player.getPlayWhenReady();
                        Log.d("PlayerActivity", String.format("Liberando player - Posição salva: %d ms, PlayWhenReady: %b",
                            playbackPosition, playWhenReady));
                        // Released and nulled before the delay so that inicializarPlayer builds a
                        // fresh instance instead of returning early.
                        player.release();
                        player = null;
                    }

                    // Recriar o player após um breve delay para garantir que os recursos sejam liberados
                    Log.d("PlayerActivity", "Agendando nova tentativa de reprodução em 2 segundos...");
                    // After 2 s the player is rebuilt and the same channel reloaded.
                    // reproduzirCanal zeroes mediaCodecErrorRetryCount, so the count is saved
                    // around the call and put back; repeated decoder errors on one channel then
                    // show 1, 2, 3 instead of 1, 1, 1.
                    handler.postDelayed(() -> {
                        Log.d("PlayerActivity", "Iniciando nova tentativa de reprodução após erro de decodificador");
                        inicializarPlayer();
                        if (canais != null && currentCanalIndex >= 0 && currentCanalIndex < canais.size()) {
                            int tentativasDecodificador = mediaCodecErrorRetryCount;
                            reproduzirCanal(canais.get(currentCanalIndex));
                            mediaCodecErrorRetryCount = tentativasDecodificador; // mesmo canal: a contagem continua
                        }
                    }, 2000);
                } else if (errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
                            errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                            errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
                            errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                    Log.w("PlayerActivity", String.format("Erro de I/O/Rede/Source detectado:%n" +
                        "Código: %d%n" +
                        "Estado do player: %d%n" +
                        "Última posição conhecida: %d ms%n" +
                        "Tentativas de reconexão: %d/%d",
                        errorCode, playerState, lastKnownPlaybackPosition,
                        reconnectionAttempts, MAX_RECONNECTION_ATTEMPTS));
                    
                    // At most five retries: with attempts at 0 to 4 the counter rises to 1 to 5
                    // and a retry is posted, and at 5 the give-up message shows. A READY in
                    // between resets the count through handleReadyState.
                    if (reconnectionAttempts < MAX_RECONNECTION_ATTEMPTS) {
                        reconnectionAttempts++;
                        Log.d("PlayerActivity", String.format("Iniciando tentativa de reconexão #%d após erro de rede/source",
                            reconnectionAttempts));
                        mostrarMensagemErro(String.format("Erro de conexão. Tentando reconectar... (%d/%d)", 
                            reconnectionAttempts, MAX_RECONNECTION_ATTEMPTS));
                        // The index is checked again when the delay fires, because the list or the
                        // selection can change during the 2 s.
                        handler.postDelayed(() -> {
                            if (canais != null && currentCanalIndex >= 0 && currentCanalIndex < canais.size()) {
                                Log.d("PlayerActivity", "Executando reconexão após erro de rede/source");
                                executarReconexaoAposErro();
                            } else {
                                Log.e("PlayerActivity", "Não foi possível reconectar: canal inválido");
                                mostrarMensagemErro("Canal fora do ar ou indisponível no momento.");
                            }
                        }, 2000);
                    } else {
                        Log.e("PlayerActivity", String.format("Máximo de tentativas de reconexão atingido (%d). Desistindo.",
                            MAX_RECONNECTION_ATTEMPTS));
                        mostrarMensagemErro("Canal fora do ar ou indisponível no momento. Tente outro canal.");
                    }
                } else {
                    Log.e("PlayerActivity", String.format("Erro desconhecido:%n" +
                        "Código: %d%n" +
                        "Estado do player: %d%n" +
                        "Última posição conhecida: %d ms",
                        errorCode, playerState, lastKnownPlaybackPosition));
                    
                    // Uses the same counter and cap as the network branch. If the channel is
                    // invalid when the delay fires, it ends with no message.
                    if (reconnectionAttempts < MAX_RECONNECTION_ATTEMPTS) {
                        reconnectionAttempts++;
                        mostrarMensagemErro(String.format("Erro ao reproduzir. Tentando reconectar... (%d/%d)", 
                            reconnectionAttempts, MAX_RECONNECTION_ATTEMPTS));
                        handler.postDelayed(() -> {
                            if (canais != null && currentCanalIndex >= 0 && currentCanalIndex < canais.size()) {
                                executarReconexaoAposErro();
                            }
                        }, 2000);
                    } else {
                        mostrarMensagemErro("Erro ao reproduzir o canal. Código: " + errorCode);
                    }
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                String stateStr;
                switch (state) {
                    case Player.STATE_IDLE: stateStr = "IDLE"; break;
                    case Player.STATE_BUFFERING: stateStr = "BUFFERING"; break;
                    case Player.STATE_READY: stateStr = "READY"; break;
                    case Player.STATE_ENDED: stateStr = "ENDED"; break;
                    default: stateStr = "UNKNOWN";
                }
                
                // Log com mais detalhes sobre o estado do player
                long currentPos = player != null ? player.getCurrentPosition() : -1;
                boolean isPlaying = player != null && player.isPlaying();
                Log.d("PlayerActivity", String.format("Mudança de estado do player:%n" +
                    "Estado: %s%n" +
                    "Posição atual: %d ms%n" +
                    "Está reproduzindo: %b%n" +
                    "PlayWhenReady: %b%n" +
                    "Contador de erros MediaCodec: %d",
                    stateStr, currentPos, isPlaying,
                    player != null ? player.getPlayWhenReady() : false,
                    mediaCodecErrorRetryCount));

                if (state == Player.STATE_BUFFERING) {
                    handleBufferingState();
                } else if (state == Player.STATE_READY) {
                    handleReadyState();
                }
            }
            
            // Shows the spinner on each BUFFERING and arms a one-shot 10-second check on the first
            // BUFFERING while playWhenReady is set. The check calls executarReconexaoAutomatica
            // only if the player is still BUFFERING and isBuffering is still true. Reaching READY
            // in time, or a channel change, removes the pending check first. The runnable reads
            // the player field when it fires, so it sees the current instance.
            private void handleBufferingState() {
                mostrarLoading();
                if (!isBuffering && player != null && player.getPlayWhenReady()) {
                    // Iniciar controle de buffering apenas se não estiver já em buffering
                    isBuffering = true;
                    bufferingStartTime = System.currentTimeMillis();
                    
                    Log.w("PlayerActivity", String.format("Player entrou em STATE_BUFFERING:%n" +
                        "PlayWhenReady: %b%n" +
                        "Posição atual: %d ms%n" +
                        "Iniciando timer de reconexão automática (%d ms)",
                        player.getPlayWhenReady(), player.getCurrentPosition(), BUFFERING_TIMEOUT));
                    
                    // Criar runnable para verificar buffering
                    bufferingReconnectRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (player != null && isBuffering) {
                                long bufferingDuration = System.currentTimeMillis() - bufferingStartTime;
                                if (player.getPlaybackState() == Player.STATE_BUFFERING && bufferingDuration >= BUFFERING_TIMEOUT) {
                                    Log.w("PlayerActivity", String.format("Player permaneceu em buffering por %d ms. Executando reconexão automática...%n" +
                                        "PlayWhenReady: %b%n" +
                                        "Posição atual: %d ms",
                                        bufferingDuration, player.getPlayWhenReady(), player.getCurrentPosition()));
                                    executarReconexaoAutomatica();
                                }
                            }
                        }
                    };
                    
                    // Agendar verificação após timeout
                    bufferingHandler.postDelayed(bufferingReconnectRunnable, BUFFERING_TIMEOUT);
                }
            }
            
            // Clears the spinner, the reconnection count, the buffering timer and any error text
            // once playback is ready. This is the point where a series of retries counts as
            // recovered.
            private void handleReadyState() {
                esconderLoading();
                
                // Resetar contador de reconexão quando o player ficar READY
                if (reconnectionAttempts > 0) {
                    Log.d("PlayerActivity", String.format("Player recuperado com sucesso! Resetando contador de reconexão de %d para 0",
                        reconnectionAttempts));
                    reconnectionAttempts = 0;
                }
                
                if (isBuffering) {
                    long bufferingDuration = System.currentTimeMillis() - bufferingStartTime;
                    Log.d("PlayerActivity", String.format("Player recuperado de buffering após %d ms%n" +
                        "PlayWhenReady: %b%n" +
                        "Posição atual: %d ms",
                        bufferingDuration,
                        player != null ? player.getPlayWhenReady() : false,
                        player != null ? player.getCurrentPosition() : -1));
                    
                    isBuffering = false;
                    bufferingStartTime = 0;
                    if (bufferingReconnectRunnable != null) {
                        bufferingHandler.removeCallbacks(bufferingReconnectRunnable);
                        bufferingReconnectRunnable = null;
                    }
                }
                if (errorMessage != null && errorMessage.getVisibility() == View.VISIBLE) {
                    Log.d("PlayerActivity", String.format("Player READY com mensagem de erro visível:%n" +
                        "Mensagem: %s%n" +
                        "Escondendo mensagem de erro...",
                        errorMessage.getText()));
                    esconderMensagemErro();
                    Log.d("PlayerActivity", "Canal recuperado, erro escondido");
                }
            }
        });
    }

    /**
     * Sets the text and fades it in over 300 ms. Calling it again while the message is visible
     * replaces the text and restarts the fade.
     */
    private void mostrarMensagemErro(String mensagem) {
        if (errorMessage == null) {
            Log.e("PlayerActivity", "errorMessage é null");
            return;
        }
        errorMessage.setText(mensagem);
        errorMessage.setVisibility(View.VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300);
        errorMessage.startAnimation(fadeIn);
        Log.d("PlayerActivity", "Erro exibido: " + mensagem);
    }

    /**
     * Fades out over 300 ms and sets GONE only when the animation ends. When the view is not
     * visible it does nothing, so reproduzirCanal and handleReadyState can call it without
     * checking.
     */
    private void esconderMensagemErro() {
        if (errorMessage != null && errorMessage.getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(300);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    errorMessage.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            errorMessage.startAnimation(fadeOut);
            Log.d("PlayerActivity", "Erro escondido");
        }
    }

    /**
     * The visibility guard keeps repeated BUFFERING callbacks from restarting the fade-in on every
     * call.
     */
    private void mostrarLoading() {
        if (loadingSpinner == null) {
            Log.e("PlayerActivity", "loadingSpinner é null");
            return;
        }
        if (loadingSpinner.getVisibility() != View.VISIBLE) {
            loadingSpinner.setVisibility(View.VISIBLE);
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(300);
            loadingSpinner.startAnimation(fadeIn);
            Log.d("PlayerActivity", "Loading exibido");
        }
    }

    private void esconderLoading() {
        if (loadingSpinner != null && loadingSpinner.getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(300);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingSpinner.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            loadingSpinner.startAnimation(fadeOut);
            Log.d("PlayerActivity", "Loading escondido");
        }
    }

    /**
     * Buffers between 10 s and 60 s of media, starts playback once 3 s are buffered and resumes
     * after a rebuffer at 5 s. DefaultLoadControl.Builder rejects settings where either start
     * threshold exceeds minBufferMs or minBufferMs exceeds maxBufferMs, so 3000 and 5000 must stay
     * at or below 10000, and 10000 at or below 60000.
     */
    private LoadControl criarLoadControlPersonalizado() {
        // Buffer configurado para 10-60 segundos
        int minBufferMs = 10000;           // Buffer mínimo: 10 segundos
        int maxBufferMs = 60000;           // Buffer máximo: 60 segundos
        int bufferForPlaybackMs = 3000;    // Buffer para iniciar reprodução: 3 segundos
        int bufferForPlaybackAfterRebufferMs = 5000; // Buffer para retomar após rebuffer: 5 segundos
        
        LoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                minBufferMs,                    // minBufferMs
                maxBufferMs,                    // maxBufferMs
                bufferForPlaybackMs,            // bufferForPlaybackMs
                bufferForPlaybackAfterRebufferMs // bufferForPlaybackAfterRebufferMs
            )
            .build();
        
        Log.d("PlayerActivity", String.format("LoadControl personalizado criado:%n" +
            "minBufferMs: %d%n" +
            "maxBufferMs: %d%n" +
            "bufferForPlaybackMs: %d%n" +
            "bufferForPlaybackAfterRebufferMs: %d",
            minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs));
        
        return loadControl;
    }
    
    /**
     * Restarts the watchdog. Removing any pending tick first keeps a single chain, and the -1
     * baseline with the current time stops the first ticks from reading a stale stall; post runs
     * the first check at once. It relies on inicializarPlayer having created
     * positionWatchdogRunnable, which onStart does just before.
     */
    private void startPositionWatchdog() {
        stopPositionWatchdog(); // Ensure any existing watchdog is stopped
        lastKnownPlaybackPosition = -1; // Resetar para a nova sessão do watchdog
        lastPositionUpdateTime = System.currentTimeMillis(); // Atualizar o tempo da última atualização
        positionWatchdogHandler.post(positionWatchdogRunnable);
        Log.d("PlayerActivity", "Position watchdog started.");
    }

    private void stopPositionWatchdog() {
        positionWatchdogHandler.removeCallbacks(positionWatchdogRunnable);
        Log.d("PlayerActivity", "Position watchdog stopped.");
    }
    
    /**
     * Soft recovery for a 10-second buffering stall. It keeps the same player and media item,
     * seeks to 0, prepares again and resumes. Clearing isBuffering lets the next BUFFERING arm a
     * fresh timer. If any call throws, it falls back to reproduzirCanal on the current channel.
     */
    private void executarReconexaoAutomatica() {
        if (player == null) {
            Log.e("PlayerActivity", "Reconexão automática: player é null");
            return;
        }
        
        if (canais == null || currentCanalIndex < 0 || currentCanalIndex >= canais.size()) {
            Log.e("PlayerActivity", "Reconexão automática: canal atual inválido ou lista vazia");
            return;
        }
        
        try {
            long currentPosition = player.getCurrentPosition();
            boolean wasPlayWhenReady = player.getPlayWhenReady();
            
            Log.d("PlayerActivity", String.format("Iniciando reconexão automática:%n" +
                "Canal: %s%n" +
                "Posição atual: %d ms%n" +
                "PlayWhenReady antes: %b%n" +
                "Tempo em buffering: %d ms",
                canais.get(currentCanalIndex).getNome(),
                currentPosition,
                wasPlayWhenReady,
                System.currentTimeMillis() - bufferingStartTime));
            
            // Resetar flags de buffering
            isBuffering = false;
            bufferingStartTime = 0;
            if (bufferingReconnectRunnable != null) {
                bufferingHandler.removeCallbacks(bufferingReconnectRunnable);
                bufferingReconnectRunnable = null;
            }
            
            // Recarregar o stream
            // Tentar primeiro com seekTo(0) para reinicializar a posição
            player.seekTo(0);
            // wasPlayWhenReady is only logged; playback is switched on regardless of the earlier
            // play state.
            player.prepare();
            player.setPlayWhenReady(true);
            
            Log.d("PlayerActivity", String.format("Reconexão automática executada:%n" +
                "seekTo(0) chamado%n" +
                "prepare() chamado%n" +
                "setPlayWhenReady(true) chamado%n" +
                "PlayWhenReady após reconexão: %b",
                player.getPlayWhenReady()));
            
            // Mostrar mensagem de reconexão
            handler.post(() -> {
                // The notice hides itself 3000 ms later through a second delayed post.
                if (errorMessage != null) {
                    mostrarMensagemErro("Reconectando stream...");
                    // Esconder mensagem após 3 segundos
                    handler.postDelayed(() -> esconderMensagemErro(), 3000);
                }
            });
            
        } catch (Exception e) {
            Log.e("PlayerActivity", "Erro durante reconexão automática: " + e.getMessage(), e);
            // Tentar recarregar o canal se seekTo falhar
            if (canais != null && currentCanalIndex >= 0 && currentCanalIndex < canais.size()) {
                Log.d("PlayerActivity", "Tentando recarregar canal completamente após erro na reconexão");
                reproduzirCanal(canais.get(currentCanalIndex));
            }
        }
    }

    /**
     * Hard recovery after a playback error. It stops and releases the player, builds a new one
     * (which also sends a new connection request) and, 500 ms later, loads the saved channel with
     * setMediaItem instead of reproduzirCanal. reconnectionAttempts is therefore not reset, so the
     * cap in onPlayerError can be reached. The stored URL, the watchdog baseline and the decoder
     * count stay as they are.
     */
    private void executarReconexaoAposErro() {
        if (canais == null || currentCanalIndex < 0 || currentCanalIndex >= canais.size()) {
            Log.e("PlayerActivity", "Reconexão após erro: canal atual inválido ou lista vazia");
            return;
        }
        
        try {
            // Captured before the delay, so the 500 ms callback loads this channel even if
            // currentCanalIndex changes in the meantime.
            Canal canalAtual = canais.get(currentCanalIndex);
            Log.d("PlayerActivity", String.format("Executando reconexão após erro:%n" +
                "Canal: %s%n" +
                "Tentativa: %d/%d%n" +
                "Player null: %b",
                canalAtual.getNome(),
                reconnectionAttempts,
                MAX_RECONNECTION_ATTEMPTS,
                player == null));
            
            // Resetar flags de buffering
            isBuffering = false;
            bufferingStartTime = 0;
            if (bufferingReconnectRunnable != null) {
                bufferingHandler.removeCallbacks(bufferingReconnectRunnable);
                bufferingReconnectRunnable = null;
            }
            
            // Liberar o player atual se ainda não foi liberado
            if (player != null) {
                try {
                    player.stop();
                    player.release();
                    Log.d("PlayerActivity", "Player anterior liberado");
                } catch (Exception e) {
                    Log.e("PlayerActivity", "Erro ao liberar player anterior: " + e.getMessage());
                }
                player = null;
            }
            
            // Recriar o player completamente
            Log.d("PlayerActivity", "Recriando player...");
            inicializarPlayer();
            
            // Aguardar um pouco para o player inicializar
            handler.postDelayed(() -> {
                if (player != null) {
                    Log.d("PlayerActivity", "Reproduzindo canal após reconexão...");
                    player.setMediaItem(MediaItem.fromUri(canalAtual.getUrlStream()));
                    player.prepare();
                    player.setPlayWhenReady(true);
                    esconderMensagemErro();
                    Log.d("PlayerActivity", String.format("Canal carregado após reconexão:%n" +
                        "URL: (credenciais mascaradas)%n" +
                        "PlayWhenReady: %b",
                        player.getPlayWhenReady()));
                } else {
                    Log.e("PlayerActivity", "Player ainda é null após inicialização");
                    mostrarMensagemErro("Erro ao reinicializar player. Tente outro canal.");
                }
            }, 500);
            
        } catch (Exception e) {
            Log.e("PlayerActivity", "Erro durante reconexão após erro: " + e.getMessage(), e);
            mostrarMensagemErro("Falha ao reconectar. Tente outro canal.");
        }
    }

    /**
     * Creates a new adapter over the shared canais list on each call, so after a refill the grid
     * is rebuilt instead of notified. Item clicks go to reproduzirCanal, and the second callback
     * restarts the hide timer while the grid is open on TV or in landscape.
     */
    private void configurarRecyclerView() {
        if (recyclerCanais == null) {
            Log.e("PlayerActivity", "recyclerCanais é null em configurarRecyclerView");
            return;
        }
        CanalAdapter adapter = new CanalAdapter(canais, this::reproduzirCanal, () -> {
            if (menuVisivel && (isTvDevice() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                iniciarTimerEsconderMenu();
            }
        }, isTvDevice());

        // Columns are the screen width divided by 150 dp, with a minimum of 1. For example, 960 dp
        // gives 6 columns and 1280 dp gives 8, while a 100 dp width gives 0, which is raised to 1.
        int itemWidthDp = 150;
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        int spanCount = Math.max(1, screenWidthDp / itemWidthDp);

        recyclerCanais.setLayoutManager(new GridLayoutManager(this, spanCount));
        recyclerCanais.setAdapter(adapter);
        recyclerCanais.setHasFixedSize(true);
        recyclerCanais.setFocusable(true);
        Log.d("PlayerActivity", "RecyclerView configurado, itens: " + canais.size());
    }

    /**
     * Downloads and parses the playlist on a new thread, then returns to the UI thread to swap the
     * list in. A missing or malformed identifier, or any exception from the download or the parse,
     * sends the user to LoginActivity with the back stack cleared and finishes this activity.
     */
    private void carregarCanais() {
        final String m3uUrl = buildM3uUrl();
        if (m3uUrl == null) {
            // Already on the UI thread at this point, so runOnUiThread runs the block immediately.
            runOnUiThread(() -> {
                Toast.makeText(this, "Erro: CPF/CNPJ inválido", Toast.LENGTH_LONG).show();
                startActivity(new Intent(PlayerActivity.this, LoginActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            });
            return;
        }

        new Thread(() -> {
            try {
                String m3uContent = M3UParser.baixarM3U(m3uUrl);
                ArrayList<Canal> listaCanais = M3UParser.parse(m3uContent);
                // Order matters: the list is refilled in place, the saved URL picks
                // currentCanalIndex, and the adapter is rebuilt over the new items.
                // inicializarPlayer then makes sure a player exists before reproduzirCanal, which
                // returns without effect when there is none.
                runOnUiThread(() -> {
                    canais.clear();
                    canais.addAll(listaCanais);
                    // Resolve último canal salvo e atualiza índice
                    resolverUltimoCanalSalvo();
                    configurarRecyclerView();
                    inicializarPlayer();
                    // Preferir o canal salvo; se não houver, cair para o primeiro
                    if (currentCanalIndex >= 0 && currentCanalIndex < canais.size()) {
                        reproduzirCanal(canais.get(currentCanalIndex));
                        if (player != null) {
                            player.seekTo(playbackPosition);
                            player.setPlayWhenReady(playWhenReady);
                        }
                    } else if (!canais.isEmpty()) {
                        currentCanalIndex = 0;
                        reproduzirCanal(canais.get(0));
                    }
                    // exibirMenuComAnimacao also focuses the current channel and starts the user
                    // info refresh.
                    if (menuVisivel && recyclerCanais != null) {
                        exibirMenuComAnimacao();
                    }
                    Log.d("PlayerActivity", "Canais carregados: " + canais.size());
                });
            } catch (Exception e) {
                Log.e("PlayerActivity", "Erro ao carregar canais: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    Toast.makeText(this, "Erro ao carregar canais", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(PlayerActivity.this, LoginActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                });
            }
        }).start();
    }

    /**
     * Sets currentCanalIndex to the first channel whose stream URL equals the stored one exactly,
     * so with duplicates the earliest wins. With no stored URL or no match the index is left
     * alone, so a Bundle-restored index applies, or -1, which carregarCanais turns into channel 0.
     */
    private void resolverUltimoCanalSalvo() {
        if (canais == null || canais.isEmpty()) return;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String lastUrl = prefs.getString(KEY_LAST_CHANNEL_STREAM_URL, null);
        if (lastUrl == null || lastUrl.isEmpty()) return;
        for (int i = 0; i < canais.size(); i++) {
            if (lastUrl.equals(canais.get(i).getUrlStream())) {
                currentCanalIndex = i;
                Log.d("PlayerActivity", "Último canal restaurado pelo prefs, índice=" + i);
                return;
            }
        }
        // Não achou; manter índice atual ou primeiro canal será tratado depois
        Log.d("PlayerActivity", "URL do último canal não encontrada na lista atual; mantém-se índice atual.");
    }

    /**
     * Central channel switch, which returns without effect while player or playerView is null.
     * Otherwise it resets the watchdog baseline, cancels the buffering timer, zeroes both error
     * counters, records the index and URL, loads and plays the stream, and updates the info bar
     * and logo. In landscape it also closes an open grid. Callers that must keep a counter across
     * the call save and restore it themselves.
     */
    private void reproduzirCanal(Canal canal) {
        Log.d("PlayerActivity", String.format("Iniciando reprodução de canal:%n" +
            "Nome: %s%n" +
            "URL: (credenciais mascaradas)%n" +
            "Player null: %b%n" +
            "PlayerView null: %b%n" +
            "Contador de erros MediaCodec atual: %d",
            canal.getNome(),
            player == null,
            playerView == null,
            mediaCodecErrorRetryCount));
            
        if (player == null || playerView == null) {
            Log.e("PlayerActivity", "player ou playerView é null em reproduzirCanal");
            return;
        }
        
        // Log do estado atual antes de trocar de canal
        int oldState = player.getPlaybackState();
        long oldPosition = player.getCurrentPosition();
        boolean oldPlayWhenReady = player.getPlayWhenReady();
        Log.d("PlayerActivity", String.format("Estado do player antes da troca de canal:%n" +
            "Estado: %d%n" +
            "Posição: %d ms%n" +
            "PlayWhenReady: %b%n" +
            "Última posição conhecida: %d ms%n" +
            "Tempo desde última atualização: %d ms",
            oldState, oldPosition, oldPlayWhenReady,
            lastKnownPlaybackPosition,
            System.currentTimeMillis() - lastPositionUpdateTime));
        
        // Resetting the baseline keeps the previous channel's position from reading as a jump or a
        // stall on the new stream.
        lastKnownPlaybackPosition = -1; // Resetar para a nova reprodução
        lastPositionUpdateTime = System.currentTimeMillis(); // Atualizar o tempo da última atualização
        
        // Cancelar timers de buffering anteriores
        if (isBuffering) {
            isBuffering = false;
            bufferingStartTime = 0;
            if (bufferingReconnectRunnable != null) {
                bufferingHandler.removeCallbacks(bufferingReconnectRunnable);
                bufferingReconnectRunnable = null;
            }
            esconderLoading();
            Log.d("PlayerActivity", "Timers de buffering cancelados ao trocar de canal");
        }
        
        // Resetar contador de reconexão quando troca de canal manualmente
        if (reconnectionAttempts > 0) {
            Log.d("PlayerActivity", String.format("Resetando contador de reconexão de %d para 0 (troca manual de canal)",
                reconnectionAttempts));
            reconnectionAttempts = 0;
        }
        
        // indexOf uses Canal.equals and returns the first match, or -1 when canal is not in the
        // list. Callers that set currentCanalIndex beforehand have it recomputed here.
        currentCanalIndex = canais.indexOf(canal);
        Log.d("PlayerActivity", String.format("Preparando reprodução:%n" +
            "Índice do canal: %d%n" +
            "Total de canais: %d",
            currentCanalIndex, canais.size()));
        
        // Persistir a última URL de stream selecionada
        final String streamUrl = canal.getUrlStream();
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // apply() writes asynchronously; resolverUltimoCanalSalvo reads the value back after the
        // next playlist download.
        prefs.edit().putString(KEY_LAST_CHANNEL_STREAM_URL, streamUrl).apply();

        // setMediaItem replaces the current item; prepare then loads it, and playback starts once
        // enough is buffered.
        player.setMediaItem(MediaItem.fromUri(streamUrl));
        player.prepare();
        player.setPlayWhenReady(true);
        esconderMensagemErro();
        
        // Zeroed after loading. The decoder-error retry in onPlayerError restores its own count
        // after this call.
        int oldErrorCount = mediaCodecErrorRetryCount;
        mediaCodecErrorRetryCount = 0; // Resetar contador ao trocar de canal
        Log.d("PlayerActivity", String.format("Contador de erros MediaCodec resetado:%n" +
            "Valor anterior: %d%n" +
            "Novo valor: 0",
            oldErrorCount));
        
        if (txtNomeAtual != null) {
            txtNomeAtual.setText(canal.getNome());
        }
        // The logo file name is a slug of the channel name: lowercase, spaces to hyphens, NFD
        // splits accented letters so their marks drop out as non-ASCII, then anything other than
        // a-z, 0-9 and hyphen is removed. For example, "Canal Ação HD" becomes "canal-acao-hd".
        // Glide shows logo_loading while loading and icone on failure.
        if (imgLogoAtual != null) {
            String nomeFormatado = canal.getNome().toLowerCase().replace(" ", "-");
            nomeFormatado = Normalizer.normalize(nomeFormatado, Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "").replaceAll("[^a-z0-9\\-]", "");
            String urlLogo = String.format("%s/canais_logos/%s.png", getString(R.string.domain), nomeFormatado);
            Glide.with(this)
                    .load(urlLogo)
                    .placeholder(R.drawable.logo_loading)
                    .error(R.drawable.icone)
                    .into(imgLogoAtual);
        }

        // Shows the info bar for 4 s. The hide is an inline lambda, so unlike
        // esconderBarraInfoRunnable it cannot be cancelled by reference.
        if (barraInfo != null) {
            barraInfo.setVisibility(View.VISIBLE);
            handler.postDelayed(() -> {
                if (barraInfo != null) {
                    barraInfo.setVisibility(View.GONE);
                }
            }, 4000);
        }
        // Choosing a channel in landscape hides an open grid. The same happens when onStart or
        // onConfigurationChanged replays the channel while the grid is shown.
        if (menuVisivel && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            alternarMenu();
        }
        Log.d("PlayerActivity", "Reproduzindo canal: " + canal.getNome());
    }

    /**
     * Phones get a touch listener that opens the grid on the first ACTION_DOWN and consumes every
     * touch event, so taps on the player do not close the grid from here. The key listener opens
     * the grid on center or Enter only while it is hidden; otherwise it returns false and the key
     * travels on.
     */
    private void configurarCliqueTela() {
        if (playerView == null) {
            Log.e("PlayerActivity", "playerView é null em configurarCliqueTela");
            return;
        }

        if (!isTvDevice()) {
            playerView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d("PlayerActivity", "Toque detectado em playerView: x=" + event.getRawX() + ", y=" + event.getRawY());
                    if (!menuVisivel) {
                        alternarMenu();
                        Log.d("PlayerActivity", "Toque no playerView, toggle menu de canais");
                        return true;
                    }
                }
                return true;
            });
        }

        playerView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (!menuVisivel) {
                    alternarMenu();
                    Log.d("PlayerActivity", "playerView: KEYCODE_DPAD_CENTER/ENTER, toggle menu");
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Shows the grid with a 300 ms fade, focuses the current channel after layout, arms the
     * 6-second hide timer on TV or in landscape, and starts the user info refresh, which
     * esconderMenuLogica stops.
     */
    private void exibirMenuComAnimacao() {
        if (recyclerCanais == null) {
            Log.e("PlayerActivity", "recyclerCanais é null em exibirMenuComAnimacao");
            return;
        }

        recyclerCanais.setVisibility(View.VISIBLE);
        if (containerGrade != null) {
            containerGrade.setVisibility(View.VISIBLE);
        }
        menuVisivel = true;

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300);
        recyclerCanais.startAnimation(fadeIn);
        if (containerGrade != null) {
            containerGrade.startAnimation(fadeIn);
        }

        // Posted so it runs after layout, with an out-of-range index falling back to 0. If the
        // holder is not laid out yet, focus goes to the RecyclerView itself.
        recyclerCanais.post(() -> {
            int position = (currentCanalIndex >= 0 && currentCanalIndex < canais.size()) ? currentCanalIndex : 0;
            recyclerCanais.scrollToPosition(position);
            RecyclerView.ViewHolder holder = recyclerCanais.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.itemView.requestFocus();
                Log.d("PlayerActivity", "Foco definido no canal: " + position);
            } else {
                recyclerCanais.requestFocus();
                Log.d("PlayerActivity", "ViewHolder nulo, foco no recyclerCanais");
            }
        });

        if (isTvDevice() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            iniciarTimerEsconderMenu();
        }
        Log.d("PlayerActivity", "Menu exibido");

        // Fetch info immediately and start periodic update when menu is shown
        fetchUserInfo();
        handler.post(periodicUserInfoUpdateRunnable);
    }

    /**
     * Toggles by menuVisivel; both directions go through the methods that keep focus, timers and
     * the refresh in step.
     */
    private void alternarMenu() {
        if (recyclerCanais == null) {
            Log.e("PlayerActivity", "recyclerCanais é null em alternarMenu");
            return;
        }

        if (menuVisivel) {
            esconderMenuLogica();
        } else {
            exibirMenuComAnimacao();
        }
    }

    /**
     * Hides the grid without animation and cancels the hide timer and the user info refresh. Focus
     * returns to playerView so that its key listener and the channel switching in dispatchKeyEvent
     * apply again.
     */
    private void esconderMenuLogica() {
        if (recyclerCanais != null) {
            recyclerCanais.setVisibility(View.GONE);
        }
        if (containerGrade != null) {
            containerGrade.setVisibility(View.GONE);
        }
        menuVisivel = false;
        handler.removeCallbacks(esconderMenuRunnable);
        // Stop periodic update when menu is hidden
        handler.removeCallbacks(periodicUserInfoUpdateRunnable);

        if (playerView != null) {
            playerView.requestFocus();
            Log.d("PlayerActivity", "Foco retornado ao playerView após esconder menu");
        }
        Log.d("PlayerActivity", "Menu escondido (lógica centralizada)");
    }

    /**
     * The conditions are checked again when it fires, since the orientation or the grid's state
     * may have changed during the 6 s.
     */
    private final Runnable esconderMenuRunnable = () -> {
        if ((isTvDevice() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                && menuVisivel) {
            esconderMenuLogica();
        }
    };

    /**
     * Remove-then-post restarts the 6000 ms countdown, so each key press, focus change, scroll or
     * adapter callback pushes the auto-hide back.
     */
    private void iniciarTimerEsconderMenu() {
        handler.removeCallbacks(esconderMenuRunnable);
        handler.postDelayed(esconderMenuRunnable, 6000);
    }
    
    /**
     * Fades the info bar over 500 ms and sets it GONE when the fade ends. It is kept as a field so
     * exibirBarraInfoTemporariamente can cancel a pending run.
     */
    private final Runnable esconderBarraInfoRunnable = () -> {
        if (barraInfo != null) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(500);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    barraInfo.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            barraInfo.startAnimation(fadeOut);
        }
    };
    
    /**
     * Used after channel keys: refreshes the name and logo, shows the bar at full alpha and
     * restarts the 3 s hide. It uses txtNomeAtual and imgLogoAtual without null checks, relying on
     * barraInfo being present. reproduzirCanal, called just before, has posted its own 4 s hide,
     * which finds the bar already faded.
     */
    private void exibirBarraInfoTemporariamente() {
        if (barraInfo != null && canais != null && currentCanalIndex != -1 && currentCanalIndex < canais.size()) {
            Canal canalAtual = canais.get(currentCanalIndex);
            if (canalAtual != null) {
                // Carregue as informações do canal atual na barraInfo
                txtNomeAtual.setText(canalAtual.getNome());
                String nomeFormatado = canalAtual.getNome().toLowerCase().replace(" ", "-");
                nomeFormatado = Normalizer.normalize(nomeFormatado, Normalizer.Form.NFD)
                        .replaceAll("[^\\p{ASCII}]", "").replaceAll("[^a-z0-9\\-]", "");
                String urlLogo = String.format("%s/canais_logos/%s.png", getString(R.string.domain), nomeFormatado);
                Glide.with(this)
                        .load(urlLogo)
                        .placeholder(R.drawable.logo_loading)
                        .error(R.drawable.icone)
                        .into(imgLogoAtual);
                
                barraInfo.setVisibility(View.VISIBLE);
                barraInfo.setAlpha(1.0f); // Garante que ela apareça totalmente
                handler.removeCallbacks(esconderBarraInfoRunnable); // Remove qualquer timer anterior para evitar piscar
                handler.postDelayed(esconderBarraInfoRunnable, 3000); // Oculta após 3 segundos
            }
        }
    }


    /**
     * Restarts the hide timer when the grid gains focus or scrolls, on TV or in landscape, so
     * browsing keeps the grid open.
     */
    private void configurarDeteccaoInteracaoMenu() {
        if (recyclerCanais == null) {
            Log.e("PlayerActivity", "recyclerCanais é null em configurarDeteccaoInteracaoMenu");
            return;
        }
        recyclerCanais.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && menuVisivel && (isTvDevice() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                iniciarTimerEsconderMenu();
            }
        });
        recyclerCanais.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (menuVisivel && (isTvDevice() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                    iniciarTimerEsconderMenu();
                }
            }
        });
    }

    /**
     * Handles ACTION_DOWN in a fixed order. An open logout dialog swallows keys, and channel up or
     * down switches channels. With the grid open on TV or in landscape, D-pad keys restart the
     * hide timer and go straight to the views. In landscape the right arrow toggles the side menu,
     * and Back closes the side menu, then the grid. With both closed, up or down switches channels
     * and the remaining D-pad keys open the grid.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.d("PlayerActivity", "dispatchKeyEvent: keyCode=" + event.getKeyCode() +
                    ", action=" + event.getAction() + ", menuVisivel=" + menuVisivel +
                    ", currentFocus=" + (getCurrentFocus() != null ? getCurrentFocus().getClass().getSimpleName() : "null") +
                    ", repeatCount=" + event.getRepeatCount());

            if (logoutDialog != null && logoutDialog.isShowing()) {
                Log.d("PlayerActivity", "KeyCode ignorado: diálogo de logout aberto");
                return true;
            }

            // Lidar com KEYCODE_CHANNEL_UP e KEYCODE_CHANNEL_DOWN primeiro, pois eles têm alta prioridade
            if ((event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN) && canais != null && !canais.isEmpty()) {
                // Wraps at both ends. With 10 channels, up from index 9 goes to 0 and down from 0
                // goes to 9; from -1, up gives 0 and down gives 9. With a single channel the index
                // does not change, nothing is consumed and the key falls through to the later
                // checks.
                int nextChannelIndex = currentCanalIndex;
                if (event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP) { // Botão "+"
                    nextChannelIndex++;
                    if (nextChannelIndex >= canais.size()) {
                        nextChannelIndex = 0; // Volta para o primeiro canal
                    }
                } else { // KEYCODE_CHANNEL_DOWN (Botão "-")
                    nextChannelIndex--;
                    if (nextChannelIndex < 0) {
                        nextChannelIndex = canais.size() - 1; // Vai para o último canal
                    }
                }

                if (nextChannelIndex != currentCanalIndex) {
                    currentCanalIndex = nextChannelIndex;
                    reproduzirCanal(canais.get(currentCanalIndex));
                    exibirBarraInfoTemporariamente();
                    // Consome o evento para evitar outras ações
                    return true;
                }
            }
            
            // Reiniciar timer do menu de canais para navegação com D-pad na TV/LAND, com o menu lateral fechado
            if ((isTvDevice() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && menuVisivel
                    && (menuLateral == null || menuLateral.getVisibility() == View.GONE)) {
                // Returning super here skips the side-menu, Back and channel-switch checks below,
                // so while the grid is open on TV or in landscape these keys only navigate it.
                // Back and other keys are not in this switch and continue.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        iniciarTimerEsconderMenu();
                        Log.d("PlayerActivity", "DPAD key: timer do menu de canais reiniciado para navegação.");
                        // Deixa o sistema processar a navegação
                        return super.dispatchKeyEvent(event);
                }
            }

            // Seta direita em Landscape abre/fecha o menu lateral
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && menuLateral != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // In landscape menuLateral is a plain view toggled by visibility. Opening it
                // fetches user info at once and then every 5 s until it is closed, and the key is
                // consumed either way.
                if (menuLateral.getVisibility() == View.GONE) {
                    menuLateral.setVisibility(View.VISIBLE);
                    menuLateral.requestFocus();
                    // Busca as informações do usuário sempre que o menu lateral é aberto
                    fetchUserInfo();
                    handler.post(periodicUserInfoUpdateRunnable); // Inicia/reinicia a atualização periódica
                    Log.d("PlayerActivity", "KEYCODE_DPAD_RIGHT: menu lateral (config) aberto.");
                } else {
                    menuLateral.setVisibility(View.GONE);
                    handler.removeCallbacks(periodicUserInfoUpdateRunnable); // Para o timer quando fechado
                    if (playerView != null) playerView.requestFocus();
                    Log.d("PlayerActivity", "KEYCODE_DPAD_RIGHT: menu lateral (config) escondido.");
                }
                return true;
            }

            // Tecla de voltar fecha o menu lateral aberto ou, senão, o menu de canais
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Back is consumed only when something was closed; otherwise it reaches super and
                // the activity's usual Back handling.
                if (menuLateral != null && menuLateral.getVisibility() == View.VISIBLE) {
                    menuLateral.setVisibility(View.GONE);
                    handler.removeCallbacks(periodicUserInfoUpdateRunnable); // Para o timer quando fechado
                    if (playerView != null) playerView.requestFocus();
                    Log.d("PlayerActivity", "KEYCODE_BACK: menu lateral (config) escondido.");
                    return true;
                }
                if (menuVisivel) {
                    esconderMenuLogica();
                    Log.d("PlayerActivity", "KEYCODE_BACK: menu de canais escondido.");
                    return true;
                }
            }

            // Lidar com DPAD_UP e DPAD_DOWN somente se o menu de canais não estiver visível (para evitar conflito com o RecyclerView)
            if (!menuVisivel && (menuLateral == null || menuLateral.getVisibility() == View.GONE || menuLateral.getVisibility() == View.INVISIBLE)) { // Apenas quando menuLateral não está dominando o foco
                // Up moves to the next index and down to the previous, wrapping as the channel
                // keys do. This block runs before the one that opens the grid, so with two or more
                // channels up and down switch channels and do not open it; left, center and Enter
                // still do.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) && canais != null && !canais.isEmpty()) {
                    int nextChannelIndex = currentCanalIndex;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) { // Seta para Cima
                        nextChannelIndex++;
                        if (nextChannelIndex >= canais.size()) {
                            nextChannelIndex = 0; // Volta para o primeiro canal
                        }
                    } else { // KEYCODE_DPAD_DOWN (Seta para Baixo)
                        nextChannelIndex--;
                        if (nextChannelIndex < 0) {
                            nextChannelIndex = canais.size() - 1; // Vai para o último canal
                        }
                    }

                    if (nextChannelIndex != currentCanalIndex) {
                        currentCanalIndex = nextChannelIndex;
                        reproduzirCanal(canais.get(currentCanalIndex));
                        exibirBarraInfoTemporariamente();
                        Log.d("PlayerActivity", "DPAD_UP/DOWN: Canal alterado para " + canais.get(currentCanalIndex).getNome());
                        return true;
                    }
                }
            }


            // Reached when nothing above consumed the key. On TV or in landscape, with both menus
            // closed, these keys open the channel grid.
            if ((menuLateral == null || menuLateral.getVisibility() == View.GONE) && !menuVisivel) {
                if (isTvDevice() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            alternarMenu();
                            Log.d("PlayerActivity", "DPAD/ENTER key: menu de canais aberto (TV/LAND)");
                            return true;
                    }
                }
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            Log.d("PlayerActivity", "dispatchKeyEvent ACTION_UP: keyCode=" + event.getKeyCode());
        }
        return super.dispatchKeyEvent(event);
    }




    /**
     * Runs in place of recreation for configuration changes the activity declares it handles. It
     * snapshots playback, re-inflates the layout, rebinds views and menus for the new orientation,
     * and reattaches the same player to the new PlayerView. It then rebuilds the grid and
     * listeners, reloads the current channel and seeks back to the snapshot.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            playWhenReady = player.getPlayWhenReady();
        }

        // setContentView discards the old view tree, so each view field and listener has to be set
        // up again below.
        setContentView(R.layout.activity_player);
        // Called before the menu setup here, the reverse of onCreate, so txtTelasUsuario ends up
        // as the view looked up inside menuLateral.
        inicializarViews();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            configurarMenuLateralLand();
        } else {
            configurarMenuLateralPortrait();
            configurarDrawer();
        }

        if (player != null && playerView != null) {
            playerView.setPlayer(player);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }

        configurarRecyclerView();
        configurarCliqueTela();
        configurarDeteccaoInteracaoMenu();
        fetchUserInfo(); // Fetch info on configuration change as well

        // Reloading the stream restarts it, so the saved position is applied afterwards with
        // seekTo.
        if (currentCanalIndex >= 0 && currentCanalIndex < canais.size()) {
            reproduzirCanal(canais.get(currentCanalIndex));
            if (player != null) {
                player.seekTo(playbackPosition);
                player.setPlayWhenReady(playWhenReady);
            }
        }

        // In landscape, reproduzirCanal has just hidden an open grid and cleared menuVisivel. The
        // re-show here therefore happens when that branch did not run, as in portrait or when no
        // channel was replayed.
        if (menuVisivel && recyclerCanais != null) {
            exibirMenuComAnimacao();
            // exibirMenuComAnimacao already starts periodicUserInfoUpdateRunnable
            // So no need to explicitly remove/re-add here.
            Log.d("PlayerActivity", "Menu reexibido e atualizações periódicas reiniciadas em onConfigurationChanged.");
        }

        if (isTvDevice()) {
            View rootView = findViewById(android.R.id.content);
            if (rootView != null) {
                rootView.setFocusable(true);
                rootView.requestFocus();
            }
        }

        updateFullscreenMode();
        Log.d("PlayerActivity", "onConfigurationChanged: orientação=" + newConfig.orientation);
    }

    /**
     * Uses the live player when there is one; after onStop it has been released, so the fields
     * onStop filled are saved instead. The channel list is saved too, which lets onCreate skip the
     * download.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (player != null) {
            outState.putLong(KEY_PLAYBACK_POSITION, player.getCurrentPosition());
            outState.putBoolean(KEY_PLAY_WHEN_READY, player.getPlayWhenReady());
        } else { // depois do onStop o player já foi liberado: vale o que o onStop guardou
            outState.putLong(KEY_PLAYBACK_POSITION, playbackPosition);
            outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
        }
        outState.putInt(KEY_CURRENT_CANAL_INDEX, currentCanalIndex);
        outState.putBoolean(KEY_MENU_VISIBLE, menuVisivel);
        outState.putParcelableArrayList(KEY_CANAIS, canais);
        Log.d("PlayerActivity", "Estado salvo");
    }

    /**
     * Creates the player and, when channels are already known (restored or loaded earlier),
     * replays the current one at the saved position. On a first launch the list is still empty
     * here, so carregarCanais starts playback after its download. The watchdog starts after
     * inicializarPlayer so that its runnable exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        inicializarPlayer();
        if (currentCanalIndex >= 0 && currentCanalIndex < canais.size()) {
            reproduzirCanal(canais.get(currentCanalIndex));
            if (player != null) {
                player.seekTo(playbackPosition);
                player.setPlayWhenReady(playWhenReady);
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startPositionWatchdog(); // Start the watchdog here, when player is ready to be active
        updateFullscreenMode();
    }

    /**
     * Saves the position and play state, releases the player, and stops the watchdog, buffering
     * timer, DRM requests and user info refresh; onStart rebuilds from the saved fields. Phones
     * also leave fullscreen, and the screen is allowed to sleep again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
        }
        if (!isTvDevice()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopPositionWatchdog(); // Stop the watchdog here, when player is released/inactive
        
        // Cancelar controles de buffering
        if (bufferingReconnectRunnable != null) {
            bufferingHandler.removeCallbacks(bufferingReconnectRunnable);
            bufferingReconnectRunnable = null;
        }
        isBuffering = false;
        cancelarPeriodicDrmRequest(); // Cancelar requisição periódica de DRM
        handler.removeCallbacks(periodicUserInfoUpdateRunnable); // Cancelar atualização periódica de informações do usuário
    }

    /**
     * Sends the server-side logout first, while userId is still set. That request runs on its own
     * thread and can finish after the activity is gone. The rest releases anything onStop did not,
     * dismisses an open logout dialog and removes the remaining timers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        enviarLogoutRequest();
        if (player != null) {
            player.release();
            player = null;
        }
        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
        }
        handler.removeCallbacks(esconderMenuRunnable);
        stopPositionWatchdog(); // Ensure watchdog is stopped on destroy
        
        // Cancelar controles de buffering
        if (bufferingReconnectRunnable != null) {
            bufferingHandler.removeCallbacks(bufferingReconnectRunnable);
            bufferingReconnectRunnable = null;
        }
        isBuffering = false;
        cancelarPeriodicDrmRequest(); // Cancelar requisição periódica de DRM
        handler.removeCallbacks(periodicUserInfoUpdateRunnable); // Cancelar atualização periódica de informações do usuário
        Log.d("PlayerActivity", "onDestroy: Player liberado e runnables cancelados");
    }

    /**
     * Envia uma requisição de logout para o servidor usando o userId.
     */
    private void enviarLogoutRequest() {
        // Runs only once enviarConexaoInicial has stored an id. It uses 5-second connect and read
        // timeouts; the response code is only logged, and an IOException is logged and dropped.
        if (userId != null && !userId.isEmpty()) {
            new Thread(() -> {
                HttpURLConnection urlConnection = null;
                try {
                    String domain = getString(R.string.domain);
                    String urlString = String.format("%s/webtv/novo/controle_acesso/remover_conexao.php?id_s=%s",
                            domain, userId);
                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    urlConnection.connect();

                    int responseCode = urlConnection.getResponseCode();
                    Log.d("PlayerActivity", "Resposta do logout no servidor: " + responseCode);

                } catch (IOException e) {
                    Log.e("PlayerActivity", "Erro ao enviar requisição de logout: " + e.getMessage());
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }).start();
        } else {
            Log.w("PlayerActivity", "userId é nulo ou vazio, não é possível enviar requisição de logout.");
        }
    }

    /**
     * Landscape or TV gets the window fullscreen flag plus the sticky immersive flags, which keep
     * the status and navigation bars hidden until a swipe shows them for a moment. Portrait phones
     * clear both. onCreate calls it on phones, and onStart and onConfigurationChanged call it on
     * all devices.
     */
    private void updateFullscreenMode() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || isTvDevice()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            Log.d("PlayerActivity", "Modo fullscreen ativado");
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            Log.d("PlayerActivity", "Modo fullscreen desativado");
        }
    }

    /**
     * True for leanback devices and for any screen whose smallest width is at least 600 dp. A
     * tablet reporting 800 dp therefore counts as TV: it gets no touch listener on the player,
     * D-pad style menu handling and auto-hide timers even in portrait. A phone reporting 411 dp
     * returns false.
     */
    private boolean isTvDevice() {
        boolean isTv = getPackageManager().hasSystemFeature("android.software.leanback");
        boolean isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        return isTv || isTablet;
    }

    /**
     * Adds nothing of its own; playback setup happens in onStart.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Envia uma requisição GET para a conexão inicial e armazena o userId.
     */
    private void enviarConexaoInicial() {
        // Called for each new player instance. On a worker thread it reads the identifier
        // (preferences first, then the intent extra), sends the new-connection request and stores
        // the trimmed response body as userId. A non-empty id starts the 5-second DRM loop through
        // handler. HttpURLConnection throws from getInputStream on HTTP error codes, so userId
        // changes only on a successful response.
        new Thread(() -> {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                String domain = getString(R.string.domain);
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String cpfCnpj = prefs.getString(KEY_USER_CPF_CNPJ, null);
                if (cpfCnpj == null) {
                    Intent intent = getIntent();
                    cpfCnpj = intent.getStringExtra("cpf_cnpj");
                }

                if (cpfCnpj == null) {
                    Log.e("PlayerActivity", "CPF/CNPJ do usuário não encontrado para conexão inicial.");
                    return; // Exit if CPF/CNPJ is not available
                }

                String urlString = String.format("%s/webtv/novo/controle_acesso/inserir_nova_conexao.php?senha=%s",
                        domain, cpfCnpj);
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                String responseBody = result.toString();
                Log.d("PlayerActivity", "Resposta da conexão inicial: " + responseBody);
                // Assigned from this worker thread; enviarDrmRequest and enviarLogoutRequest read
                // it later on the main thread.
                userId = responseBody.trim();
                Log.d("PlayerActivity", "ID do usuário obtido: " + userId);

                // Após obter o userId, iniciar a requisição periódica de DRM
                if (userId != null && !userId.isEmpty()) {
                    // Posting while an earlier chain is still pending leaves both running;
                    // cancelarPeriodicDrmRequest removes all pending copies at once.
                    handler.post(periodicDrmRequestRunnable);
                    Log.d("PlayerActivity", "Requisição periódica de DRM iniciada.");
                }

            } catch (IOException e) {
                Log.e("PlayerActivity", "Erro na requisição de conexão inicial: " + e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("PlayerActivity", "Erro ao fechar reader: " + e.getMessage());
                    }
                }
            }
        }).start();
    }


    /**
     * Envia uma requisição GET para DRM usando o userId atualmente armazenado.
     */
    private void enviarDrmRequest() {
        // The userId check runs on the caller's thread before the worker starts. Each request
        // repeats the identifier lookup and only logs the body, so no playback state depends on
        // the result.
        if (userId == null || userId.isEmpty()) {
            Log.w("PlayerActivity", "userId é nulo ou vazio, não é possível enviar requisição DRM.");
            return;
        }

        new Thread(() -> {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                String domain = getString(R.string.domain);
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String cpfCnpj = prefs.getString(KEY_USER_CPF_CNPJ, null);
                if (cpfCnpj == null) {
                    Intent intent = getIntent();
                    cpfCnpj = intent.getStringExtra("cpf_cnpj");
                }

                if (cpfCnpj == null) {
                    Log.e("PlayerActivity", "CPF/CNPJ do usuário não encontrado para requisição DRM.");
                    return; // Exit if CPF/CNPJ is not available
                }

                String urlString = String.format("%s/webtv/novo/controle_acesso/drm.php?id_s=%s&senha=%s",
                        domain, userId, cpfCnpj);
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                String responseBody = result.toString();
                Log.d("PlayerActivity", "Resposta DRM: " + responseBody);

            } catch (IOException e) {
                Log.e("PlayerActivity", "Erro na requisição DRM: " + e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("PlayerActivity", "Erro ao fechar reader: " + e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Cancela a requisição periódica de DRM.
     */
    private void cancelarPeriodicDrmRequest() {
        // Removes every pending copy of the DRM runnable; a request thread already running still
        // finishes.
        handler.removeCallbacks(periodicDrmRequestRunnable);
        Log.d("PlayerActivity", "Requisição periódica de DRM cancelada.");
    }

    /**
     * Fetches user information from the server and updates the side menu.
     */
    private void fetchUserInfo() {
        // Fetches account details on a worker thread with 5-second timeouts and applies them on
        // the UI thread. Missing JSON keys show N/A, and a body that is not a JSON object is
        // logged while the placeholders stay. The text view fields are read when the UI block
        // runs, so after a rotation the newly bound views receive the values.
        new Thread(() -> {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                String domain = getString(R.string.domain);
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String cpfCnpj = prefs.getString(KEY_USER_CPF_CNPJ, null);
                if (cpfCnpj == null) {
                    Intent intent = getIntent();
                    cpfCnpj = intent.getStringExtra("cpf_cnpj");
                }

                if (cpfCnpj == null) {
                    Log.e("PlayerActivity", "CPF/CNPJ do usuário não encontrado para buscar informações.");
                    return;
                }

                String urlString = String.format("%s/ativacao/php/cliente/get_info.php?username=%s", domain, cpfCnpj);
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.connect();

                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                String responseBody = result.toString();
                Log.d("PlayerActivity", "Resposta get_info recebida (dados do cliente mascarados)");

                runOnUiThread(() -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);

                        String nomeCpf = jsonResponse.optString("nome_cpf", "N/A");
                        String pacote = jsonResponse.optString("pacote", "N/A");
                        String telas = jsonResponse.optString("telas", "N/A");

                        if (txtNomeUsuario != null) txtNomeUsuario.setText(nomeCpf);
                        if (txtPacoteUsuario != null) txtPacoteUsuario.setText(pacote);
                        if (txtTelasUsuario != null) txtTelasUsuario.setText(telas);

                        Log.d("PlayerActivity", String.format("Informações do usuário atualizadas:%n" +
                                "Nome/CPF: (mascarado)%n" +
                                "Pacote: %s%n" +
                                "Telas: %s",
                                pacote, telas));

                    } catch (JSONException e) {
                        Log.e("PlayerActivity", "Erro ao parsear JSON de informações do usuário: " + e.getMessage());
                    }
                });

            } catch (IOException e) {
                Log.e("PlayerActivity", "Erro na requisição de informações do usuário: " + e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("PlayerActivity", "Erro ao fechar reader: " + e.getMessage());
                    }
                }
            }
        }).start();
    }
}
