/*
 * Talks to a web service for surveys. Each call puts its form fields in a map, sends them through
 * Uteis.criarHttpURLConnection to an endpoint name appended to URL, and, where a reply is used,
 * parses the XML with XMLDOMParser into Pesquisa, Pergunta, Usuario and related objects.
 * carregarPesquisasXML attaches the list of available surveys to a user, and
 * carregarDadosPesquisaV1XML then fills one survey with its questions, users, regions, quotas,
 * rotation blocks and scheduling statuses. verificaFasesWsPesquisasOffLine updates survey phases,
 * and gravarSincronizacao reports device data. Every method catches its own exceptions and logs
 * them instead of throwing; the int loaders return 0 on success and 1 on failure.
 */
package com.bralelix.pesquisa.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serviço para se comunicar com as interfaces web
 */
public class Service {

    /**
     * Only gravarErro reads this field, and it records nothing while the field is null. The public
     * methods use their own Context parameter instead, so callers must also call setContext if
     * they want gravarErro to log anything.
     */
    private Context context;
    /**
     * Holds 0, the long default, until setUsuarioId is called, and that 0 is what an error record
     * then gets.
     */
    private long usuarioId;                         // Usado pelo método gravarErro() ao registrar um erro
    /**
     * Every endpoint name is concatenated directly onto this value, so it must end with a slash.
     * It is public, static and not final, so changing it redirects the calls of every instance.
     */
    public static String URL = "http://webservice.pesquisa.example/";

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUsuarioId(long usuarioId) {
        this.usuarioId = usuarioId;
    }

    /**
     * Builds the description from the exception message, a blank line, then one stack frame per
     * line. Because getMessage() can be null and string concatenation renders it as the text
     * "null", the description is always non-empty. The pesquisa id is set only when a survey is
     * given.
     */
    private void gravarErro(String titulo, Exception ex, Pesquisa pesquisa) {
        // registra o erro com a mensagem e a pilha de chamadas
        if (context != null) {
            StringBuilder msgErro = new StringBuilder(ex.getMessage() + "\n\n");
            StackTraceElement[] elements = ex.getStackTrace();
            for (StackTraceElement element : elements) {
                msgErro.append(element.toString()).append("\n");
            }

            Erro erro = new Erro();
            erro.setData(new Date());
            erro.setTipo(titulo);
            erro.setDescricao(msgErro.toString());
            erro.setUsuarioId(usuarioId);
            if (pesquisa != null)
                erro.setPesquisaId(pesquisa.getId());
            // The record is handed to Erro.incluir with the stored field context, not with any
            // Context a public method received.
            erro.incluir(context);
        }
    }

    // obtém o status da rede e retorna se a conexão da internet do aparelho está ativa
    public boolean conectado(Context context) {
        // Stays false unless one of the two branches below proves an active connection.
        boolean conectado = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // On API 23 and later the check reads the capabilities of the active network. It counts
        // only Wi-Fi or cellular transports, so an active network with neither transport, such as
        // Ethernet, yields false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            // No active network at all returns false before capabilities are queried.
            if (network == null) return false;
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            conectado = networkCapabilities != null &&
                    (
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    ||
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    );
        } else {
            // deprecated
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // On releases before API 23 the deprecated NetworkInfo is used; it is null when there
            // is no default network, which yields false.
            conectado = info != null && info.isConnected();
        }

