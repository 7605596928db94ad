/*
 * Holds one schedule row as a serializable record and writes one change back to SQLite:
 * atualizarEnviado marks that row as sent. Only entrevistaId and seq take part in that write, so
 * both must be set before calling it. The other fields are plain values with no checks.
 */
package com.bralelix.pesquisa.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.Date;

/**
 * One schedule row of an interview (entrevista_agendamento), identified by the interview id and
 * its seq.
 */
public class Agendamento implements Serializable {
	private static final long serialVersionUID = 1L;

	private int entrevistaId;
	private int seq;
	private Date dataAgendamento;
	private String identificador;
	/**
	 * dataInicio, dataFim and dataFinalizacao stay null until set, and each Date is handed out by
	 * reference.
	 */
	private Date dataInicio;
	private Date dataFim;
	private int finalizado;
	private Date dataFinalizacao;
	/**
	 * lat and longi default to 0.0 when never set, which looks the same as a real position at 0,0.
	 */
	private double lat;
	private double longi;
	private int status;

	public int getEntrevistaId() {
		return entrevistaId;
	}

	public void setEntrevistaId(int entrevistaId) {
		this.entrevistaId = entrevistaId;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public Date getDataAgendamento() {
		return dataAgendamento;
	}

	public void setDataAgendamento(Date dataAgendamento) {
		this.dataAgendamento = dataAgendamento;
	}

	public String getIdentificador() {
		return identificador;
	}

	public void setIdentificador(String identificador) {
		this.identificador = identificador;
	}

	public Date getDataInicio() {
		return dataInicio;
	}

	public void setDataInicio(Date dataInicio) {
		this.dataInicio = dataInicio;
	}

	public Date getDataFim() {
		return dataFim;
	}

	public void setDataFim(Date dataFim) {
		this.dataFim = dataFim;
	}

	public int getFinalizado() {
		return finalizado;
	}

	public void setFinalizado(int finalizado) {
		this.finalizado = finalizado;
	}

	public Date getDataFinalizacao() {
		return dataFinalizacao;
	}

	public void setDataFinalizacao(Date dataFinalizacao) {
		this.dataFinalizacao = dataFinalizacao;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLongi() {
		return longi;
	}

	public void setLongi(double longi) {
		this.longi = longi;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Sets enviado to 1 on the entrevista_agendamento row of this entrevistaId and seq, which must
	 * be set first. Errors are not caught here: the caller logs them.
	 */
	public void atualizarEnviado(Context contexto) {
		SQLiteDatabase db = DbHelper.getHelper(contexto).getWritableDatabase();
		ContentValues values = new ContentValues();
		// Only the enviado column changes; every other column of the row keeps its value.
		values.put("enviado", 1);
		// The keys go in as strings because selection arguments are strings. If no row matches,
		// update changes nothing and raises no error, and its row count is ignored. For example,
		// entrevistaId 5 with seq 2 touches only the row where id = 5 and seq = 2.
		db.update("entrevista_agendamento", values, "id = ? and seq = ?",
				new String[] { String.valueOf(entrevistaId), String.valueOf(seq) });
	}
}
