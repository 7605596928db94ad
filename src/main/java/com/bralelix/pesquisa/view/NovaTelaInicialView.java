/*
 * Login screen: once Google Play Services is found on resume, it wires the form, shows app
 * version, update time and device id, prepares the local database and asks for permissions, then
 * checks credentials off the UI thread. onCreate only sets the layout and, on SDK 35 and later,
 * fits the toolbar to the system bars; the rest of the setup waits for onResume, which calls
 * checkPlayServices and then startApp. The connect button copies the trimmed fields into login and
 * senha, which the VerificaUsuario task reads in the background, trying the local database before
 * the server. A user found either way opens NovaPesquisasView and closes this screen.
 */
package com.bralelix.pesquisa.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.NovoDialog;
import com.bralelix.pesquisa.model.Service;
import com.bralelix.pesquisa.model.Usuario;
import com.bralelix.pesquisa.model.Uteis;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

public class NovaTelaInicialView extends AppCompatActivity
{
    private EditText txtLogin, txtSenha;
    private TextView txtVersao, txtData, txtAndroidId, txtPP;
    private Button btnConectar;
    /**
     * Trimmed copies written by the click handler on the UI thread just before VerificaUsuario
     * starts, then read by its background step.
     */
    private String login, senha;
    private DbHelper dataSource;
    /**
     * Result of the last login attempt; set in the background and read in onPostExecute to choose
     * between opening the next screen and a toast.
     */
    private Usuario usuario;
    /**
     * Set to this inside startApp, so it is null until startApp has run once; the PDF link and the
     * login task both use it.
     */
    private Activity activity;
    private Service service;
    private NovoDialog dialog;
    private Uteis uteis;
    private Toolbar mToolbar;

