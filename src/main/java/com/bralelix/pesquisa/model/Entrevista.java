/*
 * Holds one interview in memory and reads or updates its related rows in SQLite through DbHelper.
 * The in-memory part covers position, dates, flags, answer maps, audio files, photos, follow-ups
 * and schedules. Several collections are created lazily on first add or get, so some getters
 * return a fresh empty container instead of null. Every database method filters its table by "id =
 * " + id, so id must be set before any of them is called. The read methods catch any exception,
 * print it, and return whatever rows were collected up to that point.
 */
package com.bralelix.pesquisa.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Silences the lint warning for building SimpleDateFormat without an explicit Locale, which
 * getAcompanhamentosBD and finalizarAgendamento do.
 */
@SuppressLint("SimpleDateFormat")
public class Entrevista implements Serializable{
	
	/**
	 * Kept constant so serialized instances still match this class after changes that Java
	 * serialization treats as compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Row key shared by all database methods below; its default of 0 makes them query id = 0.
	 */
	private int id;
	private long pesquisaId;
	private double latitude;
	private double longitude;
	private String provider;
	private String uuid;
	private Usuario usuario;
	private Date dataInicio;
	private Date dataInicioAgendamento;
	private Date dataFim;
	private Agendamento agendamento;
	private Collection<Agendamento> agendamentos;
	private Map<Integer, String> fotosCapturadas;
	private Map<Integer, Integer> perResp;
	private Map<String, String> respostasAbertas;
	/**
	 * One answer per question id; ordered numerically by the TreeMap.
	 */
	private Map<Integer, PerguntaRespondida> respondidasNovo;
	/**
	 * Keyed by the joined "question_dynamicQuestion_dynamicAnswer" string built in
	 * addRespondidaDinamica4e5.
	 */
	private Map<String, PerguntaRespondida> perguntaRespondida4e5;
	private int localizacaoHabilitada;
	private int fakeGps;
	private int tipoColetaPadrao;
	private int setor;
	private boolean carregouCerto;
	private boolean agendada;
	/**
	 * In-memory audio files keyed by name; kept separate from what getAudiosBD reads from the
	 * database.
	 */
	private Map<String, File> audios;
	private Collection<Acompanhamento> acompanhamentos;
	private Collection<AcompanhamentoPergunta> acompanhamentoPerguntas;

    /**
     * Adding a second answer with the same question id replaces the first, because the map holds
     * one entry per key.
     */
    public void addRespondida(PerguntaRespondida resposta){
        if(respondidasNovo == null){
            respondidasNovo = new TreeMap<>();
        }
        respondidasNovo.put(resposta.getPerguntaId(), resposta);
    }

    /**
     * The key joins question, dynamic-question and dynamic-answer ids with "_", so each triple
     * has its own key: (1,23,4) gives "1_23_4" and (12,3,4) gives "12_3_4".
     */
    public void addRespondidaDinamica4e5(PerguntaRespondida resposta){
        if(perguntaRespondida4e5 == null){
            perguntaRespondida4e5 = new TreeMap<>();
        }
        int id = resposta.getPerguntaId();
        int idP = resposta.getPerguntaDinamicaId();
        int idR = resposta.getRespostaDinamicaId();
        // Because the key is a String, the TreeMap orders it lexically, so "10_..." sorts before
        // "2_...".
        perguntaRespondida4e5.put(id + "_" + idP + "_" + idR, resposta);
    }

    /**
     * The ids must match those used by addRespondidaDinamica4e5 so the same joined key is
     * built; a missing key is a no-op.
     */
    public void excluirRespondidaDinamica4e5(int id, int idP, int idR){
        // The map is created even on removal, so a later getPerguntaRespondidasDinamicas4e5
        // returns an empty map rather than null.
        if(perguntaRespondida4e5 == null){
            perguntaRespondida4e5 = new TreeMap<>();
        }

        perguntaRespondida4e5.remove(id + "_" + idP + "_" + idR);
    }

    /**
     * Unlike getRespondidasNovo, this getter does not create the map, so it returns null until an
     * add or remove has run.
     */
    public Map<String, PerguntaRespondida> getPerguntaRespondidasDinamicas4e5() {
        return perguntaRespondida4e5;
    }

