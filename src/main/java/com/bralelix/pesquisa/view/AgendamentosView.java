/*
 * Shows the scheduled interviews of a survey's current sector as a table, and lets the user switch
 * sector, resume a scheduled interview or finalize it. The survey, user and optional
 * previous-screen sector arrive in the launch extras. That same bundle is changed and passed on to
 * every screen opened from here, including new copies of this one. The interview list is loaded on
 * a background thread and the table is built back on the UI thread. Resuming loads the interview,
 * waits for the offline survey data, rebuilds the question chain by order and opens the question
 * screen at the last answered question.
 */
package com.bralelix.pesquisa.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.Agendamento;
import com.bralelix.pesquisa.model.DadosOffLine;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Entrevista;
import com.bralelix.pesquisa.model.Pergunta;
import com.bralelix.pesquisa.model.PerguntaRespondida;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Usuario;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Activity that rebuilds itself to refresh: each sector change or finalization finishes this
 * instance and starts a new one with the updated extras.
 */
public class AgendamentosView extends AppCompatActivity {

    /**
     * Application context, set in onCreate before the spinner adapter is built, because the
     * adapter's constructor and getCustomView both use it.
     */
    private Context context;
    /**
     * The launch bundle, kept so each outgoing intent carries the same survey, user and flags,
     * plus whatever keys are added or removed here.
     */
    private Bundle extras;
    private Pesquisa pesquisa;
    private Usuario usuario;
    /**
     * Sector the previous screen was showing; stays null when the launch extras lack
     * "setorTelaNovaPesquisa", and is written back into the survey when the screen is closed.
     */
    private Pesquisa.Setor setorTelaPesquisa;
    private Toolbar mToolbar;
    private Spinner regiaoSpinner;
    private Button fecharButton;
    private LinearLayout linearAgendamentos;
    private TextView txtQtdeAngendamentos;
    /**
     * Set only by a real touch on the spinner, so a selection set from code does not reload the
     * screen.
     */
    private boolean touch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agendamentos_view);

        context = getApplicationContext();

        // The launching intent must carry extras holding "pesquisa" and "usuario"; with no extras
        // this line throws, and a missing survey fails at the toolbar title below.
        extras = getIntent().getExtras();
        pesquisa = (Pesquisa) extras.getSerializable("pesquisa");
        usuario = (Usuario) extras.getSerializable("usuario");
        if (extras.containsKey("setorTelaNovaPesquisa")){
            setorTelaPesquisa = (Pesquisa.Setor) extras.getSerializable("setorTelaNovaPesquisa");
        }

        regiaoSpinner = findViewById(R.id.spinnerRegiaoAgendamentos);
        fecharButton = findViewById(R.id.btnFecharAgendamentos);
        linearAgendamentos = findViewById(R.id.linearAgendamentosView);
        txtQtdeAngendamentos = findViewById(R.id.txtQtdeAgendamentosView);
        linearAgendamentos.removeAllViews();

        mToolbar = findViewById(R.id.toolbarAgendamentosView);
        mToolbar.setTitle(pesquisa.getTitulo());
        setSupportActionBar(mToolbar);
        // Closing puts the previous screen's sector back into the survey, drops the sector key and
        // sets "voltaSetorCensitario" before handing the bundle to the new-survey screen.
        fecharButton.setOnClickListener(v -> {
            
            Intent intent = new Intent(getApplicationContext(), NovaPesquisaView.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pesquisa.setCaregouOffLine(false);
            extras.putBoolean("voltaSetorCensitario", true);
            extras.remove("setorTelaNovaPesquisa");
            pesquisa.setSetorAtual(setorTelaPesquisa);
            extras.putSerializable("pesquisa", pesquisa);
            intent.putExtras(extras);
            finish();
            startActivity(intent);

        });

        // preeche o spinner de setores
        final List<Pesquisa.Setor> setoresList = new ArrayList<>(pesquisa.getSetoresVisiveisOrdenados().values());

        AdapterSpinner adapterSetores = new AdapterSpinner(setoresList, R.layout.support_simple_spinner_dropdown_item);
        regiaoSpinner.setAdapter(adapterSetores);
        // Returns false so the spinner still handles the touch and opens its dropdown normally.
        regiaoSpinner.setOnTouchListener((v, event) -> {
            touch = true;
            return false;
        });
        regiaoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Without this guard, the setSelection call below would fire this callback and
                // restart the activity over and over.
                if (touch) {
                    // Picking a sector stores it as the survey's current sector and reopens this
                    // screen, which then lists that sector's interviews.
                    Pesquisa.Setor setor = setoresList.get(position);
                    if (setor != null) {
                        pesquisa.setSetorAtual(setor);
                        extras.putSerializable("pesquisa", pesquisa);
                        Intent intent = new Intent(context, AgendamentosView.class);
                        intent.putExtras(extras);
                        finish();
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // seleciona o setor atual da coleta
        regiaoSpinner.setSelection(adapterSetores.getPosition(pesquisa.getSetorAtual()));

        // define o layout das colunas da tabela
        TableRow.LayoutParams trlpOne = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
        // Every cell uses weight 1.0; the second set of params adds a 2-pixel left margin and is
        // shared by all columns after the first.
        TableRow.LayoutParams trlpTwo = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
        trlpTwo.setMargins(2,0,0,0);

        //lista todos os agendamentos do setor selecionado

        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        // The query runs off the main thread, and every view change is posted back through
        // runOnUiThread.
        new Thread(() -> {
            final Collection<Agendamento> agendamentos = pesquisa.obterColetasAgendadas(getApplicationContext(), usuario, pesquisa.getSetorAtual() );

            runOnUiThread(() -> {
                // Always shown, even for zero, for example "0 Agendamento(s)"; the underline is
                // only styling.
                txtQtdeAngendamentos.setText(agendamentos.size() + " Agendamento(s)");
                txtQtdeAngendamentos.setPaintFlags(txtQtdeAngendamentos.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // se houver agendamentos, exibe na tabela
                if (agendamentos.size() > 0) {

                    TableLayout tableLayout = new TableLayout(getApplicationContext());
                    tableLayout.setLayoutParams(new TableLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

                    //cria o titulo da tabela
                    TableRow tableRowHeader = new TableRow(getApplicationContext());

                    TextView txtHeaderDataAgendamento = new TextView(getApplicationContext());
                    txtHeaderDataAgendamento.setText("Dt. Agendamento");
                    txtHeaderDataAgendamento.setTextAppearance(getApplicationContext(), R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                    txtHeaderDataAgendamento.setGravity(Gravity.CENTER);
                    txtHeaderDataAgendamento.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                    txtHeaderDataAgendamento.setLayoutParams(trlpOne);
                    txtHeaderDataAgendamento.setPadding(15,0,15,0);
                    tableRowHeader.addView(txtHeaderDataAgendamento);

                    TextView txtHeaderIdentificador = new TextView(getApplicationContext());
                    txtHeaderIdentificador.setText("Identificador");
                    txtHeaderIdentificador.setTextAppearance(getApplicationContext(),R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                    txtHeaderIdentificador.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                    txtHeaderIdentificador.setLayoutParams(trlpTwo);
                    txtHeaderIdentificador.setPadding(15,0,15,0);
                    tableRowHeader.addView(txtHeaderIdentificador);

                    TextView txtHeaderStatus = new TextView(getApplicationContext());
                    txtHeaderStatus.setText("Status");
                    txtHeaderStatus.setTextAppearance(getApplicationContext(),R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                    txtHeaderStatus.setGravity(Gravity.CENTER);
                    txtHeaderStatus.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                    txtHeaderStatus.setLayoutParams(trlpTwo);
                    txtHeaderStatus.setPadding(15,0,15,0);
                    tableRowHeader.addView(txtHeaderStatus);

                    TextView txtHeaderCriacao = new TextView(getApplicationContext());
                    txtHeaderCriacao.setText("Criação");
                    txtHeaderCriacao.setTextAppearance(getApplicationContext(),R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                    txtHeaderCriacao.setGravity(Gravity.CENTER);
                    txtHeaderCriacao.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                    txtHeaderCriacao.setLayoutParams(trlpTwo);
                    txtHeaderCriacao.setPadding(15,0,15,0);
                    tableRowHeader.addView(txtHeaderCriacao);

                    TextView txtHeaderFinalizar = new TextView(getApplicationContext());
                    txtHeaderFinalizar.setText("");
                    txtHeaderFinalizar.setTextAppearance(getApplicationContext(),R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                    txtHeaderFinalizar.setGravity(Gravity.CENTER);
                    txtHeaderFinalizar.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                    txtHeaderFinalizar.setLayoutParams(trlpTwo);
                    txtHeaderFinalizar.setPadding(15,0,15,0);
                    tableRowHeader.addView(txtHeaderFinalizar);

                    tableLayout.addView(tableRowHeader);

                    // ir alternando de cor na exibição das linhas
                    Boolean mudarCorFundo = false;

                    // looping para carregar todas as colunas da tabela com os dados dos agendamentos
                    for (final Agendamento agendamento:agendamentos) {
                        TableRow tableRow = new TableRow(getApplicationContext());

                        final TextView txtDataAgendamento = new TextView(getApplicationContext());
                        // The date cell doubles as the resume control: the tag keeps the interview
                        // id that both dialogs read back.
                        txtDataAgendamento.setText(sdf.format(agendamento.getDataAgendamento()));
                        txtDataAgendamento.setTextAppearance(getApplicationContext(), R.style.TemaDiaNoite_AppearanceTextView);
                        txtDataAgendamento.setGravity(Gravity.CENTER);
                        txtDataAgendamento.setLayoutParams(trlpOne);
                        txtDataAgendamento.setPadding(15,0,15,0);
                        txtDataAgendamento.setPaintFlags(txtDataAgendamento.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        txtDataAgendamento.setTag(agendamento.getEntrevistaId());
                        if (mudarCorFundo) {
                            txtDataAgendamento.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
                        }

                        // Appointments already in the past are shown in red and upcoming ones in
                        // blue.
                        if ( agendamento.getDataAgendamento().getTime() < new Date().getTime() ) {
                            txtDataAgendamento.setTextColor(getResources().getColor(R.color.corVermelhaCota));
                        } else {
                            txtDataAgendamento.setTextColor(getResources().getColor(R.color.azulEnunciado));
                        }

                        // Confirming rebuilds the interview's answer path and opens the question
                        // screen where the collection stopped.
                        txtDataAgendamento.setOnClickListener(v -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AgendamentosView.this);
                            builder.setTitle("Deseja retomar a coleta "+ agendamento.getIdentificador() +" ?");
                            builder.setPositiveButton("Sim", (dialog, which) -> {

                                DbHelper dbHelper = DbHelper.getHelper(getApplicationContext());
                                // The id comes from this row's tag, so each dialog reopens the
                                // interview of the row that was tapped.
                                int entrevistaId = Integer.valueOf(txtDataAgendamento.getTag().toString());
                                Entrevista entrevista = dbHelper.obterEntrevista(pesquisa, entrevistaId, getApplicationContext(), usuario);
                                // Marks the loaded interview as a scheduled one before it is
                                // passed to the question screen.
                                entrevista.setAgendada(true);

                                Map<Integer, PerguntaRespondida> respondidasMap = entrevista.getRespondidasNovo();

                                DadosOffLine dadosOffLine = new DadosOffLine(AgendamentosView.this, pesquisa, usuario, extras, null, null);
                                dadosOffLine.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                // Waits for the offline-data task to load the survey before its
                                // questions are read and linked below.
                                try {
                                    dadosOffLine.get();
                                } catch (Exception e) {
                                    // A failed or interrupted load is only printed; the flow goes
                                    // on with whatever question data the survey already has.
                                    e.printStackTrace();
                                }

                                // Keyed by question id, as the lookups by getPerguntaId below
                                // show; a missing id would make p null.
                                Map<Integer, Pergunta> perguntas = pesquisa.getPerguntasVisiveis();
                                Collection<Pergunta> perguntasImg = new ArrayList<>();

                                // Photo ("foto") and signature ("ass") questions are collected so
                                // they can be given empty answers further down.
                                for (Pergunta t : perguntas.values()) {
                                    if (t.getTipo().equals("foto") || t.getTipo().equals("ass")) {
                                        perguntasImg.add(t);
                                    }
                                }

                                // First pass re-keys the answers by question order in a TreeMap,
                                // so later passes walk them in ascending order. primeira and
                                // ultima are the orders of the first and last answers visited, not
                                // the minimum and maximum: visiting orders 3, 5, 8 gives 3 and 8.
                                int contPergunta = 0;
                                int primeira = 0, ultima = 0;
                                Map<Integer, PerguntaRespondida> respondidas = new TreeMap<Integer, PerguntaRespondida>();

                                for (PerguntaRespondida resp : respondidasMap.values()) {
                                    Pergunta p = perguntas.get(resp.getPerguntaId());
                                    ultima = p.getOrdem();

                                    if (contPergunta == 0) {
                                        primeira = ultima;
                                    }

                                    respondidas.put(ultima, resp);

                                    contPergunta++;
                                }

                                // Each photo or signature question whose order lies between
                                // primeira and ultima, ends included, gets a placeholder answer
                                // holding only its id; with range 3 to 8, one at order 6 is added
                                // and one at 9 is skipped. A real answer at the same order is
                                // replaced.
                                for (Pergunta perguntaImagem : perguntasImg) {
                                    int ordem = perguntaImagem.getOrdem();

                                    if (ordem < primeira) {
                                        continue;
                                    } else if (ordem > ultima) {
                                        continue;
                                    }

                                    PerguntaRespondida perguntaRespondida = new PerguntaRespondida();
                                    perguntaRespondida.setPerguntaId(perguntaImagem.getId());

                                    respondidas.put(ordem, perguntaRespondida);
                                }

                                // Final pass in ascending order links each question after the
                                // first to the order of the one before it. parada ends as the
                                // highest-order question, and contPergunta ends one past the entry
                                // count. Orders 3, 5, 6, 8 give links 5→3, 6→5, 8→6, with parada
                                // at order 8 and contPergunta 5.
                                contPergunta = 1;
                                int ordemAnterior = 0;
                                int ordemAtual = 0;
                                Pergunta parada = null;

                                for (PerguntaRespondida r : respondidas.values()) {
                                    Pergunta p = perguntas.get(r.getPerguntaId());

                                    if (p.getOrdem() > ordemAtual) {
                                        ordemAtual = p.getOrdem();
                                        parada = p;
                                    }

                                    if (contPergunta > 1) {
                                        p.setPerguntaAnterior(ordemAnterior);
                                    }

                                    ordemAnterior = p.getOrdem();
                                    contPergunta++;
                                }

                                Intent i = new Intent(getApplicationContext(), PerguntasV1View.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                extras.putSerializable("entrevista", entrevista);

                                // With no answers parada stays null, and neither "perguntaAtual"
                                // nor "contPergunta" is added to the bundle.
                                if (parada != null) {
                                    extras.putSerializable("perguntaAtual", parada);
                                    extras.putInt("contPergunta", contPergunta);
                                }

                                // "comecar" is set and any pending "toast" removed before the
                                // bundle goes to the question screen.
                                extras.putBoolean("comecar", true);
                                extras.remove("toast");

                                i.putExtras(extras);

                                finish();
                                startActivity(i);
                            });
                            builder.setNegativeButton("Não", (dialog, which) -> {
                            });
                            builder.show();
                        });
                        tableRow.addView(txtDataAgendamento);

                        final TextView txtIdentificador = new TextView(getApplicationContext());
                        txtIdentificador.setText(agendamento.getIdentificador());
                        txtIdentificador.setTextAppearance(getApplicationContext(), R.style.TemaDiaNoite_AppearanceTextView);
                        txtIdentificador.setGravity(Gravity.CENTER_VERTICAL);
                        txtIdentificador.setLayoutParams(trlpTwo);
                        txtIdentificador.setPadding(15,0,15,0);
                        if (mudarCorFundo) {
                            txtIdentificador.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
                        }
                        tableRow.addView(txtIdentificador);

                        final TextView txtStatus = new TextView(getApplicationContext());
                        if (agendamento.getStatus() > 0) {
                            txtStatus.setText(pesquisa.obterStatusAgendamento(context, agendamento.getStatus()));
                        }else {
                            txtStatus.setText("-");
                        }
                        txtStatus.setTextAppearance(getApplicationContext(), R.style.TemaDiaNoite_AppearanceTextView);
                        txtStatus.setGravity(Gravity.CENTER_VERTICAL);
                        txtStatus.setLayoutParams(trlpTwo);
                        txtStatus.setPadding(15,0,15,0);
                        if (mudarCorFundo) {
                            txtStatus.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
                        }
                        tableRow.addView(txtStatus);

                        final TextView txtDataCriacao = new TextView(getApplicationContext());
                        txtDataCriacao.setText(sdf.format(agendamento.getDataFim()));
                        txtDataCriacao.setTextAppearance(getApplicationContext(), R.style.TemaDiaNoite_AppearanceTextView);
                        txtDataCriacao.setGravity(Gravity.CENTER);
                        txtDataCriacao.setLayoutParams(trlpTwo);
                        txtDataCriacao.setPadding(15,0,15,0);
                        if (mudarCorFundo) {
                            txtDataCriacao.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
                        }
                        tableRow.addView(txtDataCriacao);

                        // The button id is set to the interview id, but the click handler reads
                        // the id from the date cell's tag.
                        Button btnFinalizar = new Button(new ContextThemeWrapper(getApplication(), R.style.TemaDiaNoite_Button));
                        btnFinalizar.setText("Finalizar");
                        btnFinalizar.setPadding(15,0,15,0);
                        btnFinalizar.setId(agendamento.getEntrevistaId());
                        btnFinalizar.setLayoutParams(trlpTwo);
                        btnFinalizar.setGravity(Gravity.CENTER);

                        btnFinalizar.setOnClickListener(v -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AgendamentosView.this);
                            builder.setTitle("Deseja finalizar a coleta "+ agendamento.getIdentificador()+ ", ela não poderá ser retomada ?");
                            builder.setPositiveButton("Sim", (dialog, which) -> {
                                DbHelper dbHelper = DbHelper.getHelper(getApplicationContext());
                                int entrevistaId = Integer.valueOf(txtDataAgendamento.getTag().toString());
                                Entrevista entrevista = dbHelper.obterEntrevista(pesquisa, entrevistaId, getApplicationContext(), usuario);
                                // Finalizing is done through the interview itself; the screen then
                                // restarts with the same extras so the list reloads without that
                                // interview.
                                entrevista.finalizarAgendamento(getApplicationContext());

                                Intent intent = new Intent(getApplicationContext(), AgendamentosView.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                intent.putExtras(extras);
                                finish();
                                startActivity(intent);
                            });
                            builder.setNegativeButton("Não", (dialog, which) -> {
                            });
                            builder.show();
                        });

                        tableRow.addView(btnFinalizar);

                        tableLayout.addView(tableRow);

                        mudarCorFundo = !mudarCorFundo;
                    }

                    // The table is added once; the container was emptied in onCreate, so it is the
                    // only child.
                    linearAgendamentos.addView(tableLayout);
                }
            });
        }).start();

    }

    /**
     * adapter para montar o spinner personalizado
     */
    public class AdapterSpinner extends ArrayAdapter<Pesquisa.Setor> {

        /**
         * Same list that onCreate uses for position lookups, used here to build each row.
         */
        private List<Pesquisa.Setor> setoresList;

        public AdapterSpinner(List<Pesquisa.Setor> setores, int textViewResourceId) {
            super(context, textViewResourceId, setores);
            this.setoresList = setores;
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // The dropdown and the closed spinner share one row layout.
            return this.getCustomView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return this.getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, which is what the
            // lint suppression covers.
            @SuppressLint("ViewHolder")
            final View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adapter_spinner_horarios, parent, false);

            final TextView txtValorSpinner = layout.findViewById(R.id.txtHorariosSpinner);
            final Pesquisa.Setor setor = setoresList.get(position);

            txtValorSpinner.setText(setor.getNome());

            // The survey's current sector is shown in bold, matched by id.
            if (setor.getId() == pesquisa.getSetorAtual().getId()){
                txtValorSpinner.setTypeface(Typeface.DEFAULT_BOLD);
            }

            return layout;
        }
    }
}