        return conectado;
    }

    // Registra no web service a sincronização do aparelho
    public void gravarSincronizacao(Context context, Pesquisa pesquisa, Usuario usuario, String modelo, String imei, String androidId, String versaoApp, String versaoAndroid, String tipoCelular, boolean celularRooteado) {
        try
        {
            Uteis uteis = new Uteis();

            // A TreeMap, so the fields iterate in alphabetical key order whenever
            // criarHttpURLConnection walks the map.
            Map<String, Object> dados = new TreeMap<>();
            dados.put("pesquisaUuid", pesquisa.getUuid());
            dados.put("usuarioUuid", usuario.getUuid());
            dados.put("imei", imei);
            dados.put("modelo", modelo);
            dados.put("androidId", androidId);
            dados.put("versao", versaoApp);
            dados.put("versaoAndroid", versaoAndroid);
            dados.put("tipo", tipoCelular);
            // The flag is sent inverted under the key existeOffLine: a rooted phone sends 0 and
            // any other phone sends 1.
            if (celularRooteado)
                dados.put("existeOffLine", 0);
            else
                dados.put("existeOffLine", 1);
            // The reply is ignored; only an exception during the call reaches the catch block.
            uteis.criarHttpURLConnection(dados, URL + "sincronizacao.php", context, pesquisa.getId(), usuario);
        }
        catch (Exception ex) {
            // A null pesquisa or usuario throws on the first getUuid and ends up here. gravarErro
            // accepts a null pesquisa and simply leaves out its id.
            gravarErro("Erro gravando sincronização", ex, pesquisa);
            ex.printStackTrace();
        }
    }

    /* Carrega XML com o conteúdo da pesquisa */
    public int carregarDadosPesquisaV1XML(Context context, Pesquisa pesquisa, Usuario usuario, String versaoApp) {
        // Declared outside the try so the catch block can use it to log the failure.
        Uteis uteis = new Uteis();
        // Lê o arquivo XML do web service
        try {
            Map<String, Object> dados = new TreeMap<>();
            dados.put("versaoApp", versaoApp);
            dados.put("tipoColeta", "m");
            dados.put("pesquisaUuid", pesquisa.getUuid());
            dados.put("usuarioUuid", usuario.getUuid());
            // The survey id and user are passed along with the form. A null reply makes getBytes
            // throw, which the catch below turns into a return of 1.
            String xml = uteis.criarHttpURLConnection(dados, URL + "dadosPesquisaXMLv1.php", context, pesquisa.getId(), usuario);
            ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));

            XMLDOMParser parser = new XMLDOMParser();
            org.w3c.dom.Document doc = parser.getDocument(stream);

            NodeList listaPesquisas = doc.getElementsByTagName("Pesquisa");

            // The value from the last Versao element read wins. For example, two Versao elements
            // with 0 then 1 leave 1, and the download is blocked.
            int podesincronizarPesquisa = 0;
            for (int iPesquisa = 0; iPesquisa < listaPesquisas.getLength(); iPesquisa++) {
                Element elPesquisa = (Element) listaPesquisas.item(iPesquisa);

                NodeList listaVersao = elPesquisa.getElementsByTagName("Versao");
                for (int iVersao = 0; iVersao < listaVersao.getLength(); iVersao++) {
                    Element elVersao = (Element) listaVersao.item(iVersao);
                    podesincronizarPesquisa = Integer.parseInt(parser.getValue(elVersao, "podeSincronizar"));
                }
            }

            // Controle da Versão
            if (podesincronizarPesquisa != 0) {
                String msgErro = "<u>" + pesquisa.getTitulo() + "</u><br><br>Atualize o app para realizar o download da pesquisa.<br><br>Para atualizar o app retorne a tela anterior, abra o menu e escolha a opção <u>Verificar Atualizações.</u>";
                pesquisa.setMsgErro(msgErro);
                pesquisa.setErro(1);
                return 1;
            }

            // Second pass over the same Pesquisa elements; every element found adds its content to
            // the one pesquisa object that was passed in.
            for (int iPesquisa = 0; iPesquisa < listaPesquisas.getLength(); iPesquisa++) {
                Element elPesquisa = (Element) listaPesquisas.item(iPesquisa);

                // Lê todos os usuários da pesquisa
                Collection<Usuario> usuarios = new ArrayList<>();

                // Lê todos os Setores
                Map<Integer, Pesquisa.Setor> setores = new TreeMap<>();

                // Lê todas as cotas
                Collection<CotaV1> cotas = new ArrayList<>();

                // Lê todas as perguntas
                NodeList listaPerguntas = elPesquisa.getElementsByTagName("Perguntas");
                for (int iPergunta = 0; iPergunta < listaPerguntas.getLength(); iPergunta++) {
                    Element elPergunta = (Element) listaPerguntas.item(iPergunta);

                    // Any value here that is not a valid number makes parseInt or parseDouble
                    // throw. That abandons the whole load in the catch block, leaving whatever was
                    // already added to the survey.
                    int id = Integer.parseInt(parser.getValue(elPergunta, "id"));
                    int ordem = Integer.parseInt(parser.getValue(elPergunta, "ordem"));
                    String textoPergunta = parser.getValue(elPergunta, "pergunta");
                    // Only the question text, the answer text, resp2 and the column value go
                    // through limpaQuebraLinhaCDATA; the menu texts and msgRecomendacao are stored
                    // as read.
                    textoPergunta = uteis.limpaQuebraLinhaCDATA(textoPergunta);
                    String tipo = parser.getValue(elPergunta, "tipo");
                    int multipla = Integer.parseInt(parser.getValue(elPergunta, "multipla"));
                    int respostasPossiveis = Integer.parseInt(parser.getValue(elPergunta, "respostasPossiveis"));
                    int visivel = Integer.parseInt(parser.getValue(elPergunta, "visivel"));
                    int preencherTodas = Integer.parseInt(parser.getValue(elPergunta, "preencherTodas"));
                    double totalPontos = Double.parseDouble(parser.getValue(elPergunta, "totalPontos"));
                    int rodizio = Integer.parseInt(parser.getValue(elPergunta, "rodizio"));

                    int perguntaDinamica = Integer.parseInt(parser.getValue(elPergunta, "perguntaDinamica"));
                    int tipoDinamica = Integer.parseInt(parser.getValue(elPergunta, "tipoDinamica"));
                    int respostasPossiveisMin = Integer.parseInt(parser.getValue(elPergunta, "respostasPossiveisMin"));
                    int rodizioMidias = Integer.parseInt(parser.getValue(elPergunta, "rodizioMidias"));

                    Pergunta pergunta = new Pergunta();
                    pergunta.setId(id);
                    pergunta.setPesquisaId(pesquisa.getId());
                    pergunta.setPergunta(textoPergunta);
                    pergunta.setOrdem(ordem);
                    pergunta.setTipo(tipo);
                    pergunta.setMultipla(multipla);
                    pergunta.setRespostasPossiveis(respostasPossiveis);
                    pergunta.setVisivel(visivel);
                    pergunta.setPreencherTodas(preencherTodas);
                    pergunta.setTotalPontos(totalPontos);
                    pergunta.setRodizio(rodizio);

                    pergunta.setPerguntaDinamicaId(perguntaDinamica);
                    pergunta.setTipoDinamica(tipoDinamica);
                    pergunta.setRespostasPossiveisMin(respostasPossiveisMin);
                    pergunta.setRodizioMidias(rodizioMidias);

                    NodeList listaRespostas = elPergunta.getElementsByTagName("Respostas");
                    for (int iResposta = 0; iResposta < listaRespostas.getLength(); iResposta++) {
                        Element elResposta = (Element) listaRespostas.item(iResposta);

                        int idResposta = Integer.parseInt(parser.getValue(elResposta, "id"));
                        String resposta = parser.getValue(elResposta, "resposta");
                        resposta = uteis.limpaQuebraLinhaCDATA(resposta);
                        String aberta = parser.getValue(elResposta, "aberta");
                        int respOrdem = Integer.parseInt(parser.getValue(elResposta, "ordem"));
                        String tipoAberta = parser.getValue(elResposta, "tipoAberta");
                        double minimo = Double.parseDouble(parser.getValue(elResposta, "minimo"));
                        double maximo = Double.parseDouble(parser.getValue(elResposta, "maximo"));
                        int recomendacao = Integer.parseInt(parser.getValue(elResposta, "recomendacao"));
                        String msgRecomendacao = parser.getValue(elResposta, "texto");
                        int respVisivel = Integer.parseInt(parser.getValue(elResposta, "visivel"));
                        String resp2 = parser.getValue(elResposta, "resp2");
                        resp2 = uteis.limpaQuebraLinhaCDATA(resp2);
                        int obrigatorio = Integer.parseInt(parser.getValue(elResposta, "obrigatorio"));
                        int encerrar = Integer.parseInt(parser.getValue(elResposta, "encerrar"));
                        int respRodizio = Integer.parseInt(parser.getValue(elResposta, "rodizio"));
                        int exclusiva = Integer.parseInt(parser.getValue(elResposta, "exclusiva"));

                        // Each dropdown entry becomes one string joined by '#'. For example, id 7,
                        // texto "Sim" and visivel 1 become "7#Sim#1".
                        Collection menuSuspenso = new ArrayList<>();
                        NodeList listaMenuSuspenso = elResposta.getElementsByTagName("MenuSuspenso");
                        for (int iMenuSuspenso = 0; iMenuSuspenso < listaMenuSuspenso.getLength(); iMenuSuspenso++) {
                            Element elMenuSuspenso = (Element) listaMenuSuspenso.item(iMenuSuspenso);

                            int menuId = Integer.parseInt(parser.getValue(elMenuSuspenso, "id"));
                            String texto = parser.getValue(elMenuSuspenso, "texto");
                            int menuVisivel = Integer.parseInt(parser.getValue(elMenuSuspenso, "visivel"));
                            String item = menuId + "#" + texto + "#" + menuVisivel;
                            menuSuspenso.add(item);
                        }

                        // The fourth argument is always passed as the constant 0.
                        pergunta.adicionarResposta(idResposta, resposta, aberta, 0, respOrdem, tipoAberta, minimo, maximo, recomendacao, msgRecomendacao, respVisivel, resp2, menuSuspenso, obrigatorio, encerrar, respRodizio, exclusiva);
                    }

                    // Columns repeat the dropdown encoding used for answers.
                    NodeList listaColunas = elPergunta.getElementsByTagName("Coluna");
                    for (int iColuna = 0; iColuna < listaColunas.getLength(); iColuna++) {
                        Element elColuna = (Element) listaColunas.item(iColuna);

                        int idColuna = Integer.parseInt(parser.getValue(elColuna, "id"));
                        int ordemColuna = Integer.parseInt(parser.getValue(elColuna, "ordem"));
                        String valor = parser.getValue(elColuna, "valor");
                        valor = uteis.limpaQuebraLinhaCDATA(valor);
                        int colVisivel = Integer.parseInt(parser.getValue(elColuna, "visivel"));
                        String tipoAberta = parser.getValue(elColuna, "tipoAbertaColuna");
                        int exclusiva = Integer.parseInt(parser.getValue(elColuna, "exclusiva"));

                        Collection menuSuspenso = new ArrayList<>();
                        NodeList listaMenuSuspenso = elColuna.getElementsByTagName("MenuSuspenso");
                        for (int iMenuSuspenso = 0; iMenuSuspenso < listaMenuSuspenso.getLength(); iMenuSuspenso++) {
                            Element elMenuSuspenso = (Element) listaMenuSuspenso.item(iMenuSuspenso);

                            int menuId = Integer.parseInt(parser.getValue(elMenuSuspenso, "id"));
                            String texto = parser.getValue(elMenuSuspenso, "texto");
                            int menuVisivel = Integer.parseInt(parser.getValue(elMenuSuspenso, "visivel"));
                            String item = menuId + "#" + texto + "#" + menuVisivel;
                            menuSuspenso.add(item);
                        }

                        // Only exclusiva equal to 1 becomes true; any other number is false.
                        pergunta.adicionarColuna(idColuna, ordemColuna, valor, colVisivel, tipoAberta, menuSuspenso, exclusiva == 1);
                    }

                    NodeList listaDesvios = elPergunta.getElementsByTagName("Desvio");
                    for (int iDesvio = 0; iDesvio < listaDesvios.getLength(); iDesvio++) {
                        Element elDesvio = (Element) listaDesvios.item(iDesvio);

                        int idDesvio = Integer.parseInt(parser.getValue(elDesvio, "id"));
                        int seqDesvio = Integer.parseInt(parser.getValue(elDesvio, "seq"));
                        int respondida = Integer.parseInt(parser.getValue(elDesvio, "respondida"));
                        int qtde = Integer.parseInt(parser.getValue(elDesvio, "qtde"));

                        Collection<RespostaRestricao> respostas = new ArrayList<>();
                        // RespostaDesvio children are read only when respondida is 0. Otherwise
                        // the branch is added with an empty answer list.
                        if (respondida == 0) {
                            NodeList listaRespostaDesvio = elDesvio.getElementsByTagName("RespostaDesvio");
                            for (int iRespostaDesvio = 0; iRespostaDesvio < listaRespostaDesvio.getLength(); iRespostaDesvio++) {
                                Element elRespostaDesvio = (Element) listaRespostaDesvio.item(iRespostaDesvio);

                                int idRespostaDesvio = Integer.parseInt(parser.getValue(elRespostaDesvio, "id"));
                                int encerrarRestricao = Integer.parseInt(parser.getValue(elRespostaDesvio, "encerrar"));
                                String tipoRespondida = parser.getValue(elRespostaDesvio, "tipoRespondida");
                                int respMenuSuspenso = Integer.parseInt(parser.getValue(elRespostaDesvio, "respMenuSuspenso"));

                                int respondida2 = 0;
                                // An empty or missing tipoRespondida counts as 0 instead of
                                // failing parseInt.
                                if (tipoRespondida != null && !tipoRespondida.isEmpty())
                                    respondida2 = Integer.parseInt(tipoRespondida);

                                RespostaRestricao respostaRestricao = new RespostaRestricao();
                                respostaRestricao.setId(idRespostaDesvio);
                                respostaRestricao.setEncerrar(encerrarRestricao);
                                respostaRestricao.setRespondida(respondida2);
                                respostaRestricao.setRespMenuSuspenso(respMenuSuspenso);

                                respostas.add(respostaRestricao);
                            }
                        }

                        pergunta.addRestricao(idDesvio, seqDesvio, respostas, respondida, qtde);
                    }

                    NodeList listaOperadores = elPergunta.getElementsByTagName("Operador");
                    for (int iOperador = 0; iOperador < listaOperadores.getLength(); iOperador++) {
                        Element elOperador = (Element) listaOperadores.item(iOperador);

                        int idOperador = Integer.parseInt(parser.getValue(elOperador, "id"));
                        String op = parser.getValue(elOperador, "op");
                        int perguntaRestricao = Integer.parseInt(parser.getValue(elOperador, "perguntaRestricao"));
                        int respostaRestricao = Integer.parseInt(parser.getValue(elOperador, "respostaRestricao"));
                        int respMenuSuspenso = Integer.parseInt(parser.getValue(elOperador, "respMenuSuspenso"));

                        OperadorLogico operador = new OperadorLogico();
                        // The operator id serves both as its sequence and as its key in the
                        // question.
                        operador.setSeq(idOperador);
                        operador.setOp(op);
                        operador.setPerguntaRestricaoId(perguntaRestricao);
                        operador.setRespostaRestricaoId(respostaRestricao);
                        operador.setRespMenuSuspenso(respMenuSuspenso);

                        pergunta.addOperador(idOperador, operador);
                    }

                    // Images and videos store their file name and size as read, the size parsed as
                    // a long; nothing is downloaded here.
                    NodeList listaFotos = elPergunta.getElementsByTagName("Imagem");
                    for (int iFoto = 0; iFoto < listaFotos.getLength(); iFoto++) {
                        Element elFoto = (Element) listaFotos.item(iFoto);

                        int codigo = Integer.parseInt(parser.getValue(elFoto, "id"));
                        String arquivo = parser.getValue(elFoto, "arquivo");
                        long tamanho = Long.parseLong(parser.getValue(elFoto, "tamanho"));
                        int foto_visivel = Integer.parseInt(parser.getValue(elFoto, "visivel"));
                        pergunta.addFotos(codigo, arquivo, tamanho, foto_visivel);
                    }

                    NodeList listaVideos = elPergunta.getElementsByTagName("Video");
                    for (int iVideo = 0; iVideo < listaVideos.getLength(); iVideo++) {
                        Element elVideo = (Element) listaVideos.item(iVideo);

                        int codigo = Integer.parseInt(parser.getValue(elVideo, "id"));
                        String arquivo = parser.getValue(elVideo, "arquivo");
                        long tamanho = Long.parseLong(parser.getValue(elVideo, "tamanho"));
                        String tipoVideo = parser.getValue(elVideo, "tipo");
                        int video_visivel = Integer.parseInt(parser.getValue(elVideo, "visivel"));
                        pergunta.addVideos(codigo, arquivo, tamanho, tipoVideo, video_visivel);
                    }

                    // The question is registered under its id, which the quota section later uses
                    // to look it up through getPerguntas().
                    pesquisa.addPergunta(id, pergunta);
                }

                // Lê todos os usuários da pesquisa
                NodeList listaUsuarios = elPesquisa.getElementsByTagName("Usuario");
                for (int iUsuario = 0; iUsuario < listaUsuarios.getLength(); iUsuario++) {
                    Element elUsuario = (Element) listaUsuarios.item(iUsuario);

                    int id = Integer.parseInt(parser.getValue(elUsuario, "id"));
                    String chave = parser.getValue(elUsuario, "chave");
                    String senha = parser.getValue(elUsuario, "senha");
                    String uuid = parser.getValue(elUsuario, "uuid");
                    String keyAes = parser.getValue(elUsuario, "keyAes");
                    String ivAes = parser.getValue(elUsuario, "ivAes");

                    Usuario user = new Usuario();
                    user.setId(id);
                    user.setChave(chave);
                    user.setSenha(senha);
                    user.setUuid(uuid);
                    user.setKeyAes(keyAes);
                    user.setIvAes(ivAes);

                    // Lê todas as regiões permitidas para o usuário
                    NodeList listaUsuarioRegiao = elUsuario.getElementsByTagName("UsuarioRegiao");
                    for (int iUsuarioRegiao = 0; iUsuarioRegiao < listaUsuarioRegiao.getLength(); iUsuarioRegiao++) {
                        Element elUsuarioRegiao = (Element) listaUsuarioRegiao.item(iUsuarioRegiao);

                        id = Integer.parseInt(parser.getValue(elUsuarioRegiao, "id"));
                        String nome = parser.getValue(elUsuarioRegiao, "nome");

                        user.addSetor(id, nome);
                    }

                    usuarios.add(user);
                }
                // Users are set after all questions, so the collection holds every Usuario
                // descendant of this Pesquisa element.
                pesquisa.setUsuarios(usuarios);

                // Lê todos os setores, com seus setores censitários que fazem parte da região
                NodeList listaRegioes = elPesquisa.getElementsByTagName("Regiao");
                for (int iRegiao = 0; iRegiao < listaRegioes.getLength(); iRegiao++) {
                    Element elRegiao = (Element) listaRegioes.item(iRegiao);

                    int id = Integer.parseInt(parser.getValue(elRegiao, "id"));
                    String nomeRegiao = parser.getValue(elRegiao, "nome");
                    int visivel = Integer.parseInt(parser.getValue(elRegiao, "visivel"));
                    int coletaObrigatoria = Integer.parseInt(parser.getValue(elRegiao, "coletaObrigatoria"));

                    // The survey itself builds the Setor instance, which then collects the census
                    // sectors inside this region.
                    Pesquisa.Setor setor = pesquisa.instanciarSetor(id, nomeRegiao, visivel, coletaObrigatoria);

                    NodeList listaSetoresCensitarios = elRegiao.getElementsByTagName("SetorCensitario");
                    for (int iSetorCensitario = 0; iSetorCensitario < listaSetoresCensitarios.getLength(); iSetorCensitario++) {
                        Element elSetorCensitario = (Element) listaSetoresCensitarios.item(iSetorCensitario);

                        int id2 = Integer.parseInt(parser.getValue(elSetorCensitario, "id"));
                        String estado = parser.getValue(elSetorCensitario, "estado");
                        String codigoSetor = parser.getValue(elSetorCensitario, "codigoSetor");
                        String municipio = parser.getValue(elSetorCensitario, "municipio");
                        String distrito = parser.getValue(elSetorCensitario, "distrito");
                        String bairro = parser.getValue(elSetorCensitario, "bairro");
                        int ano = Integer.parseInt(parser.getValue(elSetorCensitario, "ano"));

                        SetorCensitario setorCensitario = new SetorCensitario();
                        setorCensitario.setId(id2);
                        setorCensitario.setEstado(estado);
                        setorCensitario.setCodigoSetor(codigoSetor);
                        setorCensitario.setMunicipio(municipio);
                        setorCensitario.setDistrito(distrito);
                        setorCensitario.setBairro(bairro);
                        setorCensitario.setAno(ano);

                        setor.addSetorCensitario(setorCensitario);
                    }

                    // Keyed by region id; a repeated id replaces the earlier Setor in this map.
                    setores.put(id, setor);
                }
                pesquisa.setSetores(setores);

                // Salva as coordenadas de um determinado setor censitário
                NodeList listaSetoresCensitarios = elPesquisa.getElementsByTagName("SetorCensitario");
                for (int iSetorCensitario = 0; iSetorCensitario < listaSetoresCensitarios.getLength(); iSetorCensitario++) {
                    Element elSetorCensitario = (Element) listaSetoresCensitarios.item(iSetorCensitario);
                    int id = Integer.parseInt(parser.getValue(elSetorCensitario, "id"));
                    SetorCensitarioCoordenadas censitarioCoordenadas = new SetorCensitarioCoordenadas();
                    censitarioCoordenadas.setId(id);
                    Collection<String> cLatitudeLongitude = new ArrayList<>();

                    NodeList listaCoordenadas = elSetorCensitario.getElementsByTagName("Coordenadas");
                    for (int iCoordenadas = 0; iCoordenadas < listaCoordenadas.getLength(); iCoordenadas++)
                    {
                        Element elCoordenadas = (Element) listaCoordenadas.item(iCoordenadas);

                        NodeList listaCoordenada = elCoordenadas.getElementsByTagName("coordenada");
                        for (int iCoordenada = 0; iCoordenada < listaCoordenada.getLength(); iCoordenada++)
                        {
                            Element elCoordenada = (Element) listaCoordenada.item(iCoordenada);
                            // Each latlong value is kept as an unparsed string, in document order.
                            String latitudeLongitude = parser.getValue(elCoordenada, "latlong");
                            cLatitudeLongitude.add(latitudeLongitude);
                        }
                    }
                    censitarioCoordenadas.setCoordenadas(cLatitudeLongitude);
                    pesquisa.addSetorCensitarioCoordenadas(censitarioCoordenadas);
                }

                // Obtém o vetor de perguntas
                Map<Integer, Pergunta> mapPerguntas = pesquisa.getPerguntas();

                // Lê todas as cotas
                NodeList listaCotas = elPesquisa.getElementsByTagName("Cota");
                for (int iCota = 0; iCota < listaCotas.getLength(); iCota++) {
                    Element elCota = (Element) listaCotas.item(iCota);

                    CotaV1 cota = new CotaV1();

                    int pId = Integer.parseInt(parser.getValue(elCota, "pId"));
                    int respostaId = Integer.parseInt(parser.getValue(elCota, "respostaId"));
                    int cotaQtde = Integer.parseInt(parser.getValue(elCota, "cota"));
                    int p2Id = Integer.parseInt(parser.getValue(elCota, "p2Id"));
                    int resposta2Id = Integer.parseInt(parser.getValue(elCota, "respostaId2"));
                    int setorId = Integer.parseInt(parser.getValue(elCota, "setor"));
                    int visivel = Integer.parseInt(parser.getValue(elCota, "visivel"));
                    int qtdeColetada = Integer.parseInt(parser.getValue(elCota, "qtdeColetada"));

                    // When the survey returns no question map, every quota is skipped.
                    if (mapPerguntas != null) {
                        // A pId absent from the loaded questions leaves pergunta null, and the
                        // next call throws, sending the load to the catch block.
                        Pergunta pergunta = mapPerguntas.get(pId);
                        Pergunta.Resposta resposta = pergunta.obterRespostas(context).get(respostaId);
                        // A p2Id of 0 or less means the quota has no second question, and
                        // pergunta2 and resposta2 stay unset.
                        if (p2Id > 0) {
                            Pergunta pergunta2 = mapPerguntas.get(p2Id);
                            cota.setPergunta2(pergunta2);

                            Pergunta.Resposta resposta2 = pergunta2.obterRespostas(context).get(resposta2Id);
                            cota.setResposta2(resposta2);
                        }

                        cota.setCota(cotaQtde);
                        cota.setPergunta(pergunta);
                        cota.setResposta(resposta);
                        // A setor id missing from this element's regions gives null, since
                        // TreeMap.get returns null for absent keys.
                        cota.setSetor(setores.get(setorId));
                        cota.setVisivel(visivel);
                        cota.setQtdeColetada(qtdeColetada);

                        cotas.add(cota);
                    }
                }
                pesquisa.setCotasV1(cotas);

                // Lê as perguntas e respostas de rodízio
                NodeList listaPerguntasRodizioBloco = elPesquisa.getElementsByTagName("PerguntaRodizioBloco");
                // Blocks iterate in ascending blocoId order; a repeated blocoId replaces the
                // earlier list.
                Map<Integer, List<PerguntaRodizio>> perguntaRodizioPorBloco = new TreeMap<>();
                // Percorre todos os blocos
                for (int i = 0; i < listaPerguntasRodizioBloco.getLength(); i++)
                {
                    Element elPerguntaRodizioBloco = (Element) listaPerguntasRodizioBloco.item(i);

                    int blocoId = Integer.parseInt(parser.getValue(elPerguntaRodizioBloco, "blocoId"));
                    NodeList listaPerguntaRodizio = elPerguntaRodizioBloco.getElementsByTagName("PerguntaRodizio");
                    // Rotation questions keep document order within their block; only id, order
                    // and visibility are stored, not the Pergunta objects.
                    List<PerguntaRodizio> perguntaRodizioArray = new ArrayList<>();

                    // Percorre todas as perguntas de rodízio de dentro de um bloco
                    for (int j = 0; j < listaPerguntaRodizio.getLength(); j++)
                    {
                        Element elPerguntaRodizio = (Element) listaPerguntaRodizio.item(j);

                        int perguntaId = Integer.parseInt(parser.getValue(elPerguntaRodizio, "perguntaId"));
                        int perguntaOrdem = Integer.parseInt(parser.getValue(elPerguntaRodizio, "perguntaOrdem"));
                        int perguntaVisivel = Integer.parseInt(parser.getValue(elPerguntaRodizio, "perguntaVisivel"));

                        PerguntaRodizio perguntaRodizio = new PerguntaRodizio();
                        perguntaRodizio.setPerguntaId(perguntaId);
                        perguntaRodizio.setOrdem(perguntaOrdem);
                        perguntaRodizio.setVisivel(perguntaVisivel);
                        perguntaRodizioArray.add(perguntaRodizio);
                    }

                    perguntaRodizioPorBloco.put(blocoId, perguntaRodizioArray);
                }
                pesquisa.setPerguntasRodizio(perguntaRodizioPorBloco);

                // Lê e grava no array os tipos de status de agendamento disponíveis na pesquisa
                NodeList listaStatusAgendamento = elPesquisa.getElementsByTagName("StatusAgendamento");
                for (int i = 0; i < listaStatusAgendamento.getLength(); i++) {
                    Element elStatusAgendamento = (Element) listaStatusAgendamento.item(i);

                    int seq = Integer.parseInt(parser.getValue(elStatusAgendamento, "seq"));
                    String status = parser.getValue(elStatusAgendamento, "nome");
                    int visivel = Integer.parseInt(parser.getValue(elStatusAgendamento, "visivel"));
                    pesquisa.addStatusAgendamento(seq, status, visivel);
                }
            }
            // Reached only after every Pesquisa element is fully read.
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();

            // Builds the message from the underlined survey title plus the exception text. It logs
            // through Uteis.gravarErro, which takes the context parameter, so the failure is
            // recorded even when the context field was never set.
            String msgErro =  "<u>" + pesquisa.getTitulo() + "</u><br>" + ex.getMessage();

            pesquisa.setMsgErro(msgErro);
            pesquisa.setErro(1);
            uteis.gravarErro("carregarDadosPesquisaV1XML", ex, pesquisa.getId(), context, usuario);
            return 1; // erro
        }
    }

    // Lê o XML contendo todos as pesquisas disponíveis
    public int carregarPesquisasXML(Context context, Usuario usuario) {
        // Lê o arquivo XML do web service
        try {
            Uteis uteis = new Uteis();
            // Alteration dates must match this pattern; any other text makes parse throw.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Map<String, Object> dados = new TreeMap<>();
            dados.put("usuarioUuid", usuario.getUuid());
            dados.put("tipoColeta", "m");
            // Passes 0 as the survey id because this request is not about a specific survey.
            String xml = uteis.criarHttpURLConnection(dados, URL + "pesquisasXML.php", context, 0, usuario);
            ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));

            XMLDOMParser parser = new XMLDOMParser();
            org.w3c.dom.Document doc = parser.getDocument(stream);

            // Montar as pesquisas disponíveis para este usuário
            NodeList listaPesquisas = doc.getElementsByTagName("Pesquisa");
            for (int iPesquisa = 0; iPesquisa < listaPesquisas.getLength(); iPesquisa++) {
                // Adiciona a definição da pesquisa ao usuário
                Element elPesquisa = (Element) listaPesquisas.item(iPesquisa);

                long id = Long.parseLong(parser.getValue(elPesquisa, "id"));
                String titulo = parser.getValue(elPesquisa, "titulo");
                String dataHoraAlteracao = parser.getValue(elPesquisa, "dataAlteracao");
                int versao = Integer.parseInt(parser.getValue(elPesquisa, "versao"));
                int coletaPadrao = Integer.parseInt(parser.getValue(elPesquisa, "coletaPadrao"));
                int estouroCota = Integer.parseInt(parser.getValue(elPesquisa, "estouroCotas"));
                String uuid = parser.getValue(elPesquisa, "uuid");

                Pesquisa pesquisa = new Pesquisa();

                pesquisa.setId(id);
                pesquisa.setTitulo(titulo);
                pesquisa.setVersao(versao);
                // Every survey built here is flagged as online, since it came from the service.
                pesquisa.setOnline(true);
                pesquisa.setColetaPadrao(coletaPadrao);
                pesquisa.setEstouroCota(estouroCota);
                pesquisa.setUuid(uuid);

                // The literal text "null" means the survey has no alteration date, and its date is
                // left unset.
                if (!dataHoraAlteracao.equals("null")) {
                    Date dataPesquisa = sdf.parse(dataHoraAlteracao);
                    pesquisa.setData(dataPesquisa);
                }

                // Surveys are added one by one, so a failure on a later element returns 1 with the
                // earlier ones already attached to the user.
                usuario.addPesquisa(pesquisa);
            }
            return 0;
        } catch (Exception ex) {
            Uteis uteis = new Uteis();
            uteis.gravarErro("Erro ao carregar as Pesquisas disponíveis, método carregarPesquisasXML()", ex, 0, context, usuario);
            ex.printStackTrace();
            return 1;
        }
    }

    /**
     * Sends the uuids of the given surveys as an XML form field and applies the phase returned for
     * each uuid. Surveys the reply leaves out are not changed. Failures are logged through Uteis
     * and never thrown.
     */
    public void verificaFasesWsPesquisasOffLine(Map<Long, Pesquisa> mapPesquisas, Usuario usuario, Context context)
    {
        try {
            Map<String, Object> dados = new TreeMap<>();
            dados.put("usuarioUuid", usuario.getUuid());

            Uteis uteis = new Uteis();

            // Builds a request like <Pesquisas><Pesquisa><uuid>…</uuid></Pesquisa>…</Pesquisas>,
            // with one Pesquisa per map value. An empty map sends an empty root element.
            DocumentBuilder construtor = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            org.w3c.dom.Document xmlDocument = construtor.newDocument();
            Element pesquisasEl = xmlDocument.createElement("Pesquisas");

            // percorre todas as pesquisas e monta um xml com elas (uuids)
            for (Pesquisa pesquisa:mapPesquisas.values()) {
                Element pesquisaEl = xmlDocument.createElement("Pesquisa");

                Element uuidEl = xmlDocument.createElement("uuid");
                uuidEl.setTextContent(pesquisa.getUuid());
                pesquisaEl.appendChild(uuidEl);

                pesquisasEl.appendChild(pesquisaEl);
            }

            xmlDocument.appendChild(pesquisasEl);

            // Output is indented, keeps the XML declaration, and is encoded as UTF-8 version 1.0.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            Properties outFormat = new Properties();
            outFormat.setProperty(OutputKeys.INDENT, "yes");
            outFormat.setProperty(OutputKeys.METHOD, "xml");
            outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            outFormat.setProperty(OutputKeys.VERSION, "1.0");
            outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperties(outFormat);

            DOMSource domSource = new DOMSource(xmlDocument.getDocumentElement());
            OutputStream output = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(output);

            transformer.transform(domSource, result);

            // ByteArrayOutputStream.toString decodes with the platform default charset, which on
            // Android is UTF-8 and so matches the encoding set above.
            dados.put("xml", output.toString());

            String xmlLido = uteis.criarHttpURLConnection(dados, URL + "fasesXML.php", context, 0, usuario);
            // A null or empty reply is logged with a fixed message, and no phase is changed.
            if (xmlLido != null && !xmlLido.equals("")) {
                ByteArrayInputStream stream = new ByteArrayInputStream(xmlLido.getBytes(StandardCharsets.UTF_8));

                XMLDOMParser parserXML = new XMLDOMParser();
                org.w3c.dom.Document doc = parserXML.getDocument(stream);

                NodeList pesquisas = doc.getElementsByTagName("Pesquisa");

                // percorre todas as pesquisas lidas e monta um array associativo com o uuid e a fase atual das pesquisas
                Map<String, String> mapPesquisasFases = new TreeMap<>();
                for (int i = 0; i < pesquisas.getLength(); i++) {
                    Element pesquisaEl = (Element) pesquisas.item(i);

                    String uuid = parserXML.getValue(pesquisaEl, "uuid");
                    String fase = parserXML.getValue(pesquisaEl, "fase");

                    mapPesquisasFases.put(uuid, fase);
                }

                // atualiza as fases das pesquisas no array de pesquisas
                for (Pesquisa pesquisa:mapPesquisas.values()) {
                    if (mapPesquisasFases.containsKey(pesquisa.getUuid())) {
                        String fase = mapPesquisasFases.get(pesquisa.getUuid());
                        // Passes the context parameter along with the new phase, which is applied
                        // only to surveys whose uuid came back.
                        pesquisa.atualizarFase(fase, context);
                    }
                }
            } else {
                uteis.gravarErro("Erro verificaFasesWsPesquisasOffLine", "Result nulll", 0, context, usuario);
            }
        }
        catch (Exception ex)
        {
            // A new Uteis is created because the one above is scoped to the try block.
            new Uteis().gravarErro("Erro verificaFasesWsPesquisasOffLine", ex, 0, context, usuario);
            ex.printStackTrace();
        }
    }

}
