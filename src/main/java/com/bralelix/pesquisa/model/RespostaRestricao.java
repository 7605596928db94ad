package com.bralelix.pesquisa.model;

import java.io.Serializable;

/**
 * One answer of a display rule (Pergunta.Restricao): the answer id, whether it ends the
 * interview, respondida 0 when the answer must be marked (other values when it must not), and
 * the dropdown item it requires (0 = none) with that item's text.
 */
public class RespostaRestricao implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * encerrar is an int flag telling whether this answer ends the interview.
	 */
	private int encerrar;
	private int respondida;
	/**
	 * 0 means no dropdown item is required. In that case respMenuSuspensoStr has no item to
	 * describe.
	 */
	private int respMenuSuspenso;
	/**
	 * This is the text of the item whose id is in respMenuSuspenso.
	 */
	private String respMenuSuspensoStr;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getEncerrar() {
		return encerrar;
	}

	public void setEncerrar(int encerrar) {
		this.encerrar = encerrar;
	}

	public int getRespondida() {
		return respondida;
	}

	public void setRespondida(int respondida) {
		this.respondida = respondida;
	}

	public int getRespMenuSuspenso() {
		return respMenuSuspenso;
	}

	public void setRespMenuSuspenso(int respMenuSuspenso) {
		this.respMenuSuspenso = respMenuSuspenso;
	}

	public String getRespMenuSuspensoStr() {
		return respMenuSuspensoStr;
	}

	public void setRespMenuSuspensoStr(String respMenuSuspensoStr) {
		this.respMenuSuspensoStr = respMenuSuspensoStr;
	}
}
