package com.bralelix.pesquisa.model;

import java.util.Date;

/**
 * One sending of collected interviews: the survey, when, by whom, its seq (id) and how many
 * interviews it carried.
 */
public class Transferencia {
	/**
	 * This class is not Serializable, unlike the other models, so it cannot go into intent extras
	 * as a Serializable.
	 */
	private int id;
	private Pesquisa pesquisa;
	private Date data;
	private Usuario usuario;
	private int qtde;

	public void setId(int id) {
		this.id = id;
	}

	public void setPesquisa(Pesquisa pesquisa) {
		this.pesquisa = pesquisa;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public void setQtde(int qtde) {
		this.qtde = qtde;
	}
}
