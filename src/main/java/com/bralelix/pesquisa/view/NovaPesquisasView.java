/*
 * Activity that shows a user's surveys in two lists: surveys loaded from the web service (online)
 * and surveys stored on the device (offline). On creation it runs ObterPesquisas, which clears the
 * user's loaded surveys and reloads them from the web service when there is a connection. When
 * that finishes, it may request permissions and always starts SincronizarPesquisas. That task can
 * re-download offline surveys whose server date is newer, and then calls popularListView to fill
 * both lists. Tapping an online item opens DownloadPesquisaView, and tapping an offline item opens
 * NovaPesquisaView or a sector picker. Offline items also have a context menu to send data, show
 * details or delete. Both tasks share the activity's usuario, extras and dialog fields.
 */
package com.bralelix.pesquisa.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.AdapterHolo;
import com.bralelix.pesquisa.model.DadosOffLine;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Erro;
import com.bralelix.pesquisa.model.NovaVersao;
import com.bralelix.pesquisa.model.NovoDialog;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Service;
import com.bralelix.pesquisa.model.Usuario;
import com.bralelix.pesquisa.model.Uteis;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the screen state that the lifecycle callbacks, the list listeners and the two AsyncTask
 * inner classes share: the current user, the launch extras, both lists and their backing maps, and
 * the progress dialog.
 */
public class NovaPesquisasView extends AppCompatActivity {

