/*
 * Fetches a survey's quota data from the server, applies it through Uteis, then starts the
 * activity given by the intent. The survey is read from the intent's "pesquisa" extra at
 * construction. doInBackground sends the survey, the user and an optional setor id and stores
 * success in sincronizouCotas. onPostExecute closes the dialog, warns on failure and starts the
 * intent whether or not syncing succeeded.
 */
package com.bralelix.pesquisa.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

public class SincronizarCotasOnLine extends AsyncTask {

    private Activity activity;
    private Usuario usuario;
    private Pesquisa pesquisa;
    private AlertDialog dialog;
    /**
     * Starts true; doInBackground replaces it with the sync result, or with false on any
     * exception.
     */
    private boolean sincronizouCotas = true;
    private Uteis uteis;
    private Intent intent;
    private Pesquisa.Setor setor;
    private Bundle extras;

    public SincronizarCotasOnLine(Activity activity, Usuario usuario, Pesquisa.Setor setor, Intent intent) {
        this.activity = activity;
        this.usuario = usuario;
        this.setor = setor;
        this.intent = intent;
        // The intent must carry extras holding a serialized Pesquisa under "pesquisa".
        this.extras = intent.getExtras();
        this.pesquisa = (Pesquisa) this.extras.getSerializable("pesquisa");
        this.uteis = new Uteis();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute already runs on the UI thread, so this block runs at once and dialog is set
        // before onPostExecute reads it.
        this.activity.runOnUiThread(() -> {
            SincronizarCotasOnLine.this.dialog = new NovoDialog(SincronizarCotasOnLine.this.activity, "Sincronizando as cotas aguarde...");
            SincronizarCotasOnLine.this.dialog.show();
        });
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            Map<String, Object> parametros = new TreeMap<>();
            parametros.put("pesquisaUuid", this.pesquisa.getUuid());
            parametros.put("usuarioUuid", this.usuario.getUuid());
            // regiaoId is sent only when a setor was given.
            if(this.setor != null) {
                parametros.put("regiaoId", this.setor.getId());
            }

            String urlWS = Service.URL + "verificaCotas.php";
            String xml = this.uteis.criarHttpURLConnection(parametros, urlWS, this.activity, this.pesquisa.getId(), this.usuario);
            this.sincronizouCotas = this.uteis.sincronizarCotasEStatus(xml, this.pesquisa, this.usuario, this.activity, "Dados");
        } catch (Exception ex) {
            this.sincronizouCotas = false;
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        this.activity.runOnUiThread(() -> this.dialog.dismiss());
        if(!this.sincronizouCotas) {
            this.uteis.mostraToast(this.activity, "Não foi possível sincronizar as cotas");
        }
        if(this.intent != null) {
            if(this.setor != null) {
                // With a setor, the Pesquisa object passed to the sync is stored back under the
                // same key before the activity starts.
                this.extras.putSerializable("pesquisa", this.pesquisa);
            }
            this.intent.putExtras(this.extras);
            // NEW_TASK replaces any flags the intent had; the current activity then finishes.
            this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(this.intent);
            this.activity.finish();
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled(Object o) {
        super.onCancelled(o);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
