package com.bralelix.pesquisa.model;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Carrega do banco uma pesquisa baixada (todos os setores, status de agendamento, perguntas com
 * suas restrições, mídias, colunas e rodízio, e as cotas) no próprio objeto pesquisa. Quando
 * recebe uma intent, ao terminar põe a pesquisa e o usuário nos extras, fecha a tela atual e abre
 * a tela da intent. A barra de progresso, quando informada, fica visível durante a carga.
 */
public class DadosOffLine extends AsyncTask<Void, Void, Integer> {

    private Activity activity;
    private Pesquisa pesquisa;
    private Usuario usuario;
    private Bundle extras;
    private ProgressBar progressBar;
    private Intent intent;

    public DadosOffLine(Activity activity, Pesquisa pesquisa, Usuario usuario, Bundle extras, ProgressBar progressBar, Intent intent) {
        this.activity = activity;
        this.pesquisa = pesquisa;
        this.usuario = usuario;
        this.extras = extras;
        this.progressBar = progressBar;
        this.intent = intent;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The progress bar is touched only in onPreExecute and onPostExecute, which run on the UI
        // thread.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Uteis uteis = new Uteis();

        // Cotas e status de agendamento são acumulados em listas; limpa-os para uma nova carga
        // não os repetir. Perguntas e setores são mapas e são substituídos.
        pesquisa.getCotasV1().clear();
        pesquisa.getCotasPorSetorV1().clear();
        pesquisa.getCotasVisiveisPorSetorV1().clear();
        pesquisa.getStatusAgendamento().clear();
        pesquisa.getStatusAgendamentoVisiveis().clear();

        int erro = uteis.carregarTodosSetoresOffLine(pesquisa, activity, usuario);
        // Loading stops at the first nonzero error, and later steps are skipped.
        if (erro == 0) {
            erro = uteis.carregarPerguntasPesquisa(pesquisa, activity);
        }
        // As cotas precisam das perguntas e dos setores já carregados.
        if (erro == 0) {
            erro = uteis.carregarCotasV1(pesquisa, activity);
        }

        // The flag is true only when setores, perguntas and cotas all loaded.
        pesquisa.setCaregouOffLine(erro == 0);
        return erro;
    }

    @Override
    protected void onPostExecute(Integer erro) {
        super.onPostExecute(erro);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // On error this shows the message left on pesquisa and does not navigate, even when an
        // intent was given.
        if (erro != 0) {
            new Uteis().mostraToast(activity, pesquisa.getMsgErro());
            return;
        }

        if (intent != null) {
            // extras must be non-null whenever intent is, and it is modified in place.
            extras.putSerializable("pesquisa", pesquisa);
            extras.putSerializable("usuario", usuario);
            intent.putExtras(extras);
            // The current screen is finished, so back does not return to it.
            activity.finish();
            activity.startActivity(intent);
        }
    }
}
