/*
 * Serializable record of one question's answers. Keyed answers go in a TreeMap and the others in a
 * list; each collection is created on the first add or the first get, so the getters never return
 * null.
 */
package com.bralelix.pesquisa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class PerguntaRespondida implements Serializable {

    private static final long serialVersionUID = 1L;

    public int perguntaId;
    public int respostaDinamicaId;
    public int perguntaDinamicaId;
    public String tipo;

    /**
     * The key is "respostaId_colunaId", so adding the same pair again replaces the earlier answer;
     * keys sort as strings, for example "12_1" before "3_2".
     */
    public Map<String, Resposta> respostas;
    /**
     * Keeps every addition in order, duplicates included; each entry's colunaId is 0.
     */
    public Collection<Resposta> respostasMultiplas;

    public int getPerguntaId() {
        return perguntaId;
    }

    public void setPerguntaId(int perguntaId) {
        this.perguntaId = perguntaId;
    }

    public int getRespostaDinamicaId() {
        return respostaDinamicaId;
    }

    public void setRespostaDinamicaId(int respostaDinamicaId) {
        this.respostaDinamicaId = respostaDinamicaId;
    }

    public int getPerguntaDinamicaId() {
        return perguntaDinamicaId;
    }

    public void setPerguntaDinamicaId(int perguntaDinamicaId) {
        this.perguntaDinamicaId = perguntaDinamicaId;
    }

    public void addResposta(int rId, int cId, String ra) {

        if (respostas == null) {
            respostas = new TreeMap<>();
        }

        Resposta r = new Resposta(rId, cId, ra);
        respostas.put(rId+"_"+cId, r);
    }

    public void addRespostaMultipla(int rId, String ra) {
        if(respostasMultiplas == null) {
            respostasMultiplas = new ArrayList<>();
        }
        Resposta r = new Resposta(rId, 0, ra);
        respostasMultiplas.add(r);
    }

    public Map<String, Resposta> getRespostas() {

        if (respostas == null) {
            respostas = new TreeMap<>();
        }

        return respostas;
    }

    public Collection<Resposta> getRespostasMultiplas() {

        if(respostasMultiplas == null) {
            respostasMultiplas = new ArrayList<>();
        }

        return respostasMultiplas;
    }

    /**
     * As a non-static inner class, each Resposta holds a reference to the PerguntaRespondida that
     * created it, so serializing a Resposta writes that object too.
     */
    public class Resposta implements Serializable {

        private static final long serialVersionUID = 1L;

        public int respostaId;
        public int colunaId;
        public String respostaAberta;

        public Resposta(int rId, int cId, String ra) {

            respostaId = rId;
            colunaId = cId;
            respostaAberta = ra;
        }

        public int getRespostaId() {
            return respostaId;
        }

        public int getColunaId() {
            return colunaId;
        }

        public String getRespostaAberta() {
            return respostaAberta;
        }
    }
}