    /**
     * Becomes true once the permission dialog has answered; until then each startApp call asks
     * again.
     */
    private boolean permissaoChecada = false;
    /**
     * Request code passed to checkPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Apply window insets on Android 15+ (SDK 35) for edge-to-edge
        mToolbar = findViewById(R.id.toolbarNovaTelaInicialView);
        // Only on SDK 35 and later; the listener goes on the first child of the content frame,
        // which is the root of activity_main.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewGroup contentView = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
            // A one-element array lets the lambda keep a value across calls; the first top inset
            // fixes the height, e.g. a 63 px status bar gives 303 px, and later inset changes do
            // not resize it.
            final Integer[] alturaToolbar = {null}; // Altura da toolbar calculada uma unica vez
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
                Insets barsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Somente ajustar a toolbar para evitar interferir em outros elemntos
                if(mToolbar!=null) {
                    // Ajustar a altura da toolbar para cobrir a barra de status
                    ViewGroup.LayoutParams toolbarLayoutParams = mToolbar.getLayoutParams();
                    if(alturaToolbar[0]==null) // Somenete na primeira vez
                        alturaToolbar[0] = (barsInsets.top+240);
                    toolbarLayoutParams.height = alturaToolbar[0];
                    mToolbar.setLayoutParams(toolbarLayoutParams);

                    // ajustar o padding superior com a altura da barra de status
                    mToolbar.setPadding(barsInsets.left, barsInsets.top, barsInsets.right, barsInsets.bottom);
                } else {
                    // Aplicar o top como margin para empurrar view para baixo da barra de status
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                    // Without a toolbar, the whole content view moves down by the status-bar
                    // height instead.
                    mlp.topMargin = barsInsets.top;
                    v.setLayoutParams(mlp);
                }
                // Aplicar left, right e bottom como margens para evitar que o conteúdo fique embaixo das barras de navegação
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                // These margins apply in both branches, so the content stays off the side and
                // navigation bars whether or not a toolbar was found.
                mlp.leftMargin = barsInsets.left;
                mlp.rightMargin = barsInsets.right;
                mlp.bottomMargin = barsInsets.bottom;
                v.setLayoutParams(mlp);
                // Retornar WindowInsetsCompat.CONSUMED indica que as insets foram consumidas
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // Runs on every version, so the toolbar is the action bar even without the inset listener;
        // onCreateOptionsMenu fills it.
        setSupportActionBar(mToolbar);
    }

    /**
     * Called from onResume each time Play Services is available, so this whole setup, including
     * the permission request, runs again on every resume.
     */
    private void startApp() {
        uteis = new Uteis();
        try {
            // Update the security provider when needed, TLSv1.2, Android
            ProviderInstaller.installIfNeeded(getApplicationContext());
            // For API 17 or below if necessary
            SSLContext sslContext;
            // The TLSv1.2 context and engine are built only as a check that the protocol is
            // available; the context is kept in a local variable and not stored.
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        }
        catch(GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
            // Shows the Play services error dialog, with the exception's code, only for an error
            // the user can repair.
            if(e instanceof GooglePlayServicesRepairableException)
                GoogleApiAvailability.getInstance().getErrorDialog(this, ((GooglePlayServicesRepairableException)e).getConnectionStatusCode(), 1).show();
            // Every failure here, repairable or not, is logged through gravarErro and setup
            // continues.
            uteis.gravarErro("Erro TLSv1.2 Login", e, 0, getApplicationContext(), null);
            e.printStackTrace();
        }

        service = new Service();

        txtLogin = findViewById(R.id.txtLoginMat);
        // Both fields share one watcher, which enables the button only when both hold text.
        txtLogin.addTextChangedListener(getHabilitaBotao);

        txtSenha = findViewById(R.id.txtSenhaMat);
        txtSenha.addTextChangedListener(getHabilitaBotao);

        txtVersao = findViewById(R.id.txtVersaoMat);

        txtData = findViewById(R.id.txtDataMat);

        txtAndroidId = findViewById(R.id.txtAndroidId);

        txtPP = findViewById(R.id.txtPP);

        btnConectar = findViewById(R.id.btnConectarMat);
        btnConectar.setOnClickListener(conectarButtonHandler);

        // Toolbar
        mToolbar = findViewById(R.id.toolbarNovaTelaInicialView);
        mToolbar.setTitle("GDS Coleta");

        // Underlines the whole existing text of txtPP and colours it blue so it reads as a link;
        // the click listener below does the work.
        SpannableString content = new SpannableString(txtPP.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        txtPP.setText(content);
        txtPP.setTextColor(Color.BLUE);
        txtPP.setMovementMethod(LinkMovementMethod.getInstance());
        txtPP.setOnClickListener(v -> {
            // The PDF comes from the app's assets through getAssetsFile; if the returned file does
            // not exist, the click does nothing.
            File file = uteis.getAssetsFile(this, "PP.pdf"); // nome do arquivo PDF que você adicionou na pasta assets
            if(file.exists()) {
                // The URI comes from the FileProvider authority given here; activity is read when
                // the click happens, by which time startApp has set it.
                Uri path = FileProvider.getUriForFile(activity, "com.bralelix.pesquisa.provider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // Define o tipo de arquivo que será aberto (no caso, PDF)
                intent.setDataAndType(path, "application/pdf");

                // Ativa as permissões de leitura
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // A chooser lets the user pick a PDF viewer; the read-URI flag lets that viewer
                // open the content URI, and NO_HISTORY keeps it off the back stack.
                Intent chooser = Intent.createChooser(intent, "Escolha como abrir");

                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    uteis.mostraToast(NovaTelaInicialView.this, "Instale um aplicativo para visualizar o documento PDF");
                }
            }
        });

        activity = this;

        // Inputs and button are 200 px narrower than the first value from getScreenSize, e.g. 1080
        // gives 880 px, set directly on their existing layout params.
        int larguraTela = uteis.getScreenSize(this)[0];
        int largura = larguraTela-200;
        // One catch covers this whole block, so a failure at any step, such as getPackageInfo,
        // skips the steps after it, including table creation and the input filters.
        try {
            txtLogin.getLayoutParams().width = largura;
            txtSenha.getLayoutParams().width = largura;
            btnConectar.getLayoutParams().width = largura;

            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            txtVersao.setText("Versão: "+packageInfo.versionName);
            // lastUpdateTime is in milliseconds since the epoch, shown in the device's default
            // time zone as day/month/year with 24-hour time.
            txtData.setText("Atualizado em "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(packageInfo.lastUpdateTime)));
            txtAndroidId.setText(android_id);

            // Tables are created on every startApp call; dataSource is the same helper the login
            // task later queries.
            dataSource = DbHelper.getHelper(getApplicationContext());
            dataSource.criarTabelas(getApplicationContext());

            InputFilter filtro = uteis.getFiltersNoEmoji();
            // Login is capped at 16 characters as it is typed; the password only gets the emoji
            // filter.
            int tamMaximoLogin = 16;
            InputFilter filtroTamanho = new InputFilter.LengthFilter(tamMaximoLogin);
            txtLogin.setFilters(new InputFilter[]{filtro, filtroTamanho});
            txtSenha.setFilters(new InputFilter[]{filtro});
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Asks only until onRequestPermissionsResult has set permissaoChecada, so later resumes
        // skip the request.
        if(!permissaoChecada) {
            uteis.checkPermissions(this, MULTIPLE_PERMISSIONS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String message = "";
        if(requestCode==MULTIPLE_PERMISSIONS && grantResults.length>0) {
            for(String permission : permissions) {
                if(grantResults[0]==PackageManager.PERMISSION_DENIED) {
                    message = message+"\n"+permission;
                }
            }
        }
        // Marked as checked whatever the user answered, so startApp does not ask again while this
        // activity lives.
        permissaoChecada = true;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tela_inicial, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // uteis só é criado em startApp, que não roda sem o Google Play Services
        if(uteis==null) uteis = new Uteis();

        // Both theme items call setupTheme with this class and the current intent extras,
        // differing only in the day or night mode passed.
        if(id==R.id.action_modo_normal) {
            uteis.setupTheme(Configuration.UI_MODE_NIGHT_NO, getApplicationContext(), this, getIntent().getExtras(), NovaTelaInicialView.class);
            return true;
        }
        else if(id==R.id.action_modo_escuro) {
            uteis.setupTheme(Configuration.UI_MODE_NIGHT_YES, getApplicationContext(), this, getIntent().getExtras(), NovaTelaInicialView.class);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when Play Services reports SUCCESS; otherwise the user gets a dialog if
     * installing or updating can solve it, or a toast if it cannot.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);

        if(result!=ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                android.app.AlertDialog.Builder builder  = new android.app.AlertDialog.Builder(this);
                builder.setMessage(Html.fromHtml("Você deve instalar ou atualizar no seu aparelho o <b><u>Google Play Services</u></b> pela loja do Google para pode utilizar o GDS Coleta."));
                builder.setTitle("Atenção");
                builder.setNeutralButton("OK", null);
                builder.show();
            }
            else {
                // uteis so e criado em startApp, que ainda nao foi chamado aqui
                if(uteis==null) uteis = new Uteis();
                uteis.mostraToast(this,"O app GDS Coleta não é compatível com o seu aparelho.");
            }
        }
        return (result==ConnectionResult.SUCCESS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without Play Services startApp never runs, so the form stays unwired and the connect
        // button has no handler.
        if(checkPlayServices()) startApp();
    }

    /**
     * onTextChanged reads both fields afresh, so a change in either updates the button; the text
     * is not trimmed here, so spaces alone enable it.
     */
    private TextWatcher getHabilitaBotao = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String login = txtLogin.getText().toString();
            String senha = txtSenha.getText().toString();
            if(login.length()>0 && senha.length()>0) btnConectar.setEnabled(true);
            else btnConectar.setEnabled(false);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnClickListener conectarButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                login = txtLogin.getText().toString().trim();
                // Values are trimmed here, unlike in the watcher, and kept in fields for the task;
                // over 16 characters shows a short toast, otherwise VerificaUsuario runs on the
                // thread-pool executor instead of the serial default.
                senha = txtSenha.getText().toString().trim();
                // Verificar tamanho máximo de caracteres no login
                if(login.length()>16)
                    uteis.mostraToastRapido(activity, "O login deve ter no máximo 16 caracteres");
                else new VerificaUsuario().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch(Exception e) {
                // Any exception while reading the fields or starting the task is shown in a dialog
                // with its message.
                AlertDialog.Builder builder  = new AlertDialog.Builder(NovaTelaInicialView.this);
                builder.setMessage(e.getMessage());
                builder.setTitle("Atenção");
                builder.setNeutralButton("OK", null);
                builder.show();
            }
        }

    };

    /**
     * Login check: shows a progress dialog, tries the local database and, only if that finds no
     * user and a connection exists, the server; the outcome lands in usuario.
     */
    private class VerificaUsuario extends AsyncTask<String, String, String>
    {
        /**
         * True only when the local database accepted the credentials; picks which failure message
         * is shown.
         */
        boolean temLoginOffline;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the activity field so onPostExecute can dismiss it.
            dialog = new NovoDialog(activity, "Conectando, aguarde por favor");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // Local check first; a match skips the network request entirely.
                usuario = dataSource.login(login, senha, getApplicationContext());

                if (usuario!=null) {
                    temLoginOffline = true;
                }

                // The server is asked only when a connection exists and the local check found no
                // user.
                if(service.conectado(getApplicationContext()) && usuario==null) {
                    // Request parameters for loginXML.php under Service.URL: login, senha, and
                    // tipoColeta fixed to m.
                    Map<String, Object> parametrosPost = new TreeMap<>();
                    parametrosPost.put("login", login);
                    parametrosPost.put("senha", senha);
                    parametrosPost.put("tipoColeta", "m");

                    String urlServico = Service.URL + "loginXML.php";

                    String retornoLogin = uteis.criarHttpURLConnection(parametrosPost, urlServico, getApplicationContext(), 0, null);
                    // The parsed reply replaces usuario; a null result leads to a failure toast.
                    usuario = uteis.retornoLoginXML(retornoLogin);
                }
            }
            catch (Exception e) {
                // Errors are only printed; usuario keeps whatever it held, and onPostExecute still
                // runs.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {

            // Dismissed before the result is handled, on success and failure alike.
            dialog.dismiss();

            runOnUiThread(() -> {
                // A user opens NovaPesquisasView with the user and sincronizar set to true, and
                // finish removes the login screen; with no local match the failure toast says the
                // first login needs internet.
                if (usuario!=null) {
                    Intent i = new Intent(getApplicationContext(), NovaPesquisasView.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle extras = new Bundle();
                    extras.putSerializable("usuario", usuario);
                    extras.putBoolean("sincronizar", true);
                    i.putExtras(extras);
                    startActivity(i);

                    finish();
                }
                else if (!temLoginOffline) uteis.mostraToast(activity, "Usuário ou senha inválidos, você precisa estar conectado a internet para o primeiro login");
                else uteis.mostraToast(activity, "Usuário ou senha inválidos");
            });
        }
    }
}
