package com.bralelix.pesquisa.model;

import java.io.Serializable;

/**
 * One question of a rotation block: its id, its order in the block and whether it is visible
 * (0 = visible).
 */
public class PerguntaRodizio implements Serializable {
	/**
	 * The fixed id keeps serialized instances readable across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private int perguntaId;
	private int ordem;
	private int visivel;
	private Pergunta pergunta;

	public int getPerguntaId() {
		return perguntaId;
	}

	public void setPerguntaId(int perguntaId) {
		this.perguntaId = perguntaId;
	}

	public int getOrdem() {
		return ordem;
	}

	public void setOrdem(int ordem) {
		this.ordem = ordem;
	}

	public int getVisivel() {
		return visivel;
	}

	public void setVisivel(int visivel) {
		this.visivel = visivel;
	}

	public void setPergunta(Pergunta pergunta) {
		this.pergunta = pergunta;
	}
}
