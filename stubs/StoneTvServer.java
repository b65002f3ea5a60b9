// Stand-in do servidor StoneTV, para rodar e testar o app nesta máquina; não é o servidor real.
// Responde só às chamadas que o app faz: o portal (login, controle de telas simultâneas, dados da conta,
// logos) na porta 80 e a lista M3U e os streams HLS na porta 8555, com os clientes e canais de stubs/dados.txt.
// Todo canal tem o mesmo logo provisório, stubs/logo.png (um retângulo laranja).
// Uso, a partir da raiz do projeto: java stubs/StoneTvServer.java   (a porta 80 pede root)

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StoneTvServer {
    static final int PORTA_PORTAL = 80;
    static final int PORTA_STREAMS = 8555;
    static final int DURACAO_SEGMENTO = 2; // segundos

    record Cliente(String documento, String nome, String pacote, int telas) {}

    record CanalServidor(String nome, List<String> pacotes, boolean noAr) {}

    private final Map<String, Cliente> clientes = new LinkedHashMap<>();
    private final List<CanalServidor> canais = new ArrayList<>();
    private final Map<String, String> conexoes = new ConcurrentHashMap<>(); // id -> CPF/CNPJ
    private final AtomicInteger proximaConexao = new AtomicInteger(1);
    private final List<String> requisicoes = new CopyOnWriteArrayList<>();
    private final List<HttpServer> servidores = new ArrayList<>();
    private final byte[] logo;

    public static void main(String[] args) throws IOException {
        new StoneTvServer(Path.of("stubs/dados.txt")).iniciar(PORTA_PORTAL, PORTA_STREAMS);
        System.out.println("StoneTvServer: portal na porta " + PORTA_PORTAL + ", streams na porta " + PORTA_STREAMS);
    }

    public StoneTvServer(Path dados) throws IOException {
        logo = Files.readAllBytes(dados.resolveSibling("logo.png"));
        for (String linha : Files.readAllLines(dados, StandardCharsets.UTF_8)) {
            String[] c = linha.split(";");
            if (c[0].equals("cliente")) {
                clientes.put(c[1], new Cliente(c[1], c[2], c[3], Integer.parseInt(c[4])));
            } else if (c[0].equals("canal")) {
                canais.add(new CanalServidor(c[1], List.of(c[2].split(",")), c[3].equals("sim")));
            }
        }
    }

    public void iniciar(int portaPortal, int portaStreams) throws IOException {
        HttpServer portal = HttpServer.create(new InetSocketAddress(portaPortal), 0);
        portal.createContext("/", this::portal);
        HttpServer streams = HttpServer.create(new InetSocketAddress(portaStreams), 0);
        streams.createContext("/", this::streams);
        for (HttpServer s : List.of(portal, streams)) {
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
            servidores.add(s);
        }
    }

    public void parar() {
        servidores.forEach(s -> s.stop(0));
        servidores.clear();
    }

    /** Caminhos (com a consulta) das requisições recebidas, na ordem. */
    public List<String> requisicoes() {
        return requisicoes;
    }

    public long conexoesAbertas(String documento) {
        return conexoes.values().stream().filter(documento::equals).count();
    }

    private void portal(HttpExchange ex) throws IOException {
        Map<String, String> q = consulta(ex);
        String caminho = ex.getRequestURI().getPath();
        Cliente cliente;
        switch (caminho) {
            case "/ativacao/php/mobile/login_cliente.php" -> {
                responder(ex, 200, autenticar(q.get("usuario"), q.get("senha")) != null ? "1" : "0");
            }
            case "/webtv/novo/controle_acesso/verifica_conexoes_online.php" -> {
                cliente = clientes.get(q.getOrDefault("senha", ""));
                responder(ex, 200, cliente != null && conexoesAbertas(cliente.documento()) < cliente.telas() ? "1" : "0");
            }
            case "/webtv/novo/controle_acesso/inserir_nova_conexao.php" -> {
                cliente = clientes.get(q.getOrDefault("senha", ""));
                if (cliente == null) {
                    responder(ex, 403, "");
                    return;
                }
                String id = String.valueOf(proximaConexao.getAndIncrement());
                conexoes.put(id, cliente.documento());
                responder(ex, 200, id);
            }
            case "/webtv/novo/controle_acesso/drm.php" -> {
                String dono = conexoes.get(q.getOrDefault("id_s", ""));
                responder(ex, 200, dono != null && dono.equals(q.get("senha")) ? "1" : "0");
            }
            case "/webtv/novo/controle_acesso/remover_conexao.php" ->
                    responder(ex, 200, conexoes.remove(q.getOrDefault("id_s", "")) != null ? "1" : "0");
            case "/ativacao/php/cliente/get_info.php" -> {
                cliente = clientes.get(q.getOrDefault("username", ""));
                if (cliente == null) {
                    responder(ex, 200, "0");
                    return;
                }
                responder(ex, 200, String.format("{\"nome_cpf\":\"%s - %s\",\"pacote\":\"%s\",\"telas\":\"%d\"}",
                        cliente.nome(), cliente.documento(), cliente.pacote(), cliente.telas()));
            }
            default -> {
                String arquivo = caminho.startsWith("/canais_logos/") ? caminho.substring(14) : "";
                if (canais.stream().anyMatch(c -> (nomeArquivo(c.nome()) + ".png").equals(arquivo))) {
                    responder(ex, 200, logo, "image/png");
                } else {
                    responder(ex, 404, "");
                }
            }
        }
    }

    private void streams(HttpExchange ex) throws IOException {
        Map<String, String> q = consulta(ex);
        String[] partes = ex.getRequestURI().getPath().split("/");
        if (partes.length == 2 && partes[1].equals("get.php")) {
            Cliente cliente = autenticar(q.get("username"), q.get("password"));
            if (cliente == null) {
                responder(ex, 401, "");
                return;
            }
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/live/" + cliente.documento() + "/" + cliente.documento();
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            for (int i = 0; i < canais.size(); i++) {
                CanalServidor canal = canais.get(i);
                if (canal.pacotes().contains(cliente.pacote())) {
                    m3u.append(String.format("#EXTINF:-1 tvg-name=\"%s\" group-title=\"%s\",%s\n%s/%d.m3u8\n",
                            canal.nome(), cliente.pacote(), canal.nome(), base, i + 1));
                }
            }
            responder(ex, 200, m3u.toString(), "audio/x-mpegurl");
            return;
        }
        // /live/U/P/N.m3u8 (playlist HLS) e /live/U/P/N/SEQ.aac (segmentos)
        Cliente cliente = partes.length >= 5 && partes[1].equals("live") ? autenticar(partes[2], partes[3]) : null;
        CanalServidor canal = cliente == null ? null : canalDoCliente(cliente, partes[4].split("\\.")[0]);
        if (canal == null || !canal.noAr()) {
            responder(ex, 404, "");
        } else if (partes.length == 5) {
            responder(ex, 200, playlistAoVivo(partes[4].split("\\.")[0]), "application/vnd.apple.mpegurl");
        } else {
            responder(ex, 200, segmentoSilencioso(), "audio/aac");
        }
    }

    private Cliente autenticar(String usuario, String senha) {
        Cliente cliente = usuario == null ? null : clientes.get(usuario);
        return cliente != null && usuario.equals(senha) ? cliente : null;
    }

    private CanalServidor canalDoCliente(Cliente cliente, String numero) {
        try {
            CanalServidor canal = canais.get(Integer.parseInt(numero) - 1);
            return canal.pacotes().contains(cliente.pacote()) ? canal : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Janela deslizante de três segmentos, como num canal ao vivo
    private static String playlistAoVivo(String numero) {
        long sequencia = System.currentTimeMillis() / 1000 / DURACAO_SEGMENTO;
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + DURACAO_SEGMENTO
                + "\n#EXT-X-MEDIA-SEQUENCE:" + sequencia + "\n");
        for (long s = sequencia; s < sequencia + 3; s++) {
            m3u8.append("#EXTINF:").append(DURACAO_SEGMENTO).append(".0,\n").append(numero).append('/').append(s).append(".aac\n");
        }
        return m3u8.toString();
    }

    // Quadros ADTS (AAC-LC, 44,1 kHz, mono) de silêncio que cobrem a duração de um segmento
    private static byte[] segmentoSilencioso() {
        byte[] silencio = {0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C};
        int tamanho = 7 + silencio.length;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        for (int i = 0; i < DURACAO_SEGMENTO * 44100 / 1024; i++) {
            saida.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (tamanho >> 11)),
                    (byte) (tamanho >> 3), (byte) (((tamanho & 7) << 5) | 0x1F), (byte) 0xFC});
            saida.writeBytes(silencio);
        }
        return saida.toByteArray();
    }

    // O nome do arquivo do logo como o app o monta a partir do nome do canal
    static String nomeArquivo(String nome) {
        String formatado = nome.toLowerCase().replace(" ", "-");
        return Normalizer.normalize(formatado, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "").replaceAll("[^a-z0-9\\-]", "");
    }

    private Map<String, String> consulta(HttpExchange ex) {
        requisicoes.add(ex.getRequestURI().toString());
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String par : query.split("&")) {
                String[] kv = par.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static void responder(HttpExchange ex, int status, String corpo) throws IOException {
        responder(ex, status, corpo.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    private static void responder(HttpExchange ex, int status, String corpo, String tipo) throws IOException {
        responder(ex, status, corpo.getBytes(StandardCharsets.UTF_8), tipo);
    }

    private static void responder(HttpExchange ex, int status, byte[] corpo, String tipo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(corpo);
        }
    }
}
