package com.bralelix.pesquisa.model;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Copia o banco de dados do app e envia a cópia ao servidor, para conferência (não envia as
 * coletas). A cópia leva o nome pesquisaId_usuarioId_data.db, como os áudios, e é apagada depois
 * do envio. Falhas vão para o log de erros.
 */
public class CopiarBD extends AsyncTask<Void, Void, Void> {

    private Pesquisa pesquisa;
    private Usuario usuario;
    private Activity activity;
    private Uteis uteis;

    public CopiarBD(Pesquisa pesquisa, Usuario usuario, Activity activity) {
        this.pesquisa = pesquisa;
        this.usuario = usuario;
        this.activity = activity;
        this.uteis = new Uteis();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // copia stays null until the name is built, so a failure before that skips the delete.
        File copia = null;
        try {
            DbHelper helper = DbHelper.getHelper(activity);

            // Passa para o arquivo do banco o que ainda estiver no WAL, para a cópia ficar completa.
            Cursor cursor = helper.getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            cursor.moveToFirst();
            cursor.close();

            File banco = activity.getDatabasePath(helper.getDatabaseName());
            // For example survey 12 and user 7 give 12_7_<current millis>.db.
            String nomeArquivo = pesquisa.getId() + "_" + usuario.getId() + "_" + new Date().getTime() + ".db";
            // The copy lives in the app's cache directory.
            copia = new File(activity.getCacheDir(), nomeArquivo);

            InputStream in = new FileInputStream(banco);
            OutputStream out = new FileOutputStream(copia);
            try {
                byte[] buffer = new byte[8192];
                int lidos;
                while ((lidos = in.read(buffer)) != -1) {
                    out.write(buffer, 0, lidos);
                }
            } finally {
                in.close();
                out.close();
            }

            HttpFileUpload hfu = new HttpFileUpload(Service.URL + "uploadBD.php", "Upload BD", "Upload BD", pesquisa, activity, usuario);
            // Send_Now closes this stream itself.
            String retorno = hfu.Send_Now(nomeArquivo, new FileInputStream(copia));

            if (!uteis.erroRetornoAudioXML(retorno)) {
                uteis.gravarErro("CopiarBD enviando o BD", "Result = " + retorno, pesquisa.getId(), activity, usuario);
            }
        } catch (Exception e) {
            uteis.gravarErro("CopiarBD copiando o BD", e, pesquisa.getId(), activity, usuario);
            e.printStackTrace();
        } finally {
            if (copia != null) {
                // This runs after success and after any failure, so a partial copy is removed too.
                copia.delete();
            }
        }
        return null;
    }
}
