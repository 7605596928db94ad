/*
 * A serializable holder for one captured photo: the question it belongs to, its sequence number
 * and its file name, as filled by Entrevista.getNomeFotosCapturadasBD.
 */
package com.bralelix.pesquisa.model;

import java.io.Serializable;

public class FotoCapturada implements Serializable{
    private int perguntaId;
    /**
     * Orders the photos of a single question; getNomeFotosCapturadasBD sorts by pergunta and then
     * seq.
     */
    private int seq;
    private String nomeArquivo;

    public int getPerguntaId() {
        return perguntaId;
    }

    public void setPerguntaId(int perguntaId) {
        this.perguntaId = perguntaId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getNomeArquivo() {
        return nomeArquivo;
    }

    public void setNomeArquivo(String nomeArquivo) {
        this.nomeArquivo = nomeArquivo;
    }
}
