/*
 * Holds one survey in memory and reads and writes that survey's rows in the app's SQLite database
 * through DbHelper. The add methods always fill an "all" collection, and also fill a matching
 * "visible" collection when the item's visivel flag is 0. The obter, get and atualizar methods
 * filter every query by this object's id, so setId must run before any of them. Most database
 * methods catch every exception, print its stack trace and return what they had built so far, or
 * their null or zero default. sincronizarFaseWS fetches the phase from the web service and stores
 * it through atualizarFase, which updates both the pesquisa row and the fase field. The inner
 * Setor and StatusAgendamento classes carry sector and scheduling-status data.
 */
package com.bralelix.pesquisa.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reune dados sobre a pesquisa atual.
 * 
 */
public class Pesquisa implements Serializable {

	private static final long serialVersionUID = 1L;

	public static String PENDENTE = "pendente";

	public static String CONCLUIDO = "concluido";

	/**
	 * Used as the survey key in every query of this class, both as pesquisa_id and as id in the
	 * pesquisa_* tables. addSetor copies its value at call time, so it must be set before any
	 * sectors are added.
	 */
	protected long id;

	/**
	 * Stored as an int, but getVersao widens it to long.
	 */
	private int versao;

	private String titulo;

	private Date data;

	private String uuid;

	private String fase;

	private boolean carregouOffLine;

	private boolean online;

	private int erro;

	private int estouroCota;

	private String msgErro;

	private int coletaPadrao;

	/**
	 * Perguntas sem filtros, controle das alteracoes realizadas na coleta *
	 */
	private Map<Integer, Pergunta> perguntas = new TreeMap<Integer, Pergunta>();

	/**
	 * Perguntas formatadas para exibicao na tela de coleta (filtros, etc)
	 **/
	private Map<Integer, Pergunta> perguntasVisiveis = new TreeMap<Integer, Pergunta>();

	/**
	 * Keyed by the question's ordem rather than its id, and filled only by addPergunta. Two
	 * visible questions with the same ordem keep only the later one here.
	 */
	private Map<Integer, Pergunta> perguntasVisiveisOrdenadas = new TreeMap<Integer, Pergunta>();

	private Setor setor;

	/**
	 * Keyed by sector id. addSetor fills it, but setSetores replaces it wholesale and does not
	 * touch setoresVisiveis.
	 */
	private Map<Integer, Setor> setores = new TreeMap<Integer, Setor>();

	private Collection<SetorCensitarioCoordenadas> setorCensitarioCoordenadas = new ArrayList<SetorCensitarioCoordenadas>();

	private Map<Integer, Setor> setoresVisiveis = new TreeMap<Integer, Setor>();

	/**
	 * Filled only by addTodosSetores. Its Setor objects are built without coletaObrigatoria, so
	 * that value stays 0.
	 */
	private Map<Integer, Setor> todosSetores = new TreeMap<Integer, Setor>();

	private Collection<Usuario> usuarios;

	private Collection<CotaV1> cotasV1 = new ArrayList<CotaV1>();

	/**
	 * Maps a sector id to every quota of that sector, in the order addCotasV1 received them.
	 */
	private Map<Integer, Collection<CotaV1>> cotasPorSetorV1 = new TreeMap<Integer, Collection<CotaV1>>();

	/**
	 * Same grouping as cotasPorSetorV1, but it holds only quotas whose visivel is 0.
	 */
	private Map<Integer, Collection<CotaV1>> cotasVisiveisPorSetorV1 = new TreeMap<Integer, Collection<CotaV1>>();

	/**
	 * Filled only through setRecomendacoes. obterRecomendacoes builds a separate map from the
	 * database and leaves this field as it is.
	 */
	private Map<Integer, Map<Integer, String>> recomendacoes = new TreeMap<Integer, Map<Integer, String>>();

	private Map<Integer, List<PerguntaRodizio>> perguntasRodizio = new TreeMap<Integer, List<PerguntaRodizio>>();

	private Collection<StatusAgendamento> statusAgendamento = new ArrayList<Pesquisa.StatusAgendamento>();

	private Collection<StatusAgendamento> statusAgendamentoVisiveis = new ArrayList<Pesquisa.StatusAgendamento>();

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the int versao widened to long.
	 */
	public long getVersao() {
		return versao;
	}

	public void setVersao(int versao) {
		this.versao = versao;
	}

	public void setSetorAtual(Setor setor) {
		this.setor = setor;
	}

