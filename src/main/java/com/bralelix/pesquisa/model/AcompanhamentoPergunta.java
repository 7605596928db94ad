/*
 * A serializable record of how long one question took. Question id and order have no separate
 * setters and are only set together, through setPerguntaEordem.
 */
package com.bralelix.pesquisa.model;

import java.io.Serializable;

/**
 * Time spent on one question of an interview (entrevista_acompanhamento_pergunta). Start and end
 * are kept as longs, as stored.
 */
public class AcompanhamentoPergunta implements Serializable {
	private static final long serialVersionUID = 1L;

	private int perguntaId;
	private int ordem;
	private String tipo;
	/**
	 * Both stay 0 until set, and nothing here checks that dataFim is not before dataInicio.
	 */
	private long dataInicio;
	private long dataFim;
	private int perguntaDinamica;
	private int respostaDinamica;

	/**
	 * Sets both fields in one call. A caller changing only the order must pass the current id
	 * again, e.g. setPerguntaEordem(getPerguntaId(), 3).
	 */
	public void setPerguntaEordem(int perguntaId, int ordem) {
		this.perguntaId = perguntaId;
		this.ordem = ordem;
	}

	public int getPerguntaId() {
		return perguntaId;
	}

	public int getOrdem() {
		return ordem;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public long getDataInicio() {
		return dataInicio;
	}

	public void setDataInicio(long dataInicio) {
		this.dataInicio = dataInicio;
	}

	public long getDataFim() {
		return dataFim;
	}

	public void setDataFim(long dataFim) {
		this.dataFim = dataFim;
	}

	public int getPerguntaDinamica() {
		return perguntaDinamica;
	}

	public void setPerguntaDinamica(int perguntaDinamica) {
		this.perguntaDinamica = perguntaDinamica;
	}

	public int getRespostaDinamica() {
		return respostaDinamica;
	}

	public void setRespostaDinamica(int respostaDinamica) {
		this.respostaDinamica = respostaDinamica;
	}
}
