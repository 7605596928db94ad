/*
 * Serializable holder for a sequence number, two ids, an operator string and an int
 * respMenuSuspenso, with plain getters and setters. No value is checked, and op accepts any
 * string, null included.
 */
package com.bralelix.pesquisa.model;

import java.io.Serializable;

public class OperadorLogico implements Serializable {

    /**
     * A fixed version id keeps saved instances readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private int seq;

    private int perguntaRestricaoId;

    private int respostaRestricaoId;

    private String op;

    private int respMenuSuspenso;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getPerguntaRestricaoId() {
        return perguntaRestricaoId;
    }

    public void setPerguntaRestricaoId(int perguntaRestricaoId) {
        this.perguntaRestricaoId = perguntaRestricaoId;
    }

    public int getRespostaRestricaoId() {
        return respostaRestricaoId;
    }

    public void setRespostaRestricaoId(int respostaRestricaoId) {
        this.respostaRestricaoId = respostaRestricaoId;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public int getRespMenuSuspenso() { return respMenuSuspenso; }

    public void setRespMenuSuspenso(int respMenuSuspenso) { this.respMenuSuspenso = respMenuSuspenso; }
}
