/*
 * Models one survey question together with its answer options, grid columns, photos, videos,
 * logical operators and restrictions, and turns restrictions into a truth table keyed by strings.
 * Callers fill it through the add methods. Each one creates its TreeMap on first use and also
 * copies every item whose visivel equals 0 into a parallel visible map. obterRespostas loads
 * answers from the pesquisa_resposta SQLite table once and caches them, while the two
 * getRespostasVisiveisSoTela variants query again on every call and attach dropdown entries.
 * montaTabelaVerdade reads restrictions from the database, whereas montaTabelaVerdadeV1 reads the
 * in-memory list that addRestricao fills, so addRestricao must run first.
 */
package com.bralelix.pesquisa.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class Pergunta implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private int id;
	/**
	 * Starts at 0, and obterRespostas only queries the database when this is greater than 0.
	 */
	private long pesquisaId = 0;
	private String pergunta;
	private int ordem;
	private int multipla;
	private String tipo;
	private int matriz;
	private int visivel;
	private int preecnherTodas;
	private int semantico;
	private double totalPontos;
	private int rodizio;
	/**
	 * Columns keyed by seq; the visible copy below is also keyed by seq, while the ordered copy is
	 * keyed by ordem.
	 */
	private Map<Integer, Coluna> colunas;
	private Map<Integer, Coluna> colunasVisiveis;
	/**
	 * Keyed by the column's ordem so iteration follows display order; a second visible column with
	 * the same ordem replaces the first here but not in colunasVisiveis.
	 */
	private Map<Integer, Coluna> colunasVisiveisOrdenadas;
	
	/**
	 * Stays null until adicionarResposta or obterRespostas runs; obterRespostas treats any
	 * non-null map as already loaded.
	 */
	private Map<Integer, Resposta> respostas;
	private Map<Integer, Resposta> respostasVisiveis;
	private Map<Integer, Foto> fotos;
	private Map<Integer, Foto> fotosVisiveis;
	private Map<Integer, Video> videos;
	private Map<Integer, Video> videosVisiveis;
	private Map<Integer, OperadorLogico> operadores;
	/**
	 * ArrayList keeps restrictions in insertion order; null until addRestricao is first called.
	 */
	private Collection<Restricao> restricoes;	
	private int perguntaDinamicaId;
	private int tipoDinamica;
	private int respostasPossiveisMin;
	private int rodizioMidias;
	private int respostasPossiveis;
	private int perguntaAnterior;	
	private Pergunta perguntaDinamicaAnterior;
	private Resposta respostaDinamicaAnterior;
	
	private int exclusiva;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}		
	public void setPesquisaId(long pesquisaId) {
		this.pesquisaId = pesquisaId;
	}
	public long getPesquisaId() {
		return pesquisaId;
	}
	public String getPergunta() {
		return pergunta;
	}
	public void setPergunta(String pergunta) {
		this.pergunta = pergunta;
	}
	public int getOrdem() {
		return ordem;
	}
	public void setOrdem(int ordem) {
		this.ordem = ordem;
	}
	public int getMultipla() {
		return multipla;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	public String getTipo() {
		return tipo;
	}
	public void setMultipla(int multipla) {
		this.multipla = multipla;
	}
	public int getMatriz() {
		return matriz;
	}
	public void setMatriz(int matriz) {
		this.matriz = matriz;
	}
	public void setVisivel(int visivel) {
		this.visivel = visivel;
	}
	public int getVisivel() {
		return visivel;
	}
	public void setPreencherTodas(int preecnherTodas) {
		this.preecnherTodas = preecnherTodas;
	}
	public int getPreecnherTodas() {
		return preecnherTodas;
	}
	public void setTotalPontos(double totalPontos) {
		this.totalPontos = totalPontos;
	}
	public double getTotalPontos() {
		return totalPontos;
	}
	public void setSemantico(int semantico) {
		this.semantico = semantico;
	}
	public int getSemantico() {
		return semantico;
	}

	public void setRodizio(int rodizio) {
		this.rodizio = rodizio;
	}
	public int getRodizio() {
		return rodizio;
	}
	public void setPerguntaDinamicaId(int perguntaDinamicaId) {
		this.perguntaDinamicaId = perguntaDinamicaId;
	}
	public int getPerguntaDinamicaId() {
		return perguntaDinamicaId;
	}
	public void setTipoDinamica(int tipoDinamica) {
		this.tipoDinamica = tipoDinamica;
	}
	public int getTipoDinamica() {
		return tipoDinamica;
	}
	public int getRespostasPossiveisMin() {
		return respostasPossiveisMin;
	}
	public void setRespostasPossiveisMin(int respostasPossiveisMin) {
		this.respostasPossiveisMin = respostasPossiveisMin;
	}	
	public void setRodizioMidias(int rodizioMidias) {
		this.rodizioMidias = rodizioMidias;
	}
	public int getRodizioMidias() {
		return rodizioMidias;
	}
	public int getRespostasPossiveis() {
		return respostasPossiveis;
	}
	public void setRespostasPossiveis(int respostasPossiveis) {
		this.respostasPossiveis = respostasPossiveis;	}
	public int getPerguntaAnterior() {
		return perguntaAnterior;
	}
	public void setPerguntaAnterior(int perguntaAnterior) {
		this.perguntaAnterior = perguntaAnterior;
	}
	public void setPerguntaDinamicaAnterior(
			Pergunta perguntaDinamicaAnterior) {
		this.perguntaDinamicaAnterior = perguntaDinamicaAnterior;
	}
	public Pergunta getPerguntaDinamicaAnterior() {
		return perguntaDinamicaAnterior;
	}
	public void setRespostaDinamicaAnterior(
			Resposta respostaDinamicaAnterior) {
		this.respostaDinamicaAnterior = respostaDinamicaAnterior;
	}
	public Resposta getRespostaDinamicaAnterior() {
		return respostaDinamicaAnterior;
	}
	
	/**
	 * Each menus entry must be "id#text#visible" with integer first and third parts, otherwise
	 * parseInt or the array index throws; menus must not be null because size() is called on it
	 * directly.
	 */
	public void adicionarResposta(Integer respId, String resposta, String aberta, int script, int ordem, String tipoAberta, double minimo, double maximo, double recomendacao, String texto, int visivel, String resp2, Collection<String> menus, int obrigatorio, int encerrar, int rodizio, int exclusiva) {
		if (respostas == null) {
			respostas = new TreeMap<Integer, Resposta>();
		}
		Resposta resp = new Resposta(respId, resposta, aberta, script, ordem, tipoAberta, minimo, maximo, recomendacao, texto, visivel, resp2, obrigatorio, encerrar, rodizio, exclusiva);
		// Dropdown entries are parsed back out of the "#"-joined string form that the loaders
		// produce, e.g. "4#Outro#0" gives id 4, text "Outro", visivel 0.
		if (menus.size() > 0) {
			String dados[];
			for (String m:menus) {
				dados = m.split("#");
				resp.addMenuSuspeso(Integer.parseInt(dados[0]), dados[1], Integer.parseInt(dados[2]));			
			}
		}
		respostas.put(respId, resp);
		// The visible map is created even when this answer is hidden, so after the first call it
		// is never null.
		if (respostasVisiveis == null) {
			respostasVisiveis = new TreeMap<Integer, Resposta>();
		}
		if (visivel == 0) {
			respostasVisiveis.put(respId, resp);
		}
	}
	
	/**
	 * Unlike adicionarResposta, menus may be null here and is then skipped.
	 */
	public void adicionarColuna(int seq, int ordem, String texto, int visivel, String label, Collection<String> menus, boolean opcao) {
		if (colunas == null) {
			colunas = new TreeMap<Integer, Coluna>();
		}
		Coluna col = new Coluna(seq, ordem, texto, visivel, label, opcao);
		if (menus != null) {
			if (menus.size() > 0) {
				String dados[];
				for (String m:menus) {
					dados = m.split("#");
					col.addMenuSuspeso(Integer.parseInt(dados[0]), dados[1], Integer.parseInt(dados[2]));			
				}
			}
		}
		colunas.put(seq, col);
		// Both visible maps are created together, so after the first call either both exist or
		// neither does; getColunasVisiveisOrdenadas returns null if no column was ever added.
		if (colunasVisiveis == null) {
			colunasVisiveis = new TreeMap<Integer, Coluna>();
			colunasVisiveisOrdenadas = new TreeMap<Integer, Coluna>();
		}
		if (visivel == 0) {
			colunasVisiveis.put(seq, col);
			colunasVisiveisOrdenadas.put(ordem, col);
		}
	}
	
	public Map<Integer, Coluna> getColunas() {
		return colunas;
	}	
	
	public Map<Integer, Coluna> getColunasVisiveisOrdenadas() {
		return colunasVisiveisOrdenadas;
	}
	
	/**
	 * The id is stored as the restricting question's id; respondida and qtde choose which branch
	 * montaTabelaVerdadeV1 takes for this restriction.
	 */
	public void addRestricao(int id, int seq, Collection<RespostaRestricao> respostas, int respondida, int qtde) {
		if (restricoes == null) {
			restricoes = new ArrayList<Pergunta.Restricao>();
		}
		restricoes.add(new Restricao(id, seq, respostas, respondida, qtde));
	}
	
	/**
	 * A repeated seq replaces the earlier operator.
	 */
	public void addOperador(int seq, OperadorLogico op) {
		if (operadores == null) {
			operadores = new TreeMap<Integer, OperadorLogico>();
		}
		operadores.put(seq, op);
	}
	
	/**
	 * Every photo goes into fotos, and only those with visivel 0 also go into fotosVisiveis, both
	 * keyed by seq.
	 */
	public void addFotos(int seq, String arquivo, long tamanho, int visivel) {
		if (fotos == null) {
			fotos = new TreeMap<Integer, Foto>();
		}
		if (fotosVisiveis == null) {
			fotosVisiveis = new TreeMap<Integer, Foto>();
		}
		Foto f = new Foto(seq, arquivo, tamanho, visivel);
		fotos.put(seq, f);
		if (visivel == 0) {
			fotosVisiveis.put(seq, f);
		}
	}
	
	/**
	 * Same scheme as addFotos: all videos keyed by seq, visible ones mirrored.
	 */
	public void addVideos(int seq, String arquivo, long tamanho, String tipo, int visivel) {
		if (videos == null) {
			videos = new TreeMap<Integer, Video>();
		}
		if (videosVisiveis == null) {
			videosVisiveis = new TreeMap<Integer, Video>();
		}
		Video v = new Video(seq, arquivo, tamanho, tipo, visivel);
		videos.put(seq, v);
		if (visivel == 0) {
			videosVisiveis.put(seq, v);
		}
	}
	
	public Map<Integer, Foto> getFotos() {
		return fotos;
	}
	
	public Map<Integer, Foto> getFotosVisiveis() {
		return fotosVisiveis;
	}
	
	public Map<Integer, Video> getVideos() {
		return videos;
	}
	
	public Map<Integer, Video> getVideosVisiveis() {
		return videosVisiveis;
	}	
	
	/**
	 * Unlike the other getters this one never returns null, because it creates the map on demand.
	 */
	public Map<Integer, OperadorLogico> getOperadores() {
		if (operadores == null) {
			operadores = new TreeMap<Integer, OperadorLogico>();
		}
		return operadores;
	}
	
	public Collection<Restricao> getRestricoes() {
		return restricoes;
	}		
	
	/**
	 * Loads answers lazily and caches them in respostas. If pesquisaId is 0 an empty map is
	 * cached, and later calls will not query even after setPesquisaId. On an exception the partly
	 * filled map stays cached.
	 */
	public Map<Integer, Resposta> obterRespostas(Context ctx) {
		if (respostas == null) {
			respostas = new TreeMap<Integer, Resposta>();
			if (pesquisaId > 0) {
				SQLiteDatabase db = DbHelper.getHelper(ctx).getWritableDatabase();
				Cursor cursor = null;
				try {
					// The filter is built by concatenating the numeric ids; rows come back ordered
					// by seq, though the TreeMap keys by respId anyway.
					cursor = db.query("pesquisa_resposta", new String[]{"seq", "resposta", "aberta", "ordem", "tipo_aberta", "minimo", "maximo", "recomendacao", "texto", "visivel", "resposta2", "obrigatorio", "encerrar", "rodizio", "exclusiva"}, "id = " + pesquisaId + " and pergunta = " + id, null, null, null, "seq");			
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int respId = cursor.getInt(0);
						String resposta = cursor.getString(1);
						String aberta = cursor.getString(2);
						int ordem = cursor.getInt(3);
						String tipoAberta = cursor.getString(4);
						double minimo = cursor.getDouble(5);
						double maximo = cursor.getDouble(6);
						double recomendacao = cursor.getDouble(7);
						String texto = cursor.getString(8);
						int visivel = cursor.getInt(9);
						String resp2 = cursor.getString(10);
						int obrigatorio = cursor.getInt(11);
						int encerrar = cursor.getInt(12);
						int rodizio = cursor.getInt(13);
						int exclusiva = cursor.getInt(14);
						// Always empty here, so answers loaded this way carry no dropdown entries,
						// and script is passed as 0.
						Collection<String> menus = new ArrayList<String>();					
						adicionarResposta(respId, resposta, aberta, 0, ordem, tipoAberta, minimo, maximo, recomendacao, texto, visivel, resp2, menus, obrigatorio, encerrar, rodizio, exclusiva);
						cursor.moveToNext();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return respostas;
	}
	
	/**
	 * Builds a fresh map on each call using the pesquisaId parameter rather than the field, and
	 * neither reads nor changes the cached respostas. The SQL keeps only rows with visivel = 0,
	 * and answers are keyed by seq. Errors are recorded through Uteis.gravarErro and whatever was
	 * read before the failure is returned.
	 */
	public Map<Integer, Resposta> getRespostasVisiveisSoTela(long pesquisaId, Context ctx, Usuario usuario) {
		Map<Integer, Resposta> respostas = new TreeMap<Integer, Resposta>();
		SQLiteDatabase db = DbHelper.getHelper(ctx).getWritableDatabase();
		Cursor cursor = null, cursor2 = null;
		try {			
			cursor = db.query("pesquisa_resposta", new String[]{"seq", "resposta", "aberta", "ordem", "tipo_aberta", "minimo", "maximo", "recomendacao", "texto", "visivel", "resposta2", "obrigatorio", "encerrar", "rodizio", "exclusiva"}, "id = " + pesquisaId + " and pergunta = " + id + " and visivel = 0", null, null, null, "seq");			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int respId = cursor.getInt(0);
				String resposta = cursor.getString(1);
				String aberta = cursor.getString(2);
				int ordem = cursor.getInt(3);
				String tipoAberta = cursor.getString(4);
				double minimo = cursor.getDouble(5);
				double maximo = cursor.getDouble(6);
				double recomendacao = cursor.getDouble(7);
				String texto = cursor.getString(8);
				int visivel = cursor.getInt(9);
				String resp2 = cursor.getString(10);
				int obrigatorio = cursor.getInt(11);
				int encerrar = cursor.getInt(12);
				int rodizio = cursor.getInt(13);
				int exclusiva = cursor.getInt(14);
				Resposta resp = new Resposta(respId, resposta, aberta, 0, ordem, tipoAberta, minimo, maximo, recomendacao, texto, visivel, resp2, obrigatorio, encerrar, rodizio, exclusiva);
				Collection<String> menus = new ArrayList<String>();
				// Only answers whose tipo_aberta is "at" or "ms" get dropdown entries; a null
				// tipo_aberta throws here and ends the loop through the catch block.
				if (tipoAberta.equals("at") || tipoAberta.equals("ms")) {
					// Reads this answer's dropdown rows, matched on survey, question and answer
					// id.
					cursor2 = db.query("pesquisa_pergunta_menu_suspenso", new String[]{"seq", "texto", "visivel"}, "id = " + pesquisaId + " and pergunta = " + id + " and resposta = " + respId, null, null, null, null);
					cursor2.moveToFirst();
					while (!cursor2.isAfterLast()) {
						// Rows are joined as "seq#texto#visivel" and split again below, so a texto
						// containing "#" would shift the parsed fields.
						menus.add(cursor2.getInt(0) + "#" + cursor2.getString(1) + "#" + cursor2.getInt(2));
						cursor2.moveToNext();
					}					
					// Closed inside the loop because a new cursor2 is opened for each qualifying
					// answer; the finally block only covers the last one.
					cursor2.close();
				}
				int totalMenus = menus.size();
				if (totalMenus > 0) {
					String dados[];
					for (String m:menus) {
						dados = m.split("#");
						resp.addMenuSuspeso(Integer.parseInt(dados[0]), dados[1], Integer.parseInt(dados[2]));			
					}
				}
				// Keyed by seq, so iteration follows seq order.
				respostas.put(respId, resp);
				cursor.moveToNext();				
			}
		} catch (Exception e) {
			new Uteis().gravarErro("carregarRespostas", e, pesquisaId, ctx, usuario);
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursor2 != null) {
				cursor2.close();
			}
		}
		return respostas;
	}
	
	/**
	 * Same loading as getRespostasVisiveisSoTela, but the rows are ordered by ordem and the result
	 * is keyed by ordem. For example, seq 1 with ordem 2 and seq 2 with ordem 1 iterate as seq 2
	 * then seq 1. Two answers sharing an ordem leave only the later row.
	 */
	public Map<Integer, Resposta> getRespostasVisiveisSoTelaOrdenadas(long pesquisaId, Context ctx, Usuario usuario) {
		Map<Integer, Resposta> respostas = new TreeMap<Integer, Resposta>();
		SQLiteDatabase db = DbHelper.getHelper(ctx).getWritableDatabase();
		Cursor cursor = null, cursor2 = null;
		try {			
			cursor = db.query("pesquisa_resposta", new String[]{"seq", "resposta", "aberta", "ordem", "tipo_aberta", "minimo", "maximo", "recomendacao", "texto", "visivel", "resposta2", "obrigatorio", "encerrar", "rodizio", "exclusiva"}, "id = " + pesquisaId + " and pergunta = " + id + " and visivel = 0", null, null, null, "ordem");			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int respId = cursor.getInt(0);
				String resposta = cursor.getString(1);
				String aberta = cursor.getString(2);
				int ordem = cursor.getInt(3);
				String tipoAberta = cursor.getString(4);
				double minimo = cursor.getDouble(5);
				double maximo = cursor.getDouble(6);
				double recomendacao = cursor.getDouble(7);
				String texto = cursor.getString(8);
				int visivel = cursor.getInt(9);
				String resp2 = cursor.getString(10);
				int obrigatorio = cursor.getInt(11);
				int encerrar = cursor.getInt(12);
				int rodizio = cursor.getInt(13);
				int exclusiva = cursor.getInt(14);
				Resposta resp = new Resposta(respId, resposta, aberta, 0, ordem, tipoAberta, minimo, maximo, recomendacao, texto, visivel, resp2, obrigatorio, encerrar, rodizio, exclusiva);
				Collection<String> menus = new ArrayList<String>();
				if (tipoAberta.equals("at") || tipoAberta.equals("ms")) {
					cursor2 = db.query("pesquisa_pergunta_menu_suspenso", new String[]{"seq", "texto", "visivel"}, "id = " + pesquisaId + " and pergunta = " + id + " and resposta = " + respId, null, null, null, null);
					cursor2.moveToFirst();
					while (!cursor2.isAfterLast()) {
						menus.add(cursor2.getInt(0) + "#" + cursor2.getString(1) + "#" + cursor2.getInt(2));
						cursor2.moveToNext();
					}					
					cursor2.close();
				}
				int totalMenus = menus.size();
				if (totalMenus > 0) {
					String dados[];
					for (String m:menus) {
						dados = m.split("#");
						resp.addMenuSuspeso(Integer.valueOf(dados[0]), dados[1], Integer.valueOf(dados[2]));			
					}
				}
				// The key is ordem rather than respId, so callers must get the answer id from
				// obterId.
				respostas.put(ordem, resp);
				cursor.moveToNext();				
			}
		} catch (Exception e) {
			new Uteis().gravarErro("carregarRespostas", e, pesquisaId, ctx, usuario);
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursor2 != null) {
				cursor2.close();
			}
		}
		return respostas;
	}
	
	/**
	 * respondidas maps each answered question id to a map keyed by the chosen answer ids. The
	 * first query adds a key "P_-1" for each restricting question P marked respondida = 1, set to
	 * true when P has not been answered. The second query adds "P_R" only for questions that have
	 * been answered, set to true when answer R was chosen. For example, if question 7 is answered
	 * with answer 3 and not 5, the result holds 7_3 true and 7_5 false.
	 */
	public Map<String, Boolean> montaTabelaVerdade(Context ctx, Map<Integer, Map<Integer, Integer>> respondidas, Pesquisa pesquisa) {
		Map<String, Boolean> tabelaVerdade = new TreeMap<String, Boolean>();
		SQLiteDatabase db = DbHelper.getHelper(ctx).getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("restricoes_pergunta", new String[]{"pergunta_restricao"}, "id = " + pesquisa.getId() + " and pergunta = " + this.getId() + " and respondida = 1", null, null, null, null);			
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				int perguntaRestricaoId = cursor.getInt(0);				
				if (!respondidas.containsKey(perguntaRestricaoId)) {
					tabelaVerdade.put(perguntaRestricaoId + "_" + (-1), true);
				} else {
					tabelaVerdade.put(perguntaRestricaoId + "_" + (-1), false);
				}
				cursor.moveToNext();
			}		
			
			// The first cursor is closed before the variable is reused, because the finally block
			// only sees the second one.
			if (cursor != null) {
				cursor.close();
			}
			
			cursor = db.query("restricoes_resposta", new String[]{"pergunta_restricao", "resposta_restricao"}, "id = " + pesquisa.getId() + " and pergunta = " + this.getId(), null, null, null, "seq");			
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				int perguntaRestricaoId = cursor.getInt(0);
				int respRestricaoId = cursor.getInt(1);
				// Restricting questions that were never answered add no "P_R" keys at all.
				if (respondidas.containsKey(perguntaRestricaoId)) {
					if (respondidas.get(perguntaRestricaoId).containsKey(respRestricaoId)) {
						tabelaVerdade.put(perguntaRestricaoId + "_" + respRestricaoId, true);
					} else {
						tabelaVerdade.put(perguntaRestricaoId + "_" + respRestricaoId, false);
					}
				}				
				cursor.moveToNext();
			}	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return tabelaVerdade;
	}
	
	/**
	 * Builds the truth table from the in-memory restricoes, so restricoes must not be null.
	 * perguntasRespondidas supplies the open text of each answer for checks against dropdown
	 * values. Each restriction with respondida = 0 tests the answers of question P, and each one
	 * with any other value produces "P_-1", which is true when P has not been answered.
	 */
	public Map<String, Boolean> montaTabelaVerdadeV1(Map<Integer, Map<Integer, Integer>> respondidas, Map<Integer, PerguntaRespondida> perguntasRespondidas) {
		Map<String, Boolean> tabelaVerdade = new TreeMap<String, Boolean>();
		for (Restricao r:this.restricoes) {			
			int perguntaRestricaoId = r.getPerguntaRestricao();
			int respondida = r.getRespondida();
			int qtde = r.getQtde();
			if (respondida == 0) {
				// A restriction on a question that has not been answered adds no key in this
				// branch.
				if (respondidas.containsKey(perguntaRestricaoId)) {
					// For a count restriction the key is "P_" with nothing after the underscore.
					// For example, qtde 2 with answers {3, 5} chosen for question 7 gives 7_ true,
					// and a single chosen answer gives false.
					if (qtde > 0) {
						// testar perguntas marcadas para ver se bateu com a qtde minima
						if (respondidas.get(perguntaRestricaoId).size() >= qtde) {
							tabelaVerdade.put(perguntaRestricaoId + "_", true);
						} else {
							tabelaVerdade.put(perguntaRestricaoId + "_", false);
						}
					} else {
						for (RespostaRestricao rr:r.getRespostasRestricao()) {
							int respondidaId = rr.getRespondida();
							int respMenuSuspenso = rr.getRespMenuSuspenso();
							String respMenuSuspensoStr = rr.getRespMenuSuspensoStr();
							// rr.getRespondida() of 0 means answer R must be chosen; any other
							// value inverts the test in the else branch below.
							if (respondidaId == 0) {
								if (respondidas.get(perguntaRestricaoId).containsKey(rr.getId())) {
									// When a dropdown value is required and the question's detail
									// is available, the key gains a third part, "P_R_M". Without
									// that detail it falls back to "P_R", so callers must look for
									// both forms.
									if (respMenuSuspenso > 0 && perguntasRespondidas.containsKey(perguntaRestricaoId)) {
										boolean ok = false;
										PerguntaRespondida pr = perguntasRespondidas.get(perguntaRestricaoId);
										// Uses the single-answer map when it has entries and
										// otherwise the multiple-answer collection.
										Collection<PerguntaRespondida.Resposta> respostas = !pr.getRespostas().isEmpty() ? pr.getRespostas().values() : pr.getRespostasMultiplas(); 
										for (PerguntaRespondida.Resposta resp:respostas) {
											if (resp.getRespostaId() == rr.getId()) {
												String resposta = resp.getRespostaAberta();
												try {
													// Numeric open text is compared with the dropdown
													// id. Text that fails to parse is compared as a
													// string with respMenuSuspensoStr in the catch
													// block, e.g. "Azul" matches a respMenuSuspensoStr
													// of "Azul".
													if (Integer.parseInt(resposta) == respMenuSuspenso) {
														ok = true;
														break;
													}
												} catch (Exception e) {
													if (resposta.equals(respMenuSuspensoStr)) {
														ok = true;
														break;
													}
												}												
											}
										}
										if (ok) {
											tabelaVerdade.put(perguntaRestricaoId + "_" + rr.getId() + "_" + respMenuSuspenso, true);
										} else {
											tabelaVerdade.put(perguntaRestricaoId + "_" + rr.getId() + "_" + respMenuSuspenso, false);
										}
									} else {
										tabelaVerdade.put(perguntaRestricaoId + "_" + rr.getId(), true);
									}
								} else {
									tabelaVerdade.put(perguntaRestricaoId + "_" + rr.getId(), false);	
								}
							} else {
								// Negated condition: it holds when R was not chosen, and the key
								// carries the dropdown part whenever respMenuSuspenso is above 0.
								if (!respondidas.get(perguntaRestricaoId).containsKey(rr.getId())) {
									if (respMenuSuspenso > 0) {
										tabelaVerdade.put(perguntaRestricaoId + "_" + rr.getId() + "_" + respMenuSuspenso, true);
									} else {
										tabelaVerdade.put(perguntaRestricaoId + "_" + rr.getId(), true);
									}
								} else {
									// se respondida a pergunta
									if (respMenuSuspenso > 0 && perguntasRespondidas.containsKey(perguntaRestricaoId)) {
										// Starts true and turns false only if the chosen answer's
										// text matches the excluded dropdown value, the opposite
										// of the loop above.
										boolean ok = true;
										PerguntaRespondida pr = perguntasRespondidas.get(perguntaRestricaoId);
										Collection<PerguntaRespondida.Resposta> respostas = !pr.getRespostas().isEmpty() ? pr.getRespostas().values() : pr.getRespostasMultiplas(); 
										for (PerguntaRespondida.Resposta resp:respostas) {
											if (resp.getRespostaId() == rr.getId()) {
												String resposta = resp.getRespostaAberta();
												try {
													if (Integer.parseInt(resposta) == respMenuSuspenso) {
														ok = false;
														break;
													}
												} catch (Exception e) {
													if (resposta.equals(respMenuSuspensoStr)) {
														ok = false;
														break;
													}
												}												
											}
										}
										if (ok) {
											tabelaVerdade.put(perguntaRestricaoId + "_" + rr.getId() + "_" + respMenuSuspenso, true);
										} else {
											tabelaVerdade.put(perguntaRestricaoId + "_" + rr.getId() + "_" + respMenuSuspenso, false);
										}
									} else {
										tabelaVerdade.put(perguntaRestricaoId + "_" + rr.getId(), false);
									}
								}
							}
						}
					}
				}				
			} else {
				// Same rule as the first query of montaTabelaVerdade: "P_-1" is true only when
				// question P is absent from respondidas.
				if (!respondidas.containsKey(perguntaRestricaoId)) {
					tabelaVerdade.put(perguntaRestricaoId + "_" + (-1), true);
				} else {
					tabelaVerdade.put(perguntaRestricaoId + "_" + (-1), false);
				}
			}
		}
		return tabelaVerdade;
	}
	
	/**
	 * A non-static inner class, so each instance keeps a reference to its enclosing Pergunta, and
	 * serializing it serializes that Pergunta too.
	 */
	public class Resposta implements Serializable {
		private static final long serialVersionUID = 1L;
		
		private int respId;
		private String resposta;
		private String aberta;
		private int script;
		private int ordem;
		private String tipoAberta;
		private double minimo;
		private double maximo;
		private double recomendacao;
		private String texto;
		private int visivel;
		private String resp2;
		private int obrigatorio;
		private int encerrar;
		private int rodizio;
		private int exclusiva;
		
		private Map<Integer, MenuSuspenso> menuSuspensos;
		private Map<Integer, MenuSuspenso> menuSuspensosVisiveis;
		
		public Resposta(int respId, String resposta, String aberta, int script, int ordem, String tipoAberta, double minimo, double maximo, double recomendacao, String texto, int visivel, String resp2, int obrigatorio, int encerrar, int rodizio, int exclusiva) {
			this.respId = respId;
			this.resposta = resposta;
			this.aberta = aberta;
			this.script = script;
			this.ordem = ordem;
			this.tipoAberta = tipoAberta;
			this.minimo = minimo;
			this.maximo = maximo;
			this.recomendacao = recomendacao;
			this.texto = texto;
			this.visivel = visivel;
			this.resp2 = resp2;
			this.obrigatorio = obrigatorio;
			this.encerrar = encerrar;
			this.rodizio = rodizio;
			this.exclusiva = exclusiva;
		}
		
		public void setTipoAberta(String tipo) {
			this.tipoAberta = tipo;
		}
		
		/**
		 * Replaces only the answer text, keeping the id, order and flags.
		 */
		public void setRespostaDinamica(String resposta) {
			this.resposta = resposta;
		}
		
		public int obterId() {
			return respId;
		}
		
		public int obterScript() {
			return script;
		}
		
		public String obterResposta() {
			return resposta;
		}
		
		/**
		 * Strips the "/a", "/A", "/v" and "/V" markers and flattens line breaks. For example,
		 * "Sim/a\r\nNao" becomes "Sim Nao". "\r\n" must be replaced before the lone "\n", or a
		 * stray carriage return would remain. A null resposta throws here.
		 */
		public String obterRespostaSemTag() {
			return resposta.replace("/a", "").replace("/A", "").replace("/v", "").replace("/V", "").replace("\r\n", " ").replace("\n", "");
		}		
		
		public String obterAberta() {
			return aberta;
		}
		
		public String obterTipoAberta() {
			return tipoAberta;
		}
		
		public int obterOrdem() {
			return ordem;
		}
		
		public double obterMinimo() {
			return minimo;
		}
		
		public double obterMaximo() {
			return maximo;
		}
		
		public double obterRecomendacao() {
			return recomendacao;
		}
		
		public String obterTexto() {
			return texto;
		}
		
		public int getVisivel() {
			return visivel;
		}
		
		public String getResp2() {
			return resp2;
		}	
		
		public int getObrigatorio() {
			return obrigatorio;
		}	
		
		public int getEncerrar() {
			return encerrar;
		}
		
		public int getRodizio() {
			return rodizio;
		}	
		
		public int getExclusiva() {
			return exclusiva;
		}			
		
		/**
		 * Entries are keyed by id, so a repeated id replaces the earlier entry. The visible map
		 * gets its own MenuSuspenso instance with the same values, not the same object.
		 */
		public void addMenuSuspeso(int id, String txt, int visivel) {
			if (menuSuspensos == null) {
				menuSuspensos = new TreeMap<Integer, Pergunta.Resposta.MenuSuspenso>();
			}
			if (menuSuspensosVisiveis == null) {
				menuSuspensosVisiveis = new TreeMap<Integer, Pergunta.Resposta.MenuSuspenso>();
			}
			menuSuspensos.put(id, new MenuSuspenso(id, txt, visivel));
			if (visivel == 0) {
				menuSuspensosVisiveis.put(id, new MenuSuspenso(id, txt, visivel));
			}
		}
		
		public Map<Integer, MenuSuspenso> getMenuSuspensos() {
			return menuSuspensos;
		}	
		
		public Map<Integer, MenuSuspenso> getMenuSuspensosVisiveis() {
			return menuSuspensosVisiveis;
		}			
	
		/**
		 * Inner class of Resposta, so each instance also carries its enclosing Resposta and
		 * Pergunta.
		 */
		public class MenuSuspenso implements Serializable {
			private static final long serialVersionUID = 1L;
			
			private int id;
			private String texto;
			private int visivel;
			
			public MenuSuspenso(int id, String texto, int visivel) {
				this.id = id;
				this.texto = texto;
				this.visivel = visivel;
			}
			
			public int getId() {
				return id;
			}
			
			public String getTexto() {
				return texto;
			}
			
			public int getVisivel() {
				return visivel;
			}
		}
	}	
	
	/**
	 * One condition that this question places on an earlier question: perguntaRestricaoId names
	 * that question, and respondida and qtde select how montaTabelaVerdadeV1 evaluates it.
	 */
	public class Restricao implements Serializable {
		private static final long serialVersionUID = 1L;
		
		private Integer perguntaRestricaoId;
		private int seq;
		private Collection<RespostaRestricao> respostasRestricao;
		private int respondida;
		private int qtde;
		
		public Restricao(Integer perguntaRestricaoId, int seq, Collection<RespostaRestricao> respostasRestricao, int respondida, int qtde) {
			this.perguntaRestricaoId = perguntaRestricaoId;
			this.seq = seq;
			this.respostasRestricao = respostasRestricao;
			this.respondida = respondida;
			this.qtde = qtde;
		}
		
		/**
		 * Unboxes the stored Integer, so a null id passed to the constructor throws here.
		 */
		public int getPerguntaRestricao() {
			return perguntaRestricaoId;
		}
		
		public Collection<RespostaRestricao> getRespostasRestricao() {
			return respostasRestricao;
		}
		
		public int getSeq() {
			return seq;
		}
		
		public int getQtde() {
			return qtde;
		}
		
		public int getRespondida() {
			return respondida;
		}		
	}	
	
	/**
	 * Plain holder for an attached photo, keyed by seq in both photo maps.
	 */
	public class Foto implements Serializable {
		private static final long serialVersionUID = 1L;
		
		private int seq;
		private String arquivo;
		private long tamanho;
		private int visivel;
		
		public Foto(int seq, String arquivo, long tamanho, int visivel) {
			this.seq = seq;
			this.arquivo = arquivo;
			this.tamanho = tamanho;
			this.visivel = visivel;
		}
		
		public int obterSeq() {
			return seq;
		}	
		
		public int obterVisivel() {
			return visivel;
		}
		
		public String obterArquivo() {
			return arquivo;
		}
		
		public long obterTamanho() {
			return tamanho;
		}
	}
	
	/**
	 * Plain holder for an attached video; tipo is stored as given and only returned by obterTipo.
	 */
	public class Video implements Serializable {
		private static final long serialVersionUID = 1L;
		
		private int seq;
		private String arquivo;
		private long tamanho;
		private String tipo;
		private int visivel;
		
		public Video(int seq, String arquivo, long tamanho, String tipo, int visivel) {
			this.seq = seq;
			this.arquivo = arquivo;
			this.tamanho = tamanho;
			this.tipo = tipo;
			this.visivel = visivel;
		}
		
		public int obterSeq() {
			return seq;
		}
		
		public String obterArquivo() {
			return arquivo;
		}
		
		public long obterTamanho() {
			return tamanho;
		}
		
		public String obterTipo() {
			return tipo;
		}	
		
		public int obterVisivel() {
			return visivel;
		}
	}

}
