package com.bralelix.pesquisa.model;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * The interviewer: login (chave), password, uuid and the AES key and IV the web service uses for
 * this user, the sectors allowed to them (id to name) and their surveys, online ones by id and
 * downloaded (offline) ones by id.
 */
public class Usuario implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String chave;
	private String senha;
	private String uuid;
	/**
	 * keyAes and ivAes may be null while the user's key is unknown.
	 */
	private String keyAes;
	private String ivAes;
	/**
	 * These maps are created with the object, so they start empty rather than null. Each is a
	 * TreeMap, so it iterates by ascending id.
	 */
	private Map<Integer, String> setores = new TreeMap<Integer, String>();
	private Map<Long, Pesquisa> pesquisas = new TreeMap<Long, Pesquisa>();
	private Map<Long, Pesquisa> pesquisasOffLine = new TreeMap<Long, Pesquisa>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getKeyAes() {
		return keyAes;
	}

	public void setKeyAes(String keyAes) {
		this.keyAes = keyAes;
	}

	public String getIvAes() {
		return ivAes;
	}

	public void setIvAes(String ivAes) {
		this.ivAes = ivAes;
	}

	public void addSetor(int id, String nome) {
		setores.put(id, nome);
	}

	public Map<Integer, String> getSetores() {
		return setores;
	}

	/**
	 * Keyed by survey id; adding a survey with the same id replaces the earlier one.
	 */
	public void addPesquisa(Pesquisa pesquisa) {
		pesquisas.put(pesquisa.getId(), pesquisa);
	}

	public Map<Long, Pesquisa> getPesquisas() {
		return pesquisas;
	}

	/**
	 * Never null until setPesquisasOffLine is given null.
	 */
	public Map<Long, Pesquisa> getPesquisasOffLine() {
		return pesquisasOffLine;
	}

	public void setPesquisasOffLine(Map<Long, Pesquisa> pesquisasOffLine) {
		// The given map is stored by reference, and passing null makes getPesquisasOffLine return
		// null.
		this.pesquisasOffLine = pesquisasOffLine;
	}

	/**
	 * A new map on each call, of the online surveys keyed by title, so it iterates in
	 * alphabetical order; surveys sharing a title collapse to the last one met.
	 */
	public Map<String, Pesquisa> getPesquisasOrdenadas() {
		Map<String, Pesquisa> pesquisasOrdenadas = new TreeMap<String, Pesquisa>();
		for (Pesquisa pesquisa : pesquisas.values()) {
			// A TreeMap with natural ordering throws NullPointerException on a null key, so a
			// survey with a null title makes this call fail.
			pesquisasOrdenadas.put(pesquisa.getTitulo(), pesquisa);
		}
		return pesquisasOrdenadas;
	}
}
