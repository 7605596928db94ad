/*
 * Drives MapSetorCensitarioView with shadowed map, map fragment and fused location classes.
 * abrirMapa opens the map from NovaPesquisaView's census sector row and fills the shared fields
 * tela and mapa, which mover and clicarNoSetor need, so it must run first. The tests move the
 * device in and out of a sector and check the new interview button, the sector dialog text, the
 * quota query to verificaCotas.php before the questionnaire opens, and that the background sector
 * search stops when the screen closes without permission.
 */
package com.bralelix.pesquisa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.bralelix.pesquisa.Ambiente;
import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.CotaV1;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Service;
import com.bralelix.pesquisa.stubs.ServidorWeb;
import com.bralelix.pesquisa.stubs.playservices.ShadowFusedLocationProviderClient;
import com.bralelix.pesquisa.stubs.playservices.ShadowGoogleMap;
import com.bralelix.pesquisa.stubs.playservices.ShadowSupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class MapSetorCensitarioViewTest extends Ambiente {

    /**
     * The screen under test and its map shadow, set by abrirMapa.
     */
    private MapSetorCensitarioView tela;
    private ShadowGoogleMap mapa;

    /**
     * Survey 101 downloaded by ana, its home opened on region 1 "Centro" (new interviews only inside
     * census sectors 1001/1002) and the map opened from there, with the location permission.
     */
    private void abrirMapa() {
        baixarPesquisa("ana", "ana123", 101);
        Pesquisa pesquisa = carregarPesquisa(101);
        // Index 1 of getSetores selects the home's current region before the home is opened.
        pesquisa.setSetorAtual(pesquisa.getSetores().get(1));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NovaPesquisaView.class)
                .putExtra("pesquisa", pesquisa).putExtra("usuario", usuario);
        NovaPesquisaView home = Robolectric.buildActivity(NovaPesquisaView.class, intent).setup().get();
        home.findViewById(R.id.tableRowSetorCensitario).performClick();
        Intent intentMapa = proximaTela(home);
        assertEquals(MapSetorCensitarioView.class.getName(), intentMapa.getComponent().getClassName());

        // Fine location is granted before the map screen is built, so the screen can start
        // receiving positions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tela = Robolectric.buildActivity(MapSetorCensitarioView.class, intentMapa).setup().get();
        ShadowSupportMapFragment fragmento = Shadow.extract(tela.getSupportFragmentManager().findFragmentById(R.id.map));
        // The map exists only once the fragment's shadow reports it, so it is polled before the
        // shadow of the map is extracted.
        esperar(() -> fragmento.mapa() != null);
        mapa = Shadow.extract(fragmento.mapa());
        // the sectors are drawn once the first location arrives
        mover(-23.5600, -46.6360);
        // Waits until both sector polygons are drawn.
        esperar(() -> mapa.poligonos().size() == 2);
    }

    /** The device is now at lat,lng: the screen's marker and circle follow it. */
    private void mover(double lat, double lng) {
        Location local = new Location("fused");
        local.setLatitude(lat);
        local.setLongitude(lng);
        // The shadow hands the location to the screen's fused location client.
        ShadowFusedLocationProviderClient.entregar(local);
        LatLng posicao = new LatLng(lat, lng);
        // LatLng equality is exact on the doubles, so the wait ends only when marker 0 and circle
        // 0 sit at exactly this position.
        esperar(() -> !mapa.marcadores().isEmpty() && mapa.marcadores().get(0).getPosition().equals(posicao)
                && mapa.circulos().get(0).getCenter().equals(posicao));
    }

    private String clicarNoSetor(String codigo) {
        // Clicks every polygon whose tag text contains the code; if none matches, the dialog read
        // next is an older one or null.
        for (Polygon poligono : mapa.poligonos()) {
            if (poligono.getTag().toString().contains(codigo)) mapa.clicar(poligono);
        }
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void posicaoDentroDeUmSetorHabilitaANovaColetaEForaDesabilita() {
        abrirMapa();
        // The first position, -23.5600, is outside the sectors, so new interviews are disabled and
        // the dialog says the device is outside.
        assertFalse(tela.findViewById(R.id.btnNovaColetaMapa).isEnabled());
        assertTrue(clicarNoSetor("355030805000001").contains("Você está fora deste Setor Censitário"));

        // Moving to -23.5500 puts the device inside sector ...001, which enables the button;
        // sector ...002 is reported as outside at 0,30 Km, with a comma as the decimal separator.
        mover(-23.5500, -46.6360);
        assertTrue(tela.findViewById(R.id.btnNovaColetaMapa).isEnabled());
        String dados = clicarNoSetor("355030805000001");
        assertTrue(dados, dados.contains("Bairro: Centro") && dados.contains("Você está dentro deste Setor Censitário"));
        dados = clicarNoSetor("355030805000002");
        assertTrue(dados, dados.contains("Bairro: Sé") && dados.contains("Você está fora deste Setor Censitário")
                && dados.contains("Distância: 0,30 Km"));

        mover(-23.5600, -46.6360);
        assertFalse(tela.findViewById(R.id.btnNovaColetaMapa).isEnabled());
    }

    @Test
    public void novaColetaAbreOQuestionarioComAPosicao() {
        abrirMapa();
        mover(-23.5500, -46.6360);
        // With no active network, no quota query is made and the questionnaire opens right away.
        shadowOf((ConnectivityManager) tela.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tela.findViewById(R.id.btnNovaColetaMapa).performClick();
        Intent questionario = proximaTela(tela);
        assertEquals(PerguntasV1View.class.getName(), questionario.getComponent().getClassName());
        // The coordinate extra is the two doubles joined by a comma in Java's default form, so
        // -23.5500 is written as -23.55 and -46.6360 as -46.636.
        assertEquals("-23.55,-46.636", questionario.getStringExtra("coordenadaTelaMapa"));
        assertTrue(questionario.getBooleanExtra("comecar", false));
        assertTrue(servidor.chamadas("verificaCotas.php").isEmpty());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void consultaDeCotasOnLineGravaAsCotasDoServidorAntesDeAbrirOQuestionario() {
        abrirMapa();
        mover(-23.5500, -46.6360);
        DbHelper banco = DbHelper.getHelper(tela);
        // Every local quota of region 1 is set to 99, so a total of 27 can only come from the
        // server's quotas replacing them.
        banco.getWritableDatabase().execSQL("update pesquisa_cotav1 set cota = 99 where id = 101 and setor_id = 1");

        tela.findViewById(R.id.btnNovaColetaMapa).performClick();
        Intent questionario = proximaTela(tela);
        assertEquals(PerguntasV1View.class.getName(), questionario.getComponent().getClassName());
        // The query sends regiaoId 1, and the sum 27 must appear both in the survey passed to the
        // questionnaire and in pesquisa_cotav1.
        assertEquals("1", servidor.chamadas("verificaCotas.php").get(0).get("regiaoId"));
        int soma = 0;
        for (CotaV1 cota : ((Pesquisa) questionario.getSerializableExtra("pesquisa")).getCotasPorSetorV1().get(1)) {
            soma += cota.getCota();
        }
        assertEquals(27, soma);
        try (Cursor c = banco.getReadableDatabase().rawQuery("select sum(cota) from pesquisa_cotav1 where id = 101 and setor_id = 1", null)) {
            c.moveToFirst();
            assertEquals(27, c.getInt(0));
        }
        assertEquals("-23.55,-46.636", questionario.getStringExtra("coordenadaTelaMapa"));
    }

    @Test
    public void cotaDeUmaPerguntaQueAPesquisaBaixadaNaoTemNaoImpedeAsOutras() throws Exception {
        abrirMapa();
        mover(-23.5500, -46.6360);
        // after the download the server's survey gains a question 20 with a quota in Centro
        Path dados = Paths.get("target/servidor-cota-nova.xml");
        // Quota pId 2/answer 4 in sector 1 goes from 3 to 13, and a quota is added for question
        // 20, which the downloaded survey lacks.
        Files.writeString(dados, Files.readString(Paths.get(ServidorWeb.ARQUIVO_DADOS)).replace("<Cota pId=\"2\" respostaId=\"4\" setor=\"1\" cota=\"3\"/>",
                "<Cota pId=\"2\" respostaId=\"4\" setor=\"1\" cota=\"13\"/><Cota pId=\"20\" respostaId=\"1\" setor=\"1\" cota=\"5\"/>"));
        // The stub server is restarted on the edited file and Service.URL is pointed at its new
        // address.
        servidor.parar();
        servidor = ServidorWeb.iniciar(dados);
        Service.URL = servidor.url();

        tela.findViewById(R.id.btnNovaColetaMapa).performClick();
        proximaTela(tela);
        try (Cursor c = DbHelper.getHelper(tela).getReadableDatabase().rawQuery("select sum(cota) from pesquisa_cotav1 where id = 101 and setor_id = 1", null)) {
            c.moveToFirst();
            // 27 + 10 = 37: the raised quota is stored while the 5 for question 20 is skipped,
            // without blocking the other quotas.
            assertEquals(37, c.getInt(0));
        }
    }

    /** Whether a thread runs the screen's search for the sectors, which waits for the first location. */
    private static boolean buscandoSetores() {
        // Searches the stack traces of all live threads for a frame whose text contains
        // ObterPosicao.doInBackground.
        return Thread.getAllStackTraces().values().stream().anyMatch(p -> Arrays.toString(p).contains("ObterPosicao.doInBackground"));
    }

    @Test
    public void fecharSemPermissaoDeLocalizacaoTerminaABuscaDosSetores() {
        // Unlike abrirMapa, this test grants no location permission, so no position arrives to end
        // the sector search.
        baixarPesquisa("ana", "ana123", 101);
        Pesquisa pesquisa = carregarPesquisa(101);
        pesquisa.setSetorAtual(pesquisa.getSetores().get(1));
        NovaPesquisaView home = Robolectric.buildActivity(NovaPesquisaView.class, new Intent(RuntimeEnvironment.getApplication(),
                NovaPesquisaView.class).putExtra("pesquisa", pesquisa).putExtra("usuario", usuario)).setup().get();
        home.findViewById(R.id.tableRowSetorCensitario).performClick();
        ActivityController<MapSetorCensitarioView> mapa = Robolectric.buildActivity(MapSetorCensitarioView.class, proximaTela(home)).setup();
        // The search thread must be running before the close button is tapped, so the later check
        // that it stopped means something.
        esperar(MapSetorCensitarioViewTest::buscandoSetores);
        mapa.get().findViewById(R.id.btnFecharMapa).performClick();
        assertEquals(NovaPesquisaView.class.getName(), proximaTela(mapa.get()).getComponent().getClassName());
        // Pause, stop and destroy run the rest of the lifecycle; only then must the search thread
        // end.
        mapa.pause().stop().destroy();
        esperar(() -> !buscandoSetores());
    }
}