    private Activity activity;
    private Bundle extras;
    private Usuario usuario;
    private ListView listView;
    private ListView listOff;
    /**
     * The TreeMap keys are survey ids, so the list built from its values is in ascending id order.
     * The same order gives the positions used by the click and context-menu handlers.
     */
    private Map<Long, Pesquisa> pesquisas = new TreeMap<Long, Pesquisa>();
    private Map<Long, Pesquisa> pesquisasOffLine = new TreeMap<Long, Pesquisa>();
    private DbHelper dataSource;
    private LinearLayout linearOnLine;
    private Service service;
    private List<Pesquisa> pesquisasList;
    private List<Pesquisa> pesquisasListOff;
    private NovoDialog dialog;
    private Toolbar mToolbar;
    private Uteis uteis;
    /**
     * sincronizar only becomes true when the launch extras contain the "sincronizar" key.
     * permissaoChecada stops ObterPesquisas from asking for permissions again once this screen has
     * handled a permission result.
     */
    private boolean sincronizar, permissaoChecada = false;
    /**
     * The view that opened the last context menu. It is kept so that onContextItemSelected can
     * tell which list the selected position belongs to.
     */
    private View menuView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nova_pesquisa_view);

        // Toolbar personalizada do appbar
        mToolbar = findViewById(R.id.toolbarPerguntaV1View);

        /**
         * método para controlar o inset das barras do sistema no Android 15+
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The first child of the window's content frame is the root of the inflated layout.
            // Insets are applied to it rather than to the frame itself.
            ViewGroup content = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

            // A one-element array lets the lambda keep a value between calls, since captured
            // locals must be effectively final. The toolbar height is computed once on the first
            // inset pass and reused after that.
            Integer[] extraHeightHolder = new Integer[]{null};
            // The lambda reads the mToolbar field each time it runs, not when it is registered, so
            // it uses whichever toolbar the field refers to at that moment.
            ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
                // System bars and the display cutout are combined, so each side takes the larger
                // of the two insets.
                Insets statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

                // Toolbar
                if (mToolbar != null) { // se existiverem toolbars
                    ViewGroup.LayoutParams lp = mToolbar.getLayoutParams();
                    if (extraHeightHolder[0] == null) {
                        // Example: a top inset of 80 px gives a toolbar height of 320 px. Later
                        // passes keep 320 even if the inset changes.
                        extraHeightHolder[0] = statusBars.top + 240;
                    }
                    lp.height = extraHeightHolder[0];
                    mToolbar.setLayoutParams(lp);
                    // The toolbar is padded on every side by the insets, so its content sits below
                    // the status bar inside the enlarged height.
                    mToolbar.setPadding(statusBars.left, statusBars.top, statusBars.right, statusBars.bottom);
                } else { // não posso colocar panding direto no content pq preciso manter a altura dele, então coloco apenas uma margem
                    ViewGroup.MarginLayoutParams parentMarginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    parentMarginLayoutParams.topMargin = statusBars.top; // Ajusta apenas o topo manualmente
                    v.setLayoutParams(parentMarginLayoutParams);
                }


                // Margens laterais e inferior do conteúdo
                ViewGroup.MarginLayoutParams parentMarginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                parentMarginLayoutParams.leftMargin = statusBars.left;
                parentMarginLayoutParams.rightMargin = statusBars.right;
                parentMarginLayoutParams.bottomMargin = statusBars.bottom;
                v.setLayoutParams(parentMarginLayoutParams);

                // Returning CONSUMED stops these insets from reaching child views, so they are not
                // applied a second time further down.
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // Obter uma instância da utilidade da tela
        uteis = new Uteis();

        // Aplicar Toolbar
        mToolbar = findViewById(R.id.toolbarNovaPesquisasView);
        // The title is set before setSupportActionBar, so the action bar starts with it.
        mToolbar.setTitle("Pesquisas");
        setSupportActionBar(mToolbar);

        // Captura as listas de pesquisas online e offline
        listView = findViewById(R.id.listPesquisaOnlineMat);
        listOff = findViewById(R.id.listPesquisaOfflineMat);
        linearOnLine = findViewById(R.id.linearPesquisaMat);
        // The activity expects to be started with extras that contain a serialized "usuario".
        // Without extras, the next reads would throw.
        extras = getIntent().getExtras();
        // Seta o usuário atual
        usuario = (Usuario) extras.getSerializable("usuario");
        // Captura o parametro para sincronizar as pesquisas offLine
        sincronizar = extras.containsKey("sincronizar");
        if (extras.containsKey("permissaoChecada")) {
            permissaoChecada = extras.getBoolean("permissaoChecada");
        }
        // Instanciar Objetos
        service = new Service();
        activity = this;

        // Obter o banco de dados
        dataSource = DbHelper.getHelper(getApplicationContext());

        // Carregar e popular as pesquisas
        try {
            // Carregar as Pesquisas do WebService
            new ObterPesquisas().execute();
        } catch (Exception e) {
            // Constrói a caixa de dialogo
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // Only errors raised while starting the task reach this catch. Work inside
            // doInBackground runs later and handles its own exceptions.
            alert.setMessage(e.getMessage());
            alert.setTitle("Atenção");
            alert.setNeutralButton("OK", null);
            alert.show();
        }


        // The callback is registered with enabled set to true and has an empty handler, so the
        // system back gesture does nothing on this screen.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    OnBackPressedCallback callback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Não faz nada para bloquear o botão "voltar"
        }
    };

    /**
     * Método CallBack
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The view is remembered because the MenuItem passed to onContextItemSelected carries the
        // position but not which list it came from.
        menuView = v;

        // Context menus are registered only on the two ListViews, so the info is always the
        // adapter variant, which carries the row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        Pesquisa pesquisaSelect;

        // popularListView gives the online list id 1 and the offline list id 2. Any other id is
        // treated as the offline list.
        if (v.getId() == 1) {
            pesquisaSelect = (Pesquisa) listView.getAdapter().getItem(info.position);
        } else {
            pesquisaSelect = (Pesquisa) listOff.getAdapter().getItem(info.position);
        }

        // Menu items are added only for surveys whose isOnline() is false. For any other row the
        // menu stays empty.
        if (!pesquisaSelect.isOnline()) {
            getMenuInflater().inflate(R.menu.contextmenu2, menu);
        }
    }

    /**
     * Método CallBack
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from the item's own menu info. menuView, saved when the menu opened,
        // picks the adapter it indexes.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        Pesquisa pesquisaSelect;

        if (menuView.getId() == 1) {
            pesquisaSelect = (Pesquisa) listView.getAdapter().getItem(info.position);
        } else {
            pesquisaSelect = (Pesquisa) listOff.getAdapter().getItem(info.position);
        }

        // Sending is offered when there are pending collections, audio, captured photos or errors.
        // If any of the four checks is true, the screen closes and DownloadPesquisaView opens in
        // transfer mode.
        if (item.getItemId() == R.id.transdados) {
            boolean transferir = false;
            transferir = dataSource.permiteEnviarColetas(pesquisaSelect, getApplicationContext());
            boolean transferirAudio = dataSource.permiteEnviarAudios(pesquisaSelect, getApplicationContext());
            boolean transferirErro = dataSource.permiteEnviarErros(pesquisaSelect, getApplicationContext());
            boolean transferirFoto = dataSource.permiteEnviarFotosCapturadas(pesquisaSelect, getApplicationContext());

            if (transferir || transferirAudio || transferirFoto || transferirErro) {
                Intent intent = new Intent(getApplicationContext(), DownloadPesquisaView.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle param = new Bundle();
                param.putSerializable("pesquisa", pesquisaSelect);
                param.putSerializable("usuario", usuario);
                param.putBoolean("transferir", true);
                // The current permission flag is passed on so the next screen knows whether
                // permissions were already handled.
                param.putBoolean("permissaoChecada", permissaoChecada);
                param.remove("transferirErro");

                intent.putExtras(param);
                finish();
                startActivity(intent);
            } else {
                // Shown when none of the four checks found anything to send.
                uteis.mostraToast(activity, "Nenhuma coleta ou áudio para enviar");
            }
        } else if (item.getItemId() == R.id.detalhes) {
            Intent intent = new Intent(getApplicationContext(), TabBarView.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The prepared intent is handed to DadosOffLine together with the survey, the user and
            // this screen's extras. This branch does not call startActivity itself.
            DadosOffLine dados = new DadosOffLine(this, pesquisaSelect, usuario, extras, null, intent);
            dados.execute();

        } else if (item.getItemId() == R.id.excluir) {
            try {

                //Verifica se existem pendencias a serem enviadas
                boolean transferir = false;

                // Deletion uses a different set of checks from sending. Scheduled collections are
                // checked on their own, and pending errors are not counted as blocking.
                transferir = dataSource.permiteEnviarColetas(pesquisaSelect, getApplicationContext());
                boolean transferirAudio = dataSource.permiteEnviarAudios(pesquisaSelect, getApplicationContext());
                boolean transferirFoto = dataSource.permiteEnviarFotosCapturadas(pesquisaSelect, getApplicationContext());
                boolean transferirAgendadas = dataSource.permiteEnviarAgendamentos(pesquisaSelect, getApplicationContext());
                boolean existemColetasAgendadas = dataSource.temColetasAgendadas(pesquisaSelect, getApplicationContext());

                boolean existemPendencias = false;
                if (transferir || transferirAudio || transferirFoto || transferirAgendadas) {
                    existemPendencias = true;
                }

                // Scheduled collections are checked first. Example: a survey with scheduled
                // collections and nothing to upload gets this toast, not the confirmation dialog.
                if (existemColetasAgendadas) {
                    uteis.mostraToast(activity, "Existem coletas agendadas, não é possível excluir a pesquisa");
                } else if (!existemPendencias) {
                    // Constrói a caixa de dialogo
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setMessage("Tem certeza que deseja excluir a Pesquisa " + pesquisaSelect.getTitulo() + " ?");

                    alert.setPositiveButton("Sim", (dialogo, whichButton) -> {
                        // After the survey and its questions are deleted, the activity is finished
                        // and restarted with its original intent, so both lists are rebuilt from
                        // scratch.
                        dataSource.excluirPesquisa(pesquisaSelect.getId(), pesquisaSelect.getPerguntas(), getApplicationContext());

                        finish();
                        startActivity(getIntent());
                        dialogo.dismiss();
                    });

                    alert.setNegativeButton("Não", (dialogo, whichButton) -> {
                        dialogo.dismiss();
                    });
                    alert.show();
                } else {
                    uteis.mostraToast(activity, "Envie as coletas antes de excluir a pesquisa");
                }
            } catch (Exception e) {
                // Constrói a caixa de dialogo
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(e.getMessage());
                alert.setTitle("Atenção");
                alert.setNeutralButton("OK", null);
                alert.show();
            }
        }
        // Returns true for every item, so the selection is always treated as handled, even for ids
        // not matched above.
        return true;
    }

    /**
     * Método criado para popular o ListView das Pesquisas simples.
     */
    private void popularListView(final int setorAtual) {
        // Copies the user's online surveys into the pesquisas field, keyed by each survey's own
        // id. Any error is logged to the Erro table instead of being shown.
        try {
            // Captura as pesquisas do usuário
            Map<Long, Pesquisa> pesquisasTemp = usuario.getPesquisas();

            if (pesquisasTemp != null) {
                for (Map.Entry<Long, Pesquisa> entry : pesquisasTemp.entrySet()) {
                    // The key is the survey's id, not the entry key. Two entries with the same id
                    // keep only the last one.
                    pesquisas.put(entry.getValue().getId(), entry.getValue());
                }
            }

            // Captura as pesquisas OffLine do usuário
            Map<Long, Pesquisa> pesquisasTempOff = usuario.getPesquisasOffLine();
            // Offline surveys flagged with erro 1 are left out of the offline list, and their
            // titles are collected for one error dialog.
            String msgErro = "";
            boolean mostrarErro = false;
            for (Map.Entry<Long, Pesquisa> entry : pesquisasTempOff.entrySet()) {
                Pesquisa pesquisa = entry.getValue();
                if (pesquisa.getErro() == 1) {
                    if (msgErro.length() == 0) {
                        // Example: errored titles " A " and "B" give "A\n\nB". Each title is
                        // trimmed, and a blank line goes between titles.
                        msgErro = pesquisa.getTitulo().trim();
                    } else {
                        msgErro += "\n\n" + pesquisa.getTitulo().trim();
                    }
                    mostrarErro = true;
                } else {
                    pesquisasOffLine.put(pesquisa.getId(), pesquisa);
                }
            }

            AdapterHolo adapterHolo;
            if (pesquisas.size() > 0) {
                // A list copy in id order. The click listener reads positions from it.
                pesquisasList = new ArrayList<Pesquisa>(pesquisas.values());

                adapterHolo = new AdapterHolo(this, pesquisasList, dataSource);
                listView.setAdapter(adapterHolo);
                // This id is what onCreateContextMenu and onContextItemSelected compare against 1.
                listView.setId(1);

                // Add on click listener
                listView.setOnItemClickListener((parent, view, position, id) -> {

                    try {
                        Pesquisa pesquisaSelecionada = pesquisasList.get(position);

                        // Checked before the clears below, since the user's offline map may be the
                        // same map object that gets emptied.
                        boolean existeOffLine = pesquisasTempOff.containsKey(pesquisaSelecionada.getId());

                        // The user's survey maps and this survey's questions are emptied before
                        // the objects go into the next screen's intent.
                        if (usuario.getPesquisas() != null) {
                            usuario.getPesquisas().clear();
                        }

                        if (usuario.getPesquisasOffLine() != null) {
                            usuario.getPesquisasOffLine().clear();
                        }

                        if (pesquisaSelecionada.getPerguntas() != null) {
                            pesquisaSelecionada.getPerguntas().clear();
                        }

                        // Limpar lista de pesquisas
                        if (usuario.getPesquisasOrdenadas() != null) {
                            usuario.getPesquisasOrdenadas().clear();
                        }

                        pesquisaSelecionada.setCaregouOffLine(false);

                        // Verifica se essa pesquisa tem erro
                        if (pesquisaSelecionada.getErro() == 1) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("mostraErroOnline", true);
                            bundle.putString("msgErroOnline", pesquisaSelecionada.getMsgErro());

                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();

                            ErroPesquisasView newFragment = ErroPesquisasView.newInstance(bundle);
                            ft.add(newFragment, "dailog");
                            // commitAllowingStateLoss commits without throwing even if the
                            // activity state has already been saved.
                            ft.commitAllowingStateLoss();

                        } else {
                            Intent intent = new Intent(getApplicationContext(), DownloadPesquisaView.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("pesquisa", pesquisaSelecionada);
                            intent.putExtra("usuario", usuario);
                            intent.putExtra("existeOffLine", existeOffLine);

                            // The next screen is started and this one finished, so this list is
                            // not left on the back stack.
                            startActivity(intent);
                            finish();

                        }

                    } catch (Exception e) {
                        // Constrói a caixa de dialogo
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setMessage(e.getMessage());
                        alert.setTitle("Atenção");
                        alert.setNeutralButton("OK", null);
                        alert.show();

                        // The stored description is the exception message, a blank line, then one
                        // stack frame per line.
                        String bugTrace = e.getMessage() + "\n\n";
                        StackTraceElement[] stack = e.getStackTrace();

                        for (int i = 0; i < stack.length; i++) {
                            bugTrace += stack[i].toString() + "\n";
                        }

                        // Salvar erro no banco de dados
                        Erro erro = new Erro();
                        erro.setData(new Date());
                        erro.setTipo("Erro onItemClick() listView");
                        erro.setDescricao(bugTrace);
                        // The user id is narrowed to int for the Erro record.
                        erro.setUsuarioId((int) usuario.getId());

                        // Inserir no banco de dados
                        erro.incluir(getApplicationContext());
                    }
                });

                registerForContextMenu(listView);
            } else {
                // Removo o ListView OnLine
                linearOnLine.removeView(listView);
                // Defino o parâmetro do TextView que exibirá a mensagem
                LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The 70 px left margin is in raw pixels, not dp.
                par.setMargins(70, 0, 0, 0);

                // Crio o TextView
                TextView textPesquisaOnLine = new TextView(this);
                // Atribuo a mensagem ao TextView
                textPesquisaOnLine.setText("Nenhuma");
                // Atribuo o style ao TextView
                textPesquisaOnLine.setTextAppearance(this, R.style.TemaDiaNoite_AppearanceTextViewOnListView);
                // Defino o parâmetros ao TextView
                textPesquisaOnLine.setLayoutParams(par);
                // Insiro no layout o TextView no lugar do listView
                linearOnLine.addView(textPesquisaOnLine, 1);
            }
            if (pesquisasOffLine.size() > 0) {
                pesquisasListOff = new ArrayList<Pesquisa>(pesquisasOffLine.values());

                adapterHolo = new AdapterHolo(this, pesquisasListOff, dataSource);
                listOff.setAdapter(adapterHolo);
                // Id 2 marks this as the offline list for the context-menu handlers.
                listOff.setId(2);

                // Add on click listener
                listOff.setOnItemClickListener((parent, view, position, id) -> {

                    try {
                        Pesquisa pesquisaSelecionada = pesquisasListOff.get(position);

                        // The visible sectors are read before the survey's questions are cleared
                        // and passed on.
                        Map<Integer, Pesquisa.Setor> setoresVisiveis = pesquisaSelecionada.getSetoresVisiveis();

                        if (usuario.getPesquisas() != null) {
                            usuario.getPesquisas().clear();
                        }

                        if (usuario.getPesquisasOffLine() != null) {
                            usuario.getPesquisasOffLine().clear();
                        }

                        if (pesquisaSelecionada.getPerguntas() != null) {
                            pesquisaSelecionada.getPerguntas().clear();
                        }

                        pesquisaSelecionada.setCaregouOffLine(false);

                        // With more than one visible sector, the user chooses one in a popup.
                        // Example: three visible sectors open PopUpFragment, while one sector goes
                        // straight to NovaPesquisaView.
                        if (setoresVisiveis.size() > 1) {
                            mostraPopUpNovo(pesquisaSelecionada);
                        } else {
                            // Com no máximo um setor visível, ele passa a ser o setor atual
                            for (Pesquisa.Setor set : setoresVisiveis.values()) {
                                // If the map is empty, the loop does nothing and the survey keeps
                                // whatever sector it already had.
                                pesquisaSelecionada.setSetorAtual(set);
                            }

                            Intent intent = new Intent(getApplicationContext(), NovaPesquisaView.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("pesquisa", pesquisaSelecionada);
                            intent.putExtra("usuario", usuario);

                            startActivity(intent);

                            finish();
                        }
                    } catch (Exception e) {
                        // Constrói a caixa de dialogo
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setMessage(e.getMessage());
                        alert.setTitle("Atenção");
                        alert.setNeutralButton("OK", null);
                        alert.show();

                        String bugTrace = e.getMessage() + "\n\n";
                        StackTraceElement[] stack = e.getStackTrace();

                        for (int i = 0; i < stack.length; i++) {
                            bugTrace += stack[i].toString() + "\n";
                        }

                        // Salvar erro no banco de dados
                        Erro erro = new Erro();
                        erro.setData(new Date());
                        erro.setTipo("Erro onItemClick() listOff");
                        erro.setDescricao(bugTrace);
                        erro.setUsuarioId((int) usuario.getId());

                        // Inserir no banco de dados
                        erro.incluir(getApplicationContext());
                    }
                });

                registerForContextMenu(listOff);
            } else {
                // Removo o ListView OffLine
                linearOnLine.removeView(listOff);
                // Defino o parâmetro do TextView que exibirá a mensagem
                LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                par.setMargins(70, 0, 0, 0);

                // Crio o TextView
                TextView textPesquisaOffLine = new TextView(this);
                // Atribuo a mensagem ao TextView
                textPesquisaOffLine.setText("Nenhuma");
                // Atribuo o style ao TextView
                textPesquisaOffLine.setTextAppearance(this, R.style.TemaDiaNoite_AppearanceTextViewOnListView);
                // Defino o parâmetros ao TextView
                textPesquisaOffLine.setLayoutParams(par);
                // Insiro no layout o TextView no lugar do listView
                linearOnLine.addView(textPesquisaOffLine);
            }

            // Offline errors are shown together in one dialog, with the online error flags set to
            // false and an empty message.
            if (mostrarErro) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("mostraErroOnline", false);
                bundle.putString("msgErroOnline", "");
                bundle.putBoolean("mostraErroOffline", mostrarErro);
                bundle.putString("msgErroOffline", msgErro);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ErroPesquisasView newFragment = ErroPesquisasView.newInstance(bundle);
                ft.add(newFragment, "dailog");
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            // If an exception is thrown partway through, the lists may be left partly filled. The
            // error is saved to the database rather than shown to the user.
            e.printStackTrace();

            String bugTrace = e.getMessage() + "\n\n";
            StackTraceElement[] stack = e.getStackTrace();

            for (int i = 0; i < stack.length; i++) {
                bugTrace += stack[i].toString() + "\n";
            }

            // Salvar erro no banco de dados
            Erro erro = new Erro();
            erro.setData(new Date());
            erro.setTipo("Erro popularListView()");
            erro.setDescricao(bugTrace);
            erro.setUsuarioId(usuario.getId());

            // Inserir no banco de dados
            erro.incluir(getApplicationContext());
        }
    }

    /**
     * Método para abrir o PopUp quando existe mais de um setor
     * @param pesquisaSelecionada pesquisa escolhida na lista offline
     */
    private void mostraPopUpNovo(Pesquisa pesquisaSelecionada) {
        // The survey is stored in the activity's shared extras bundle, so it stays there for any
        // later relaunch that copies extras, such as action_carregarOnLine.
        extras.putSerializable("pesquisa", pesquisaSelecionada);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // PopUpFragment receives the whole extras bundle, including the user and the chosen
        // survey.
        PopUpFragment newFragment = PopUpFragment.newInstance(extras);
        ft.add(newFragment, "dailog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Método Override para criar o Menu de opções da app bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_geral, menu);
        return true;
    }

    /**
     * Método para ações dos ítens presentes na barra de navegação
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_trocaUsuario) {
            // Switching user closes this screen and opens the start screen without passing any
            // extras.
            Intent intent = new Intent(getApplicationContext(), NovaTelaInicialView.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finish();
            startActivity(intent);
            return true;
        } else if (id == R.id.action_carregarOnLine) {
            // Reloading restarts this activity with the same extras, so the "sincronizar" key, if
            // it was present, triggers a sync again.
            Intent intent = new Intent(getApplicationContext(), NovaPesquisasView.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(extras);
            finish();
            startActivity(intent);
            return true;
        } else if (id == R.id.action_atualizarVersao) {
            boolean conectado = service.conectado(getApplicationContext());
            if (conectado) {
                // NovaVersao runs only when there is a connection and checkPermissions returns
                // true.
                if (uteis.checkPermissions(this, NovaTelaInicialView.MULTIPLE_PERMISSIONS)) {
                    new NovaVersao(this, "Verificando aguarde...").execute();
                }
            } else {
                uteis.mostraToast(this, "Sem conexão com a internet.");
            }
            return true;
        } else if (id == R.id.action_modo_normal) {
            // The theme choice gets this screen's extras and class, so the screen can be restarted
            // with the same user.
            uteis.setupTheme(Configuration.UI_MODE_NIGHT_NO, getApplicationContext(), this, getIntent().getExtras(), NovaPesquisasView.class);
            return true;
        } else if (id == R.id.action_modo_escuro) {
            uteis.setupTheme(Configuration.UI_MODE_NIGHT_YES, getApplicationContext(), this, getIntent().getExtras(), NovaPesquisasView.class);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Método Callback que verifica a permissão.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only results for the shared MULTIPLE_PERMISSIONS request code are checked here.
        if (requestCode == NovaTelaInicialView.MULTIPLE_PERMISSIONS) {
            if (grantResults.length > 0) {
                String permissaoNegada = "";
                // The loop stops at the shorter of the two arrays. Example: results {GRANTED,
                // DENIED} leave "\n" plus the second permission, so the screen is not restarted.
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        permissaoNegada += "\n" + permissions[i];
                    }
                }
                // Todas as permissões foram concedidas
                if (permissaoNegada.equals("")) {
                    // Atualizar a view de permissão
                    Intent intent = new Intent(getApplicationContext(), NovaPesquisasView.class);
                    // When nothing was denied, the screen is restarted with the same extras.
                    intent.putExtras(extras);
                    finish();
                    startActivity(intent);
                }
            }
        }
        // The flag is set whatever the request code or result, so ObterPesquisas does not ask
        // again during this instance.
        permissaoChecada = true;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Classe Async que sincroniza as pesquisas.
     *
     */
    private class SincronizarPesquisas extends AsyncTask<String, String, String> {

        /**
         * These fields shadow the outer activity's service, dataSource and uteis with instances
         * created in onPreExecute.
         */
        private Service service;

        private DbHelper dataSource;

        /**
         * 0 means success. It is set to 1 on any exception and otherwise takes the code returned
         * by carregarDadosPesquisaV1XML. onPostExecute picks its toast from this value.
         */
        private int sucessoDownloadDados;

        /**
         * The offline surveys handed to the user in onPostExecute. When no sync runs, it is the
         * map read at the start.
         */
        private Map<Long, Pesquisa> pesquisaOffAtualizadas;

        private android.content.Context context;

        private Uteis uteis;

        //constructor
        public SincronizarPesquisas(android.content.Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            service = new Service();

            dataSource = DbHelper.getHelper(context);

            uteis = new Uteis();
            pesquisaOffAtualizadas = new TreeMap<>();

            // dialog is the activity field. ObterPesquisas dismisses its own dialog before
            // starting this task, so the field is replaced only after that.
            dialog = new NovoDialog(activity, "Sincronizando as pesquisas...");

            dialog.show();
        }

        @Override
        protected String doInBackground(String... semparametro) {
            try {
                // These are the online surveys loaded into the user by ObterPesquisas.
                Map<Long, Pesquisa> pesquisasApp = usuario.getPesquisas();

                Map<Long, Pesquisa> pesquisaOff = uteis.verificaPesquisasOffLine(usuario, getApplicationContext());

                // Tenta verificar se a fase da pesquisa offLine foi alterado
                if (uteis.conectado(getApplicationContext())) {
                    try {
                        service.verificaFasesWsPesquisasOffLine(pesquisaOff, usuario, getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();// A exceção não interrompe a sincronização
                    }
                }

                // Verificar se tem pesquisas OnLine e se queria sincronizar
                if ((pesquisasApp != null && pesquisasApp.size() > 0) && sincronizar) {
                    // The app version and device details are read once and reused for every survey
                    // recorded below.
                    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String versaoApp = pinfo.versionName;

                    String uidAparelho = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

                    String infoAparelho = android.os.Build.MANUFACTURER + " " + android.os.Build.BRAND + " " + android.os.Build.PRODUCT + " " + android.os.Build.MODEL;

                    String versao = android.os.Build.VERSION.RELEASE; // string that contains the Android OS version
                    int versionCode = android.os.Build.VERSION.SDK_INT; // int that contains the Android version SDK

                    // Buscando as pesquisasOffLine e atualizando os dados
                    for (Map.Entry<Long, Pesquisa> pesquisaTempOff : pesquisaOff.entrySet()) {
                        Long chavePesquisa = pesquisaTempOff.getValue().getId();

                        // Verificar se essa pesquisa deve ser atualizada
                        if (!pesquisasApp.containsKey(chavePesquisa)) {
                            continue;
                        }

                        Pesquisa pesquisaOffLine = pesquisaTempOff.getValue();
                        Pesquisa pesquisaWebService = pesquisasApp.get(chavePesquisa);

                        Date dataOffLine = pesquisaOffLine.getData();
                        Date dataWebService = pesquisaWebService.getData();

                        if (dataOffLine != null && dataWebService != null) {

                            // Comparar datas
                            if (dataWebService.compareTo(dataOffLine) > 0) {

                                // Obter os dados do WebService
                                try {
                                    sucessoDownloadDados = service.carregarDadosPesquisaV1XML(activity, pesquisaWebService, usuario, versaoApp);

                                    // Se ocorreu sucesso na conexão
                                    // 0 = sucesso
                                    // 1 = caiu na exceção
                                    if (sucessoDownloadDados == 0) {

                                        // Atualizar a pesquisa offLine
                                        dataSource.gravarPesquisaOffLine(pesquisaWebService, context);
                                        // The survey, questions, users, sectors with their census
                                        // coordinates, and quotas are written to local storage in
                                        // turn, all under the same survey id.
                                        dataSource.gravarPerguntasOffLine(pesquisaWebService.getId(), pesquisaWebService.getPerguntas(), null, 0, context);
                                        dataSource.gravarUsuariosOffLine(pesquisaWebService.getId(), pesquisaWebService.getUsuarios(), null, 0, context);

                                        dataSource.gravarSetoresOffLine(pesquisaWebService.getId(), pesquisaWebService.getSetores().values(), pesquisaWebService.getSetorCensitarioCoordenadas(), null, 0, context);
                                        dataSource.gravarCotasV1OffLine(pesquisaWebService.getId(), pesquisaWebService.getCotasV1(), null, 0, context);

                                        // Example: SDK 34 on Android 14 gives "Android SDK: 34
                                        // (14)".
                                        String vAtual = "Android SDK: " + versionCode + " (" + versao + ")";

                                        // Gravar a atualização no banco
                                        service.gravarSincronizacao(activity, pesquisaWebService, usuario, infoAparelho, "-", uidAparelho, versaoApp, vAtual, "a", true);

                                        // After saving, the large loaded collections on both
                                        // copies of the survey are emptied.
                                        if (pesquisaWebService.getPerguntas() != null) {
                                            pesquisaWebService.getPerguntas().clear();
                                        }
                                        if (pesquisaWebService.getSetorCensitarioCoordenadas() != null) {
                                            pesquisaWebService.getSetorCensitarioCoordenadas().clear();
                                        }
                                        if (pesquisaOffLine.getPerguntas() != null) {
                                            pesquisaOffLine.getPerguntas().clear();
                                        }
                                        if (pesquisaOffLine.getSetorCensitarioCoordenadas() != null) {
                                            pesquisaOffLine.getSetorCensitarioCoordenadas().clear();
                                        }

                                        pesquisaOffLine.setCaregouOffLine(false);

                                    } else {
                                        break;
                                    }
                                } catch (Exception e) {
                                    sucessoDownloadDados = 1;
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    }
                    // The offline surveys are read again from storage, so the user gets the rows
                    // just written instead of the stale map.
                    pesquisaOff.clear();

                    if (usuario.getPesquisasOffLine() != null) {
                        usuario.getPesquisasOffLine().clear();
                    }
                    pesquisaOffAtualizadas = uteis.verificaPesquisasOffLine(usuario, getApplicationContext());
                } else {
                    pesquisaOffAtualizadas = pesquisaOff;
                }
            } catch (Exception e) {
                // A failure outside the per-survey try, such as reading package info, also marks
                // the sync as failed.
                sucessoDownloadDados = 1;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            try {
                super.onPostExecute(file_url);
                // The progress dialog is dismissed before the lists are built.
                dialog.dismiss();

                // Atualiza o usuário
                usuario.setPesquisasOffLine(pesquisaOffAtualizadas);

                // Verificar se existe conectividade com a web
                if (service.conectado(getApplicationContext())) {
                    if (sucessoDownloadDados == 0) {
                        uteis.mostraToast(activity, "Pesquisas Sincronizadas com sucesso, menos fotos e videos");
                    } else {
                        uteis.mostraToast(activity, "Não foi possível sincronizar as pesquisas, atualize o aplicativo.");
                    }
                }
                // Preencher a lista de pesquisas na tela
                popularListView(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Classe Async para obter as pesquisas
     */
    private class ObterPesquisas extends AsyncTask<String, String, String> {
        /**
         * 0 by default. It takes the value returned by carregarPesquisasXML, 2 when there is no
         * connection, and 1 when an exception is thrown.
         */
        int carregouOnLine = 0;
        Uteis uteis = new Uteis();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new NovoDialog(activity, "Carregando as pesquisas aguarde...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... semparametro) {

            try {
                // Limpar as pesquisas carregadas do usuário
                if (usuario.getPesquisas() != null) {
                    // The user's maps are emptied first, so surveys from an earlier load do not
                    // mix with the new ones.
                    usuario.getPesquisas().clear();
                }

                if (usuario.getPesquisasOffLine() != null) {
                    usuario.getPesquisasOffLine().clear();
                }

                // Verificar se existe conectividade com a web
                if (service.conectado(getApplicationContext())) {
                    // The context and user id are set on the service before the load call.
                    service.setContext(getApplicationContext());
                    service.setUsuarioId(usuario.getId());

                    carregouOnLine = service.carregarPesquisasXML(activity, usuario);
                } else {
                    carregouOnLine = 2; // Sem conexão com a internet
                }
            } catch (Exception e) {
                e.printStackTrace();
                carregouOnLine = 1;

                String bugTrace = e.getMessage() + "\n\n";
                StackTraceElement[] stack = e.getStackTrace();

                for (int i = 0; i < stack.length; i++) {
                    bugTrace += stack[i].toString() + "\n";
                }

                // Salvar erro no banco de dados
                Erro erro = new Erro();
                erro.setData(new Date());
                erro.setTipo("Erro ao carregar as Pesquisas OnLine");
                erro.setDescricao(bugTrace);
                // The user id is narrowed to int for the Erro record.
                erro.setUsuarioId((int) usuario.getId());

                // Inserir no banco de dados
                erro.incluir(getApplicationContext());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            dialog.dismiss();

            // Permissions are requested only while the flag is false. onRequestPermissionsResult
            // sets it to true.
            if (!permissaoChecada) {
                uteis.checkPermissions(NovaPesquisasView.this, NovaTelaInicialView.MULTIPLE_PERMISSIONS);
            }

            // The sync task always starts, even without a connection, because it is also the step
            // that fills the lists.
            new SincronizarPesquisas(getApplicationContext()).execute();

            // Only code 1, the exception case, shows this toast. Code 2 shows nothing here.
            if (carregouOnLine == 1) {
                uteis.mostraToast(activity, "Sem conexão com a internet, não é possível sincronizar as Pesquisas");
            }
        }
    }
}
