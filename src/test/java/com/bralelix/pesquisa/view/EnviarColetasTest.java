/*
 * Tests that collected interviews reach the server, either through DownloadPesquisaView in
 * transfer mode or through EnviarColetasPopUp. Each test downloads a survey, stores interviews,
 * photos, audio or an error log locally, sets ana's credits on the stub server and starts a send.
 * It then checks what the stub server received and what the local database still counts as waiting
 * to be sent. The servidor and usuario inherited from Ambiente are shared by the helpers and the
 * tests, and the helpers wait both for the screen to finish and for the database copy upload
 * before a test checks anything.
 */
package com.bralelix.pesquisa.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bralelix.pesquisa.Ambiente;
import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.CotaV1;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Reprovacao;
import com.bralelix.pesquisa.model.Uteis;
import com.bralelix.pesquisa.stubs.ServidorWeb;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Sending the collected interviews: DownloadPesquisaView in transfer mode and EnviarColetasPopUp. */
public class EnviarColetasTest extends Ambiente {

    /**
     * The Robolectric application context, used for the database helper, the files dir and system
     * services.
     */
    private final Context contexto = RuntimeEnvironment.getApplication();

    /**
     * Opens DownloadPesquisaView as the survey list's "transdados" item does, taps Enviar and waits
     * for the end and for the database copy (CopiarBD) that every send also uploads.
     */
    private DownloadPesquisaView enviarPelaLista(long pesquisaId) {
        // The survey is taken from the map of offline surveys keyed by id, so it is the stored
        // copy with its pending interviews.
        Pesquisa pesquisa = new Uteis().verificaPesquisasOffLine(usuario, contexto).get(pesquisaId);
        Intent intent = new Intent(contexto, DownloadPesquisaView.class);
        intent.putExtra("pesquisa", pesquisa);
        intent.putExtra("usuario", usuario);
        intent.putExtra("transferir", true);
        intent.putExtra("permissaoChecada", false);
        DownloadPesquisaView tela = Robolectric.buildActivity(DownloadPesquisaView.class, intent).setup().get();
        // The number of database copies already received is saved before the tap, so the wait that
        // follows still works when a test sends twice, as the rejection test does.
        int copias = servidor.nomesArquivosRecebidos("uploadBD.php").size();
        tela.findViewById(R.id.btnDonwloadMatDownloadPesquisaView).performClick();
        // An enabled back button is taken as the sign that the send has ended.
        esperar(() -> tela.findViewById(R.id.btnVoltarMatDownloadPesquisaView).isEnabled());
        esperarCopiaDoBanco(copias);
        return tela;
    }

    private boolean haColetasPorEnviar(long pesquisaId) {
        // Only the id is set on the Pesquisa passed to permiteEnviarColetas.
        Pesquisa pesquisa = new Pesquisa();
        pesquisa.setId(pesquisaId);
        return DbHelper.getHelper(contexto).permiteEnviarColetas(pesquisa, contexto);
    }

