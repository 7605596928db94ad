/*
 * Shows a dialog that cannot be cancelled, which uploads a survey's collected interviews to the
 * server and reports progress by stage. onCreateView reads the survey, user and interview map from
 * the arguments and wires the views. If the device is online it starts the EnviarColetas
 * background task; otherwise it shows a toast and closes. The task first posts an XML of the
 * interviews together with the pending error records. Only when the server accepts that reply does
 * it mark the errors as sent, upload each audio and then each captured photo, stopping a stage at
 * its first failure. All view updates and the shared counters go through runOnUiThread, and
 * onPostExecute enables the close button and toasts msgErro or a success message.
 */
package com.bralelix.pesquisa.view;

import android.app.Activity;
import android.content.pm.PackageInfo;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class EnviarColetasPopUpTabTransf extends DialogFragment {

    private Bundle extras;
    private Pesquisa pesquisa;
    private Button fecharButton;
    private Usuario usuario;
    /**
     * Interviews keyed by an integer, taken from the "entrevistas" argument. Its values feed the
     * XML and the audio and photo gathering, and its size is part of the progress total.
     */
    private HashMap<Integer, Entrevista> entrevistas;
    private TextView txtColetas, txtAudios, txtFotosCapturadas, txtNomePesquisa;
    private ProgressBar progessBar;
    /**
     * Progress position shared by every posted Runnable. It is reset to 0 in onPreExecute and
     * incremented once per interview, sent error, audio and photo that succeeds.
     */
    private int contProgreesBar;
    private Service service;
    /**
     * One-based index of the file being uploaded, shown in the audio and photo status texts. It is
     * set to 1 in onPreExecute and again before the photo loop.
     */
    private int cont;
    private Uteis uteis;
    private Activity activity;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState.isEmpty()) {
            // Work around Bundle empty bug.
            outState.putBoolean("bug:fix", true);
        }
    }

    //construtor vazio
    public EnviarColetasPopUpTabTransf() {

    }

    /**
     * The bundle must carry "pesquisa", "usuario" and "entrevistas", because onCreateView casts
     * each of them directly from the arguments.
     */
    public static EnviarColetasPopUpTabTransf newInstance(Bundle bundle) {
        EnviarColetasPopUpTabTransf f = new EnviarColetasPopUpTabTransf();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false, so the DialogFragment attaches the view itself.
        View v = inflater.inflate(R.layout.enviar_coletas_popup_tab_transf, container, false);
        extras = getArguments();
        pesquisa = (Pesquisa) extras.getSerializable("pesquisa");
        usuario = (Usuario) extras.getSerializable("usuario");
        // Unchecked cast: the argument must be a serialized HashMap<Integer, Entrevista>. These
        // reads sit outside the try block below, so a bad argument is not caught by its handler.
        entrevistas = (HashMap<Integer, Entrevista>) extras.getSerializable("entrevistas");
        uteis = new Uteis();
        service = new Service();
        activity = getActivity();


        /*
         Tratamento de erro
         */
        try {


            //remove o título do dialog
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Back presses and outside touches cannot close the dialog while the upload runs. Only
            // the close button or the failure paths dismiss it.
            setCancelable(false);
            fecharButton = v.findViewById(R.id.btnFecharEnvioColetasTabTransf);
            txtColetas = v.findViewById(R.id.txtColetaTabTransf);
            txtAudios = v.findViewById(R.id.txtAuidioTabTransf);
            txtFotosCapturadas = v.findViewById(R.id.txtFotosCapturadasTabTransf);

            // When the collection mode is 2 the audio status line is hidden. INVISIBLE keeps its
            // space in the layout.
            if (pesquisa.getColetaPadrao() == 2) {
                txtAudios.setVisibility(View.INVISIBLE);
            }

            progessBar = v.findViewById(R.id.progressEnvioColetasTabTransf);
            txtNomePesquisa = v.findViewById(R.id.txtNomePesquisaEnvioColetasTabTransf);
            //adiciona o click do fechar
            fecharButton.setOnClickListener(fecharButtonHandler);

            //verifica se está conectado a internet
            if (service.conectado(activity)) {
                //inicia enviando as entrevistas
                new EnviarColetas().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Offline path: nothing is uploaded. The toast says the interview stays saved for
                // a manual send, and the dialog closes at once.
                uteis.mostraToast(activity, "Sem conex\u00e3o com a internet, a entrevista foi gravada com sucesso. Fa\u00e7a o envio manualmente pelo op\u00e7\u00e3o Enviar as Coletas.");
                this.dismiss();
            }

            return v;

        } catch (Exception e) {
            // Any failure while wiring the views is logged with the survey id and user, and then
            // the dialog closes. The inflated view is still returned, so onCreateView always
            // returns a view.
            uteis.gravarErro("Erro abrir tela EnviarColetasPopUp", e, pesquisa.getId(), activity, usuario);
            uteis.mostraToast(activity, "Erro interno, entre em contato com a empresa.");
            this.dismiss();
            return v;
        }

    }

    //ouvinte do botão fechar, ao clicar apenas fecha o popup
    private View.OnClickListener fecharButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }

    };

    /**
     * Background upload that runs in stages. tudoCerto gates every stage after the XML post, so
     * once it turns false the remaining stages are skipped. msgErro is set only on failure paths,
     * which lets onPostExecute choose the toast by checking it for null.
     */
    private class EnviarColetas extends AsyncTask<String, String, String> {

        /**
         * Count parsed from the server reply by getQtdeRealXML after an accepted post. It starts
         * at 0.
         */
        int qtdeRealGravada;
        private boolean tudoCerto;
        private String msgErro;
        private DbHelper dataSource;
        private Collection<Erro> erros;
        /**
         * TreeMap from file name to path string. Uploads go in key order, and putAll keeps only
         * the last interview's entry for a repeated name.
         */
        private Map<String, String> fotosCapturadas = new TreeMap<String, String>();
        /**
         * Same as the photo map but with File values. Audios are also uploaded in key order, and
         * duplicate names collapse to one entry.
         */
        private Map<String, File> audios;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //inicia o gerenciador de banco
            dataSource = DbHelper.getHelper(activity);
            service = new Service();
            audios = new TreeMap<String, File>();
            erros = new ArrayList<Erro>();
            // These counters live on the fragment, and both the worker thread and the posted
            // Runnables read and write them.
            cont = 1;
            contProgreesBar = 0;
            qtdeRealGravada = 0;
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                /*
                 inicia copiando o banco
                */
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            new CopiarBD(pesquisa, usuario, activity).execute();
                        } catch (Exception e) {
                            uteis.gravarErro("EnviarColetasPopUp enviando o BD", e, pesquisa.getId(), activity, usuario);
                        }
                    }
                });

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        txtNomePesquisa.setText(pesquisa.getTitulo());
                        txtNomePesquisa.setPaintFlags(txtNomePesquisa.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }
                });

                // Device data sent with the post: ANDROID_ID, a manufacturer/brand/product/model
                // string, the app versionName and an SDK label such as "Android SDK: 30 (11)".
                String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                String modelo = Build.MANUFACTURER + " " + Build.BRAND + " " + Build.PRODUCT + " " + Build.MODEL;
                //pega a versão
                PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                String versao = pinfo.versionName;
                String versaoAndroid = Build.VERSION.RELEASE;
                String versaoAndroidSDK = "Android SDK: " + android.os.Build.VERSION.SDK_INT + " (" + versaoAndroid + ")";
                // The imei parameter is always the literal "-".
                String imei = "-";
                // Builds the XML from all interview values. A null name means generation failed,
                // which skips the post and leaves tudoCerto false with an error message.
                String nomeArquivoXML = uteis.gerarXMLEntrevistasV1(entrevistas.values(), pesquisa, activity, usuario, pesquisa.getColetaPadrao(), false);

                if (nomeArquivoXML != null) {

                    String arquivoErros = null;
                    // Unsent error records are loaded and serialized into their own file, which is
                    // passed as "arquivoErros". erros is replaced here, so the later
                    // atualizarEnviado loop touches only these records.
                    erros = dataSource.getErrosNaoEnviados(activity);

                    arquivoErros = uteis.gerarXMLErros(erros, modelo, activity, usuario, pesquisa.getId());


                    /* ===============================================================
                         reúne os áudios e fotos das entrevistas
                    =============================================================== */
                    for (Entrevista entrevista : entrevistas.values()) {
                        audios.putAll(entrevista.getAudiosBD(activity));
                        fotosCapturadas.putAll(entrevista.getFotosCaptutadasBD(activity));
                    }

                    // The progress maximum counts one step per interview, error, audio and photo.
                    // For example, 3 interviews, 2 errors, 4 audios and 1 photo give 10, and each
                    // stage then moves the bar by one per successful item.
                    final int total = entrevistas.size() + audios.size() + erros.size() + fotosCapturadas.size();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progessBar.setMax(total);
                            // This text is later given an ": OK" or ": ERRO" suffix, for example
                            // "Enviando 3 coleta(s): OK".
                            txtColetas.setText("Enviando " + entrevistas.size() + " coleta(s)");
                        }
                    });


                    TimeZone tz = TimeZone.getDefault();

                    Map<String, Object> params_enivar_coleta = new TreeMap<String, Object>();
                    params_enivar_coleta.put("arquivo", nomeArquivoXML);
                    params_enivar_coleta.put("qtdeEntrevistas", entrevistas.size());
                    // The time zone is sent both as a short display name without daylight time and
                    // as its ID.
                    params_enivar_coleta.put("timeZone", tz.getDisplayName(false, TimeZone.SHORT));
                    params_enivar_coleta.put("timeZoneId", tz.getID());
                    params_enivar_coleta.put("usuarioNome", usuario.getChave());
                    params_enivar_coleta.put("imei", imei);
                    params_enivar_coleta.put("modelo", modelo);
                    params_enivar_coleta.put("androidId", androidId);
                    params_enivar_coleta.put("versao", versao);
                    params_enivar_coleta.put("versaoAndroid", versaoAndroidSDK);
                    params_enivar_coleta.put("arquivoErros", arquivoErros);
                    params_enivar_coleta.put("tipo", "Mobile");
                    params_enivar_coleta.put("pesquisaUuid", pesquisa.getUuid());
                    params_enivar_coleta.put("usuarioUuid", usuario.getUuid());
                    params_enivar_coleta.put("reenvioMobile", Integer.parseInt("714"));
                    // The parameters are posted to gravarXMLV1.php on Service.URL, and the reply
                    // text decides every later stage.
                    String retornoEnviarColeta = uteis.criarHttpURLConnection(params_enivar_coleta, Service.URL + "gravarXMLV1.php", activity, pesquisa.getId(), usuario);

                    // If erroRetornoXML accepts the reply, the saved count and the rejections are
                    // recorded. Otherwise the exception below sends the raw reply to gravarErro
                    // through the catch, and msgErro keeps the shorter text for the toast.
                    tudoCerto = uteis.erroRetornoXML(retornoEnviarColeta);
                    if (tudoCerto) {
                        qtdeRealGravada = uteis.getQtdeRealXML(retornoEnviarColeta);
                        uteis.gravarReprovacoes(activity, pesquisa, retornoEnviarColeta, usuario);
                    } else {
                        msgErro = "Ocorreu um erro no envio das coletas, tente novamente.";
                        throw new Exception("Ocorreu um erro no envio das coletas, tente novamente." + retornoEnviarColeta);
                    }

                } else {
                    tudoCerto = false;
                    msgErro = "Ocorreu um erro no envio das coletas, tente novamente.";
                }


                // Reached only when nothing was thrown, so it marks the coletas line for an
                // accepted post or for a failed XML generation.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (tudoCerto) {
                            txtColetas.setText(txtColetas.getText() + ": OK");
                        } else {
                            txtColetas.setText(txtColetas.getText() + ": ERRO");
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                uteis.gravarErro("Erro na tela EnviarColetasPopUpTabTransf", e, pesquisa.getId(), activity, usuario);
                msgErro = "Ocorreu um erro no envio das coletas, tente novamente.";
                // On the exception path the OK/ERRO post above is skipped, so the ERRO suffix is
                // added here instead.
                addTxtErro(txtColetas);
            }


            /*  ===============================================================
                     Atualiza a barra de progresso das coletas enviadas
                    ===============================================================  */
            if (tudoCerto) {
                // Adds one step per interview, only after the post was accepted. Each Runnable
                // increments the shared counter on the UI thread.
                for (int i = 0; i < entrevistas.size(); i++) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progessBar.setProgress(++contProgreesBar);
                        }
                    });
                }
            }


            if (tudoCerto) {
                /* ===============================================================
                     Atualiza os erros enviados
                    ===============================================================  */
                for (Erro erro : erros) {
                    try {
                        erro.atualizarEnviado(activity);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                progessBar.setProgress(++contProgreesBar);
                            }
                        });
                    } catch (Exception e) {
                        uteis.gravarErro("Erro na tela EnviarColetasPopUpTabTransf atualizarEnviado erro enviado", e, pesquisa.getId(), activity, usuario);
                    }
                }
            }


            /* =================================================================
                     Envia os audios
                    ================================================================= */
            if (tudoCerto) {
                String retornoUpload = "";
                // Each audio is streamed to uploadAudio.php under its key name. Only an upload
                // that erroRetornoAudioXML accepts is marked sent in the database and moves the
                // bar.
                for (final String arquivoAudio : audios.keySet()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Shows the running index against the total, for example "Enviando
                            // áudio(s) 2 de 5".
                            txtAudios.setText("Enviando \u00e1udio(s) " + (cont) + " de " + (audios.size()));
                        }
                    });
                    try {
                        FileInputStream fstrmAudio = new FileInputStream(audios.get(arquivoAudio));
                        HttpFileUpload hfu = new HttpFileUpload(Service.URL + "uploadAudio.php", "Upload Audio", "Upload Audio", pesquisa, activity, usuario);

                        retornoUpload = hfu.Send_Now(arquivoAudio, fstrmAudio);
                        tudoCerto = uteis.erroRetornoAudioXML(retornoUpload);
                        if (tudoCerto) {
                            //agora atualiza para enviado no banco
                            pesquisa.atualizarAudioEnviado(arquivoAudio, activity);

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    progessBar.setProgress(++contProgreesBar);
                                }
                            });
                        } else {
                            msgErro = "Ocorreu um erro no envio do(s) \u00e1udio(s), tente novamente.";
                            // The first rejected reply ends the loop with tudoCerto false, so the
                            // later audios and the whole photo stage are skipped.
                            break;
                        }


                    } catch (FileNotFoundException e) {
                        // A file that cannot be opened stops the audio loop the same way, after
                        // logging with its own tag.
                        tudoCerto = false;
                        uteis.gravarErro("EnviarColetasPopUpTabTransf enviando audios 1", e, pesquisa.getId(), activity, usuario);
                        msgErro = "Ocorreu um erro no envio do(s) \u00e1udio(s), tente novamente.";
                        addTxtErro(txtAudios);
                        break;
                    } catch (Exception e) {
                        tudoCerto = false;
                        uteis.gravarErro("EnviarColetasPopUpTabTransf enviando audios 2", e, pesquisa.getId(), activity, usuario);
                        msgErro = "Ocorreu um erro no envio do(s) \u00e1udio(s), tente novamente.";
                        addTxtErro(txtAudios);
                        break;
                    }

                    // cont advances only after a successful upload, because every failure path
                    // breaks before this line.
                    cont++;

                }


                //finaliza o envio dos audios
                if (audios.size() > 0) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (tudoCerto) {
                                txtAudios.setText(txtAudios.getText() + ": OK");
                            } else {
                                txtAudios.setText(txtAudios.getText() + ": ERRO");
                            }
                        }
                    });
                }
            }


            /* =================================================================
                    Envia as fotos capturadas
                   ================================================================= */
            if (tudoCerto && fotosCapturadas.size() > 0) {
                // cont restarts at 1 for photos. The status text is set once, before the loop.
                cont = 1;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        txtFotosCapturadas.setText("Enviando foto(s) " + cont + " de " + fotosCapturadas.size());
                    }
                });

                String retornoUpload = "";
                // Photos go to uploadFotoCapturada.php but use the same reply check as audios. A
                // rejected reply or an exception stops the loop in the same way.
                for (final String arquivoFotoCapturada : fotosCapturadas.keySet()) {
                    try {
                        FileInputStream fstrmFoto = new FileInputStream(fotosCapturadas.get(arquivoFotoCapturada));
                        HttpFileUpload hfu = new HttpFileUpload(Service.URL + "uploadFotoCapturada.php", "Upload Fotos", "Upload Fotos", pesquisa, activity, usuario);

                        retornoUpload = hfu.Send_Now(arquivoFotoCapturada, fstrmFoto);
                        tudoCerto = uteis.erroRetornoAudioXML(retornoUpload);
                        if (tudoCerto) {
                            pesquisa.atualizarFotoCapturadaEnviada(arquivoFotoCapturada, activity);

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    progessBar.setProgress(++contProgreesBar);
                                }
                            });
                        } else {
                            msgErro = "Ocorreu um erro no envio da(s) foto(s), tente novamente.";
                            break;
                        }


                    } catch (FileNotFoundException e) {
                        tudoCerto = false;
                        uteis.gravarErro("EnviarColetasPopUpTabTransf enviando fotos 1", e, pesquisa.getId(), activity, usuario);
                        msgErro = "Ocorreu um erro no envio da(s) foto(s), tente novamente.";
                        addTxtErro(txtFotosCapturadas);
                        break;
                    } catch (Exception e) {
                        tudoCerto = false;
                        uteis.gravarErro("EnviarColetasPopUpTabTransf enviando fotos 2", e, pesquisa.getId(), activity, usuario);
                        msgErro = "Ocorreu um erro no envio da(s) foto(s), tente novamente.";
                        addTxtErro(txtFotosCapturadas);
                        break;
                    }

                    cont++;

                }

            }


            //finaliza o envio das fotos capturadas
            if (fotosCapturadas.size() > 0) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (tudoCerto) {
                            txtFotosCapturadas.setText(txtFotosCapturadas.getText() + ": OK");
                        } else {
                            txtFotosCapturadas.setText(txtFotosCapturadas.getText() + ": ERRO");
                        }
                    }
                });
            }

            // The result is not used; onPostExecute reads only the task's fields.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The close button is enabled only after every stage has finished or stopped.
            fecharButton.setEnabled(true);
            if (msgErro != null) {
                uteis.mostraToast(activity, msgErro);
            } else {
                uteis.mostraToast(activity, "Coleta(s) enviada(s) com sucesso.");
            }
        }
    }

    /**
     * Appends ": ERRO" to the given status text on the UI thread, so doInBackground can call it.
     */
    private void addTxtErro(final TextView textView) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                textView.setText(textView.getText() + ": ERRO");
            }
        });
    }

}
