package com.bralelix.pesquisa.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class DbHelper extends SQLiteOpenHelper {
	private Uteis uteis;

	public Entrevista obterEntrevista(Pesquisa pesquisa, int entrevistaId, Context context, Usuario usuario) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Uteis uteis = new Uteis();
		Entrevista result = null;
		Cursor c = null;
		Cursor c1 = null;
		Cursor c2 = null;
		Cursor c3 = null;
		Map<Integer, Pergunta> perguntas = uteis.getPerguntasPesquisa(pesquisa, context);

		try {
			c = db.query("entrevista",
					new String[] { "data", "data_inicio", "data_fim","setor","latitude", "longitude",
							"usuario_id","provider","localizacao_ativa", "tipo_coleta_padrao", "uuid", "fake_gps" },
							"id = " + entrevistaId, null, null, null, null);
			c.moveToFirst();
			// The id filter should match at most one row; if several match, each pass replaces
			// result and only the last survives.
			while (!c.isAfterLast()) {
				String dataInicio = c.getString(1);
				String dataFim = c.getString(2);
				int setor = c.getInt(3);
				double lat = c.getDouble(4);
				double longi = c.getDouble(5);
				long usuarioId = c.getLong(6);
				String provider = c.getString(7);
				int localizacaoHabilitada = c.getInt(8);
				int tipoColetaPadrao = c.getInt(9);
				String uuid = c.getString(10);
				int fakeGps = c.getInt(11);
				result = new Entrevista();
				result.setCarregouCerto(true);
				result.setId(entrevistaId);
				result.setLatitude(lat);
				result.setLongitude(longi);
				// A null or malformed start or end date throws here and aborts the whole load,
				// leaving result partly filled; the scheduling dates below are null-checked
				// instead.
				result.setDataInicio(sdf.parse(dataInicio));
				result.setDataFim(sdf.parse(dataFim));
				result.setSetor(setor);
				result.setProvider(provider);
				result.setLocalizacaoHabilitada(localizacaoHabilitada);
				result.setTipoColetaPadrao(tipoColetaPadrao);
				result.setUuid(uuid);
				result.setFakeGps(fakeGps);
				
				c1 = db.query("entrevista_resposta_v1",
						new String[] { "pergunta,pergunta_dinamica,resposta_dinamica" },
								"id = " + entrevistaId, null,
								"pergunta,pergunta_dinamica,resposta_dinamica",
								null, "pergunta" );
				c1.moveToFirst();
				while (!c1.isAfterLast()) {
					int perguntaId = c1.getInt(0);
					int pergDinamicaId = c1.getInt(1);
					int respDinamicaId = c1.getInt(2);
					int tipoDinamica = 0;
					boolean multipla = false;
					// A question missing from the loaded map makes pergAtual null and throws; the
					// catch falls back to reading the multiple flag from pesquisa_pergunta, while
					// tipoDinamica stays 0.
					try{
						Pergunta pergAtual = perguntas.get(perguntaId);
						tipoDinamica = pergAtual.getTipoDinamica();
						if(pergAtual.getMultipla() == 1 && pergAtual.getTipo().equals("me")){
							multipla = true;
						}
					}catch(Exception e){
						// question not available in the loaded map: ask the database
						multipla = eMultipla(pesquisa, perguntaId, context, usuario);
					}
					PerguntaRespondida perguntaResp = new PerguntaRespondida();
					perguntaResp.setPerguntaId(perguntaId);
					perguntaResp.setPerguntaDinamicaId(pergDinamicaId);
					perguntaResp.setRespostaDinamicaId(respDinamicaId);
					// Rows with the same question, dynamic question and dynamic answer are
					// collapsed into one PerguntaRespondida; each distinct answer value here is
					// then read in seq order, so answers keep the order they were recorded.
					c2 = db.query("entrevista_resposta_v1",
							new String[] { "resposta" }, "id = " + entrevistaId + " and pergunta = " + perguntaId + " and pergunta_dinamica = " + pergDinamicaId + " and resposta_dinamica = " + respDinamicaId,
									null, "resposta", null, "seq");

					c2.moveToFirst();
					while (!c2.isAfterLast()) {
						int resposta = c2.getInt(0);
						c3 = db.query("entrevista_resposta_v1",
								new String[] { "coluna", "resp_aberta" },
								"id = " + entrevistaId + " and pergunta = " + perguntaId + " and resposta = " + resposta +
								" and pergunta_dinamica = " + pergDinamicaId + " and resposta_dinamica = " + respDinamicaId,
								null, null,
								null, "coluna");

						c3.moveToFirst();
						while (!c3.isAfterLast()) {
							int coluna = c3.getInt(0);
							String respAberta = c3.getString(1);
							if(multipla){
								perguntaResp.addRespostaMultipla(resposta, respAberta);
							}else{
								// Dynamic type 4 is stored as a multiple answer even when the
								// question itself is not multiple, so the column value is dropped
								// for it.
								if(tipoDinamica == 4){
									perguntaResp.addRespostaMultipla(resposta, respAberta);
								}else{
									perguntaResp.addResposta(resposta, coluna, respAberta);
								}
							}
							c3.moveToNext();
						}
						c3.close();
						c2.moveToNext();
					}
					c2.close();
					// Dynamic types 4, 5 and 6 go to a separate list on the interview; every other
					// answered question goes to the regular list.
					if(tipoDinamica == 4 || tipoDinamica == 5 || tipoDinamica == 6){
						result.addRespondidaDinamica4e5(perguntaResp);
					}else{
						result.addRespondida(perguntaResp);
					}
					c1.moveToNext();
				}
				c1.close();
				
				// The interview's own user id is used here, not the usuario argument, which only
				// serves for error logging.
				Usuario usuario2 = new Usuario();
				usuario2.setId(usuarioId);
				usuario2.setChave(obterNomeUsuario(usuario2, context));
				result.setUsuario(usuario2);
				
				// Scheduling entries are kept in seq order; the answers cursor c1 is reused
				// because it was closed just above.
				c1 = db.query(
						"entrevista_agendamento",
						new String[] { "data_agendamento",
								"identificador", "data_inicio", "data_fim", "finalizado", "data_finalizacao",
								"seq", "lat", "longi", "status" },
								"id = " + entrevistaId, null, null, null, "seq");
				
				Collection<Agendamento> agendamentos = new ArrayList<Agendamento>();
				c1.moveToFirst();
				while (!c1.isAfterLast()) {
					String data_agendamento = c1.getString(0);
					String identificador = c1.getString(1);
					String data_inicio = c1.getString(2);
					String data_fim = c1.getString(3);
					int finalizado = c1.getInt(4);
					String data_finalizacao = c1.getString(5);
					int seq = c1.getInt(6);
					double latAgendamento = c1.getDouble(7);
					double longAgendamento = c1.getDouble(8);
					int status = c1.getInt(9);
					
					Agendamento agendamento = new Agendamento();
					agendamento.setSeq(seq);
					agendamento.setEntrevistaId(entrevistaId);
					agendamento.setLat(latAgendamento);
					agendamento.setLongi(longAgendamento);
					agendamento.setStatus(status);
					if(data_agendamento != null){
						agendamento.setDataAgendamento(sdf.parse(data_agendamento));
					}
					agendamento.setIdentificador(identificador);
					if(data_inicio != null){
						agendamento.setDataInicio(sdf.parse(data_inicio));
					}
					if(data_fim != null){
						agendamento.setDataFim(sdf.parse(data_fim));
					}
					agendamento.setFinalizado(finalizado);
					if(data_finalizacao != null){
						agendamento.setDataFinalizacao(sdf.parse(data_finalizacao));
					}
					agendamentos.add(agendamento);
					c1.moveToNext();
				}
				c1.close();
				result.setAgendamentos(agendamentos);
				
				c.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
			uteis.gravarErro("Erro obterEntrevista()", e, pesquisa.getId(), context, usuario);
		} finally {
			if (c != null)
				c.close();
			if (c1 != null)
				c1.close();
			if(c2 != null)
				c2.close();
			if(c3 != null)
				c3.close();
		}
		return result;
	}

	/**
	 * Returns true only when the question is flagged multiple (1) and has type "me"; with no
	 * matching row, or on error, it returns false.
	 */
	public boolean eMultipla(Pesquisa pesquisa, int perguntaId, Context context, Usuario usuario) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		Uteis uteis = new Uteis();
		Cursor c = null;
		boolean result = false;
		try {
			c = db.query("pesquisa_pergunta",
					new String[] { "multipla", "tipo" },
					"id = " + pesquisa.getId() + " and seq=" + perguntaId,
					null, null, null, null);
			c.moveToFirst();
			// If several rows match, the last one decides the result.
			while (!c.isAfterLast()) {

				int multipla = c.getInt(0);
				String tipo = c.getString(1);
				
				if(multipla == 1 && tipo.equals("me")){
					result = true;
				}else{
					result = false;
				}
				
				c.moveToNext();
			}
			
		} catch (Exception e) {
			uteis.gravarErro("eMultipla() DBHelper", e, pesquisa.getId(), context, usuario);
		} finally {
			if (c != null)
				c.close();
		}
		
		return result;
	}
}
