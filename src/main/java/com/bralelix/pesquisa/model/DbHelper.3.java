package com.bralelix.pesquisa.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.widget.ProgressBar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes a survey's questions and everything hanging off them into the local SQLite tables used
 * offline, and advances a progress counter as it goes.
 */
public class DbHelper extends SQLiteOpenHelper {

	// Grava as perguntas da pesquisa com suas respostas, colunas, restricoes, fotos e videos
	public int gravarPerguntasOffLine(
			long idPesquisa,
			Map<Integer, Pergunta> dadosPerguntas,
			ProgressBar mProgress, 
			int mProgressStatus,
			Context context) {

		SQLiteDatabase db = DbHelper.getHelper(context).getWritableDatabase();

		try {
			// Restrictions and logical operators are wiped for the whole survey and then
			// re-inserted below with plain inserts, while every other table is upserted row by
			// row. A question whose restrictions were removed therefore loses its old rows, and
			// running this twice does not duplicate them.
			db.execSQL("delete from restricoes_pergunta where id = "
					+ (long) idPesquisa);

			db.execSQL("delete from restricoes_resposta where id = "
					+ (long) idPesquisa);

			db.execSQL("delete from restricoes_op where id = "
					+ (long) idPesquisa);

			// These hold only the last question's collections once the loop ends; they are cleared
			// after the loop, which empties the maps and collections owned by those question
			// objects, not only local copies.
			Map<Integer, Pergunta.Resposta> mapaRespostas = null;
			Collection<Pergunta.Restricao> mapaRestricoes = null;
			Map<Integer, OperadorLogico> mapaOperadores = null;
			Collection<RespostaRestricao> mapaRespostaRestricaos = null;
			Map<Integer, Coluna> mapaColunas = null;

			Iterator<Pergunta> iterator = dadosPerguntas.values().iterator();
			// Each child row is keyed by the survey id plus the question id (seq), so a question
			// id must be unique within one survey.
			while (iterator.hasNext()) {
				Pergunta pergunta = iterator.next();

				int idPergunta = pergunta.getId();
				int ordem = pergunta.getOrdem();
				String sPergunta = pergunta.getPergunta();
				int multi = pergunta.getMultipla();
				int rps = pergunta.getRespostasPossiveis();
				int matriz = pergunta.getMatriz();
				int visivel = pergunta.getVisivel();
				int preenTodas = pergunta.getPreecnherTodas();
				int semantico = pergunta.getSemantico();
				int rodizio = pergunta.getRodizio();

				ContentValues valoresPergunta = new ContentValues();

				SQLiteStatement CountStatement;
				long countPerguntas;
				// Upsert pattern used for every keyed table here: count rows matching the key,
				// insert if there are none, otherwise update the non-key columns. The key values
				// are concatenated into the SQL as numbers.
				String query = "select count(*) from pesquisa_pergunta where id="
						+ idPesquisa + " and seq = " + idPergunta;
				CountStatement = db.compileStatement(query);

				countPerguntas = 0;
				countPerguntas = CountStatement.simpleQueryForLong();

				// An update leaves id and seq unchanged and rewrites every other column, so the
				// two branches must list the same value columns.
				if (countPerguntas==0) {
					valoresPergunta.put("id", idPesquisa);
					valoresPergunta.put("seq", idPergunta);
					valoresPergunta.put("pergunta", sPergunta);
					valoresPergunta.put("ordem", ordem);
					valoresPergunta.put("multipla", multi);
					valoresPergunta.put("respostas_possiveis", rps);
					valoresPergunta.put("matriz", matriz);
					valoresPergunta.put("visivel", visivel);
					valoresPergunta.put("preencher_todas", preenTodas);
					valoresPergunta.put("semantico", semantico);
					valoresPergunta.put("tipo", pergunta.getTipo());
					valoresPergunta.put("total_pontos",
							pergunta.getTotalPontos());
					valoresPergunta.put("rodizio", rodizio);
					valoresPergunta.put("pergunta_dinamica",
							pergunta.getPerguntaDinamicaId());
					valoresPergunta.put("tipo_dinamica",
							pergunta.getTipoDinamica());
					valoresPergunta.put("respostas_possiveis_min",
							pergunta.getRespostasPossiveisMin());
					valoresPergunta.put("rodizio_midias", pergunta.getRodizioMidias());
					db.insert("pesquisa_pergunta", null,
							valoresPergunta);
				} else {
					valoresPergunta.put("pergunta", sPergunta);
					valoresPergunta.put("ordem", ordem);
					valoresPergunta.put("multipla", multi);
					valoresPergunta.put("respostas_possiveis", rps);
					valoresPergunta.put("matriz", matriz);
					valoresPergunta.put("visivel", visivel);
					valoresPergunta.put("preencher_todas", preenTodas);
					valoresPergunta.put("semantico", semantico);
					valoresPergunta.put("tipo", pergunta.getTipo());
					valoresPergunta.put("total_pontos",
							pergunta.getTotalPontos());
					valoresPergunta.put("rodizio", rodizio);
					valoresPergunta.put("pergunta_dinamica",
							pergunta.getPerguntaDinamicaId());
					valoresPergunta.put("tipo_dinamica",
							pergunta.getTipoDinamica());
					valoresPergunta.put("respostas_possiveis_min",
							pergunta.getRespostasPossiveisMin());
					valoresPergunta.put("rodizio_midias", pergunta.getRodizioMidias());
					db.update("pesquisa_pergunta", valoresPergunta,
							"id=" + idPesquisa + " and seq = "
									+ idPergunta,
							null);
				}

				// Atualiza o Progress Bar
				if (mProgress != null) {
					mProgressStatus++;
					mProgress.setProgress(mProgressStatus);
				}

				// Answers are read from the question via obterRespostas with the context, not a
				// plain getter; the result must not be null, or the outer catch ends the whole
				// save.
				mapaRespostas = pergunta.obterRespostas(context);
				Iterator<Pergunta.Resposta> iteratorRespostas = mapaRespostas.values()
						.iterator();
				while (iteratorRespostas.hasNext()) {
					Pergunta.Resposta resposta = iteratorRespostas.next();

					ContentValues valoresResposta = new ContentValues();

					SQLiteStatement CountStatementRespostas;
					String queryCountRespostas = "select count(*) from pesquisa_resposta where id="
							+ idPesquisa
							+ " and pergunta = "
							+ idPergunta
							+ " and seq = " + resposta.obterId();
					CountStatementRespostas = db
							.compileStatement(queryCountRespostas);

					long CountRespotas = 0;
					CountRespotas = CountStatementRespostas
							.simpleQueryForLong();

					// Answer rows are keyed by survey, question and answer id (seq).
					if (CountRespotas == 0) {
						valoresResposta.put("id", idPesquisa);
						valoresResposta.put("pergunta", idPergunta);
						valoresResposta.put("seq", resposta.obterId());
						valoresResposta
								.put("resposta", resposta.obterResposta());
						valoresResposta.put("aberta", resposta.obterAberta());
						valoresResposta.put("ordem", resposta.obterOrdem());
						valoresResposta.put("tipo_aberta",
								resposta.obterTipoAberta());
						valoresResposta.put("minimo", resposta.obterMinimo());
						valoresResposta.put("maximo", resposta.obterMaximo());
						valoresResposta.put("recomendacao",
								resposta.obterRecomendacao());
						valoresResposta.put("texto", resposta.obterTexto());
						valoresResposta.put("visivel", resposta.getVisivel());
						valoresResposta.put("resposta2", resposta.getResp2());
						valoresResposta.put("obrigatorio",
								resposta.getObrigatorio());
						valoresResposta.put("encerrar", resposta.getEncerrar());
						valoresResposta.put("rodizio", resposta.getRodizio());
						valoresResposta.put("exclusiva", resposta.getExclusiva());
						
						db.insert("pesquisa_resposta", null,
								valoresResposta);
					} else {
						valoresResposta
								.put("resposta", resposta.obterResposta());
						valoresResposta.put("aberta", resposta.obterAberta());
						valoresResposta.put("ordem", resposta.obterOrdem());
						valoresResposta.put("tipo_aberta",
								resposta.obterTipoAberta());
						valoresResposta.put("minimo", resposta.obterMinimo());
						valoresResposta.put("maximo", resposta.obterMaximo());
						valoresResposta.put("recomendacao",
								resposta.obterRecomendacao());
						valoresResposta.put("texto", resposta.obterTexto());
						valoresResposta.put("visivel", resposta.getVisivel());
						valoresResposta.put("resposta2", resposta.getResp2());
						valoresResposta.put("obrigatorio",
								resposta.getObrigatorio());
						valoresResposta.put("encerrar", resposta.getEncerrar());
						valoresResposta.put("rodizio", resposta.getRodizio());
						valoresResposta.put("exclusiva", resposta.getExclusiva());
						
						db.update("pesquisa_resposta", valoresResposta,
								"id=" + idPesquisa
										+ " and pergunta = "
										+ idPergunta + " and seq = "
										+ resposta.obterId(), null);
					}

					// Insert Script
					ContentValues valoresScript = new ContentValues();
					// Each answer has exactly one script row holding the answer to jump to; the
					// row is upserted even when the script value is zero.
					int script = resposta.obterScript();

					SQLiteStatement CountStatementScript;
					String queryCountScript = "select count(*) from pesquisa_script where id="
							+ idPesquisa
							+ " and pergunta = "
							+ idPergunta
							+ " and resposta = " + resposta.obterId();
					CountStatementScript = db
							.compileStatement(queryCountScript);

					long CountScript = 0;
					CountScript = CountStatementScript.simpleQueryForLong();

					if (CountScript == 0) {
						valoresScript.put("id", idPesquisa);
						valoresScript.put("pergunta", idPergunta);
						valoresScript.put("resposta", resposta.obterId());
						valoresScript.put("irpara_resposta", script);
						db.insert("pesquisa_script", null, valoresScript);
					} else {
						valoresScript.put("irpara_resposta", script);
						db.update("pesquisa_script", valoresScript,
								"id=" + idPesquisa + " and pergunta = "
										+ idPergunta + " and resposta = "
										+ resposta.obterId(), null);
					}
					// Fim Insert

					Map<Integer, Pergunta.Resposta.MenuSuspenso> mapaMenuSuspensos = resposta
							.getMenuSuspensos();

					// A null map of drop-down options means the answer has none; it is skipped.
					if (mapaMenuSuspensos != null) {
						Iterator<Pergunta.Resposta.MenuSuspenso> iteratorMenuSuspensos = mapaMenuSuspensos
								.values().iterator();

						while (iteratorMenuSuspensos.hasNext()) {
							Pergunta.Resposta.MenuSuspenso menuSuspenso = iteratorMenuSuspensos
									.next();

							ContentValues valoresMenuSuspenso = new ContentValues();

							SQLiteStatement CountStatementMenuSuspenso;
							// Drop-down option rows add the option id as seq to the answer key.
							String queryCountMenuSuspenso = "select count(*) from pesquisa_pergunta_menu_suspenso where "
									+ "id ="
									+ idPesquisa
									+ " and pergunta = "
									+ idPergunta
									+ " and resposta = "
									+ resposta.obterId()
									+ " and seq = " + menuSuspenso.getId();
							CountStatementMenuSuspenso = db
									.compileStatement(queryCountMenuSuspenso);

							long CountMenuSuspenso = 0;
							CountMenuSuspenso = CountStatementMenuSuspenso
									.simpleQueryForLong();

							if (CountMenuSuspenso == 0) {
								valoresMenuSuspenso.put("id", idPesquisa);
								valoresMenuSuspenso.put("pergunta",
										idPergunta);
								valoresMenuSuspenso.put("resposta",
										resposta.obterId());
								valoresMenuSuspenso.put("seq",
										menuSuspenso.getId());
								valoresMenuSuspenso.put("texto",
										menuSuspenso.getTexto());
								valoresMenuSuspenso.put("visivel",
										menuSuspenso.getVisivel());
								db.insert("pesquisa_pergunta_menu_suspenso",
										null, valoresMenuSuspenso);
							} else {
								valoresMenuSuspenso.put("texto",
										menuSuspenso.getTexto());
								valoresMenuSuspenso.put("visivel",
										menuSuspenso.getVisivel());
								db.update("pesquisa_pergunta_menu_suspenso",
										valoresMenuSuspenso, "id ="
												+ idPesquisa
												+ " and pergunta = "
												+ idPergunta
												+ " and resposta = "
												+ resposta.obterId()
												+ " and seq = "
												+ menuSuspenso.getId(), null);
							}
						}
					}
					// Atualiza o Progress Bar
					if (mProgress != null) {
						mProgressStatus++;
						mProgress.setProgress(mProgressStatus);
					}
				}

				// Hora das Matrizes Suspensas
				mapaColunas = pergunta.getColunas();
				// Columns exist only for matrix questions; null means there are none.
				if (mapaColunas != null) {
					Iterator<Coluna> iteratorColunas = mapaColunas.values()
							.iterator();
					while (iteratorColunas.hasNext()) {
						Coluna coluna = iteratorColunas.next();

						// Parte do Menu Suspenso
						if (coluna.getMenuSuspensos() != null) {
							Iterator<Coluna.MenuSuspenso> iteratorMenuSuspen = coluna
									.getMenuSuspensos().values().iterator();
							while (iteratorMenuSuspen.hasNext()) {
								Coluna.MenuSuspenso menu = iteratorMenuSuspen.next();
								ContentValues colunaSuspensos = new ContentValues();

								SQLiteStatement CountStatementColunaSuspensa;
								String queryCountColunaSuspensas = "select count(*) from pesquisa_pergunta_matriz_suspenso where id="
										+ idPesquisa
										+ " and pergunta = "
										+ idPergunta
										+ " and coluna = "
										+ coluna.getId()
										+ " and seq = " + menu.getId();
								CountStatementColunaSuspensa = db
										.compileStatement(queryCountColunaSuspensas);

								long CountColunaSuspensas = 0;
								CountColunaSuspensas = CountStatementColunaSuspensa
										.simpleQueryForLong();

								// The option text and visibility are the only columns refreshed
								// when the row already exists.
								if (CountColunaSuspensas == 0) {

									colunaSuspensos.put("id", idPesquisa);
									colunaSuspensos.put("pergunta",
											idPergunta);
									colunaSuspensos.put("coluna",
											coluna.getId());
									colunaSuspensos.put("seq", menu.getId());
									colunaSuspensos.put("texto",
											menu.getTexto());
									colunaSuspensos.put("visivel",
											menu.getVisivel());
									db.insert(
											"pesquisa_pergunta_matriz_suspenso",
											null, colunaSuspensos);

								} else {
									colunaSuspensos.put("texto",
											menu.getTexto());
									colunaSuspensos.put("visivel",
											menu.getVisivel());

									db.update(
											"pesquisa_pergunta_matriz_suspenso",
											colunaSuspensos, "id="
													+ idPesquisa
													+ " and pergunta = "
													+ idPergunta
													+ " and coluna = "
													+ coluna.getId()
													+ " and seq = "
													+ menu.getId(), null);
								}
							}
						}

						ContentValues valoresColunas = new ContentValues();

						SQLiteStatement CountStatementColunas;
						String queryCountColunas = "select count(*) from pesquisa_pergunta_matriz where id="
								+ (long) idPesquisa
								+ " and pergunta = "
								+ idPergunta
								+ " and seq = " + coluna.getId();
						CountStatementColunas = db.compileStatement(queryCountColunas);

						long CountColunas = 0;
						CountColunas = CountStatementColunas
								.simpleQueryForLong();

						// The column order is written only on insert; an update leaves the stored
						// order as it was.
						if (CountColunas == 0) {
							valoresColunas.put("id", idPesquisa);
							valoresColunas.put("pergunta", idPergunta);
							valoresColunas.put("seq", coluna.getId());
							valoresColunas.put("ordem", coluna.getOrdem());
							valoresColunas.put("valor", coluna.getValor());
							valoresColunas.put("visivel", coluna.getVisivel());
							valoresColunas.put("tipo_aberta",
									coluna.getTipoAberta());
							// The boolean from eExclusiva is stored as 1 or 0.
							if (coluna.eExclusiva())
								valoresColunas.put("exclusiva", 1);
							else
								valoresColunas.put("exclusiva", 0);
							db.insert("pesquisa_pergunta_matriz", null,
									valoresColunas);

						} else {
						
							valoresColunas.put("valor", coluna.getValor());
							valoresColunas.put("visivel", coluna.getVisivel());							
							valoresColunas.put("tipo_aberta",
									coluna.getTipoAberta());
							if (coluna.eExclusiva())
								valoresColunas.put("exclusiva", 1);
							else
								valoresColunas.put("exclusiva", 0);
							db.update("pesquisa_pergunta_matriz",
									valoresColunas, "id=" + idPesquisa
											+ " and pergunta = "
											+ idPergunta + " and seq = "
											+ coluna.getId(), null);
						}
					}
				}

				mapaRestricoes = pergunta.getRestricoes();

				// Restrictions are inserted without a prior count because their table was emptied
				// for this survey at the start.
				if (mapaRestricoes != null) {

					Iterator<Pergunta.Restricao> iteratorRestricoes = mapaRestricoes
							.iterator();
					while (iteratorRestricoes.hasNext()) {
						Pergunta.Restricao restricao = iteratorRestricoes.next();

						int perguntaRestricao = restricao.getPerguntaRestricao();
						int seq = restricao.getSeq();
						int respondida = restricao.getRespondida();
						int qtde = restricao.getQtde();

						ContentValues valoresRestricao = new ContentValues();
						valoresRestricao.put("id", idPesquisa);
						valoresRestricao.put("pergunta", idPergunta);
						valoresRestricao.put("seq", seq);
						valoresRestricao.put("pergunta_restricao", perguntaRestricao);
						valoresRestricao.put("respondida", respondida);
						valoresRestricao.put("qtde", (long) qtde);

						// Each restriction row is followed by its answer restrictions, which
						// repeat the same question, seq and restricted-question values as their
						// link.
						db.insert("restricoes_pergunta", null, valoresRestricao);

						mapaRespostaRestricaos = restricao.getRespostasRestricao();
						// getRespostasRestricao must not return null here; a null stops the save
						// through the outer catch.
						Iterator<RespostaRestricao> iteratorRespostaRestricao = mapaRespostaRestricaos.iterator();
						while (iteratorRespostaRestricao.hasNext()) {
							RespostaRestricao respostaRestricao = iteratorRespostaRestricao
									.next();
							ContentValues valoresRespostaRestricao = new ContentValues();

							valoresRespostaRestricao.put("id", idPesquisa);
							valoresRespostaRestricao.put("pergunta", idPergunta);
							valoresRespostaRestricao.put("seq", seq);
							valoresRespostaRestricao.put("pergunta_restricao", perguntaRestricao);
							valoresRespostaRestricao.put("resposta_restricao", respostaRestricao.getId());
							valoresRespostaRestricao.put("resp_menu_suspenso", respostaRestricao.getRespMenuSuspenso());
							valoresRespostaRestricao.put("encerrar", respostaRestricao.getEncerrar());
							valoresRespostaRestricao.put("respondida2", respostaRestricao.getRespondida());
							db.insert("restricoes_resposta", null, valoresRespostaRestricao);
						}
					}
				}

				// Operators are also plain inserts after the initial delete.
				mapaOperadores = pergunta.getOperadores();
				if (mapaOperadores != null) {

					Iterator<OperadorLogico> iteratorRestricoes = mapaOperadores
							.values().iterator();
					while (iteratorRestricoes.hasNext()) {
						OperadorLogico restricao = iteratorRestricoes.next();

						ContentValues valoresOperadores = new ContentValues();
						valoresOperadores.put("id", idPesquisa);
						valoresOperadores.put("pergunta", idPergunta);
						valoresOperadores.put("seq", restricao.getSeq());
						valoresOperadores.put("op", restricao.getOp());
						valoresOperadores.put("pergunta_restricao",
								restricao.getPerguntaRestricaoId());
						valoresOperadores.put("resposta_restricao",
								restricao.getRespostaRestricaoId());
						valoresOperadores.put("resp_menu_suspenso",
								restricao.getRespMenuSuspenso());

						db.insert("restricoes_op", null, valoresOperadores);
					}
				}

				// Gravando as Fotos
				Map<Integer, Pergunta.Foto> mapaFotos = null;
				mapaFotos = pergunta.getFotos();

				// Photo rows are keyed by survey, question and the photo's seq. Only visibility is
				// refreshed for an existing photo; file name and size stay as first inserted.
				if (mapaFotos != null) {

					Iterator<Pergunta.Foto> iteratorFotos = pergunta
							.getFotos().values().iterator();

					while (iteratorFotos.hasNext()) {
						Pergunta.Foto pFoto = iteratorFotos.next();
						int pSeq = pFoto.obterSeq();
						String pArquivo = pFoto.obterArquivo();
						long pTamanho = pFoto.obterTamanho();

						ContentValues valoresFotos = new ContentValues();

						SQLiteStatement CountStatementFotos;
						String queryCountFotos = "select count(*) from pergunta_fotos where id="
								+ idPesquisa
								+ " and pergunta = "
								+ idPergunta
								+ " and seq = " + pSeq;
						CountStatementFotos = db
								.compileStatement(queryCountFotos);

						long CountFotos = 0;
						CountFotos = CountStatementFotos.simpleQueryForLong();

						if (CountFotos == 0) {
							valoresFotos.put("id", idPesquisa);
							valoresFotos.put("pergunta", idPergunta);
							valoresFotos.put("seq", pSeq);
							valoresFotos.put("arquivo", pArquivo);
							valoresFotos.put("tamanho", pTamanho);
							valoresFotos.put("visivel", pFoto.obterVisivel());
							db.insert("pergunta_fotos", null, valoresFotos);
						} else {
							valoresFotos.put("visivel", pFoto.obterVisivel());
							db.update("pergunta_fotos", valoresFotos,
									"id=" + idPesquisa + " and pergunta = "
											+ idPergunta + " and seq = "
											+ pSeq, null);
						}

					}
				}

				// Fim das Fotos

				// Gravando os Videos; uma falha aqui passa para a proxima pergunta
				Map<Integer, Pergunta.Video> mapaVideo = null;
				mapaVideo = pergunta.getVideos();

				// Video errors are caught inside this block, so a failing video stops the
				// remaining videos of this question only and the loop moves to the next question.
				if (mapaVideo != null) {

					try {
						Iterator<Pergunta.Video> iteratorVideo = pergunta
								.getVideos().values().iterator();

						while (iteratorVideo.hasNext()) {
							Pergunta.Video pVideo = iteratorVideo.next();
							int pSeq = pVideo.obterSeq();
							String pArquivo = pVideo.obterArquivo();
							long pTamanho = pVideo.obterTamanho();

							ContentValues valoresVideo = new ContentValues();

							SQLiteStatement CountStatementVideos;
							String queryCountVideos = "select count(*) from pergunta_videos where id="
									+ (long) idPesquisa
									+ " and pergunta = "
									+ idPergunta
									+ " and seq = " + pSeq;
							CountStatementVideos = db
									.compileStatement(queryCountVideos);

							long CountVideos = 0;
							CountVideos = CountStatementVideos
									.simpleQueryForLong();

							// As with photos, only visibility is refreshed for an existing video;
							// file, size and type keep their inserted values.
							if (CountVideos == 0) {

								valoresVideo.put("id", idPesquisa);
								valoresVideo.put("pergunta", idPergunta);
								valoresVideo.put("seq", pSeq);
								valoresVideo.put("arquivo", pArquivo);
								valoresVideo.put("tamanho", pTamanho);
								valoresVideo.put("tipo", pVideo.obterTipo());
								valoresVideo.put("visivel",
										pVideo.obterVisivel());
								db.insert("pergunta_videos", null, valoresVideo);
							} else {
								valoresVideo.put("visivel",
										pVideo.obterVisivel());
								db.update("pergunta_videos", valoresVideo,
										"id=" + idPesquisa
												+ " and pergunta = "
												+ idPergunta + " and seq = "
												+ pSeq, null);
							}
						}
					} catch (Exception E) {
						E.printStackTrace();
					}
				}
				// Fim dos Videos
			}

			// These clear collections owned by the last processed question, so that question's
			// data is empty afterwards.
			if (mapaRespostas != null)
				mapaRespostas.clear();

			if (mapaRestricoes != null)
				mapaRestricoes.clear();

			if (mapaRespostaRestricaos != null)
				mapaRespostaRestricaos.clear();

			if (mapaOperadores != null)
				mapaOperadores.clear();

			if (mapaColunas != null)
				mapaColunas.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mProgressStatus;
	}

}
