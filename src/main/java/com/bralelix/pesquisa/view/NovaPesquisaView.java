package com.bralelix.pesquisa.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.databinding.ActivityNovaPesquisaView2Binding;
import com.bralelix.pesquisa.databinding.AdapterSppinerBinding;
import com.bralelix.pesquisa.model.CotaV1;
import com.bralelix.pesquisa.model.DadosOffLine;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Reprovacao;
import com.bralelix.pesquisa.model.SincronizarCotasOnLine;
import com.bralelix.pesquisa.model.Usuario;
import com.bralelix.pesquisa.model.Uteis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Tela inicial de uma pesquisa baixada: usuário, quantidades do dia, totais e agendamentos do
 * setor atual, modo de coleta padrão e tabela de cotas do setor. Dela se troca o setor, começa uma
 * nova coleta (pelo mapa dos setores censitários quando o setor o exige), abrem-se os agendamentos,
 * as reprovações não lidas, o envio das coletas e os detalhes, e volta-se à lista de pesquisas.
 * Recebe "pesquisa" e "usuario" nos extras.
 */
public class NovaPesquisaView extends AppCompatActivity {

    private ActivityNovaPesquisaView2Binding binding;
    private Bundle extras;
    private Pesquisa pesquisa;
    private Usuario usuario;
    private DbHelper dataSource;
    private Uteis uteis;
    private Toolbar mToolbar;
    private List<Pesquisa.Setor> setoresList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityNovaPesquisaView2Binding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        extras = getIntent().getExtras();
        // Both extras must be present. A missing key gives null here and fails at the first use
        // below.
        pesquisa = (Pesquisa) extras.getSerializable("pesquisa");
        usuario = (Usuario) extras.getSerializable("usuario");
        // Posto pelo mapa dos setores censitários e pelos agendamentos ao voltarem para esta tela.
        // Só vale para esta abertura, por isso não segue nos extras para as próximas telas.
        boolean voltaSetorCensitario = extras.containsKey("voltaSetorCensitario");
        // extras is the same Bundle that every handler below passes on with intent.putExtras. A
        // key left in it would ride along to the next screen.
        extras.remove("voltaSetorCensitario");

        uteis = new Uteis();
        dataSource = DbHelper.getHelper(getApplicationContext());

        // Aplicar Toolbar
        mToolbar = binding.toolbarNovaPesquisaView.getRoot();
        mToolbar.setTitle(pesquisa.getTitulo());
        setSupportActionBar(mToolbar);

        binding.txtUsuarioMat.setText("Usuário: " + usuario.getChave());

        // 0 = offline, 1 = online com áudio, 2 = online sem áudio
        if (pesquisa.getColetaPadrao() == 1) {
            binding.txtColetaPadrao.setText("Coleta padrão: OnLine com áudio");
        } else if (pesquisa.getColetaPadrao() == 2) {
            binding.txtColetaPadrao.setText("Coleta padrão: OnLine sem áudio");
        } else {
            binding.txtColetaPadrao.setText("Coleta padrão: OffLine");
        }

        // Preenche o spinner com os setores visíveis; a posição 0 é o "Escolha..."
        setoresList = pesquisa.getSetoresVisiveisOrdenadosParaSpinner();
        binding.spinnerSetor.setAdapter(new AdapterSpinner(setoresList));
        // The spinner is set before the listener is attached. The spinner still reports the
        // selection it shows after layout, and the same-id check in the listener ignores that
        // report.
        binding.spinnerSetor.setSelection(posicaoSetorAtual());
        binding.spinnerSetor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Pesquisa.Setor setor = setoresList.get(position);
                Pesquisa.Setor setorAtual = pesquisa.getSetorAtual();