    @Test
    public void coletasGravadasChegamAoServidorESaoMarcadasComoEnviadas() {
        baixarPesquisa("ana", "ana123", 102);
        // Two interviews in sector 10 with different answers; ana gets 2 credits, so both can be
        // sent in one run.
        gravarEntrevista(102, 10, Map.of(1, 2, 2, 1));
        gravarEntrevista(102, 10, Map.of(1, 3, 2, 2));
        servidor.definirCreditos("ana", 2);

        DownloadPesquisaView tela = enviarPelaLista(102);

        assertEquals("Envio das coletas concluído com sucesso", textoDoToast());
        assertEquals("Envio Concluído", ((TextView) tela.findViewById(R.id.txtProgresso)).getText().toString());
        List<ServidorWeb.EntrevistaRecebida> recebidas = servidor.entrevistasRecebidas();
        assertEquals(2, recebidas.size());
        // The server's list keeps the order in which the interviews were stored: the first has
        // answers 1→2 and 2→1, the second 1→3 and 2→2.
        assertTrue(recebidas.get(0).respondeu(1, 2) && recebidas.get(0).respondeu(2, 1));
        assertTrue(recebidas.get(1).respondeu(1, 3) && recebidas.get(1).respondeu(2, 2));
        assertEquals(10, recebidas.get(0).setorId);
        assertFalse(haColetasPorEnviar(102));
        Pesquisa pesquisa = carregarPesquisa(102);
        // After the send, both interviews count as sent offline and a single transfer record
        // covers the whole send.
        assertEquals(2, DbHelper.getHelper(contexto).obterQtdesOffLineEnviadas(pesquisa, contexto));
        assertEquals(1, DbHelper.getHelper(contexto).obterTransferencias(pesquisa, contexto).size());
        // and CopiarBD sent a copy of the app's database
        ServidorWeb.ArquivoRecebido banco = servidor.arquivosRecebidos().stream()
                .filter(a -> a.endpoint.equals("uploadBD.php")).findFirst().get();
        // The copy is named survey id, user id and a number, with a .db extension; its first 15
        // bytes are compared with the 15-character header text of an SQLite file.
        assertTrue(banco.nome.matches("102_" + usuario.getId() + "_\\d+\\.db"));
        assertEquals("SQLite format 3", new String(banco.conteudo, 0, 15));
    }

    @Test
    public void semCreditosAsColetasFicamPorEnviarComAMensagemDosCreditos() {
        baixarPesquisa("ana", "ana123", 102);
        // No credits are set for ana, so the stub server refuses the interview and the screen
        // shows its message in the "dailog" fragment.
        gravarEntrevista(102, 10, Map.of(1, 1, 2, 1));

        DownloadPesquisaView tela = enviarPelaLista(102);

        ErroPesquisasView erro = (ErroPesquisasView) tela.getSupportFragmentManager().findFragmentByTag("dailog");
        LinearLayout linhas = erro.getView().findViewById(R.id.linearErros);
        assertTrue(((TextView) linhas.getChildAt(1)).getText().toString()
                .endsWith("Créditos insuficientes para enviar a coleta. É necessário adquirir mais créditos."));
        // Nothing reached the server, the interview is still pending and no transfer was recorded.
        assertTrue(servidor.entrevistasRecebidas().isEmpty());
        assertTrue(haColetasPorEnviar(102));
        assertTrue(DbHelper.getHelper(contexto).obterTransferencias(carregarPesquisa(102), contexto).isEmpty());
    }