	public Setor getSetorAtual() {
		return setor;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public Map<Integer, Pergunta> getPerguntas() {
		return perguntas;
	}

	public Map<Integer, Pergunta> getPerguntasVisiveis() {
		return perguntasVisiveis;
	}

	public String getFase() {
		return fase;
	}

	public void setFase(String fase) {
		this.fase = fase;
	}

	public void setPerguntasRodizio(
			Map<Integer, List<PerguntaRodizio>> perguntasRodizio) {
		this.perguntasRodizio = perguntasRodizio;
	}

	public Map<Integer, List<PerguntaRodizio>> getPerguntasRodizio() {
		return perguntasRodizio;
	}

	/**
	 * Every question is stored in perguntas under its id. Only those with visivel 0 also go into
	 * the two visible maps. Adding an id again with a non-zero visivel replaces it in perguntas
	 * only, and any earlier visible entry stays. pergunta must not be null, because getVisivel is
	 * called on it.
	 */
	public void addPergunta(Integer idPergunta, Pergunta pergunta) {
		perguntas.put(idPergunta, pergunta);
		if (pergunta.getVisivel() == 0) {
			perguntasVisiveis.put(idPergunta, pergunta);
			perguntasVisiveisOrdenadas.put(pergunta.getOrdem(), pergunta);
		}
	}

	/**
	 * The new Setor takes this survey's current id as its pesquisaId. Its database lookups,
	 * temSetorCensitario and getSetoresCensitariosBD, query by that value.
	 */
	public void addSetor(int idSetor, String nomeSetor, int visivel,
			int coletaObrigatoria) {

		Setor setor = new Setor(id, idSetor, nomeSetor, visivel,
				coletaObrigatoria);

		setores.put(idSetor, setor);

		if (visivel == 0) {
			setoresVisiveis.put(idSetor, setor);
		}
	}

	public void addTodosSetores(int idSetor, String nomeSetor, int visivel) {
		Setor setor = new Setor(id, idSetor, nomeSetor, visivel);
		todosSetores.put(idSetor, setor);
	}

	public Map<Integer, Setor> getTodosSetores() {
		return todosSetores;
	}

	/**
	 * Both lists keep insertion order and keep duplicates. A status goes into the visible list
	 * only when visivel is 0.
	 */
	public void addStatusAgendamento(int seq, String nome, int visivel) {
		StatusAgendamento statusAgendamento = new StatusAgendamento(seq, nome,
				visivel);
		this.statusAgendamento.add(statusAgendamento);
		if (visivel == 0) {
			this.statusAgendamentoVisiveis.add(statusAgendamento);
		}
	}

	public Collection<StatusAgendamento> getStatusAgendamento() {
		return statusAgendamento;
	}

	public Collection<StatusAgendamento> getStatusAgendamentoVisiveis() {
		return statusAgendamentoVisiveis;
	}

	/**
	 * Builds a fresh map on each call, keyed by seq and in the order of the visible list. If a seq
	 * repeats, it keeps its first position but takes the later object.
	 */
	public LinkedHashMap<Integer, StatusAgendamento> getStatusAgendamentoVisiveisMap() {
		LinkedHashMap<Integer, StatusAgendamento> visiveis = new LinkedHashMap<Integer, StatusAgendamento>();
		for (StatusAgendamento agendamento : this.statusAgendamentoVisiveis) {
			visiveis.put(agendamento.getSeq(), agendamento);
		}
		return visiveis;
	}

	/**
	 * Adds the quota to the flat list, then groups it by its sector id in both per-sector maps,
	 * the visible map only when visivel is 0. cota.getSetor() must not be null.
	 */
	public void addCotasV1(CotaV1 cota) {
		cotasV1.add(cota);

		/*** Cotas visiveis **/
		Collection<CotaV1> cotasSetor = new ArrayList<CotaV1>();

		// cotasSetor is stored only when this sector has no list yet. Otherwise the quota is
		// appended to the list already in the map.
		if (cota.getVisivel() == 0) {

			if (cotasVisiveisPorSetorV1.containsKey(cota.getSetor().getId())) {
				Collection<CotaV1> cotas = cotasVisiveisPorSetorV1.get(cota
						.getSetor().getId());

				cotas.add(cota);
				cotasVisiveisPorSetorV1.put(cota.getSetor().getId(), cotas);

			} else {
				cotasSetor.add(cota);
				cotasVisiveisPorSetorV1.put(cota.getSetor().getId(), cotasSetor);
			}
		}

		/** Todas as cotas **/
		cotasSetor = new ArrayList<CotaV1>();
		// The same group-or-create step for the map of all quotas. It uses a new list, so the two
		// maps never share a list instance.
		if (cotasPorSetorV1.containsKey(cota.getSetor().getId())) {
			Collection<CotaV1> cotas = cotasPorSetorV1.get(cota.getSetor()
					.getId());

			cotas.add(cota);
			cotasPorSetorV1.put(cota.getSetor().getId(), cotas);

		} else {
			cotasSetor.add(cota);
			cotasPorSetorV1.put(cota.getSetor().getId(), cotasSetor);
		}
	}

	public Map<Integer, Collection<CotaV1>> getCotasPorSetorV1() {
		return cotasPorSetorV1;
	}

	public Map<Integer, Collection<CotaV1>> getCotasVisiveisPorSetorV1() {
		return cotasVisiveisPorSetorV1;
	}

	public Map<Integer, Setor> getSetores() {
		return setores;
	}

	public Map<Integer, Setor> getSetoresVisiveis() {
		return setoresVisiveis;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Keyed by sector name, so iteration follows the String ordering of the names. Two visible
	 * sectors with the same name leave only the one with the higher id, because later puts replace
	 * earlier ones.
	 */
	public Map<String, Setor> getSetoresVisiveisOrdenados() {
		Map<String, Setor> setoresOrdenados = new TreeMap<String, Setor>();
		for (Setor setor : getSetoresVisiveis().values()) {
			setoresOrdenados.put(setor.getNome(), setor);
		}
		return setoresOrdenados;
	}

	/**
	 * Puts a placeholder Setor with id 0 and name "Escolha..." at index 0, followed by the visible
	 * sectors sorted by name. For example, visible sectors "Sul" and "Norte" give [Escolha...,
	 * Norte, Sul]. Sectors with duplicate names collapse as in getSetoresVisiveisOrdenados.
	 */
	public List<Setor> getSetoresVisiveisOrdenadosParaSpinner() {
		List<Setor> setoresOrdenados = new ArrayList<Setor>();

		Map<String, Setor> todosSetores = new TreeMap<String, Setor>();
		for (Setor setor : getSetoresVisiveis().values()) {
			todosSetores.put(setor.getNome(), setor);
		}

		setoresOrdenados.add(new Setor(0, "Escolha...", 0));
		for (Setor setor : todosSetores.values()) {
			setoresOrdenados.add(setor);
		}

		return setoresOrdenados;
	}

	public void setSetores(Map<Integer, Setor> setores) {
		this.setores = setores;
	}

	public void setUsuarios(Collection<Usuario> usuarios) {
		this.usuarios = usuarios;
	}

	public Collection<Usuario> getUsuarios() {
		return usuarios;
	}

	public int getEstouroCota() {
		return estouroCota;
	}

	public void setEstouroCota(int estouroCota) {
		this.estouroCota = estouroCota;
	}

	public int getColetaPadrao() {
		return coletaPadrao;
	}

	public void setColetaPadrao(int coletaPadrao) {
		this.coletaPadrao = coletaPadrao;
	}

	public void setCotasV1(Collection<CotaV1> cotasV1) {
		this.cotasV1 = cotasV1;
	}

	public Collection<CotaV1> getCotasV1() {
		return cotasV1;
	}

	/**
	 * Setor is an inner class, so it can only be created through a Pesquisa instance. This
	 * constructor leaves pesquisaId at 0.
	 */
	public Setor instanciarSetor(int id, String nome, int visivel,
			int coletaObrigatoria) {
		return new Setor(id, nome, visivel, coletaObrigatoria);
	}

	public Date getData() {
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public void setRecomendacoes(
			Map<Integer, Map<Integer, String>> recomendacoes) {
		this.recomendacoes = recomendacoes;
	}

	public Map<Integer, Map<Integer, String>> getRecomendacoes() {
		return recomendacoes;
	}

	public void setErro(int erro) {
		this.erro = erro;
	}

	public int getErro() {
		return erro;
	}

	public String getMsgErro() {
		return msgErro;
	}

	public void setMsgErro(String msgErro) {
		this.msgErro = msgErro;
	}

	public void setCaregouOffLine(boolean carregouOffLine) {
		this.carregouOffLine = carregouOffLine;
	}

	public boolean getCarregouOffLine() {
		return carregouOffLine;
	}

	public Collection<SetorCensitarioCoordenadas> getSetorCensitarioCoordenadas() {
		return setorCensitarioCoordenadas;
	}

	/**
	 * Recreates the list if the field is null before appending.
	 */
	public void addSetorCensitarioCoordenadas(
			SetorCensitarioCoordenadas setorCensitarioCoordenadas) {
		if (this.setorCensitarioCoordenadas == null) {
			this.setorCensitarioCoordenadas = new ArrayList<SetorCensitarioCoordenadas>();
		}
		this.setorCensitarioCoordenadas.add(setorCensitarioCoordenadas);
	}

	/**
	 * Returns the live map of visible questions keyed by ordem, not a copy.
	 */
	public Map<Integer, Pergunta> obterPerguntasPorOrdem() {
		return perguntasVisiveisOrdenadas;
	}

	/**
	 * Scans the visible questions in ascending id order, because perguntasVisiveis is a TreeMap,
	 * and keeps the highest ordem. The strict comparison means a tie keeps the lower id. For
	 * example, ids 1, 2 and 3 with ordens 5, 2 and 5 return id 1. Returns null when no question is
	 * visible.
	 */
	public Pergunta obterUltimaPergunta() {
		Pergunta perguntaMaior = null;
		Collection<Pergunta> perguntas = getPerguntasVisiveis().values();
		for (Pergunta pergunta : perguntas) {
			if (perguntaMaior == null) {
				perguntaMaior = pergunta;
			} else if (pergunta.getOrdem() > perguntaMaior.getOrdem()) {
				perguntaMaior = pergunta;
			}
		}
		return perguntaMaior;
	}

	/**
	 * Mirror of obterUltimaPergunta that keeps the lowest ordem, with ties going to the lower id.
	 * Returns null when no question is visible.
	 */
	public Pergunta obterPrimeiraPergunta() {
		Pergunta perguntaMenor = null;
		Collection<Pergunta> perguntas = getPerguntasVisiveis().values();
		for (Pergunta pergunta : perguntas) {
			if (perguntaMenor == null) {
				perguntaMenor = pergunta;
			} else if (pergunta.getOrdem() < perguntaMenor.getOrdem()) {
				perguntaMenor = pergunta;
			}
		}
		return perguntaMenor;
	}

	/**
	 * Reads the recommended answers of this survey from pesquisa_resposta and returns a new map of
	 * question to answer seq to "recomendacao;texto".
	 */
	public Map<Integer, Map<Integer, String>> obterRecomendacoes(Context context) {
		Map<Integer, Map<Integer, String>> recomendacoes = new TreeMap<Integer, Map<Integer, String>>();

		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
		Cursor cursor = null;

		try {
			// Only rows with recomendacao above 0 are read, sorted by the ordem column.
			cursor = db.query("pesquisa_resposta", new String[] { "pergunta",
					"seq", "recomendacao", "texto" }, "id = " + id
					+ " and recomendacao>0", null, null, null, "ordem");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int pergunta = cursor.getInt(0);
				int respostaId = cursor.getInt(1);
				// The value is read as a double, so an integer 2 with text "Sim" is stored as
				// "2.0;Sim".
				double recomendacao = cursor.getDouble(2);
				String texto = cursor.getString(3);

				// Rows are grouped per question. Inside a question the TreeMap is ordered by seq,
				// and a repeated seq keeps its last row.
				if (recomendacoes.containsKey(pergunta)) {
					Map<Integer, String> recomendacaoResposta = recomendacoes
							.get(pergunta);
					recomendacaoResposta.put(respostaId, recomendacao + ";"
							+ texto);
					recomendacoes.put(pergunta, recomendacaoResposta);
				} else {
					Map<Integer, String> recomendacaoResposta = new TreeMap<Integer, String>();
					recomendacaoResposta.put(respostaId, recomendacao + ";"
							+ texto);
					recomendacoes.put(pergunta, recomendacaoResposta);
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

		return recomendacoes;
	}

	/**
	 * Keyed by sector name; a sector with no row in pesquisa_setores (obterNomeSetor returns null)
	 * is left out. The Setor values carry no pesquisaId.
	 */
	public Map<String, Setor> obterRegioesColetadas(Context context) {
		Map<String, Setor> regioes = new TreeMap<String, Setor>();

		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
		Cursor cursor = null;

		try {
			// The group by returns one row per distinct sector that has at least one interview of
			// this survey.
			String sql = "select entrevista.setor from entrevista where pesquisa_id = "
					+ id + " group by entrevista.setor";
			cursor = db.rawQuery(sql, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int setorId = cursor.getInt(0);
				String nomeSetor = obterNomeSetor(setorId, context);
				if (nomeSetor != null) {
					regioes.put(nomeSetor, new Setor(setorId, nomeSetor, 0));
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

		return regioes;
	}

	/**
	 * Returns the sector name from pesquisa_setores for this survey and the given seq. If several
	 * rows match, the last one read wins. Returns null when none match or the query fails.
	 */
	public String obterNomeSetor(int setorId, Context context) {
		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
		Cursor cursor = null;
		String nomeSetor = null;

		try {
			String sql = "select setor from pesquisa_setores where seq = "
					+ setorId + " and id = " + id;
			cursor = db.rawQuery(sql, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				nomeSetor = cursor.getString(0);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return nomeSetor;
	}

	/**
	 * Lists this survey's audio rows with enviado = 0, keyed by file name. A row is included only
	 * if its file exists under the app's files directory at filesDir + "/" + name.
	 */
	public Map<String, File> obterAudiosNaoEnviados(Context context) {
		Map<String, File> audiosNaoEnviados = new TreeMap<String, File>();

		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
		Cursor cursor = null;

		try {

			cursor = db.query("entrevista_audio",
					new String[] { "nome_arquivo" }, "pesquisa_id = " + id
							+ " and enviado=0", null, null, null, null);

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				String arquivo = cursor.getString(0);
				File audioArquivo = new File(context.getFilesDir() + "/"
						+ arquivo);
				if (audioArquivo.exists()) {
					audiosNaoEnviados.put(arquivo, audioArquivo);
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

		return audiosNaoEnviados;
	}

	/**
	 * Returns one Entrevista per interview of this survey that has at least one appointment row
	 * with enviado = 0. The group by removes repeats when an interview has several such rows. The
	 * query uses this object's id, and pesquisa and usuario are only passed on to
	 * DbHelper.obterEntrevista.
	 */
	public Collection<Entrevista> obterEntrevistasComAgendamentosNaoEnviados(
			Context context, Pesquisa pesquisa, Usuario usuario) {
		Collection<Entrevista> entrevistasAgendamentos = new ArrayList<Entrevista>();

		DbHelper helper = DbHelper.getHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;

		try {
			String sql = "select entrevista.id from entrevista,entrevista_agendamento where entrevista.id = entrevista_agendamento.id and pesquisa_id = "
					+ id
					+ " and entrevista_agendamento.enviado = 0 group by entrevista.id";
			cursor = db.rawQuery(sql, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int entrevistaId = cursor.getInt(0);
				entrevistasAgendamentos.add(helper.obterEntrevista(pesquisa,
						entrevistaId, context, usuario));
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return entrevistasAgendamentos;
	}

	/**
	 * Looks up the status name for this survey and seq. Returns null when no row matches or the
	 * query fails.
	 */
	public String obterStatusAgendamento(Context context, int seq) {
		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
		Cursor cursor = null;
		String nome = null;

		try {
			String sql = "select nome from pesquisa_status_agendamento where id = "
					+ getId() + " and seq = " + seq;
			cursor = db.rawQuery(sql, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				nome = cursor.getString(0);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return nome;
	}

	/**
	 * Same filter as obterAudiosNaoEnviados, but for photos, and the value is the absolute path as
	 * a String rather than a File.
	 */
	public Map<String, String> obterFotosCapturadasNaoEnviadas(Context context) {
		Map<String, String> fotosCapturadasNaoEnviadas = new TreeMap<String, String>();

		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
		Cursor cursor = null;

		try {

			cursor = db.query("entrevista_fotos_capturadas",
					new String[] { "nome_arquivo" }, "pesquisa_id = " + id
							+ " and enviado=0", null, null, null, null);

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				String arquivo = cursor.getString(0);
				File fotoArquivo = new File(context.getFilesDir() + "/"
						+ arquivo);
				if (fotoArquivo.exists()) {
					fotosCapturadasNaoEnviadas.put(arquivo, context
							.getFilesDir().toString()
							+ "/" + arquivo);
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

		return fotosCapturadasNaoEnviadas;
	}

	/**
	 * Marks every entrevista_audio row with this file name as sent, with no filter on pesquisa_id.
	 * The name is passed as a bound argument.
	 */
	public void atualizarAudioEnviado(String arquivo, Context context) {
		SQLiteDatabase db = DbHelper.getHelper(context).getWritableDatabase();

		ContentValues valores = new ContentValues();
		valores.put("enviado", 1);

		db.update("entrevista_audio", valores, "nome_arquivo = ?",
				new String[] { String.valueOf(arquivo) });
	}

	/**
	 * Photo counterpart of atualizarAudioEnviado, with the same scope of rows.
	 */
	public void atualizarFotoCapturadaEnviada(String arquivo, Context context) {
		SQLiteDatabase db = DbHelper.getHelper(context).getWritableDatabase();

		ContentValues valores = new ContentValues();
		valores.put("enviado", 1);

		db.update("entrevista_fotos_capturadas", valores, "nome_arquivo = ?",
				new String[] { String.valueOf(arquivo) });
	}

	/**
	 * Counts rows in entrevista_resposta for the given question and answer, restricted to this
	 * survey's interviews with enviada = 0. The long count is returned as a double, and is 0 when
	 * the query fails.
	 */
	public double obteQtdeRespondida(Context context, int pergunta, int resposta) {
		double qtde = 0;

		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();

		try {
			String sql = "select count(*) from entrevista,entrevista_resposta where entrevista.id = entrevista_resposta.id and pesquisa_id="
					+ id
					+ " and enviada = 0 and pergunta = "
					+ pergunta
					+ " and resposta = " + resposta;

			SQLiteStatement sqlLiteStatement = db.compileStatement(sql);

			qtde = sqlLiteStatement.simpleQueryForLong();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return qtde;
	}

	/**
	 * Same count as obteQtdeRespondida, against entrevista_resposta_v1.
	 */
	public double obteQtdeRespondidaV1(Context context, int pergunta,
			int resposta) {
		double qtde = 0;

		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();

		try {
			String sql = "select count(*) from entrevista,entrevista_resposta_v1 where entrevista.id = entrevista_resposta_v1.id and pesquisa_id="
					+ id
					+ " and enviada = 0 and pergunta = "
					+ pergunta
					+ " and resposta = "
					+ resposta;

			SQLiteStatement sqlLiteStatement = db.compileStatement(sql);
			qtde = sqlLiteStatement.simpleQueryForLong();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return qtde;
	}

	/**
	 * Same count as obteQtdeRespondida, against entrevista_resposta_multipla.
	 */
	public double obteQtdeRespondidaMultipla(Context context, int pergunta, int resposta){
		double qtde = 0;

		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();

		try {
			String sql = "select count(*) from entrevista,entrevista_resposta_multipla where entrevista.id = entrevista_resposta_multipla.id and pesquisa_id="
					+ id
					+ " and enviada = 0 and pergunta = "
					+ pergunta
					+ " and resposta = "
					+ resposta;

			SQLiteStatement sqlLiteStatement = db.compileStatement(sql);
			qtde = sqlLiteStatement.simpleQueryForLong();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return qtde;
	}
	
	/**
	 * Appends " as retorno" to the given SQL, so sql must be a select whose last term can take
	 * that alias. For example, "select 3 > 2" runs as "select 3 > 2 as retorno", gives 1 and
	 * returns true. Only a result of exactly 1 gives true. If compiling or running the statement
	 * throws, retorno keeps its starting value 1 and the method returns true.
	 */
	public boolean validaRestricao(Context context, String sql) {
		double retorno = 1;

		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();

		try {

			SQLiteStatement sqlLiteStatement = db.compileStatement(sql
					+ " as retorno");
			retorno = sqlLiteStatement.simpleQueryForLong();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return retorno == 1 ? true : false;
	}

	/**
	 * Inserts a rejection row unless one already exists for the server interview id. Any exception
	 * is printed and nothing is returned.
	 */
	public void incluirReprovacao(Context context, Usuario usuario, long idEntrevistaServidor, String motivo, Date data, int status){
		SQLiteDatabase db = DbHelper.getHelper(context).getWritableDatabase();
		
		try {
			
			String verificarSql = "select count(*) from pesquisa_reprovacao where entrevista_id_servidor = " + idEntrevistaServidor;
			SQLiteStatement verificarSqlLiteStatement = db.compileStatement(verificarSql);
			// The duplicate check is on entrevista_id_servidor alone, across all surveys and
			// users.
			if(verificarSqlLiteStatement.simpleQueryForLong() == 0){
				String sql = "select max(seq) from pesquisa_reprovacao where id = " + id + " and usuario = " + usuario.getId(); 
				
				SQLiteStatement sqlLiteStatement = db.compileStatement(sql);
	
				// seq continues per survey and user. For example, an existing max of 4 gives a new
				// seq of 5.
				long seq = sqlLiteStatement.simpleQueryForLong() + 1;
				
				
				ContentValues cv = new ContentValues();
				cv.put("id", id);
				cv.put("usuario", usuario.getId());
				cv.put("seq", seq);
				cv.put("motivo", motivo);
				cv.put("entrevista_id_servidor", idEntrevistaServidor);
				// The date is stored as yyyy-MM-dd text, the same pattern getReprovacoes and
				// getReprovacoesNaoLidas parse back.
				cv.put("data_entrevista", new SimpleDateFormat("yyyy-MM-dd").format(data));
				cv.put("status", status);
				db.insert("pesquisa_reprovacao", null, cv);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets lida = 1 on the row matching this survey's id and the rejection's seq. The user is not
	 * part of the filter.
	 */
	public void atualizarReprovacaoComoLida(Context context, Reprovacao reprovacao){
		SQLiteDatabase db = DbHelper.getHelper(context).getWritableDatabase();
		try{
			ContentValues valores = new ContentValues();
			valores.put("lida", 1);
			db.update("pesquisa_reprovacao",valores,"id = " + getId() + " and seq = " + reprovacao.getSeq(), null);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns this user's rejections for this survey, ordered by data_entrevista. As yyyy-MM-dd
	 * text, that order is also chronological. Each key is seq and id joined as text, so seq 3 in
	 * survey 12 gives "312". A date that fails to parse ends the loop, and the rows read so far
	 * are returned.
	 */
	public LinkedHashMap<String, Reprovacao> getReprovacoes(Context context, Usuario usuario){
		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
		Cursor cursor = null;
		LinkedHashMap<String, Reprovacao> reprovacoes = new LinkedHashMap<String, Reprovacao>();
		
		try {
			
			cursor = db.query("pesquisa_reprovacao", new String[]{"seq", "motivo", "lida", "data_entrevista", "status"}, "id = " + id + " and usuario = " + usuario.getId(), null, null, null, "data_entrevista");
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				int seq = cursor.getInt(0);
				String motivo = cursor.getString(1);
				int lida = cursor.getInt(2);
				String strData = cursor.getString(3);
				Date data = new SimpleDateFormat("yyyy-MM-dd").parse(strData);
				int status = cursor.getInt(4);
				
				Reprovacao reprovacao = new Reprovacao();
				reprovacao.setSeq(seq);
				reprovacao.setMotivo(motivo);
				reprovacao.setLida(lida);
				reprovacao.setData(data);
				reprovacao.setStatus(status);
				
				reprovacoes.put(seq + "" + id, reprovacao);
				
				cursor.moveToNext();
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		
		return reprovacoes;
	}
	
	/**
	 * Same as getReprovacoes, but limited to rows with lida = 0, and the user is given by id.
	 */
	public LinkedHashMap<String, Reprovacao> getReprovacoesNaoLidas(Context context, long usuarioId){
		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
		Cursor cursor = null;
		LinkedHashMap<String, Reprovacao> reprovacoes = new LinkedHashMap<String, Reprovacao>();
		
		try {
			
			cursor = db.query("pesquisa_reprovacao", new String[]{"seq", "motivo", "lida", "data_entrevista", "status"}, "id = " + id + " and usuario = " + usuarioId + " and lida = 0", null, null, null, "data_entrevista");
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				int seq = cursor.getInt(0);
				String motivo = cursor.getString(1);
				int lida = cursor.getInt(2);
				String strData = cursor.getString(3);
				Date data = new SimpleDateFormat("yyyy-MM-dd").parse(strData);
				int status = cursor.getInt(4);
				
				Reprovacao reprovacao = new Reprovacao();
				reprovacao.setSeq(seq);
				reprovacao.setMotivo(motivo);
				reprovacao.setLida(lida);
				reprovacao.setData(data);
				reprovacao.setStatus(status);
				
				reprovacoes.put(seq + "" + id, reprovacao);
				
				cursor.moveToNext();
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		
		return reprovacoes;
	}
	
	/**
	 * Counts this user's interviews in the quota's sector that hold the quota's answer, leaving
	 * out interviews with status reprovada, abordagem or excluida. When data is null every date
	 * counts; otherwise only that day counts.
	 */
	public long getQtdeColetadaPorData(Context context, CotaV1 cotaV1, Usuario usuario, Date data){
		long qtdeColetada = 0;
		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = null;
			// A quota with a single question is counted directly with count(*).
			if(cotaV1.getPergunta2() == null){
				sql = "select count(*) from entrevista, entrevista_resposta_v1 where entrevista.id = entrevista_resposta_v1.id and pesquisa_id = " +
					  id + " and usuario_id = " + usuario.getId() + " and setor = " + cotaV1.getSetor().getId() + " and pergunta = " + cotaV1.getPergunta().getId() + " and resposta = " + cotaV1.getResposta().obterId() +
					  " and status<>'reprovada' and status<>'abordagem' and status<>'excluida'";
				
				if(data != null){
					sql += " and data = '" + new SimpleDateFormat("yyyy-MM-dd").format(data) + "'";
				}
				SQLiteStatement sqlStatement = db.compileStatement(sql);
				qtdeColetada = sqlStatement.simpleQueryForLong();
			}else{
				// A quota with a second question first lists the interviews that match the first
				// question and answer.
				sql = "select entrevista.id from entrevista, entrevista_resposta_v1 where entrevista.id = entrevista_resposta_v1.id and pesquisa_id = " +
					  id + " and usuario_id = " + usuario.getId() + " and setor = " + cotaV1.getSetor().getId() + " and pergunta = " + cotaV1.getPergunta().getId() + " and resposta = " + cotaV1.getResposta().obterId() +
					  " and status<>'reprovada' and status<>'abordagem' and status<>'excluida'";
					
				if(data != null){
					sql += " and data = '" + new SimpleDateFormat("yyyy-MM-dd").format(data) + "'";
				}
				
				cursor = db.rawQuery(sql,null);				
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					// This local id is the interview id and hides the survey id field. The inner
					// count therefore checks pergunta2 and resposta2 inside that one interview.
					int id = cursor.getInt(0);
					SQLiteStatement sqlStatement = db.compileStatement("select count(*) from entrevista_resposta_v1 where id = "
							+ id + " and pergunta = " + cotaV1.getPergunta2().getId() + " and resposta = " + cotaV1.getResposta2().obterId());
					// The total is the number of matching rows for the second question and answer,
					// summed over the listed interviews. For example, if three interviews match
					// the first pair and two of them also hold the second, the result is 2.
					qtdeColetada += sqlStatement.simpleQueryForLong();
					cursor.moveToNext();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return qtdeColetada;
	}
	
	/**
	 * Returns each distinct interview date of this survey in ascending order, parsed from
	 * yyyy-MM-dd. A value that fails to parse ends the loop, and the dates read so far are
	 * returned.
	 */
	public Collection<Date> obterDatasColetas(Context context){
		Collection<Date> datas = new ArrayList<Date>();
		
		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
		Cursor cursor = null;
		
		try {
			String sql = null;
			sql = "select data from entrevista where pesquisa_id = " + id + " group by data order by data";
			cursor = db.rawQuery(sql,null);			
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				datas.add(new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(0)));
				cursor.moveToNext();
			}
			
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		
		return datas;
	}

	/**
	 * Lists the appointments of this user, survey and sector with finalizado = 0, ordered by
	 * data_agendamento.
	 */
	public Collection<Agendamento> obterColetasAgendadas(Context context,
			Usuario usuario, Setor setor) {

		Collection<Agendamento> listaAgendamentos = new ArrayList<Agendamento>();

		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = null;
			sql = "select entrevista.id, entrevista_agendamento.seq, data_agendamento,identificador, entrevista_agendamento.data_fim, entrevista_agendamento.status from "
					+ "entrevista, entrevista_agendamento where entrevista.id = entrevista_agendamento.id "
					+ "and pesquisa_id = "
					+ id
					+ " "
					+ "and usuario_id = "
					+ usuario.getId()
					+ " "
					+ "and setor = "
					+ setor.getId()
					+ " and finalizado = 0" 
					+ " order by entrevista_agendamento.data_agendamento";
			cursor = db.rawQuery(sql, null);

			// Both date columns are parsed with this pattern. A row whose date does not parse ends
			// the loop, and the appointments read so far are returned.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:m:ss");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int id = cursor.getInt(0);
				int seq = cursor.getInt(1);
				Date dataAgendamento = format.parse(cursor.getString(2));
				String identificador = cursor.getString(3);
				Date dataFim = format.parse(cursor.getString(4));
				int status = cursor.getInt(5);

				Agendamento agendamento = new Agendamento();
				agendamento.setEntrevistaId(id);
				agendamento.setSeq(seq);
				agendamento.setDataAgendamento(dataAgendamento);
				agendamento.setIdentificador(identificador);
				agendamento.setDataFim(dataFim);
				agendamento.setStatus(status);

				listaAgendamentos.add(agendamento);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return listaAgendamentos;
	}

	/**
	 * For each sent interview of this survey with a non-empty uuid, appends a coleta element
	 * holding a uuid element to root. When setor is null, all sectors are included. dom must be
	 * the document that owns root.
	 */
	public void obterXmlUuidColetasEnviadas(Context context, Document dom,
			Element root, Setor setor) {
		SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
		Cursor cursor = null;

		try {
			String sql = "select uuid from entrevista" + " where pesquisa_id = "
					+ id + " and enviada = 1 and uuid is not null and uuid<>''";
			if (setor != null) {
				sql += " and setor = " + setor.getId();
			}
			cursor = db.rawQuery(sql, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String uuid = cursor.getString(0);

				Element uuidXML = dom.createElement("coleta");
				Element uuidColeta = dom.createElement("uuid");
				uuidColeta.setTextContent(uuid);
				uuidXML.appendChild(uuidColeta);
				root.appendChild(uuidXML);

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

	/**
	 * Takes a map of interview uuid to new status and updates each matching entrevista row. It
	 * returns true even if no row matched. Any exception returns false, and updates already made
	 * stay in place.
	 */
	public boolean atualizarStatusEntrevista(Context context,
			Map<String, String> uuids) {

		try {

			SQLiteDatabase db = DbHelper.getHelper(context)
					.getReadableDatabase();

			ContentValues valores;

			for (String uuid : uuids.keySet()) {
				String status = uuids.get(uuid);
				valores = new ContentValues();
				valores.put("status", status);
				db.update("entrevista", valores, "uuid = ?",
						new String[] { String.valueOf(uuid) });
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The fase field changes only after the database update returns, so if the update throws, the
	 * object keeps its previous phase.
	 */
	public void atualizarFase(String fase, Context context) {
		try {
			SQLiteDatabase db = DbHelper.getHelper(context)
					.getReadableDatabase();
			ContentValues valores = new ContentValues();
			valores.put("fase", fase);
			db.update("pesquisa", valores, "id = " + id, null);
			this.fase = fase;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the user and survey uuids to the faseXML.php endpoint and reads the XML reply. Each
	 * Fase element's valor is passed to atualizarFase in document order, so the last one is the
	 * phase that stays. A null or empty reply, or any exception, is recorded through
	 * Uteis.gravarErro.
	 */
	public void sincronizarFaseWS(Usuario usuario, Context context) {

		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("usuarioUuid", usuario.getUuid());
		params.put("pesquisaUuid", getUuid());

		Uteis uteis = new Uteis();

		try {

			String result = uteis.criarHttpURLConnection(params,
					Service.URL + "faseXML.php", context,
					getId(), usuario);

			if (result != null && !result.equals("")) {
				// Converts the reply to UTF-8 bytes, because the parser reads an InputStream.
				InputStream is = new ByteArrayInputStream(
						result.getBytes(StandardCharsets.UTF_8));

				XMLDOMParser parser = new XMLDOMParser();
				Document doc = parser.getDocument(is);

				NodeList nodeList = doc.getElementsByTagName("Fase");

				for (int i = 0; i < nodeList.getLength(); i++) {
					Element e = (Element) nodeList.item(i);
					String fase = parser.getValue(e, "valor");
					atualizarFase(fase, context);
				}
			} else {
				uteis.gravarErro("Erro sincronizarFaseWS", "Result nulll",
						getId(), context, usuario);
			}
		} catch (Exception e) {
			uteis.gravarErro("Erro sincronizarFaseWS", e, getId(), context,
					usuario);
			e.printStackTrace();
		}
	}

	/**
	 * Non-static inner class, so each Setor holds a reference to its enclosing Pesquisa.
	 * Serializing a Setor therefore also serializes that Pesquisa.
	 */
	public class Setor implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Remains 0 when a constructor without pesquisaId is used. Both database methods below
		 * filter by this value together with id.
		 */
		private long pesquisaId;

		private int id;

		private String nome;

		private int visivel;

		private int coletaObrigatoria;

		/**
		 * Filled by addSetorCensitario and by getSetoresCensitariosBD, which append to the same
		 * collection.
		 */
		private Collection<SetorCensitario> setoresCensitarios = new ArrayList<SetorCensitario>();

		public Setor(int id, String nome, int visivel) {
			this.id = id;
			this.nome = nome;
			this.visivel = visivel;
		}

		public Setor(int id, String nome, int visivel, int coletaObrigatoria) {
			this.id = id;
			this.nome = nome;
			this.visivel = visivel;
			this.coletaObrigatoria = coletaObrigatoria;
		}

		public Setor(long pesquisaId, int id, String nome, int visivel) {
			this.pesquisaId = pesquisaId;
			this.id = id;
			this.nome = nome;
			this.visivel = visivel;
		}

		public Setor(long pesquisaId, int id, String nome, int visivel,
				int coletaObrigatoria) {
			this.pesquisaId = pesquisaId;
			this.id = id;
			this.nome = nome;
			this.visivel = visivel;
			this.coletaObrigatoria = coletaObrigatoria;
		}

		public String getNome() {
			return nome;
		}

		public int getId() {
			return id;
		}

		public long getPesquisaId() {
			return pesquisaId;
		}

		public int getVisivel() {
			return visivel;
		}

		public int getColetaObrigatoria() {
			return coletaObrigatoria;
		}

		public void addSetorCensitario(SetorCensitario setorCensitario) {
			setoresCensitarios.add(setorCensitario);
		}

		public Collection<SetorCensitario> getSetoresCensitarios() {
			return setoresCensitarios;
		}

		/**
		 * True when pesquisa_setores_censitario has at least one row for this survey and sector.
		 * Returns false when the query fails, because quantidade stays 0.
		 */
		public boolean temSetorCensitario(Context context) {
			long quantidade = 0;
			SQLiteDatabase db = DbHelper.getHelper(context)
					.getReadableDatabase();

			try {

				String sql = "select count(*) from pesquisa_setores_censitario where id="
						+ pesquisaId + " and setor_id = " + id;

				SQLiteStatement sqlLiteStatement = db.compileStatement(sql);
				quantidade = sqlLiteStatement.simpleQueryForLong();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return quantidade > 0 ? true : false;
		}

		/**
		 * Appends each census sector of this survey and sector to setoresCensitarios and returns
		 * that same collection, so a second call adds the rows again. Each sector's coordinates
		 * are loaded with a separate query, in seq order.
		 */
		public Collection<SetorCensitario> getSetoresCensitariosBD(
				Context context) {
			SQLiteDatabase db = DbHelper.getHelper(context)
					.getReadableDatabase();
			Cursor cursor = null;
			Cursor cursor2 = null;

			try {

				cursor = db
						.rawQuery(
								"select setor_censitario_id, estado, codigo_setor, municipio, distrito, bairro, ano  from pesquisa_setores_censitario "
										+ "where id = "
										+ pesquisaId
										+ " and setor_id = " + id, null);

				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					int setorCensitarioId = cursor.getInt(0);
					String estado = cursor.getString(1);
					String codigoSetor = cursor.getString(2);
					String municipio = cursor.getString(3);
					String distrito = cursor.getString(4);
					String bairro = cursor.getString(5);
					int ano = cursor.getInt(6);

					SetorCensitario setorCensitario = new SetorCensitario();

					setorCensitario.setId(setorCensitarioId);
					setorCensitario.setEstado(estado);
					setorCensitario.setCodigoSetor(codigoSetor);
					setorCensitario.setMunicipio(municipio);
					setorCensitario.setDistrito(distrito);
					setorCensitario.setBairro(bairro);
					setorCensitario.setAno(ano);

					Collection<String> coordenadas = new ArrayList<String>();
					cursor2 = db
							.rawQuery(
									"select coordenada from setor_censitario_coordenadas where id = "
											+ setorCensitarioId
											+ " order by seq", null);
					cursor2.moveToFirst();
					while (!cursor2.isAfterLast()) {
						coordenadas.add(cursor2.getString(0));
						cursor2.moveToNext();
					}
					// Closed inside the loop so each row's coordinate cursor is released before
					// the next one opens. The finally block covers a cursor left open when an
					// exception stops the loop.
					cursor2.close();

					setorCensitario.setCoordenadas(coordenadas);

					setoresCensitarios.add(setorCensitario);

					cursor.moveToNext();
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (cursor2 != null) {
					cursor2.close();
				}
			}

			return setoresCensitarios;
		}
	}

	/**
	 * Holds one scheduling status. addStatusAgendamento uses its visivel value of 0 to decide
	 * whether it also goes into the visible list.
	 */
	public class StatusAgendamento implements Serializable {

		private int seq;

		private String nome;

		private int visivel;

		public StatusAgendamento(int seq, String nome, int visivel) {
			this.seq = seq;
			this.nome = nome;
			this.visivel = visivel;
		}

		public int getSeq() {
			return seq;
		}

		public int getVisivel() {
			return visivel;
		}

		public String getNome() {
			return nome;
		}

	}
}