                // "Escolha..." não é um setor: volta para o setor atual
                if (setor.getId() == 0) {
                    binding.spinnerSetor.setSelection(posicaoSetorAtual());
                    return;
                }
                // A seleção inicial (e a repetida) não muda nada
                if (setorAtual != null && setorAtual.getId() == setor.getId()) {
                    return;
                }
                // This changes the shared Pesquisa object. Every later screen gets this sector
                // through the "pesquisa" extra.
                pesquisa.setSetorAtual(setor);
                mostrarDadosSetor();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        binding.btnNovaMat.setOnClickListener(novaColetaButtonHandler);
        binding.btnVoltarNovaPesquisa.setOnClickListener(voltarButtonHandler);
        binding.linearAgendamentos.setOnClickListener(agendamentosHandler);
        binding.tableRowSetorCensitario.setOnClickListener(v -> abrirMapaSetorCensitario());

        // Ao voltar do mapa ou dos agendamentos as reprovações já foram verificadas
        if (!voltaSetorCensitario) {
            mostraReprovacoesNaoLidas();
        }

        // As telas que abrem esta limpam as perguntas da pesquisa; elas, as cotas e os demais
        // setores são carregados do banco antes de montar a tabela de cotas e liberar a coleta.
        mostrarDadosSetor();
        // Once loading ends, onPostExecute runs on the UI thread and draws the screen again. That
        // call turns on the button when getCarregouOffLine has become true.
        if (!pesquisa.getCarregouOffLine()) {
            new DadosOffLine(this, pesquisa, usuario, extras, null, null) {
                @Override
                protected void onPostExecute(Integer erro) {
                    super.onPostExecute(erro);
                    mostrarDadosSetor();
                }
            }.execute();
        }