    /**
     * Never returns null, so callers can put into the returned map directly.
     */
    public Map<Integer, PerguntaRespondida> getRespondidasNovo(){
        if(respondidasNovo == null){
            respondidasNovo = new TreeMap<>();
        }
        return respondidasNovo;
    }
    
	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getPesquisaId() {
		return pesquisaId;
	}

	public void setPesquisaId(long pesquisaId) {
		this.pesquisaId = pesquisaId;
	}

	public void setProvider(String provider) {
	    this.provider = provider;
	}

	public String getProvider() {
	    return provider;
	}

	public void setUuid(String uuid) {
	    this.uuid = uuid;
	}

	public String getUuid() {
	    return uuid;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public Date getDataInicio() {
		return dataInicio;
	}

	public void setDataInicio(Date dataInicio) {
		this.dataInicio = dataInicio;
	}
	
	public Date getDataInicioAgendamento() {
		return dataInicioAgendamento;
	}
	
	public void setDataInicioAgendamento(Date dataInicioAgendamento) {
		this.dataInicioAgendamento = dataInicioAgendamento;
	}

	public Date getDataFim() {
		return dataFim;
	}

	public void setDataFim(Date dataFim) {
		this.dataFim = dataFim;
	}
	
	public Map<Integer, Integer> getPerResp() {
	    return perResp;
	}

	public void setPerResp(Map<Integer, Integer> perResp) {
	    this.perResp = perResp;
	}

	public void setRespostasAbertas(Map<String, String> respostasAbertas) {
		this.respostasAbertas = respostasAbertas;
	}

	public int getLocalizacaoHabilitada() {
	    return localizacaoHabilitada;
	}

	public void setLocalizacaoHabilitada(int localizacaoHabilitada) {
	    this.localizacaoHabilitada = localizacaoHabilitada;
	}

    public int getFakeGPS() {
        return fakeGps;
    }

    public void setFakeGps(int fakeGps) {
        this.fakeGps = fakeGps;
    }

	public int getTipoColetaPadrao() {
        return tipoColetaPadrao;
    }

    public void setTipoColetaPadrao(int tipoColetaPadrao) {
        this.tipoColetaPadrao = tipoColetaPadrao;
    }

    public void setSetor(int setor){
        this.setor = setor;
    }

    public int getSetor(){
        return this.setor;
    }

    public void setCarregouCerto(boolean certo){
        this.carregouCerto = certo;
    }

    public void addAcompanhamento(Acompanhamento acompanhamento){
        if(acompanhamentos == null){
            acompanhamentos = new ArrayList<Acompanhamento>();
        }
        acompanhamentos.add(acompanhamento);
    }

    /**
     * Null until addAcompanhamento or getAcompanhamentosBD creates the list.
     */
    public Collection<Acompanhamento> getAcompanhamentos(){
        return acompanhamentos;
    }

    public Collection<Agendamento> getAgendamentos() {
        if (agendamentos == null) {
            agendamentos = new ArrayList<Agendamento>();
        }
        return agendamentos;
    }

    /**
     * Passing null is allowed; the next getAgendamentos call replaces it with an empty list.
     */
    public void setAgendamentos(Collection<Agendamento> agendamentos) {
        this.agendamentos = agendamentos;
    }

    public Agendamento getAgendamento(){
        return agendamento;
    }

    public void setAgendamento(Agendamento agendamento){
        this.agendamento = agendamento;
    }

    public void addAudio(String nome, File arquivo){
        if(audios == null){
            audios = new TreeMap<String, File>();
        }
        audios.put(nome, arquivo);
    }

    /**
     * Never null; it returns the same map that addAudio fills.
     */
    public Map<String, File> getAudiosMemoria(){
        if(audios == null){
            audios = new TreeMap<String, File>();
        }
        return audios;
    }

    public boolean isAgendada(){
        return agendada;
    }

    public void setAgendada(boolean agendada){
        this.agendada = agendada;
    }

    @SuppressWarnings("deprecation")
	public Map<String, File> getAudiosBD(Context contexto) {
		Cursor cursor = null;
		Map<String, File> nomeArquivos = new TreeMap<String, File>();
		SQLiteDatabase db = DbHelper.getHelper(contexto).getReadableDatabase();
		try {
			cursor = db.query("entrevista_audio", new String[] {
					"nome_arquivo" }, "id = " + id, null, null, null, null);

			// On an empty result the cursor is already after the last row, so the loop below runs
			// zero times and an empty map is returned.
			cursor.moveToFirst();

			// Stays 0 because only one column is selected.
			int i = 0;
			while (!cursor.isAfterLast()) {
				String nomeArquivo = cursor.getString(i);
				File f = new File(contexto.getFilesDir() + "/" + nomeArquivo);
				if(f.exists()){
				    nomeArquivos.put(nomeArquivo, f);
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return nomeArquivos;
	}

	@SuppressWarnings("deprecation")
	public Map<String, String> getFotosCaptutadasBD(Context contexto) {
		Cursor cursor = null;
		Map<String, String> nomeArquivos = new TreeMap<String, String>();
		SQLiteDatabase db = DbHelper.getHelper(contexto).getReadableDatabase();
		try {
			cursor = db.query("entrevista_fotos_capturadas", new String[] {
					"nome_arquivo" }, "id = " + id, null, null, null, null);

			cursor.moveToFirst();

			int i = 0;
			while (!cursor.isAfterLast()) {
				String nomeArquivo = cursor.getString(i);
				if (new File(contexto.getFilesDir() + "/" + nomeArquivo).exists()) {
					nomeArquivos.put(nomeArquivo, contexto.getFilesDir() + "/" + nomeArquivo);
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return nomeArquivos;
	}


    @SuppressWarnings("deprecation")
    public Map<Integer, String> getFotosCaptutadasBD2(Context contexto) {
        Cursor cursor = null;
        Map<Integer, String> nomeArquivos = new TreeMap<Integer, String>();
        SQLiteDatabase db = DbHelper.getHelper(contexto).getReadableDatabase();
        try {
            cursor = db.query("entrevista_fotos_capturadas", new String[] {
                    "pergunta", "nome_arquivo" }, "id = " + id, null, null, null, null);

            cursor.moveToFirst();

            // Indexes i and i+1 follow the projection order, so they address pergunta and
            // nome_arquivo.
            int i = 0;
            while (!cursor.isAfterLast()) {
                int pergunta = cursor.getInt(i);
                String nomeArquivo = cursor.getString(i+1);
                if (new File(contexto.getFilesDir() + "/" + nomeArquivo).exists()) {
                    nomeArquivos.put(pergunta, nomeArquivo);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return nomeArquivos;
    }

    @SuppressWarnings("deprecation")
	public Collection<String> getNomeAudiosBD(Context contexto) {
		Cursor cursor = null;
		Collection<String> nomeArquivos = new ArrayList<String>();
		SQLiteDatabase db = DbHelper.getHelper(contexto).getReadableDatabase();
		try {
			cursor = db.query("entrevista_audio", new String[] {
					"nome_arquivo" }, "id = " + id, null, null, null, null);

			cursor.moveToFirst();

			int i = 0;
			while (!cursor.isAfterLast()) {
				String nomeArquivo = cursor.getString(i);
				nomeArquivos.add(nomeArquivo);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return nomeArquivos;
	}
    
    /**
     * Queries only while the field is null. After a load, or after addAcompanhamento, it returns
     * the cached list without touching the database. The field is assigned before the query, so a
     * failure partway through leaves a partial list cached.
     */
    public Collection<Acompanhamento> getAcompanhamentosBD(Context contexto) {
        Cursor cursor = null;
        if(acompanhamentos == null){
        	acompanhamentos = new ArrayList<Acompanhamento>();
        	SQLiteDatabase db = DbHelper.getHelper(contexto).getReadableDatabase();
		    try {
			    cursor = db.query("entrevista_acompanhamento", new String[] { "data", "codigo", "status", "informacao"  }, "id = " + id, null, null, null, null);
			    cursor.moveToFirst();
			    while(!cursor.isAfterLast()){
					Acompanhamento a = new Acompanhamento();
					// Each data value must match this pattern. A ParseException is caught below,
					// ends the loop, and keeps only the rows added before it.
					SimpleDateFormat formatador = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					a.setData(formatador.parse(cursor.getString(0)));
					a.setCodigo(cursor.getInt(1));
					a.setStatus(cursor.getInt(2));
					a.setInformacao(cursor.getString(3));
					acompanhamentos.add(a);
					cursor.moveToNext();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(cursor != null)
					cursor.close();
			}
        }
		return acompanhamentos;
	}

    /**
     * Builds a fresh list on every call without caching it; the local list shadows the field name.
     * Rows come back sorted by data_inicio, which is read as a long.
     */
    public Collection<AcompanhamentoPergunta> getAcompanhamentosPerguntasBD(Context contexto) {
        Cursor cursor = null;
        Collection<AcompanhamentoPergunta> acompanhamentos = new ArrayList<AcompanhamentoPergunta>();
        SQLiteDatabase db = DbHelper.getHelper(contexto).getReadableDatabase();
        try {
            cursor = db.query("entrevista_acompanhamento_pergunta", new String[] { "pergunta_id", "tipo", "data_inicio",
                    "data_fim", "ordem", "per_dinamica", "resp_dinamica"  }, "id = " + id, null, null, null, "data_inicio");
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                AcompanhamentoPergunta a = new AcompanhamentoPergunta();
                a.setPerguntaEordem(cursor.getInt(0), cursor.getInt(4));
                a.setTipo(cursor.getString(1));
                a.setDataInicio(cursor.getLong(2));
                a.setDataFim(cursor.getLong(3));
                a.setPerguntaDinamica(cursor.getInt(5));
                a.setRespostaDinamica(cursor.getInt(6));
                acompanhamentos.add(a);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return acompanhamentos;
    }

    /**
     * Ordered by pergunta and then seq. Unlike the other photo readers, it does not check whether
     * each file exists.
     */
    public Collection<FotoCapturada> getNomeFotosCapturadasBD(Context contexto) {
        Cursor cursor = null;
        Collection<FotoCapturada> fotos = new ArrayList<FotoCapturada>();
        SQLiteDatabase db = DbHelper.getHelper(contexto).getReadableDatabase();
        try {
            cursor = db.query("entrevista_fotos_capturadas", new String[] { "pergunta", "seq", "nome_arquivo" }, "id = " + id, null, null, null, "pergunta,seq");
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                FotoCapturada foto = new FotoCapturada();
                int pergunta = cursor.getInt(0);
                int seq = cursor.getInt(1);
                String nomeArquivo = cursor.getString(2);
                foto.setPerguntaId(pergunta);
                foto.setSeq(seq);
                foto.setNomeArquivo(nomeArquivo);
                fotos.add(foto);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return fotos;
    }

    /**
     * Appends a closing schedule row, marks all schedule rows of this interview as finalized, then
     * sets the interview's agendada column to 2. No transaction wraps these statements, so if a
     * later one throws, the earlier ones stay written; the exception is only printed.
     */
    public void finalizarAgendamento(Context contexto){
        SQLiteDatabase db = DbHelper.getHelper(contexto).getReadableDatabase();
        try {
            SimpleDateFormat formatador = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // max() always yields a single row. For example, existing seqs 1 to 3 give 3, and
            // after the increment the new row gets seq 4.
            SQLiteStatement stmt = db.compileStatement("select max(seq) from entrevista_agendamento where id = " + id);
            long ultimoSeq = stmt.simpleQueryForLong();
            stmt.close();
            ultimoSeq++;
            Date agora = new Date();
            ContentValues values1 = new ContentValues();
            values1.put("id", id);
            values1.put("seq", ultimoSeq);
            values1.put("identificador", "Finalizada pelo entrevistador");
            // One captured instant fills the start, end and finalization columns, so all three
            // hold the same text.
            values1.put("data_inicio", formatador.format(agora));
            values1.put("data_fim", formatador.format(agora));
            values1.put("data_finalizacao", formatador.format(agora));
            db.insert("entrevista_agendamento", null, values1);

            ContentValues updateFinalizado = new ContentValues();
            updateFinalizado.put("finalizado", 1);
            // This update has no seq filter, so it also marks the row just inserted.
            db.update("entrevista_agendamento", updateFinalizado, " id = " + id, null);

    		ContentValues updateEntrevista = new ContentValues();
    		updateEntrevista.put("agendada", 2);
    		db.update("entrevista", updateEntrevista, " id = " + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFotosCapturadas(Map<Integer, String> fotosCapturadas){
        this.fotosCapturadas = fotosCapturadas;
    }

    public Map<Integer, String> getFotosCapturadas(){
        return this.fotosCapturadas;
    }

    public Collection<AcompanhamentoPergunta> getAcompanhamentoPerguntas(){
        return this.acompanhamentoPerguntas;
    }

    public void setAcompanhamentosPergunta(Collection<AcompanhamentoPergunta> acompanhamentoPerguntas){
        this.acompanhamentoPerguntas = acompanhamentoPerguntas;
    }
}
