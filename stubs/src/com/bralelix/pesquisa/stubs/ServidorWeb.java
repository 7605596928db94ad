// Stands in for the survey company's web service (Service.URL): loginXML.php, pesquisasXML.php,
// dadosPesquisaXMLv1.php, fasesXML.php, faseXML.php, sincronizacao.php, images/<survey>/<file>,
// atualizarXML.php with apk/app-release.apk, gravarXMLV1.php, verificaCotas.php and the multipart
// uploads uploadAudio.php, uploadFotoCapturada.php and uploadBD.php. A JDK HttpServer on
// 127.0.0.1 that decrypts the request fields with the app's AESUtils and encrypts its answers the
// way Uteis.criarHttpURLConnection decrypts them: with the user's key once the request names the
// user, with the fixed key otherwise, and plain when the request has no fields (uploads are
// answered plain, as HttpFileUpload reads them). Users and surveys come from
// stubs/dados/servidor.xml; interviews, errors and files received are kept in memory.
package com.bralelix.pesquisa.stubs;

import com.bralelix.pesquisa.model.AESUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class ServidorWeb {

    public static final String ARQUIVO_DADOS = "stubs/dados/servidor.xml";

    /**
     * How each compact element of a survey's Definicao becomes the app's XML: [0] the app's tag,
     * [1] the field that takes the element's own text, then the fields in order as
     * "name=default" ("@id": the element's id). A field with neither attribute nor default is
     * computed: tamanho (size of the media file), qtdeColetada (interviews received).
     */
    static final Map<String, String[]> FORMATOS = Map.ofEntries(
            Map.entry("Pergunta", new String[]{"Perguntas", "pergunta", "id", "ordem", "pergunta", "tipo=me",
                    "multipla=0", "respostasPossiveis=0", "visivel=0", "preencherTodas=0", "totalPontos=0", "rodizio=0",
                    "perguntaDinamica=0", "tipoDinamica=0", "respostasPossiveisMin=0", "rodizioMidias=0"}),
            Map.entry("Resposta", new String[]{"Respostas", "resposta", "id", "resposta", "aberta=n", "ordem=@id",
                    "tipoAberta=", "minimo=0", "maximo=0", "recomendacao=0", "texto=", "visivel=0", "resp2=",
                    "obrigatorio=0", "encerrar=0", "rodizio=0", "exclusiva=0"}),
            Map.entry("MenuSuspenso", new String[]{"MenuSuspenso", "texto", "id", "texto", "visivel=0"}),
            Map.entry("Coluna", new String[]{"Coluna", "valor", "id", "ordem=@id", "valor", "visivel=0",
                    "tipoAbertaColuna=", "exclusiva=0"}),
            Map.entry("Desvio", new String[]{"Desvio", "", "id", "seq=1", "respondida=0", "qtde=0"}),
            Map.entry("RespostaDesvio", new String[]{"RespostaDesvio", "", "id", "encerrar=0", "tipoRespondida=0",
                    "respMenuSuspenso=0"}),
            Map.entry("Operador", new String[]{"Operador", "", "id", "op", "perguntaRestricao", "respostaRestricao=0",
                    "respMenuSuspenso=0"}),
            Map.entry("Imagem", new String[]{"Imagem", "", "id", "arquivo", "tamanho", "visivel=0"}),
            Map.entry("Video", new String[]{"Video", "", "id", "arquivo", "tamanho", "tipo=video/mp4", "visivel=0"}),
            Map.entry("Regiao", new String[]{"Regiao", "", "id", "nome", "visivel=0", "coletaObrigatoria=0"}),
            Map.entry("SetorCensitario", new String[]{"SetorCensitario", "", "id", "estado", "codigoSetor",
                    "municipio", "distrito=", "bairro=", "ano"}),
            Map.entry("Cota", new String[]{"Cota", "", "pId", "respostaId", "cota", "p2Id=0", "respostaId2=0",
                    "setor", "visivel=0", "qtdeColetada"}),
            Map.entry("StatusAgendamento", new String[]{"StatusAgendamento", "", "seq", "nome", "visivel=0"}));

    /** Statuses that keep an interview out of the quotas, as in the app's own count. */
    private static final Set<String> DESCARTADAS = Set.of("reprovada", "abordagem", "excluida");
    private static final Set<String> UPLOADS = Set.of("uploadAudio.php", "uploadFotoCapturada.php", "uploadBD.php");
    private static final Pattern IMAGEM = Pattern.compile(".*/images/(\\d+)/([^/]+)$");

    public static class UsuarioCadastrado {
        public long id;
        public String login, senha, uuid, keyAes, ivAes;
        public int creditos;
        public boolean ativo;
    }

    public static class PesquisaCadastrada {
        public long id;
        public String uuid, titulo, dataAlteracao, fase, versaoMinimaApp;
        public int versao, coletaPadrao, estouroCotas;
        /** Participating user id -> the regions (sector ids) allowed to them. */
        public final Map<Long, List<Integer>> participantes = new LinkedHashMap<>();
        Element definicao;
    }

    public static class RespostaRecebida {
        public final int pergunta, resposta, coluna, perguntaDinamica, respostaDinamica;
        public final String aberta;

        RespostaRecebida(Element pergunta, Element resposta) {
            this.pergunta = (int) numero(valor(pergunta, "id"), 0);
            this.resposta = (int) numero(valor(resposta, "id"), 0);
            this.coluna = (int) numero(valor(resposta, "coluna"), 0);
            this.aberta = valor(resposta, "aberta");
            this.perguntaDinamica = (int) numero(valor(pergunta, "perguntaDinamica"), 0);
            this.respostaDinamica = (int) numero(valor(pergunta, "respostaDinamica"), 0);
        }
    }

    /** One interview stored from gravarXMLV1.php; status and the rejection change through the tests. */
    public static class EntrevistaRecebida {
        public final long id, pesquisaId, usuarioId, dataInicio;
        public final int setorId, agendamentos;
        public final String uuid;
        public final List<RespostaRecebida> respostas = new ArrayList<>();
        public final List<String> audios = new ArrayList<>(), fotos = new ArrayList<>();
        public String status = "pendente";
        public String motivo;
        public int statusReprovacao;

        EntrevistaRecebida(long id, long pesquisaId, long usuarioId, Element e) {
            this.id = id;
            this.pesquisaId = pesquisaId;
            this.usuarioId = numero(valor(e, "usuarioId"), usuarioId);
            this.setorId = (int) numero(valor(e, "setorId"), 0);
            this.dataInicio = numero(valor(e, "dataInicio"), 0);
            this.uuid = valor(e, "uuid_app");
            for (Element p : filhos(e, "Pergunta")) {
                for (Element r : filhos(p, "Resposta")) {
                    respostas.add(new RespostaRecebida(p, r));
                }
            }
            for (Element a : filhos(e, "Audio")) audios.add(valor(a, "nome"));
            for (Element f : filhos(e, "FotoCapturada")) fotos.add(valor(f, "nome"));
            this.agendamentos = filhos(e, "Agendamento").size();
        }

        public boolean respondeu(int pergunta, int resposta) {
            return respostas.stream().anyMatch(r -> r.pergunta == pergunta && r.resposta == resposta);
        }
    }

    public static class ArquivoRecebido {
        public final String endpoint, nome;
        public final byte[] conteudo;
        public final Map<String, String> campos;

        ArquivoRecebido(String endpoint, String nome, byte[] conteudo, Map<String, String> campos) {
            this.endpoint = endpoint;
            this.nome = nome;
            this.conteudo = conteudo;
            this.campos = campos;
        }
    }

    private final HttpServer http;
    private final Path pastaDados;
    private final AESUtils aes = new AESUtils();
    private final Map<Long, UsuarioCadastrado> usuarios = new TreeMap<>();
    private final Map<Long, PesquisaCadastrada> pesquisas = new TreeMap<>();
    private final List<EntrevistaRecebida> entrevistas = new ArrayList<>();
    private final List<String> xmlsEntrevistas = new ArrayList<>();
    private final List<String> xmlsErros = new ArrayList<>();
    private final List<Map<String, String>> erros = new ArrayList<>();
    private final List<ArquivoRecebido> arquivos = new ArrayList<>();
    private final List<Map.Entry<String, Map<String, String>>> chamadas = new ArrayList<>();
    private long dtAtualizacao;
    private byte[] apk;
    private long proximaEntrevista = 1;

    /** Starts on a free port with stubs/dados/servidor.xml, relative to the working directory. */
    public static ServidorWeb iniciar() {
        return iniciar(Paths.get(ARQUIVO_DADOS));
    }

    public static ServidorWeb iniciar(Path arquivoDados) {
        try {
            ServidorWeb servidor = new ServidorWeb(arquivoDados);
            servidor.http.start();
            return servidor;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in web service did not start: " + e, e);
        }
    }

    private ServidorWeb(Path arquivoDados) throws Exception {
        pastaDados = arquivoDados.toAbsolutePath().getParent();
        carregar(ler(Files.readAllBytes(arquivoDados)).getDocumentElement());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::atender);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void parar() {
        http.stop(0);
    }

    // ---- what the tests read and change ----

    public synchronized List<EntrevistaRecebida> entrevistasRecebidas() {
        return new ArrayList<>(entrevistas);
    }

    /** The decrypted "arquivo" (interviews XML) of every accepted gravarXMLV1.php call. */
    public synchronized List<String> xmlsEntrevistasRecebidos() {
        return new ArrayList<>(xmlsEntrevistas);
    }

    /** The decrypted "arquivoErros" (errors XML) of every accepted gravarXMLV1.php call. */
    public synchronized List<String> xmlsErrosRecebidos() {
        return new ArrayList<>(xmlsErros);
    }

    /** Each Erro received, as its fields (pesquisaId, tipo, descricao, usuarioId, data, ...). */
    public synchronized List<Map<String, String>> errosRecebidos() {
        return new ArrayList<>(erros);
    }

    public synchronized List<ArquivoRecebido> arquivosRecebidos() {
        return new ArrayList<>(arquivos);
    }

    public synchronized List<String> nomesArquivosRecebidos(String endpoint) {
        return arquivos.stream().filter(a -> a.endpoint.equals(endpoint)).map(a -> a.nome).toList();
    }

    /** The decrypted fields of every call to the endpoint ("sincronizacao.php", ...), in order. */
    public synchronized List<Map<String, String>> chamadas(String endpoint) {
        return chamadas.stream().filter(c -> c.getKey().equals(endpoint)).map(Map.Entry::getValue).toList();
    }

    public synchronized UsuarioCadastrado usuario(String login) {
        return usuarios.values().stream().filter(u -> u.login.equalsIgnoreCase(login)).findFirst().orElseThrow();
    }

    public synchronized PesquisaCadastrada pesquisa(long id) {
        return pesquisas.get(id);
    }

    public synchronized void definirCreditos(String login, int creditos) {
        usuario(login).creditos = creditos;
    }

    /** A new version of the survey: pesquisasXML.php then shows it changed now (one second ahead,
     *  so it is later than a download made in this same second). */
    public synchronized void definirVersaoPesquisa(long pesquisaId, int versao) {
        PesquisaCadastrada q = pesquisas.get(pesquisaId);
        q.versao = versao;
        q.dataAlteracao = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 1000));
    }

    public synchronized void definirVersaoMinimaApp(long pesquisaId, String versao) {
        pesquisas.get(pesquisaId).versaoMinimaApp = versao;
    }

    public synchronized void definirFase(long pesquisaId, String fase) {
        pesquisas.get(pesquisaId).fase = fase;
    }

    public synchronized void definirStatus(String uuid, String status) {
        entrevista(uuid).status = status;
    }

    /** Rejects (status 0, the interview becomes "reprovada") or approves with restrictions
     *  (other status, "aprovada") a received interview, with the reason sent back to the app. */
    public synchronized void reprovar(String uuid, String motivo, int status) {
        EntrevistaRecebida e = entrevista(uuid);
        e.motivo = motivo;
        e.statusReprovacao = status;
        e.status = status == 0 ? "reprovada" : "aprovada";
    }

    /** Publishes an app update: atualizarXML.php answers dt, apk/app-release.apk serves the bytes. */
    public synchronized void definirAtualizacao(long dtSegundos, byte[] apk) {
        this.dtAtualizacao = dtSegundos;
        this.apk = apk;
    }

    // ---- HTTP ----

    private void atender(HttpExchange ex) throws IOException {
        try {
            String caminho = ex.getRequestURI().getPath();
            byte[] corpo = ex.getRequestBody().readAllBytes();
            Matcher imagem = IMAGEM.matcher(caminho);
            if (imagem.matches()) {
                File arquivo = arquivoMidia(Long.parseLong(imagem.group(1)), imagem.group(2));
                responder(ex, arquivo.isFile() ? Files.readAllBytes(arquivo.toPath()) : null, "application/octet-stream");
                return;
            }
            if (caminho.endsWith("/apk/app-release.apk")) {
                byte[] conteudo;
                synchronized (this) {
                    conteudo = apk;
                }
                responder(ex, conteudo, "application/vnd.android.package-archive");
                return;
            }
            String endpoint = caminho.substring(caminho.lastIndexOf('/') + 1);
            String tipo = ex.getRequestHeaders().getFirst("Content-Type");
            String resposta;
            synchronized (this) {
                if (tipo != null && tipo.startsWith("multipart/form-data")) {
                    resposta = UPLOADS.contains(endpoint) ? receberArquivo(endpoint, tipo, corpo) : null;
                } else {
                    Map<String, String> campos = lerCampos(ex.getRequestURI().getRawQuery(), corpo);
                    chamadas.add(Map.entry(endpoint, campos));
                    resposta = responderEndpoint(endpoint, campos);
                    if (resposta != null) resposta = cifrar(resposta, campos);
                }
            }
            responder(ex, resposta == null ? null : resposta.getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private String responderEndpoint(String endpoint, Map<String, String> p) throws Exception {
        switch (endpoint) {
            case "loginXML.php": return login(p);
            case "pesquisasXML.php": return pesquisasXML(p);
            case "dadosPesquisaXMLv1.php": return dadosPesquisa(p);
            case "fasesXML.php": return fases(p);
            case "faseXML.php": return fase(p);
            case "sincronizacao.php": return sincronizacao(p);
            case "atualizarXML.php": return atualizar();
            case "gravarXMLV1.php": return gravar(p);
            case "verificaCotas.php": return verificaCotas(p);
            default: return null;
        }
    }

    private void responder(HttpExchange ex, byte[] corpo, String tipo) throws IOException {
        if (corpo == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(200, corpo.length == 0 ? -1 : corpo.length);
        if (corpo.length > 0) {
            try (OutputStream saida = ex.getResponseBody()) {
                saida.write(corpo);
            }
        }
    }

    /** Form fields from the query and the body, each decrypted with the fixed key. */
    private Map<String, String> lerCampos(String query, byte[] corpo) {
        Map<String, String> campos = new TreeMap<>();
        for (String origem : new String[]{query, new String(corpo, StandardCharsets.UTF_8)}) {
            if (origem == null || origem.isEmpty()) continue;
            for (String par : origem.split("&")) {
                int igual = par.indexOf('=');
                if (igual <= 0) continue;
                campos.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        abrir(URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8)));
            }
        }
        return campos;
    }

    private String abrir(String valor) {
        try {
            return aes.decrypt(valor, AESUtils.KEY_AES, AESUtils.IV_AES);
        } catch (Exception e) {
            return valor;
        }
    }

    private String cifrar(String xml, Map<String, String> campos) throws Exception {
        if (campos.isEmpty()) return xml;
        UsuarioCadastrado u = usuarioPorUuid(campos.get("usuarioUuid"));
        if (u != null) return aes.encrypt(xml, u.keyAes, u.ivAes);
        return aes.encrypt(xml, AESUtils.KEY_AES, AESUtils.IV_AES);
    }

    // ---- endpoints ----

    private String login(Map<String, String> p) throws Exception {
        String login = p.getOrDefault("login", ""), senha = p.getOrDefault("senha", "");
        UsuarioCadastrado u = usuarios.values().stream()
                .filter(x -> x.ativo && x.login.equalsIgnoreCase(login) && x.senha.equals(senha))
                .findFirst().orElse(null);
        Document d = novoDocumento();
        Element e = adicionar(raiz(d, "Usuarios"), "Usuario", null);
        adicionar(e, "id", u == null ? "0" : String.valueOf(u.id));
        adicionar(e, "nome", u == null ? "" : u.login);
        adicionar(e, "uuid", u == null ? "" : u.uuid);
        adicionar(e, "keyAes", u == null ? "" : u.keyAes);
        adicionar(e, "ivAes", u == null ? "" : u.ivAes);
        return texto(d);
    }

    private String pesquisasXML(Map<String, String> p) throws Exception {
        UsuarioCadastrado u = usuarioPorUuid(p.get("usuarioUuid"));
        Document d = novoDocumento();
        Element raiz = raiz(d, "Pesquisas");
        for (PesquisaCadastrada q : pesquisas.values()) {
            if (u == null || !u.ativo || !q.participantes.containsKey(u.id)) continue;
            Element e = adicionar(raiz, "Pesquisa", null);
            adicionar(e, "id", String.valueOf(q.id));
            adicionar(e, "titulo", q.titulo);
            adicionar(e, "dataAlteracao", q.dataAlteracao == null ? "null" : q.dataAlteracao);
            adicionar(e, "versao", String.valueOf(q.versao));
            adicionar(e, "coletaPadrao", String.valueOf(q.coletaPadrao));
            adicionar(e, "estouroCotas", String.valueOf(q.estouroCotas));
            adicionar(e, "uuid", q.uuid);
        }
        return texto(d);
    }

    private String dadosPesquisa(Map<String, String> p) throws Exception {
        UsuarioCadastrado u = usuarioPorUuid(p.get("usuarioUuid"));
        PesquisaCadastrada q = pesquisaPorUuid(p.get("pesquisaUuid"));
        Document d = novoDocumento();
        Element raiz = raiz(d, "Pesquisas");
        if (u == null || q == null || !q.participantes.containsKey(u.id)) return texto(d);
        Element pe = adicionar(raiz, "Pesquisa", null);
        boolean desatualizado = versaoMenor(p.get("versaoApp"), q.versaoMinimaApp);
        adicionar(adicionar(pe, "Versao", null), "podeSincronizar", desatualizado ? "1" : "0");
        if (desatualizado) return texto(d);
        // Regiao (with its census sectors) comes before the Poligono outlines: the app reads every
        // SetorCensitario under Pesquisa as coordinates, so the outlines must be the last ones.
        for (Element dado : filhos(q.definicao, null)) {
            switch (dado.getTagName()) {
                case "Bloco": pe.appendChild(bloco(d, q, dado)); break;
                case "Poligono": pe.appendChild(poligono(d, dado)); break;
                default: pe.appendChild(converter(d, dado, q));
            }
        }
        for (Map.Entry<Long, List<Integer>> participante : q.participantes.entrySet()) {
            UsuarioCadastrado pu = usuarios.get(participante.getKey());
            Element ue = adicionar(pe, "Usuario", null);
            adicionar(ue, "id", String.valueOf(pu.id));
            adicionar(ue, "chave", pu.login);
            adicionar(ue, "senha", pu.senha);
            adicionar(ue, "uuid", pu.uuid);
            adicionar(ue, "keyAes", pu.keyAes);
            adicionar(ue, "ivAes", pu.ivAes);
            for (int regiao : participante.getValue()) {
                Element re = adicionar(ue, "UsuarioRegiao", null);
                adicionar(re, "id", String.valueOf(regiao));
                Element regiaoDado = porId(q.definicao, "Regiao", "id", String.valueOf(regiao));
                adicionar(re, "nome", regiaoDado == null ? "" : regiaoDado.getAttribute("nome"));
            }
        }
        return texto(d);
    }

    private String fases(Map<String, String> p) throws Exception {
        UsuarioCadastrado u = usuarioPorUuid(p.get("usuarioUuid"));
        Document d = novoDocumento();
        Element raiz = raiz(d, "Pesquisas");
        String pedido = p.get("xml");
        if (u != null && pedido != null) {
            for (Element pe : filhos(ler(pedido.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), "Pesquisa")) {
                PesquisaCadastrada q = pesquisaPorUuid(valor(pe, "uuid"));
                if (q == null || !q.participantes.containsKey(u.id)) continue;
                Element e = adicionar(raiz, "Pesquisa", null);
                adicionar(e, "uuid", q.uuid);
                adicionar(e, "fase", q.fase);
            }
        }
        return texto(d);
    }

    private String fase(Map<String, String> p) throws Exception {
        UsuarioCadastrado u = usuarioPorUuid(p.get("usuarioUuid"));
        PesquisaCadastrada q = pesquisaPorUuid(p.get("pesquisaUuid"));
        Document d = novoDocumento();
        Element raiz = raiz(d, "Fases");
        if (u != null && q != null && q.participantes.containsKey(u.id)) {
            adicionar(adicionar(raiz, "Fase", null), "valor", q.fase);
        }
        return texto(d);
    }

    private String sincronizacao(Map<String, String> p) throws Exception {
        UsuarioCadastrado u = usuarioPorUuid(p.get("usuarioUuid"));
        PesquisaCadastrada q = pesquisaPorUuid(p.get("pesquisaUuid"));
        return retornoErro(u != null && q != null && q.participantes.containsKey(u.id) ? 0 : 1);
    }

    private String atualizar() throws Exception {
        Document d = novoDocumento();
        adicionar(adicionar(raiz(d, "Versoes"), "Data", null), "dt", String.valueOf(dtAtualizacao));
        return texto(d);
    }

    /**
     * Stores the interviews of "arquivo" (new uuids only) and the errors of "arquivoErros". Erro:
     * 0 ok, 1 unknown or inactive user or survey, 2 interviews XML missing, truncated
     * (sizeArquivo) or unreadable, 201 more new interviews than the user's credits.
     */
    private String gravar(Map<String, String> p) throws Exception {
        UsuarioCadastrado u = usuarioPorUuid(p.get("usuarioUuid"));
        PesquisaCadastrada q = pesquisaPorUuid(p.get("pesquisaUuid"));
        String arquivo = p.get("arquivo");
        int erro = 0, qtde = 0;
        if (u == null || !u.ativo || q == null || !q.participantes.containsKey(u.id)) {
            erro = 1;
        } else if (arquivo == null || (p.containsKey("sizeArquivo")
                && !p.get("sizeArquivo").equals(String.valueOf(arquivo.getBytes(StandardCharsets.UTF_8).length)))) {
            erro = 2;
        } else {
            List<Element> recebidas;
            try {
                recebidas = filhos(ler(arquivo.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), "Entrevista");
            } catch (Exception e) {
                recebidas = null;
                erro = 2;
            }
            if (recebidas != null) {
                List<Element> novas = recebidas.stream()
                        .filter(e -> valor(e, "uuid_app").isEmpty() || entrevistaOuNull(valor(e, "uuid_app")) == null)
                        .toList();
                if (novas.size() > u.creditos) {
                    erro = 201;
                } else {
                    for (Element e : novas) entrevistas.add(new EntrevistaRecebida(proximaEntrevista++, q.id, u.id, e));
                    u.creditos -= novas.size();
                    qtde = recebidas.size();
                    xmlsEntrevistas.add(arquivo);
                    guardarErros(p.get("arquivoErros"));
                }
            }
        }
        Document d = novoDocumento();
        Element raiz = raiz(d, "Retorno");
        adicionar(adicionar(raiz, "Erro", null), "id", String.valueOf(erro));
        if (erro == 0) {
            adicionar(adicionar(raiz, "QtdeReal", null), "qtde", String.valueOf(qtde));
            for (EntrevistaRecebida e : entrevistas) {
                if (e.pesquisaId != q.id || e.usuarioId != u.id || e.motivo == null) continue;
                Element r = adicionar(raiz, "Reprovada", null);
                adicionar(r, "id", String.valueOf(e.id));
                adicionar(r, "motivo", e.motivo);
                adicionar(r, "data", new SimpleDateFormat("yyyy-MM-dd").format(new Date(e.dataInicio)));
                adicionar(r, "status", String.valueOf(e.statusReprovacao));
            }
            Element pe = adicionar(raiz, "Pesquisas", null);
            cotas(pe, q, null);
            coletas(pe, q, u);
        }
        return texto(d);
    }

    private void guardarErros(String xml) {
        if (xml == null || xml.isBlank() || xml.equals("null")) return;
        try {
            List<Element> lidos = filhos(ler(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), "Erro");
            xmlsErros.add(xml);
            for (Element e : lidos) {
                Map<String, String> campos = new LinkedHashMap<>();
                for (Element c : filhos(e, null)) campos.put(c.getTagName(), c.getTextContent());
                erros.add(campos);
            }
        } catch (Exception e) {
            // an unreadable error log does not stop the interviews
            e.printStackTrace();
        }
    }

    /** Quotas (of one region when regiaoId is given) and the statuses of the user's interviews. */
    private String verificaCotas(Map<String, String> p) throws Exception {
        UsuarioCadastrado u = usuarioPorUuid(p.get("usuarioUuid"));
        PesquisaCadastrada q = pesquisaPorUuid(p.get("pesquisaUuid"));
        Document d = novoDocumento();
        Element raiz = raiz(d, "Dados");
        if (u != null && q != null && q.participantes.containsKey(u.id)) {
            cotas(raiz, q, p.get("regiaoId"));
            coletas(raiz, q, u);
        }
        return texto(d);
    }

    private String receberArquivo(String endpoint, String tipo, byte[] corpo) throws Exception {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(tipo);
        int erro = 1;
        if (m.find()) {
            byte[] delimitador = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, String> campos = new TreeMap<>();
            List<Object[]> partes = new ArrayList<>();
            int pos = indice(corpo, delimitador, 0);
            while (pos >= 0) {
                int inicio = pos + delimitador.length;
                if (inicio + 1 >= corpo.length || (corpo[inicio] == '-' && corpo[inicio + 1] == '-')) break;
                inicio += 2;
                int proximo = indice(corpo, delimitador, inicio);
                int cabecalho = indice(corpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inicio);
                if (proximo < 0 || cabecalho < 0 || cabecalho > proximo) break;
                String cabecalhos = new String(corpo, inicio, cabecalho - inicio, StandardCharsets.UTF_8);
                byte[] conteudo = Arrays.copyOfRange(corpo, cabecalho + 4, Math.max(cabecalho + 4, proximo - 2));
                Matcher nome = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(cabecalhos);
                Matcher arquivo = Pattern.compile("filename=\"([^\"]*)\"").matcher(cabecalhos);
                if (arquivo.find()) partes.add(new Object[]{arquivo.group(1), conteudo});
                else if (nome.find()) campos.put(nome.group(1), abrir(new String(conteudo, StandardCharsets.UTF_8)));
                pos = proximo;
            }
            chamadas.add(Map.entry(endpoint, campos));
            for (Object[] parte : partes) {
                String nomeArquivo = new File((String) parte[0]).getName();
                if (nomeArquivo.isEmpty()) continue;
                arquivos.add(new ArquivoRecebido(endpoint, nomeArquivo, (byte[]) parte[1], campos));
                erro = 0;
            }
        }
        return retornoErro(erro);
    }

    // ---- survey definition in the app's shape ----

    private Element converter(Document d, Element dado, PesquisaCadastrada q) {
        String[] formato = FORMATOS.get(dado.getTagName());
        if (formato == null) throw new IllegalArgumentException("unknown element in Definicao: " + dado.getTagName());
        Element saida = d.createElement(formato[0]);
        for (int i = 2; i < formato.length; i++) {
            String[] campo = formato[i].split("=", 2);
            String valor;
            if (campo[0].equals(formato[1])) valor = textoProprio(dado);
            else if (dado.hasAttribute(campo[0])) valor = dado.getAttribute(campo[0]);
            else if (campo.length > 1) valor = campo[1].equals("@id") ? dado.getAttribute("id") : campo[1];
            else if (campo[0].equals("tamanho")) valor = String.valueOf(arquivoMidia(q.id, dado.getAttribute("arquivo")).length());
            else if (campo[0].equals("qtdeColetada")) valor = String.valueOf(contarCota(q, dado));
            else valor = "";
            adicionar(saida, campo[0], valor);
        }
        for (Element filho : filhos(dado, null)) saida.appendChild(converter(d, filho, q));
        return saida;
    }

    private Element bloco(Document d, PesquisaCadastrada q, Element dado) {
        Element bloco = d.createElement("PerguntaRodizioBloco");
        adicionar(bloco, "blocoId", dado.getAttribute("id"));
        for (String id : dado.getAttribute("perguntas").trim().split("\\s+")) {
            Element pergunta = porId(q.definicao, "Pergunta", "id", id);
            Element pr = adicionar(bloco, "PerguntaRodizio", null);
            adicionar(pr, "perguntaId", id);
            adicionar(pr, "perguntaOrdem", pergunta.getAttribute("ordem"));
            adicionar(pr, "perguntaVisivel", pergunta.hasAttribute("visivel") ? pergunta.getAttribute("visivel") : "0");
        }
        return bloco;
    }

    private Element poligono(Document d, Element dado) {
        Element setor = d.createElement("SetorCensitario");
        adicionar(setor, "id", dado.getAttribute("id"));
        Element coordenadas = adicionar(setor, "Coordenadas", null);
        for (String ponto : textoProprio(dado).split("\\s+")) {
            adicionar(adicionar(coordenadas, "coordenada", null), "latlong", ponto);
        }
        return setor;
    }

    private int contarCota(PesquisaCadastrada q, Element cota) {
        int pId = inteiro(cota, "pId"), respostaId = inteiro(cota, "respostaId"), p2Id = inteiro(cota, "p2Id"),
                respostaId2 = inteiro(cota, "respostaId2"), setor = inteiro(cota, "setor");
        return (int) entrevistas.stream()
                .filter(e -> e.pesquisaId == q.id && e.setorId == setor && !DESCARTADAS.contains(e.status)
                        && e.respondeu(pId, respostaId) && (p2Id <= 0 || e.respondeu(p2Id, respostaId2)))
                .count();
    }

    private void cotas(Element pai, PesquisaCadastrada q, String regiao) {
        Document d = pai.getOwnerDocument();
        for (Element cota : filhos(q.definicao, "Cota")) {
            if (regiao != null && !regiao.equals(cota.getAttribute("setor"))) continue;
            pai.appendChild(d.renameNode(converter(d, cota, q), null, "cotas"));
        }
    }

    private void coletas(Element pai, PesquisaCadastrada q, UsuarioCadastrado u) {
        for (EntrevistaRecebida e : entrevistas) {
            if (e.pesquisaId != q.id || e.usuarioId != u.id || e.uuid.isEmpty()) continue;
            Element c = adicionar(pai, "coleta", null);
            adicionar(c, "uuid", e.uuid);
            adicionar(c, "status", e.status);
        }
    }

    // ---- data ----

    private void carregar(Element raiz) throws IOException {
        for (Element e : filhos(raiz, "Atualizacao")) {
            dtAtualizacao = numero(e.getAttribute("dt"), 0);
            if (!e.getAttribute("apk").isEmpty()) apk = Files.readAllBytes(pastaDados.resolve(e.getAttribute("apk")));
        }
        for (Element e : filhos(raiz, "Usuario")) {
            UsuarioCadastrado u = new UsuarioCadastrado();
            u.id = Long.parseLong(e.getAttribute("id"));
            u.login = e.getAttribute("login");
            u.senha = e.getAttribute("senha");
            u.uuid = e.getAttribute("uuid");
            u.keyAes = e.getAttribute("keyAes");
            u.ivAes = e.getAttribute("ivAes");
            u.ativo = !e.getAttribute("ativo").equals("0");
            usuarios.put(u.id, u);
        }
        for (Element e : filhos(raiz, "Pesquisa")) {
            PesquisaCadastrada q = new PesquisaCadastrada();
            q.id = Long.parseLong(e.getAttribute("id"));
            q.uuid = e.getAttribute("uuid");
            q.titulo = e.getAttribute("titulo");
            q.versao = (int) numero(e.getAttribute("versao"), 1);
            q.dataAlteracao = e.hasAttribute("dataAlteracao") ? e.getAttribute("dataAlteracao") : null;
            q.coletaPadrao = (int) numero(e.getAttribute("coletaPadrao"), 0);
            q.estouroCotas = (int) numero(e.getAttribute("estouroCotas"), 1);
            q.fase = e.getAttribute("fase");
            q.versaoMinimaApp = e.getAttribute("versaoMinimaApp");
            for (Element pa : filhos(e, "Participante")) {
                List<Integer> regioes = new ArrayList<>();
                for (String r : pa.getAttribute("regioes").trim().split("\\s+")) {
                    if (!r.isEmpty()) regioes.add(Integer.parseInt(r));
                }
                q.participantes.put(Long.parseLong(pa.getAttribute("usuario")), regioes);
            }
            List<Element> definicao = filhos(e, "Definicao");
            q.definicao = definicao.isEmpty() ? e.getOwnerDocument().createElement("Definicao") : definicao.get(0);
            pesquisas.put(q.id, q);
        }
    }

    private UsuarioCadastrado usuarioPorUuid(String uuid) {
        return usuarios.values().stream().filter(u -> u.uuid.equals(uuid)).findFirst().orElse(null);
    }

    private PesquisaCadastrada pesquisaPorUuid(String uuid) {
        return pesquisas.values().stream().filter(q -> q.uuid.equals(uuid)).findFirst().orElse(null);
    }

    private EntrevistaRecebida entrevistaOuNull(String uuid) {
        return entrevistas.stream().filter(e -> e.uuid.equals(uuid)).findFirst().orElse(null);
    }

    private EntrevistaRecebida entrevista(String uuid) {
        EntrevistaRecebida e = entrevistaOuNull(uuid);
        if (e == null) throw new IllegalArgumentException("no interview received with uuid " + uuid);
        return e;
    }

    private File arquivoMidia(long pesquisaId, String nome) {
        if (nome.isEmpty() || nome.startsWith(".") || nome.contains("/") || nome.contains("\\")) return new File("");
        return pastaDados.resolve("images").resolve(String.valueOf(pesquisaId)).resolve(nome).toFile();
    }

    static boolean versaoMenor(String versao, String minima) {
        if (minima == null || minima.isBlank()) return false;
        if (versao == null) return true;
        String[] a = versao.split("\\."), m = minima.split("\\.");
        for (int i = 0; i < Math.max(a.length, m.length); i++) {
            long x = i < a.length ? numero(a[i].replaceAll("\\D.*", ""), 0) : 0;
            long y = i < m.length ? numero(m[i].replaceAll("\\D.*", ""), 0) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    // ---- XML helpers ----

    private static Document ler(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static Document novoDocumento() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static Element raiz(Document d, String tag) {
        return (Element) d.appendChild(d.createElement(tag));
    }

    private static Element adicionar(Element pai, String tag, String texto) {
        Element e = pai.getOwnerDocument().createElement(tag);
        if (texto != null) e.setTextContent(texto);
        pai.appendChild(e);
        return e;
    }

    private static String texto(Document d) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter saida = new StringWriter();
        t.transform(new DOMSource(d), new StreamResult(saida));
        return saida.toString();
    }

    private String retornoErro(int erro) throws Exception {
        Document d = novoDocumento();
        adicionar(adicionar(raiz(d, "Retorno"), "Erro", null), "id", String.valueOf(erro));
        return texto(d);
    }

    /** Direct child elements, all of them or those with the tag. */
    static List<Element> filhos(Element pai, String tag) {
        List<Element> lista = new ArrayList<>();
        for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (tag == null || tag.equals(n.getNodeName()))) {
                lista.add((Element) n);
            }
        }
        return lista;
    }

    /** Text of the first direct child with the tag, "" when there is none. */
    static String valor(Element pai, String tag) {
        List<Element> lista = filhos(pai, tag);
        return lista.isEmpty() ? "" : lista.get(0).getTextContent().trim();
    }

    /** The element's own text (not its children's), trimmed. */
    private static String textoProprio(Element e) {
        StringBuilder texto = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                texto.append(n.getNodeValue());
            }
        }
        return texto.toString().trim();
    }

    private static Element porId(Element pai, String tag, String atributo, String valor) {
        return filhos(pai, tag).stream().filter(e -> e.getAttribute(atributo).equals(valor)).findFirst().orElse(null);
    }

    private static int inteiro(Element e, String atributo) {
        return (int) numero(e.getAttribute(atributo), 0);
    }

    static long numero(String texto, long padrao) {
        try {
            return Long.parseLong(texto.trim());
        } catch (Exception e) {
            return padrao;
        }
    }

    private static int indice(byte[] dados, byte[] procurado, int inicio) {
        for (int i = Math.max(inicio, 0); i <= dados.length - procurado.length; i++) {
            int j = 0;
            while (j < procurado.length && dados[i + j] == procurado[j]) j++;
            if (j == procurado.length) return i;
        }
        return -1;
    }
}
