/*
 * A serializable record of one census sector's identifying fields and its boundary points.
 * codigoSetor is kept as text and ano as an int, and nothing here parses or checks either.
 */
package com.bralelix.pesquisa.model;

import java.io.Serializable;
import java.util.Collection;

/**
 * A census sector inside a survey sector, with the "lat,lng" points of its polygon.
 */
public class SetorCensitario implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String estado;
	private String codigoSetor;
	private String municipio;
	private String distrito;
	private String bairro;
	/**
	 * 0 until set; no range is enforced.
	 */
	private int ano;
	/**
	 * The points stay as "lat,lng" text and are not parsed here. The collection is stored by
	 * reference, so later changes to the collection that was passed in show through
	 * getCoordenadas.
	 */
	private Collection<String> coordenadas;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getCodigoSetor() {
		return codigoSetor;
	}

	public void setCodigoSetor(String codigoSetor) {
		this.codigoSetor = codigoSetor;
	}

	public String getMunicipio() {
		return municipio;
	}

	public void setMunicipio(String municipio) {
		this.municipio = municipio;
	}

	public String getDistrito() {
		return distrito;
	}

	public void setDistrito(String distrito) {
		this.distrito = distrito;
	}

	public String getBairro() {
		return bairro;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	public int getAno() {
		return ano;
	}

	public void setAno(int ano) {
		this.ano = ano;
	}

	public Collection<String> getCoordenadas() {
		return coordenadas;
	}

	/**
	 * Accepts null, after which getCoordenadas returns null, as it also does before any call.
	 */
	public void setCoordenadas(Collection<String> coordenadas) {
		this.coordenadas = coordenadas;
	}
}