        // Bloqueia o botão voltar do aparelho; sai-se pelo botão Voltar
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * The callback is created enabled and its handler is empty, so back presses are swallowed
     * while this activity is alive.
     */
    OnBackPressedCallback callback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
        }
    };

    /**
     * Posição do setor atual na lista do spinner, comparando pelo id; 0 ("Escolha...") quando não
     * há setor atual ou ele não está entre os visíveis.
     */
    private int posicaoSetorAtual() {
        Pesquisa.Setor setorAtual = pesquisa.getSetorAtual();
        if (setorAtual != null) {
            // The loop starts at 1 to skip the "Escolha..." entry at position 0.
            for (int i = 1; i < setoresList.size(); i++) {
                if (setoresList.get(i).getId() == setorAtual.getId()) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Quantidades, linha do mapa dos setores censitários e tabela de cotas do setor atual. Sem
     * setor atual nada disso existe e as quantidades ficam em 0.
     */
    private void mostrarDadosSetor() {
        Pesquisa.Setor setor = pesquisa.getSetorAtual();

        // The button is set before the null-sector return, so it follows the loaded state even
        // when no sector is chosen.
        binding.btnNovaMat.setEnabled(pesquisa.getCarregouOffLine());
        // Each sector change builds the table again. Without clearing it first, the rows of the
        // previous sector would stay under the new ones.
        binding.tableCotasMat.removeAllViews();

        // The count fields are not written on this path and keep their earlier text.
        if (setor == null) {
            binding.tableRowSetorCensitario.setVisibility(View.GONE);
            return;
        }

        binding.txtQtdeColetadoDiaMat.setText(String.valueOf(dataSource.obterQtdesOffLineDia(pesquisa, usuario, getApplicationContext())));
        binding.txtQtdeEnviadoDiaMat.setText(String.valueOf(dataSource.obterQtdesOffLineEnviadasDia(pesquisa, usuario, getApplicationContext())));
        binding.txtQtdeTotalMat.setText(String.valueOf(dataSource.obterQtdesOffLineTotal(pesquisa, usuario, getApplicationContext())));
        binding.txtQtdeTotalEnviadoMat.setText(String.valueOf(dataSource.obterQtdesOffLineEnviadas(pesquisa, usuario, getApplicationContext())));
        binding.txtQtdeAgendamentos.setText(String.valueOf(dataSource.obterQtdeAgendadas(pesquisa, usuario, getApplicationContext())));
        binding.txtQtdeAgendamentosPendentes.setText(String.valueOf(dataSource.obterQtdeAgendamentosPenentes(pesquisa, usuario, getApplicationContext())));

        binding.tableRowSetorCensitario.setVisibility(setor.temSetorCensitario(getApplicationContext()) ? View.VISIBLE : View.GONE);

        montarTabelaCotas(setor);
    }

    /**
     * Uma linha por cota visível do setor: resposta (e a segunda resposta, se houver), cota,
     * coletada geral e coletada por você; as cotas atingidas ficam em vermelho.
     */
    private void montarTabelaCotas(Pesquisa.Setor setor) {
        // The map is keyed by sector id. A sector without an entry gives null and falls into
        // "Nenhuma cota".
        Collection<CotaV1> cotas = pesquisa.getCotasVisiveisPorSetorV1().get(setor.getId());

        if (cotas == null || cotas.size() == 0) {
            TextView textNotCota = new TextView(this);
            textNotCota.setText("Nenhuma cota");
            textNotCota.setTextAppearance(this, R.style.TemaDiaNoite_AppearanceTextView);
            binding.tableCotasMat.addView(textNotCota);
            return;
        }

        TableRow linhaCabecalho = new TableRow(this);
        linhaCabecalho.addView(celula("Cota", true, false, false, true));
        linhaCabecalho.addView(celula("Qtde", true, false, false, false));
        linhaCabecalho.addView(celula("Coletada geral", true, false, false, false));
        linhaCabecalho.addView(celula("Por você", true, false, false, false));
        binding.tableCotasMat.addView(linhaCabecalho);

        // Linhas alternadas com o fundo corFundoSpinner, a partir da segunda
        boolean odd = false;
        for (CotaV1 cota : cotas) {
            String resposta = cota.getResposta().obterRespostaSemTag();
            if (cota.getResposta2() != null) {
                resposta += " " + cota.getResposta2().obterRespostaSemTag();
            }
            // A quota counts as reached when collected >= quota. For example, quota 10 with 10
            // collected shows red. A quota of 0 is red from the start.
            boolean cotaAtingida = cota.getQtdeColetada() >= cota.getCota();
            long qtdePeloEntrevistador = pesquisa.getQtdeColetadaPorData(getApplicationContext(), cota, usuario, null);

            TableRow linha = new TableRow(this);
            linha.addView(celula(resposta, false, cotaAtingida, odd, true));
            linha.addView(celula(String.valueOf(cota.getCota()), false, cotaAtingida, odd, false));
            linha.addView(celula(String.valueOf(cota.getQtdeColetada()), false, cotaAtingida, odd, false));
            linha.addView(celula(String.valueOf(qtdePeloEntrevistador), false, cotaAtingida, odd, false));
            binding.tableCotasMat.addView(linha);

            odd = !odd;
        }
    }

    /**
     * Célula da tabela de cotas com as cores e estilos de TabCotasNovoView; as colunas depois da
     * primeira ficam centralizadas e separadas por uma margem de 2px.
     */
    private TextView celula(String texto, boolean cabecalho, boolean cotaAtingida, boolean odd, boolean primeira) {
        // Every cell gets weight 1, so the spare width of the row is shared equally by the four
        // columns.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
        if (!primeira) {
            // Margins and padding here are raw pixels, not dp.
            layoutParams.setMargins(2, 0, 0, 0);
        }

        TextView textView = new TextView(this);
        textView.setText(texto);
        textView.setLayoutParams(layoutParams);
        textView.setPadding(primeira ? 8 : 15, 0, 15, 0);
        if (!primeira) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

        if (cabecalho) {
            textView.setTextAppearance(this, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
            textView.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
        } else {
            textView.setTextAppearance(this, R.style.TemaDiaNoite_AppearanceTextView);
            if (cotaAtingida) textView.setTextColor(getResources().getColor(R.color.corVermelhaCota));
            if (odd) textView.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
        }
        return textView;
    }

    /**
     * Abre o PopUpReprovacoesView com as reprovações ainda não lidas deste usuário; o popup as
     * marca como lidas e, ao fechar, tira "reprovacoes" dos extras.
     */
    private void mostraReprovacoesNaoLidas() {
        LinkedHashMap<String, Reprovacao> reprovacoes = pesquisa.getReprovacoesNaoLidas(getApplicationContext(), usuario.getId());

        // The popup opens only when at least one rejection is unread.
        if (reprovacoes.size() > 0) {
            extras.putSerializable("reprovacoes", reprovacoes);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The fragment tag is "dailog". Any lookup by tag must use this exact spelling.
            ft.add(PopUpReprovacoesView.newInstance(extras), "dailog");
            // commitAllowingStateLoss lets the popup be added even after the activity state was
            // saved. The popup may then be missing after the activity is recreated.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Nova coleta no setor atual. Quando o setor tem setores censitários e exige a coleta dentro
     * deles, passa antes pelo mapa; senão abre o questionário, sincronizando antes as cotas quando
     * a coleta padrão é online e há conexão (como faz o mapa).
     */
    private View.OnClickListener novaColetaButtonHandler = v -> {
        Pesquisa.Setor setor = pesquisa.getSetorAtual();

        if (setor == null) {
            uteis.mostraToast(this, "Escolha o setor");
            return;
        }

        // Both conditions are needed. A sector with census tracts that does not require collection
        // inside them goes straight to the questionnaire.
        if (setor.getColetaObrigatoria() == 1 && setor.temSetorCensitario(getApplicationContext())) {
            abrirMapaSetorCensitario();
            return;
        }

        Intent intent = new Intent(getApplicationContext(), PerguntasV1View.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        extras.putSerializable("pesquisa", pesquisa);
        // define a variável comecar como true para no layout ele saber que deve mostrar o botão de voltar
        extras.putBoolean("comecar", true);
        // remove o diálogo de cota
        extras.remove("toast");
        // as cotas da região só seguem para a coleta quando ela começa pelo mapa
        extras.remove("perguntasComCota");
        extras.remove("cotasPorRegiao");
        intent.putExtras(extras);

        // This branch hands the intent to SincronizarCotasOnLine. Unlike the offline branch, it
        // neither finishes this screen nor starts the intent here.
        if (pesquisa.getColetaPadrao() != 0 && uteis.conectado(getApplicationContext())) {
            new SincronizarCotasOnLine(this, usuario, setor, intent).execute();
        } else {
            finish();
            startActivity(intent);
        }
    };

    /**
     * Abre o mapa dos setores censitários do setor atual, com as cotas visíveis da região e as
     * perguntas que elas usam (id da pergunta -> quantas cotas da região a usam).
     */
    private void abrirMapaSetorCensitario() {
        Pesquisa.Setor setor = pesquisa.getSetorAtual();

        if (setor == null) {
            uteis.mostraToast(this, "Escolha o setor");
            return;
        }

        // The quotas are copied into an ArrayList so the Serializable cast below holds. When the
        // sector has no quotas, an empty list is sent.
        Collection<CotaV1> cotasPorRegiao = new ArrayList<CotaV1>();
        if (pesquisa.getCotasVisiveisPorSetorV1().containsKey(setor.getId())) {
            cotasPorRegiao.addAll(pesquisa.getCotasVisiveisPorSetorV1().get(setor.getId()));
        }

        HashMap<Integer, Integer> perguntasComCota = new HashMap<Integer, Integer>();
        for (CotaV1 cota : cotasPorRegiao) {
            int perguntaId = cota.getPergunta().getId();
            // This counts how many quotas of the region use each question. Both questions of a
            // two-question quota are counted. Example: quotas (P1,P2) and (P1) give {P1: 2, P2:
            // 1}.
            perguntasComCota.put(perguntaId, perguntasComCota.containsKey(perguntaId) ? perguntasComCota.get(perguntaId) + 1 : 1);
            if (cota.getPergunta2() != null) {
                int pergunta2Id = cota.getPergunta2().getId();
                perguntasComCota.put(pergunta2Id, perguntasComCota.containsKey(pergunta2Id) ? perguntasComCota.get(pergunta2Id) + 1 : 1);
            }
        }

        Intent intent = new Intent(getApplicationContext(), MapSetorCensitarioView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        extras.putSerializable("pesquisa", pesquisa);
        // "regiao" carries the current sector itself.
        extras.putSerializable("regiao", setor);
        extras.putSerializable("perguntasComCota", perguntasComCota);
        extras.putSerializable("cotasPorRegiao", (Serializable) cotasPorRegiao);
        intent.putExtras(extras);

        finish();
        startActivity(intent);
    }

    /**
     * Abre os agendamentos do setor atual; "setorTelaNovaPesquisa" é o setor que os agendamentos
     * devolvem a esta tela ao fechar.
     */
    private View.OnClickListener agendamentosHandler = v -> {
        if (pesquisa.getSetorAtual() == null) {
            uteis.mostraToast(this, "Escolha o setor");
            return;
        }

        Intent intent = new Intent(getApplicationContext(), AgendamentosView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        extras.putSerializable("pesquisa", pesquisa);
        extras.putSerializable("setorTelaNovaPesquisa", pesquisa.getSetorAtual());
        intent.putExtras(extras);

        finish();
        startActivity(intent);
    };

    /**
     * Volta para a lista de pesquisas sem a pesquisa e sem as marcas desta tela.
     */
    private View.OnClickListener voltarButtonHandler = v -> {
        Intent intent = new Intent(getApplicationContext(), NovaPesquisasView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        extras.remove("pesquisa");
        extras.remove("telaPesquisa");
        extras.remove("sincronizar");
        intent.putExtras(extras);

        finish();
        startActivity(intent);
    };

    /**
     * Envio das coletas (DownloadPesquisaView em modo de transferência) e detalhes (TabBarView);
     * "telaPesquisa" faz as duas telas voltarem para esta.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.transdados, Menu.NONE, "Enviar as Coletas");
        menu.add(Menu.NONE, R.id.detalhes, Menu.NONE, "Detalhes");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.transdados) {
            boolean transferir = dataSource.permiteEnviarColetas(pesquisa, getApplicationContext());
            boolean transferirso = dataSource.permiteEnviarAudios(pesquisa, getApplicationContext());
            boolean transferirErro = dataSource.permiteEnviarErros(pesquisa, getApplicationContext());
            boolean transferirFoto = dataSource.permiteEnviarFotosCapturadas(pesquisa, getApplicationContext());

            // Any one of the four kinds of pending data is enough to open the transfer screen.
            if (transferir || transferirso || transferirFoto || transferirErro) {
                Intent intent = new Intent(getApplicationContext(), DownloadPesquisaView.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                extras.putSerializable("pesquisa", pesquisa);
                extras.putBoolean("transferir", true);
                extras.putBoolean("telaPesquisa", true);
                intent.putExtras(extras);

                finish();
                startActivity(intent);
            } else {
                uteis.mostraToast(this, "Nenhuma coleta ou áudio para enviar");
            }
            return true;
        } else if (id == R.id.detalhes) {
            Intent intent = new Intent(getApplicationContext(), TabBarView.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            extras.putSerializable("pesquisa", pesquisa);
            extras.putBoolean("telaPesquisa", true);
            intent.putExtras(extras);

            finish();
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter do spinner de setores com o layout adapter_sppiner.
     */
    private class AdapterSpinner extends ArrayAdapter<Pesquisa.Setor> {

        AdapterSpinner(List<Pesquisa.Setor> setores) {
            super(NovaPesquisaView.this, R.layout.adapter_sppiner, setores);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // The open drop-down list uses the same row layout as the closed spinner.
            return getView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // bind assumes convertView was inflated from adapter_sppiner by this adapter. Recycled
            // rows are bound again instead of being inflated again.
            AdapterSppinerBinding item = convertView == null
                    ? AdapterSppinerBinding.inflate(getLayoutInflater(), parent, false)
                    : AdapterSppinerBinding.bind(convertView);
            item.txtSetorSpinner.setText(getItem(position).getNome());
            return item.getRoot();
        }
    }
}
