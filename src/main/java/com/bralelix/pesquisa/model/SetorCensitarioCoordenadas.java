package com.bralelix.pesquisa.model;

import java.io.Serializable;
import java.util.Collection;

/**
 * The "lat,lng" points of one census sector (id), in order, as received with the survey.
 */
public class SetorCensitarioCoordenadas implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * Order matters: consecutive points form the polygon's edges, so reordering changes the shape.
	 */
	private Collection<String> coordenadas;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Collection<String> getCoordenadas() {
		return coordenadas;
	}

	public void setCoordenadas(Collection<String> coordenadas) {
		this.coordenadas = coordenadas;
	}
}
