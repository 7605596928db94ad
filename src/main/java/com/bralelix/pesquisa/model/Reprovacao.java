package com.bralelix.pesquisa.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A rejection (status 0) or an approval with restrictions (any other status) of an interview,
 * as stored in pesquisa_reprovacao.
 */
public class Reprovacao implements Serializable {
	private static final long serialVersionUID = 1L;

	private int seq;
	private String motivo;
	/**
	 * lida is an int flag, as stored in the table, not a boolean.
	 */
	private int lida;
	private Date data;
	/**
	 * Only 0 means rejection. Every other value counts as approval with restrictions.
	 */
	private int status;

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getMotivo() {
		return motivo;
	}

	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}

	public int getLida() {
		return lida;
	}

	public void setLida(int lida) {
		this.lida = lida;
	}

	public Date getData() {
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
