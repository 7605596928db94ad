/*
 * Checks a server for a newer build of the app, downloads it and hands it to the system installer.
 * onPreExecute shows a progress dialog. doInBackground reads a timestamp from the server XML and
 * compares it with the installed APK file's modification time; if the server's is newer and the
 * app may install packages, it downloads the APK and checks its signature. It records the outcome
 * in temArquivo, fontesDesconhecidas and erro, which onPostExecute reads on the UI thread to
 * launch the installer, ask for the install permission, or show a toast.
 */
package com.bralelix.pesquisa.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NovaVersao extends AsyncTask implements Serializable {

    private Activity activity;
    private Uteis uteis;
    /**
     * True when the server timestamp is later than the installed APK file's.
     */
    private boolean temArquivo = false;
    /**
     * True when the app may install packages; only checked when an update exists.
     */
    private boolean fontesDesconhecidas = false;
    private NovoDialog dialog;
    private boolean erro = false;
    /**
     * Path of the downloaded APK, set only when a download runs; onPostExecute's install branch is
     * reached only in that case.
     */
    private String PATH;

    public NovaVersao(Activity activity, String mensagem) {
        super();
        this.activity = activity;
        this.uteis = new Uteis();
        this.dialog = new NovoDialog(this.activity, mensagem);
        // NovoDialog makes itself non-cancelable while building, so this is set after construction
        // to let the user dismiss the check.
        this.dialog.setCancelable(true);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.dialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            long dataVersoesServidor = 0L, dataVersoesCelular = 0L;

            String urlWS = Service.URL + "atualizarXML.php";
            String xml = this.uteis.criarHttpURLConnection(null, urlWS, this.activity, 0L, null);
            InputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            XMLDOMParser parser = new XMLDOMParser();
            Document doc = parser.getDocument(stream);
            NodeList nodeList = doc.getElementsByTagName("Data");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                // The server value is multiplied by 1000 to compare in milliseconds with
                // lastModified, so dt is read as seconds; for example, a dt of 5 becomes 5000. If
                // several Data elements arrive the last one wins; with none, both values stay 0
                // and no update is reported.
                dataVersoesServidor = Long.parseLong(parser.getValue(element, "dt")) * 1000;
                ApplicationInfo app = this.activity.getPackageManager().getApplicationInfo(this.activity.getPackageName(), 0);
                String filePath = app.sourceDir;
                File archive = new File(filePath);
                // The installed APK file's modification time is what the server date is compared
                // against.
                dataVersoesCelular = archive.lastModified();
            }

            this.temArquivo = dataVersoesServidor > dataVersoesCelular;
            if (this.temArquivo) {
                verificaFontesDesconhecidas();
                if (this.fontesDesconhecidas) {
                    this.dialog.updateMessage("Fazendo o download da nova versão, aguarde...");

                    URL url = new URL(Service.URL + "apk/app-release.apk");
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    // 30-second limits for connecting and for each read.
                    c.setReadTimeout(30000);
                    c.setConnectTimeout(30000);
                    c.setRequestMethod("GET");
                    c.setDoOutput(true);
                    c.connect();

                    PATH = this.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/GDS Coleta.apk";
                    // try-with-resources closes the file and the stream, and finally disconnects
                    // even when copying fails; data is copied in 1024-byte chunks until read
                    // returns -1.
                    try (FileOutputStream fos = new FileOutputStream(PATH);
                         InputStream is = c.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        int len1 = 0;
                        while ((len1 = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len1);
                        }
                    } finally {
                        c.disconnect();
                    }

                    // A file whose signature or package does not match the installed app is
                    // deleted and marked as an error, so onPostExecute shows the failure toast
                    // instead of installing.
                    if (!assinaturaConfere(PATH)) {
                        new File(PATH).delete();
                        this.erro = true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.erro = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        this.dialog.dismiss();
        // Outcomes: install when an update was downloaded without error; toast when there is no
        // update or an error occurred; otherwise, with an update and no error but installs not
        // allowed, the else branch asks the user to enable installs.
        if (this.fontesDesconhecidas || !this.temArquivo || this.erro) {
            if (this.temArquivo && !this.erro) {
                try {
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(this.activity, "com.bralelix.pesquisa.provider", new File(PATH));
                    } else {
                        uri = Uri.fromFile(new File(PATH));
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Read permission lets the installer open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    this.activity.startActivity(intent);
                    // The current activity closes once the installer is launched.
                    this.activity.finish();
                } catch (Exception ex) {
                    // If the installer cannot be launched, an alert offers a link for downloading
                    // the app by hand.
                    AlertDialog.Builder alerta = new AlertDialog.Builder(this.activity);
                    alerta.setMessage(Html.fromHtml("Ocorreu um erro na atualização do app, por favor baixe a nova versão pelo site <a href='https://www.pesquisa.example'><u>www.pesquisa.example</u></a>"));
                    alerta.setTitle("Atenção");
                    alerta.setNeutralButton("OK", null);
                    AlertDialog dialog = alerta.create();
                    dialog.show();
                    ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                if (this.erro) {
                    this.uteis.mostraToast(this.activity, "Não foi possível verificar por uma nova atualização");
                } else {
                    this.uteis.mostraToast(this.activity, "Nenhuma atualização encontrada");
                }
            }
        } else {
            // Update exists but installing is not allowed.
            AlertDialog.Builder alerta = new AlertDialog.Builder(this.activity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                alerta.setMessage(Html.fromHtml("Habilite a opção <b>Instalar apps desconhecidos</> para instalar a atualização", Html.FROM_HTML_MODE_LEGACY));
            } else {
                alerta.setMessage(Html.fromHtml("Habilite a opção <b>Fontes desconhecidas</> para instalar a atualização"));
            }
            alerta.setTitle("Atenção");
            alerta.setNeutralButton("OK", (dialog1, which) -> {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android 8+ opens this package's install-sources screen; older versions
                        // open the security settings. Both use request code 100.
                        this.activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", this.activity.getPackageName()))), 100);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        this.activity.startActivityForResult(intent, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            alerta.show();
        }
        super.onPostExecute(o);
    }

    /**
     * Accepts the downloaded APK only if it parses, carries signatures, has this app's package
     * name, and has a signature set equal to the installed app's; comparing as sets ignores order.
     * Every other case returns false.
     */
    private boolean assinaturaConfere(String caminho) throws Exception {
        PackageManager pm = this.activity.getPackageManager();
        PackageInfo baixado = pm.getPackageArchiveInfo(caminho, PackageManager.GET_SIGNATURES);
        if (baixado == null || baixado.signatures == null || baixado.signatures.length == 0
                || !this.activity.getPackageName().equals(baixado.packageName)) {
            return false;
        }
        PackageInfo instalado = pm.getPackageInfo(this.activity.getPackageName(), PackageManager.GET_SIGNATURES);
        return instalado.signatures != null
                && new HashSet<>(Arrays.asList(instalado.signatures)).equals(new HashSet<>(Arrays.asList(baixado.signatures)));
    }

    /**
     * On Android 8+ asks the package manager whether this app may request installs; older versions
     * read the global unknown-sources setting, where 1 means enabled. A failure sets erro.
     */
    private void verificaFontesDesconhecidas() {
        if (this.activity != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.fontesDesconhecidas = this.activity.getPackageManager().canRequestPackageInstalls();
                } else {
                    this.fontesDesconhecidas = Settings.Secure.getInt(this.activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                this.erro = true;
            }
        }
    }

    /**
     * The progress and cancel overrides only call the superclass.
     */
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
