package com.bralelix.pesquisa.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * A quota of a sector: an answer of a question, optionally combined with an answer of a second
 * question (pergunta2/resposta2, null when absent), with its target (cota) and the quantity
 * collected so far.
 */
public class CotaV1 implements Serializable {
	private static final long serialVersionUID = 1L;

	private Pergunta pergunta;
	private Pergunta.Resposta resposta;
	private Pergunta pergunta2;
	private Pergunta.Resposta resposta2;
	private Pesquisa.Setor setor;
	private int cota;
	private int qtdeColetada;
	private int visivel;

	public Pergunta getPergunta() {
		return pergunta;
	}

	public void setPergunta(Pergunta pergunta) {
		this.pergunta = pergunta;
	}

	public Pergunta.Resposta getResposta() {
		return resposta;
	}

	public void setResposta(Pergunta.Resposta resposta) {
		this.resposta = resposta;
	}

	public Pergunta getPergunta2() {
		return pergunta2;
	}

	public void setPergunta2(Pergunta pergunta2) {
		this.pergunta2 = pergunta2;
	}

	public Pergunta.Resposta getResposta2() {
		return resposta2;
	}

	public void setResposta2(Pergunta.Resposta resposta2) {
		this.resposta2 = resposta2;
	}

	public Pesquisa.Setor getSetor() {
		return setor;
	}

	public void setSetor(Pesquisa.Setor setor) {
		this.setor = setor;
	}

	public int getCota() {
		return cota;
	}

	public void setCota(int cota) {
		this.cota = cota;
	}

	public int getQtdeColetada() {
		return qtdeColetada;
	}

	public void setQtdeColetada(int qtdeColetada) {
		this.qtdeColetada = qtdeColetada;
	}

	public int getVisivel() {
		return visivel;
	}

	public void setVisivel(int visivel) {
		this.visivel = visivel;
	}

	/**
	 * Counts one more interview for this quota: adds 1 to qtde_coletada of its pesquisa_cotav1
	 * row, keyed as gravarCotasV1OffLine stores it (p2_id and resposta2_seq 0 when there is no
	 * second question), and then to qtdeColetada. A failure is printed and leaves both as they
	 * were.
	 */
	public void atualizarQtdeColetada(long pesquisaId, Context contexto) {
		// The database is opened outside the try, so a failure to open it is not caught here.
		SQLiteDatabase db = DbHelper.getHelper(contexto).getWritableDatabase();
		try {
			int p2Id = 0;
			int resposta2Id = 0;
			if (pergunta2 != null) {
				p2Id = pergunta2.getId();
				// resposta2 must be set whenever pergunta2 is. Otherwise this throws and the catch
				// leaves the count unchanged.
				resposta2Id = resposta2.obterId();
			}
			// The increment happens inside SQL, so two updates cannot both read the same old
			// value.
			db.execSQL("update pesquisa_cotav1 set qtde_coletada = qtde_coletada + 1 where id = ? and p_id = ? and setor_id = ? and resposta_seq = ? and p2_id = ? and resposta2_seq = ?",
					new Object[] { pesquisaId, pergunta.getId(), setor.getId(), resposta.obterId(), p2Id, resposta2Id });
			// This is reached only after execSQL returns without throwing.
			qtdeColetada++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
