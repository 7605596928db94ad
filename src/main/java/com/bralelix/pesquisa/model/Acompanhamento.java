/*
 * A plain serializable record with only getters and setters; nothing here checks the code or
 * status values.
 */
package com.bralelix.pesquisa.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One follow-up event of an interview (entrevista_acompanhamento): when, its code, status and
 * free text.
 */
public class Acompanhamento implements Serializable {
	/**
	 * Fixed at 1 so saved copies still deserialize as long as the fields keep their names and
	 * types.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A mutable Date that the getter hands out by reference, so changing it through getData
	 * changes this record too.
	 */
	private Date data;
	private int codigo;
	private int status;
	private String informacao;

	public Date getData() {
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public int getCodigo() {
		return codigo;
	}

	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getInformacao() {
		return informacao;
	}

	public void setInformacao(String informacao) {
		this.informacao = informacao;
	}
}
