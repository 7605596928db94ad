/*
 * Uploads a survey's unsent interviews, error records, audio files and captured photos from a
 * progress dialog, then reopens NovaPesquisaView once the dialog is dismissed. onCreateView reads
 * the arguments, wires the views and starts the EnviarColetas task only when Service reports a
 * connection. The task first posts the interview XML and the error XML in one request and proceeds
 * to the file uploads only if that request succeeded. Audio uploads run only when the survey's
 * coleta padrão is 1, and photo uploads run only if every earlier step succeeded. The task and the
 * dialog share the counters cont and contProgreesBar and the activity reference, and all widget
 * updates from the worker thread go through runOnUiThread.
 */
package com.bralelix.pesquisa.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.CopiarBD;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Entrevista;
import com.bralelix.pesquisa.model.Erro;
import com.bralelix.pesquisa.model.HttpFileUpload;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Service;
import com.bralelix.pesquisa.model.Usuario;
import com.bralelix.pesquisa.model.Uteis;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class EnviarColetasPopUp extends DialogFragment {

    /**
     * Replaced with a fresh instance in EnviarColetas.onPreExecute, so the instance created in
     * onCreateView is used only for the connectivity check.
     */
    private Service service;
    private Activity activity;
    private Bundle extras;
    private Pesquisa pesquisa;
    private Usuario usuario;
    private TextView txtColetas;
    private TextView txtAudios;
    private TextView txtFotosCapturadas;
    private ProgressBar progessBar;
    private TextView txtNomePesquisa;
    /**
     * One-based index of the file being uploaded, shown as "n of total"; reset to 1 before the
     * audio pass and again before the photo pass.
     */
    private int cont;
    private Button fecharButton;
    /**
     * Running progress-bar value, shared across interviews, errors, audios and photos, so a single
     * bar covers every stage; only incremented inside UI-thread lambdas.
     */
    private int contProgreesBar;
    private View.OnClickListener fecharButtonHandler = view -> dismiss();
    private Uteis uteis;
    /**
     * When false the dialog closes by itself after the task finishes, whether it succeeded or not;
     * when true and every stage succeeded, it stays open until the close button is pressed.
     */
    private boolean botaoFecharVisivel;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guarantees the saved state bundle is never empty by adding the "bug:fix" flag when the
        // superclass stored nothing.
        super.onSaveInstanceState(outState);
        if (outState.isEmpty())
            outState.putBoolean("bug:fix", true);
    }

    /**
     * Writes the flag into the caller's bundle itself and uses that same bundle as the arguments,
     * so the caller's bundle also gains the "botaoFechar" key.
     */
    public static EnviarColetasPopUp newInstance(Bundle bundle, boolean liberarFechar) {
        bundle.putBoolean("botaoFechar", liberarFechar);
        EnviarColetasPopUp dialog = new EnviarColetasPopUp();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.enviar_coletas_popup, container, false);
        // The arguments must contain the "pesquisa" and "usuario" Serializables; a missing
        // Pesquisa makes the later getColetaPadrao call throw, and the catch block then
        // dereferences pesquisa again.
        extras = getArguments();
        pesquisa = (Pesquisa) extras.getSerializable("pesquisa");
        usuario = (Usuario) extras.getSerializable("usuario");
        botaoFecharVisivel = extras.getBoolean("botaoFechar");
        uteis = new Uteis();
        service = new Service();
        activity = getActivity();

        try {
            // Removes the dialog's title bar; setCancelable(false) below means back presses and
            // outside touches cannot dismiss, leaving only the close button or code.
            getDialog().getWindow().requestFeature(
                    Window.FEATURE_NO_TITLE);
            setCancelable(false);

            fecharButton = view.findViewById(R.id.btnFecharEnvioColetas);
            txtColetas = view.findViewById(R.id.txtColeta);
            txtAudios = view.findViewById(R.id.txtAuidio);
            txtFotosCapturadas = view.findViewById(R.id.txtFotoCapturada);

            // Audio uploads run only for coleta padrão 1, so with value 2 the audio status line is
            // hidden rather than left showing nothing.
            if (pesquisa.getColetaPadrao() == 2)
                txtAudios.setVisibility(View.INVISIBLE);

            progessBar = view.findViewById(R.id.progressEnvioColetas);
            txtNomePesquisa = view.findViewById(R.id.txtNomePesquisaEnvioColetas);

            fecharButton.setOnClickListener(fecharButtonHandler);

            if (!botaoFecharVisivel) {
                fecharButton.setVisibility(View.INVISIBLE);
            }

            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            if (service.conectado(activity)) {
                new EnviarColetas().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Without a connection no upload is attempted and the dialog closes at once, which
                // still triggers onDismiss and its restart of NovaPesquisaView.
                uteis.mostraToast(activity, "Sem conexão com a internet, a entrevista foi gravada com sucesso. Faça o envio manualmente pelo opção Enviar as Coletas.");
                dismiss();
            }
        } catch (Exception e) {
            uteis.gravarErro("Erro abrir tela EnviarColetasPopUp", e, pesquisa.getId(), activity, usuario);
            uteis.mostraToast(activity, "Erro interno, entre em contato com a empresa.");
            dismiss();
        }

        return view;
    }

    /**
     * Callable from the worker thread; appends ": ERRO" to whatever status text the label already
     * shows, e.g. "Enviando 3 coleta(s): ERRO".
     */
    private void addTxtErro(TextView txtComponente) {
        activity.runOnUiThread(() -> txtComponente.setText(txtComponente.getText() + ": ERRO"));
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // Shadows the field with the current host activity.
        final Activity activity = getActivity();

        // Forwards the dismissal to the host activity when it listens for dialog dismissals.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }

        // Clears the loaded questions and the offline-loaded flag on the shared Pesquisa before it
        // travels on through the extras.
        if (pesquisa.getPerguntas() != null)
            pesquisa.getPerguntas().clear();

        pesquisa.setCaregouOffLine(false);

        Intent i;
        i = new Intent(activity, NovaPesquisaView.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // extras is the arguments bundle itself, so these edits change the fragment's arguments
        // before they are copied into the intent; "posicao" and "dataInicio" are dropped so the
        // next screen starts without them.
        extras.putBoolean("toast", false);
        extras.remove("posicao");
        extras.remove("dataInicio");
        i.putExtras(extras);
        // The current activity is finished and NovaPesquisaView is started in a new task, so every
        // dismissal of this dialog, including error paths, leaves the calling screen.
        activity.finish();
        startActivity(i);
    }

    private class EnviarColetas extends AsyncTask<String, String, String> {

        /**
         * Result of the most recent stage; each upload overwrites it, and later stages run only
         * while it is true.
         */
        private boolean tudoCerto;
        /**
         * Non-null means some stage failed; onPostExecute shows it and closes the dialog.
         */
        private String msgErro;
        private Collection<Entrevista> entrevistas;
        private Collection<Erro> erros;
        private Map<String, File> audios;
        private DbHelper dataSource;
        /**
         * Initialized here so the size check after the upload stages works even when the XML step
         * fails before this map is reloaded.
         */
        private Map<String, String> fotosCapturadas = new TreeMap<>();
        int qtdeRealGravada;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, resetting the collections and counters
            // so each run starts from one and zero.
            dataSource = DbHelper.getHelper(activity);
            service = new Service();
            entrevistas = new ArrayList<Entrevista>();
            audios = new TreeMap<String, File>();
            erros = new ArrayList<Erro>();
            cont = 1;
            contProgreesBar = 0;
            qtdeRealGravada = 0;
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // The database copy is started on the UI thread, and a failure there is only
                // logged; it does not change tudoCerto or msgErro.
                activity.runOnUiThread(() -> {
                    try {
                        CopiarBD copiarBD = new CopiarBD(pesquisa, usuario, activity);
                        copiarBD.execute();
                    } catch (Exception e) {
                        uteis.gravarErro("EnviarColetasPopUp enviando o BD", e, pesquisa.getId(), activity, usuario);
                    }
                });

                activity.runOnUiThread(() -> {
                    txtNomePesquisa.setText(pesquisa.getTitulo());
                    txtNomePesquisa.setPaintFlags(txtNomePesquisa.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                });

                String androidId = Settings.Secure.getString(activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // fabricante, marca, nome interno do produto e modelo
                String modelo = Build.MANUFACTURER + " " + Build.BRAND + " " + Build.PRODUCT + " " + Build.MODEL;

                // Device details sent with the upload; versaoAndroid is formatted as "Android SDK:
                // " plus the API level, then the release string in parentheses.
                String versao = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                String versaoRelease = Build.VERSION.RELEASE;
                String versaoAndroid = "Android SDK: " + Build.VERSION.SDK_INT
                        + " (" + versaoRelease + ")";

                entrevistas = dataSource.obterEntrevistasOffLineNaoEnviadasV1(pesquisa, activity, usuario);

                // A null file name means no XML was produced, which sends the run straight to the
                // failure branch with nothing uploaded.
                String nomeXML = uteis.gerarXMLEntrevistasV1(entrevistas, pesquisa, activity, usuario, pesquisa.getColetaPadrao(), true);
                String nomeErrosXML = null;

                if (nomeXML != null) {
                    erros = dataSource.getErrosNaoEnviados(activity);
                    nomeErrosXML = uteis.gerarXMLErros(erros, modelo, activity, usuario, pesquisa.getId());
                    audios = pesquisa.obterAudiosNaoEnviados(activity);
                    fotosCapturadas = pesquisa.obterFotosCapturadasNaoEnviadas(activity);

                    // Progress maximum is the count of every item the later loops may mark, e.g. 3
                    // interviews + 2 audios + 1 error + 0 photos gives 6.
                    int total = entrevistas.size() + audios.size() + erros.size() + fotosCapturadas.size();

                    activity.runOnUiThread(() -> {
                        progessBar.setMax(total);
                        txtColetas.setText("Enviando " + entrevistas.size() + " coleta(s)");
                    });

                    TimeZone tz = TimeZone.getDefault();
                    Map<String, Object> conParametros = new TreeMap<String, Object>();
                    conParametros.put("arquivo", nomeXML);
                    conParametros.put("qtdeEntrevistas", entrevistas.size());
                    // Short display name of the default zone without daylight saving, sent
                    // together with its ID.
                    conParametros.put("timeZone", tz.getDisplayName(false,
                            TimeZone.SHORT));
                    conParametros.put("timeZoneId", tz.getID());
                    conParametros.put("usuarioNome",
                            usuario.getChave());
                    conParametros.put("imei", "-");
                    conParametros.put("modelo", modelo);
                    conParametros.put("androidId", androidId);
                    conParametros.put("versao", versao);
                    conParametros.put("versaoAndroid", versaoAndroid);
                    conParametros.put("arquivoErros", nomeErrosXML);
                    conParametros.put("tipo", "Mobile");
                    conParametros.put("pesquisaUuid", pesquisa.getUuid());
                    conParametros.put("usuarioUuid", usuario.getUuid());

                    // Posts the interview and error XML names plus device and user data in one
                    // request; the response is the source of every step below.
                    String retorno = uteis.criarHttpURLConnection(conParametros, Service.URL + "gravarXMLV1.php", activity, pesquisa.getId(), usuario);
                    // A true result is treated as success: it enables reading the saved count,
                    // recording rejections and syncing quotas and status from the same response.
                    tudoCerto = uteis.erroRetornoXML(retorno);

                    if (tudoCerto) {
                        qtdeRealGravada = uteis.getQtdeRealXML(retorno);
                        uteis.gravarReprovacoes(activity, pesquisa, retorno, usuario);
                        uteis.sincronizarCotasEStatus(retorno, pesquisa, usuario, activity, "Pesquisas");
                    } else {
                        tudoCerto = false;
                        msgErro = "Ocorreu um erro no envio da(s) coleta(s), faça o envio manualmente pela opção Enviar as Coletas.";
                    }
                } else {
                    tudoCerto = false;
                    msgErro = "Ocorreu um erro no envio da(s) coleta(s), faça o envio manualmente pela opção Enviar as Coletas.";
                }

                // Appends OK or ERRO to "Enviando n coleta(s)" once the XML request has been
                // decided.
                activity.runOnUiThread(() -> {
                    if (tudoCerto)
                        txtColetas.setText(txtColetas.getText() + ": OK");
                    else
                        txtColetas.setText(txtColetas.getText() + ": ERRO");
                });

            } catch (Exception e) {
                e.printStackTrace();
                uteis.gravarErro("Erro na tela EnviarColetasPopUp", e, pesquisa.getId(), activity, usuario);
                tudoCerto = false;
                msgErro = "Ocorreu um erro no envio da(s) coleta(s), faça o envio manualmente pela opção Enviar as Coletas.";
                addTxtErro(txtColetas);
            }

            if (tudoCerto) {
                // Each interview and error is marked as sent locally only after the server
                // accepted the XML, each advancing the shared bar by one.
                for (Entrevista e : entrevistas) {
                    dataSource.atualizarEnviada(e, activity);
                    activity.runOnUiThread(() -> progessBar.setProgress(++contProgreesBar));
                }

                for (Erro e : erros) {
                    e.atualizarEnviado(activity);
                    activity.runOnUiThread(() -> progessBar.setProgress(++contProgreesBar));
                }

                // When the server's saved count differs from the local one, both are added
                // together, e.g. 5 interviews with 3 reported saved passes 8; with 5 reported it
                // passes 5.
                if (qtdeRealGravada != entrevistas.size())
                    dataSource.atualizarTransferencia(pesquisa, qtdeRealGravada + entrevistas.size(), usuario, activity, entrevistas);
                else
                    dataSource.atualizarTransferencia(pesquisa, entrevistas.size(), usuario, activity, entrevistas);

                if (pesquisa.getColetaPadrao() == 1) {
                    // Uploads audios one at a time under their map key; the first rejected or
                    // failing upload stops the loop, and the files still pending stay unsent
                    // locally.
                    for (String c : audios.keySet()) {
                        activity.runOnUiThread(() -> txtAudios.setText("Enviando áudio(s) " + cont + " de " + audios.size()));

                        try {
                            InputStream is = new FileInputStream(audios.get(c));
                            HttpFileUpload hfu = new HttpFileUpload(Service.URL + "uploadAudio.php", "Upload Audio", "Upload Audio", pesquisa, activity, usuario);
                            String retornoAudio = hfu.Send_Now(c, is);

                            tudoCerto = uteis.erroRetornoAudioXML(retornoAudio);

                            if (tudoCerto) {
                                pesquisa.atualizarAudioEnviado(c, activity);
                                activity.runOnUiThread(() -> progessBar.setProgress(++contProgreesBar));
                            } else {
                                msgErro = "Ocorreu um erro no envio do(s) áudio(s), faça o envio manualmente pela opção Enviar as Coletas.";
                                break;
                            }

                        } catch (FileNotFoundException e) {
                            tudoCerto = false;
                            uteis.gravarErro("EnviarColetasPopUp enviando audios 1", e, pesquisa.getId(), activity, usuario);
                            msgErro = "Ocorreu um erro no envio do(s) áudio(s), faça o envio manualmente pela opção Enviar as Coletas.";
                            addTxtErro(txtAudios);
                            break;
                        } catch (Exception e) {
                            tudoCerto = false;
                            uteis.gravarErro("EnviarColetasPopUp enviando audios 2", e, pesquisa.getId(), activity, usuario);
                            msgErro = "Ocorreu um erro no envio do(s) áudio(s), faça o envio manualmente pela opção Enviar as Coletas.";
                            addTxtErro(txtAudios);
                            break;
                        }

                        cont++;
                    }

                    // The final audio status is written only if there were audios, so an empty map
                    // leaves the label as it was.
                    if (audios.size() > 0)
                        activity.runOnUiThread(() -> {
                            if (tudoCerto)
                                txtAudios.setText(txtAudios.getText() + ": OK");
                            else
                                txtAudios.setText(txtAudios.getText() + ": ERRO");
                        });
                }

                cont = 1;

                // Photos are tried only if every earlier stage ended with tudoCerto true; the "n
                // of total" text is set once here and not refreshed per photo.
                if (tudoCerto && fotosCapturadas.size() > 0) {
                    activity.runOnUiThread(() -> txtFotosCapturadas.setText("Enviando foto(s) " + cont + " de " + fotosCapturadas.size()));

                    for (String f : fotosCapturadas.keySet()) {
                        try {
                            InputStream is = new FileInputStream(fotosCapturadas.get(f));
                            HttpFileUpload hfu = new HttpFileUpload(Service.URL + "uploadFotoCapturada.php", "Upload Fotos", "Upload Fotos", pesquisa, activity, usuario);
                            String retornoFoto = hfu.Send_Now(f, is);

                            tudoCerto = uteis.erroRetornoAudioXML(retornoFoto);

                            if (tudoCerto) {
                                pesquisa.atualizarFotoCapturadaEnviada(f, activity);
                                activity.runOnUiThread(() -> progessBar.setProgress(++contProgreesBar));
                            } else {
                                msgErro = "Ocorreu um erro no envio da(s) foto(s), faça o envio manualmente pela opção Enviar as Coletas.";
                                break;
                            }

                        } catch (FileNotFoundException e) {
                            tudoCerto = false;
                            uteis.gravarErro("EnviarColetasPopUp enviando fotos 1", e, pesquisa.getId(), activity, usuario);
                            msgErro = "Ocorreu um erro no envio da(s) foto(s), faça o envio manualmente pela opção Enviar as Coletas.";
                            addTxtErro(txtFotosCapturadas);
                        } catch (Exception e) {
                            tudoCerto = false;
                            uteis.gravarErro("EnviarColetasPopUp enviando fotos 2", e, pesquisa.getId(), activity, usuario);
                            msgErro = "Ocorreu um erro no envio da(s) foto(s), faça o envio manualmente pela opção Enviar as Coletas.";
                            addTxtErro(txtFotosCapturadas);
                        }

                        cont++;
                    }
                }
            }

            // Runs even when the photo pass was skipped because of an earlier failure, in which
            // case the photo line ends in ": ERRO".
            if (fotosCapturadas.size() > 0)
                activity.runOnUiThread(() -> {
                    if (tudoCerto)
                        txtFotosCapturadas.setText(txtFotosCapturadas.getText() + ": OK");
                    else
                        txtFotosCapturadas.setText(txtFotosCapturadas.getText() + ": ERRO");
                });

            try {
                // Waits one second on the worker thread before onPostExecute runs.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Any recorded failure shows its message and closes the dialog; success shows the
            // confirmation toast and leaves the dialog open unless the close button is hidden.
            if (msgErro != null) {
                uteis.mostraToast(activity, msgErro);
                dismiss();
            } else {
                uteis.mostraToast(activity, "Coleta(s) enviada(s) com sucesso.");
            }

            // With the close button hidden the dialog also closes after success, so the user never
            // has to press anything.
            if (!botaoFecharVisivel) {
                dismiss();
            }
        }
    }
}