    /** A short AAC clip in an MP4 file, as the interview's recorder leaves it in the files dir. */
    private File gravarAudio(String nome) throws Exception {
        // Builds ten ADTS frames in memory, each a 7-byte header followed by 16 zero bytes.
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (int i = 0; i < 10; i++) {
            // tamanho is the full frame length, 7 + 16 = 23, split by the shifts and mask across
            // the fourth to sixth header bytes.
            int tamanho = 7 + 16;
            adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (tamanho >> 11)), (byte) (tamanho >> 3),
                    (byte) (((tamanho & 7) << 5) | 0x1F), (byte) 0xFC});
            adts.write(new byte[16]);
        }
        Movie filme = new Movie();
        // mp4parser reads the AAC frames from memory, and DefaultMp4Builder wraps them in an MP4
        // container that is written to the files dir through a FileChannel.
        filme.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        Container mp4 = new DefaultMp4Builder().build(filme);
        File arquivo = new File(contexto.getFilesDir(), nome);
        try (FileChannel canal = new FileOutputStream(arquivo).getChannel()) {
            mp4.writeContainer(canal);
        }
        return arquivo;
    }

    @Test
    public void audioEFotosChegamAoServidorESaoMarcados() throws Exception {
        baixarPesquisa("ana", "ana123", 101);
        // Arbitrary bytes stored under the photo's name; the test only needs them to arrive
        // unchanged.
        byte[] foto = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(new File(contexto.getFilesDir(), "101_1_foto15.jpg").toPath(), foto);
        // Key 15 maps to the photo file name, and the audio file just built goes with the
        // interview; one credit covers this single interview.
        gravarEntrevista(101, 2, Map.of(1, 1, 2, 2), Map.of(15, "101_1_foto15.jpg"), gravarAudio("trecho1.m4a"));
        servidor.definirCreditos("ana", 1);

        enviarPelaLista(101);

        ServidorWeb.EntrevistaRecebida recebida = servidor.entrevistasRecebidas().get(0);
        // The audio names recorded in the interview must be exactly the names uploaded to
        // uploadAudio.php, and the uploaded bytes must equal the local file.
        assertEquals(recebida.audios, servidor.nomesArquivosRecebidos("uploadAudio.php"));
        File audio = new File(contexto.getFilesDir(), recebida.audios.get(0));
        ServidorWeb.ArquivoRecebido recebido = servidor.arquivosRecebidos().stream()
                .filter(a -> a.endpoint.equals("uploadAudio.php")).findFirst().get();
        assertArrayEquals(Files.readAllBytes(audio.toPath()), recebido.conteudo);
        assertEquals(List.of("101_1_foto15.jpg"), recebida.fotos);
        assertEquals(List.of("101_1_foto15.jpg"), servidor.nomesArquivosRecebidos("uploadFotoCapturada.php"));
        assertArrayEquals(foto, servidor.arquivosRecebidos().stream()
                .filter(a -> a.endpoint.equals("uploadFotoCapturada.php")).findFirst().get().conteudo);
        Pesquisa pesquisa = carregarPesquisa(101);
        // After the send, neither audio nor captured photos are left to send for survey 101.
        assertFalse(DbHelper.getHelper(contexto).permiteEnviarAudios(pesquisa, contexto));
        assertFalse(DbHelper.getHelper(contexto).permiteEnviarFotosCapturadas(pesquisa, contexto));
    }

    @Test
    public void reprovacaoDevolvidaPeloServidorFicaNasReprovacoesEAsCotasSeguemOServidor() {
        baixarPesquisa("ana", "ana123", 102);
        String uuid = gravarEntrevista(102, 10, Map.of(1, 1, 2, 1)).getUuid();
        // Two credits cover the two sends in this test, one interview each.
        servidor.definirCreditos("ana", 2);
        enviarPelaLista(102);
        // The rejection is set on the server after the first send, so the second send is what
        // brings it back to the device.
        servidor.reprovar(uuid, "Áudio inaudível", 0);
        // A second interview answers question 2 with 1 again, so two local interviews count toward
        // that quota.
        gravarEntrevista(102, 10, Map.of(1, 2, 2, 1));

        enviarPelaLista(102);

        Pesquisa pesquisa = carregarPesquisa(102);
        List<Reprovacao> reprovacoes = List.copyOf(pesquisa.getReprovacoes(contexto, usuario).values());
        assertEquals(1, reprovacoes.size());
        assertEquals("Áudio inaudível", reprovacoes.get(0).getMotivo());
        // two interviews answered question 2 with 1; the server no longer counts the rejected one
        CotaV1 cota = pesquisa.getCotasV1().stream()
                .filter(c -> c.getPergunta().getId() == 2 && c.getResposta().obterId() == 1).findFirst().get();
        assertEquals(1, cota.getQtdeColetada());
    }

    @Test
    public void logDeErrosEnviadoEMarcado() {
        baixarPesquisa("ana", "ana123", 102);
        // Records a local error log entry for survey 102, which is uploaded during the next send.
        new Uteis().gravarErro("Teste do log", "falha de teste", 102, contexto, usuario);

        enviarPelaLista(102);

        assertTrue(servidor.errosRecebidos().stream()
                .anyMatch(e -> e.get("tipo").equals("Teste do log") && e.get("descricao").equals("falha de teste")));
        // After the send, no error entries are left marked as not sent.
        assertTrue(DbHelper.getHelper(contexto).getErrosNaoEnviados(contexto).isEmpty());
    }

    /** Shows EnviarColetasPopUp as the questionnaire does after saving, over a plain activity. */
    private FragmentActivity mostrarPopUp(long pesquisaId) {
        Bundle extras = new Bundle();
        // The survey and user go in as Serializable extras, the same keys the popup reads.
        extras.putSerializable("pesquisa", carregarPesquisa(pesquisaId));
        extras.putSerializable("usuario", usuario);
        FragmentActivity tela = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        while (shadowOf(tela).getNextStartedActivity() != null) ; // the earlier screens' starts
        tela.getSupportFragmentManager().beginTransaction()
                .add(EnviarColetasPopUp.newInstance(extras, false), "enviarColetas").commitAllowingStateLoss();
        return tela;
    }

    @Test
    public void popUpDepoisDaEntrevistaEnviaAColetaEVoltaParaAPesquisa() {
        baixarPesquisa("ana", "ana123", 102);
        gravarEntrevista(102, 10, Map.of(1, 3, 2, 2));
        servidor.definirCreditos("ana", 1);

        FragmentActivity tela = mostrarPopUp(102);

        // The popup ends by starting NovaPesquisaView; the database copy is then awaited with 0
        // because no copies came before it.
        Intent volta = proximaTela(tela);
        esperarCopiaDoBanco(0);
        assertEquals(NovaPesquisaView.class.getName(), volta.getComponent().getClassName());
        assertEquals("Coleta(s) enviada(s) com sucesso.", textoDoToast());
        assertEquals(1, servidor.entrevistasRecebidas().size());
        assertTrue(servidor.entrevistasRecebidas().get(0).respondeu(1, 3));
        assertFalse(haColetasPorEnviar(102));
    }

    @Test
    public void popUpSemConexaoDeixaAColetaParaDepois() {
        baixarPesquisa("ana", "ana123", 102);
        gravarEntrevista(102, 10, Map.of(1, 3, 2, 2));
        // With no active network the popup only records the interview locally, so no database copy
        // is awaited here.
        shadowOf((ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        FragmentActivity tela = mostrarPopUp(102);

        assertEquals(NovaPesquisaView.class.getName(), proximaTela(tela).getComponent().getClassName());
        assertEquals("Sem conexão com a internet, a entrevista foi gravada com sucesso. Faça o envio manualmente pelo opção Enviar as Coletas.",
                textoDoToast());
        assertTrue(servidor.entrevistasRecebidas().isEmpty());
        assertTrue(haColetasPorEnviar(102));
    }

    @Test
    public void popUpNaColetaSemAudioEnviaAsFotos() throws Exception {
        baixarPesquisa("ana", "ana123", 101);
        // coleta_padrao is set to 2 for survey 101 and no audio is stored, so only the photo has
        // to be uploaded.
        DbHelper.getHelper(contexto).getWritableDatabase().execSQL("update pesquisa set coleta_padrao = 2 where id = 101");
        Files.write(new File(contexto.getFilesDir(), "101_1_foto15.jpg").toPath(), new byte[]{1, 2, 3});
        gravarEntrevista(101, 2, Map.of(1, 1, 2, 2), Map.of(15, "101_1_foto15.jpg"));
        servidor.definirCreditos("ana", 1);

        proximaTela(mostrarPopUp(101));
        esperarCopiaDoBanco(0);

        assertEquals(List.of("101_1_foto15.jpg"), servidor.nomesArquivosRecebidos("uploadFotoCapturada.php"));
        assertFalse(DbHelper.getHelper(contexto).permiteEnviarFotosCapturadas(carregarPesquisa(101), contexto));
    }
}
