package com.bralelix.pesquisa.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class DbHelper extends SQLiteOpenHelper {

    private Uteis uteis;

    /**
     * 	Obtem as entrevistas off-line do celular não enviadas para o servidor
     */
    public Collection<Entrevista> obterEntrevistasOffLineNaoEnviadasV1(Pesquisa pesquisa, Context context, Usuario usuario) {

        Collection<Entrevista> entrevistas = new ArrayList<Entrevista>();
        Uteis util = new Uteis();
        Map<Integer, Pergunta> perguntas = util.getPerguntasPesquisa(pesquisa, context);

        SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("pt","BR"));
        Cursor cursor = null;
        Cursor cursorRespostasDinamicas = null;
        Cursor cursorResposta = null;
        Cursor cursorColunas = null;
        Cursor cursorAgendamentos = null;

        try {
            // Columns are read below by position (0 to 12), so reordering this array means
            // changing every index below. Index 0, "data", is fetched but never read.
            String[] colunas = new String[]{"data", "data_inicio", "data_fim", "setor", "latitude", "longitude", "usuario_id", "id","provider","localizacao_ativa", "tipo_coleta_padrao", "uuid", "fake_gps"};
            // Only rows with enviada=0 are read. Rows already sent are skipped.
            String selecao = "pesquisa_id = " + pesquisa.getId() + " and enviada=0";
            cursor = db.query("entrevista", colunas, selecao, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String data_inicio = cursor.getString(1);
                String data_fim = cursor.getString(2);
                int setor = cursor.getInt(3);
                double lat = cursor.getDouble(4);
                double longi = cursor.getDouble(5);
                long usuario_id = cursor.getLong(6);
                int id = cursor.getInt(7);
                String provider = cursor.getString(8);
                int localizacaoHabilitada = cursor.getInt(9);
                int tipo_coleta_padrao = cursor.getInt(10);
                String uuid = cursor.getString(11);
                int fakeGps = cursor.getInt(12);

                Entrevista entrevista = new Entrevista();
                entrevista.setCarregouCerto(true);
                entrevista.setId(id);
                entrevista.setLatitude(lat);
                entrevista.setLongitude(longi);
                // The same format is used for both dates. A null or malformed data_inicio or
                // data_fim throws here, which ends the whole loop.
                entrevista.setDataInicio(dt.parse(data_inicio));
                entrevista.setDataFim(dt.parse(data_fim));
                entrevista.setSetor(setor);
                entrevista.setProvider(provider);
                entrevista.setLocalizacaoHabilitada(localizacaoHabilitada);
                entrevista.setTipoColetaPadrao(tipo_coleta_padrao);
                entrevista.setUuid(uuid);
                entrevista.setFakeGps(fakeGps);

                // This single element names three columns in the generated SELECT, so the cursor
                // has three columns, read as indexes 0 to 2.
                String[] colunas2 = new String[]{"pergunta,pergunta_dinamica,resposta_dinamica"};
                String selecao2 = "id = " + entrevista.getId();
                // Grouping by the three key columns gives one row per distinct question and
                // dynamic question/answer pair, ordered by question. The nested queries below then
                // fetch that group's details.
                cursorRespostasDinamicas = db.query("entrevista_resposta_v1", colunas2, selecao2, null, "pergunta,pergunta_dinamica,resposta_dinamica", null, "pergunta");

                cursorRespostasDinamicas.moveToFirst();
                while (!cursorRespostasDinamicas.isAfterLast()) {
                    int perguntaId = cursorRespostasDinamicas.getInt(0);
                    int perguntaDinamicaId = cursorRespostasDinamicas.getInt(1);
                    int respostaDinamicaId = cursorRespostasDinamicas.getInt(2);

                    int tipo;

                    boolean menuePossuiMultipla = false;

                    try {
                        // A question missing from the map returns null here. The resulting
                        // exception is caught by the outer handler, which sets tipo to 0.
                        tipo = perguntas.get(perguntaId).getTipoDinamica();

                        try {
                            // A failure inside this check, for example a null getTipo(), keeps the
                            // tipo already read and decides multiplicity through eMultipla().
                            if (perguntas.get(perguntaId).getMultipla() == 1 && perguntas.get(perguntaId).getTipo().equals("me")) {
                                menuePossuiMultipla = true;
                            } else if (tipo == 1 || tipo == 7) {
                                int multipla = perguntas.get(perguntaId).getMultipla();

                                if (multipla == 1) {
                                    menuePossuiMultipla = true;
                                }

                            }
                        } catch (Exception e) {
                            menuePossuiMultipla = eMultipla(pesquisa, perguntaId, context, usuario);
                        }
                    } catch (Exception e) {
                        // Pergunta ausente ou incompleta: tipo 0 e verificação por eMultipla()
                        tipo = 0;
                        menuePossuiMultipla = eMultipla(pesquisa, perguntaId, context, usuario);
                    }

                    PerguntaRespondida perguntaRespondida = new PerguntaRespondida();
                    perguntaRespondida.setPerguntaId(perguntaId);
                    perguntaRespondida.setPerguntaDinamicaId(perguntaDinamicaId);
                    perguntaRespondida.setRespostaDinamicaId(respostaDinamicaId);

                    String[] colunas3 = new String[]{"resposta"};
                    String selecao3 = "id = " + entrevista.getId() + " and pergunta = " + perguntaId + " and pergunta_dinamica = " + perguntaDinamicaId + " and resposta_dinamica = " + respostaDinamicaId;
                    // Grouping by resposta gives each distinct answer once, ordered by seq.
                    cursorResposta = db.query("entrevista_resposta_v1", colunas3, selecao3, null, "resposta", null, "seq");


                    cursorResposta.moveToFirst();
                    while (!cursorResposta.isAfterLast()) {
                        int resposta = cursorResposta.getInt(0);

                        String[] colunas4 = new String[]{"coluna", "resp_aberta"};
                        String selecao4 = "id = " + entrevista.getId() + " and pergunta = " + perguntaId + " and resposta = " + resposta + " and pergunta_dinamica = " + perguntaDinamicaId + " and resposta_dinamica = " + respostaDinamicaId;

                        // Fetches every column row recorded for this one answer, ordered by
                        // coluna.
                        cursorColunas = db.query("entrevista_resposta_v1", colunas4, selecao4, null, null, null, "coluna");
                        cursorColunas.moveToFirst();

                        while (!cursorColunas.isAfterLast()) {
                            int coluna = cursorColunas.getInt(0);
                            String resp_aberta = cursorColunas.getString(1);

                            // Multiple-choice answers and type 4 are stored without their coluna.
                            // Only the other types keep the column through addResposta.
                            if (menuePossuiMultipla) {
                                perguntaRespondida.addRespostaMultipla(resposta, resp_aberta);
                            } else {
                                if (tipo == 4) {
                                    perguntaRespondida.addRespostaMultipla(resposta, resp_aberta);
                                } else {
                                    perguntaRespondida.addResposta(resposta, coluna, resp_aberta);
                                }
                            }

                            cursorColunas.moveToNext();
                        }
                        cursorColunas.close();

                        cursorResposta.moveToNext();
                    }

                    cursorResposta.close();

                    // Types 4, 5 and 6 go to a separate collection on the interview, not the
                    // regular answered list.
                    if (tipo == 4 || tipo == 5 || tipo == 6) {
                        entrevista.addRespondidaDinamica4e5(perguntaRespondida);
                    } else {
                        entrevista.addRespondida(perguntaRespondida);
                    }

                    cursorRespostasDinamicas.moveToNext();
                }

                cursorRespostasDinamicas.close();

                // The user carries only its id and the key looked up by obterNomeUsuario. No other
                // fields are filled.
                Usuario usuario1 = new Usuario();
                usuario1.setId(usuario_id);
                usuario1.setChave(obterNomeUsuario(usuario1, context));
                entrevista.setUsuario(usuario1);

                String[] colunas5 = new String[]{"data_agendamento", "identificador", "data_inicio", "data_fim", "finalizado", "data_finalizacao", "seq", "lat", "longi", "status"};
                // The filter string is built as an array, but only its first element is passed to
                // the query.
                String[] selecao5 = new String[]{"id = " + entrevista.getId()};

                // Schedules are ordered by seq. An interview without schedules gets an empty
                // collection, not null.
                cursorAgendamentos = db.query("entrevista_agendamento", colunas5, selecao5[0], null, null, null, "seq");

                Collection<Agendamento> agendamentos = new ArrayList<Agendamento>();

                cursorAgendamentos.moveToFirst();
                while (!cursorAgendamentos.isAfterLast()) {
                    String dataAgendamento = cursorAgendamentos.getString(0);
                    String identificador = cursorAgendamentos.getString(1);
                    String dataInicioAgendamento = cursorAgendamentos.getString(2);
                    String dataFimAgendamento = cursorAgendamentos.getString(3);
                    int finalizado = cursorAgendamentos.getInt(4);
                    String dataFinalizacao = cursorAgendamentos.getString(5);
                    int seq = cursorAgendamentos.getInt(6);
                    double latAgend = cursorAgendamentos.getDouble(7);
                    double longiAgend = cursorAgendamentos.getDouble(8);
                    int status = cursorAgendamentos.getInt(9);

                    Agendamento agendamento = new Agendamento();
                    agendamento.setEntrevistaId(entrevista.getId());
                    agendamento.setSeq(seq);
                    agendamento.setLat(latAgend);
                    agendamento.setLongi(longiAgend);
                    agendamento.setStatus(status);

                    // Schedule dates may be null and are then left unset, unlike the interview
                    // dates, which are parsed unconditionally.
                    if (dataAgendamento != null) {
                        // This formatter uses the default locale, not the pt-BR one in dt.
                        agendamento.setDataAgendamento(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dataAgendamento));
                    }

                    agendamento.setIdentificador(identificador);

                    if (dataInicioAgendamento != null) {
                        agendamento.setDataInicio(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dataInicioAgendamento));
                    }

                    if (dataFimAgendamento != null) {
                        agendamento.setDataFim(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dataFimAgendamento));
                    }

                    agendamento.setFinalizado(finalizado);

                    if (dataFinalizacao != null) {
                        agendamento.setDataFinalizacao(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dataFinalizacao));
                    }

                    agendamentos.add(agendamento);

                    cursorAgendamentos.moveToNext();
                }

                entrevista.setAgendamentos(agendamentos);
                cursorAgendamentos.close();

                // An interview is added only after its answers and schedules load completely. One
                // that fails part-way is left out.
                entrevistas.add(entrevista);

                cursor.moveToNext();
            }

        } catch (Exception e) {
            e.printStackTrace();
            util.gravarErro("Erro obterEntrevistasOffLineNaoEnviadasV1()", e, pesquisa.getId(), context, usuario);
        } finally {

            if (cursor != null) {
                cursor.close();
            }


            if (cursorRespostasDinamicas != null) {
                cursorRespostasDinamicas.close();
            }

            if (cursorResposta != null) {
                cursorResposta.close();
            }

            if (cursorAgendamentos != null) {
                cursorAgendamentos.close();
            }

            if (cursorColunas != null) {
                cursorColunas.close();
            }
        }

        return entrevistas;
    }

}
