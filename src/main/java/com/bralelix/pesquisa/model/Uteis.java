/*
 * Loads surveys, sectors, questions with their restrictions, media and matrix columns, and quotas
 * from the local SQLite database into Pesquisa and Pergunta objects. It also stores caught
 * exceptions as Erro rows, parses server XML replies, builds upload XML, and handles toasts,
 * permissions, location, network and theme restarts. The loaders share the db and usuario fields:
 * verificaPesquisasOffLine opens db, which its helper carregarSetorOffLine then uses, and the
 * four-argument gravarErro records whichever user was stored last. Quota loading keeps only quotas
 * whose questions the Pesquisa already holds, so questions must be loaded first. The int-returning
 * loaders give 0 on success and 1 on failure.
 */
package com.bralelix.pesquisa.model;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bralelix.pesquisa.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Deprecation warnings are silenced because the class calls older platform APIs such as
 * Display.getWidth, Html.fromHtml(String), NetworkInfo, Toast.setView and Resources.getColor(int).
 */
@SuppressWarnings("deprecation")
public class Uteis {

    /**
     * Database handle shared by the loaders. verificaPesquisasOffLine and
     * carregarTodosSetoresOffLine set it, and carregarCotasV1 opens it only when it is still null.
     * carregarSetorOffLine reads it without opening it, so it works only after
     * verificaPesquisasOffLine has set it.
     */
    private SQLiteDatabase db;
    /**
     * User that the four-argument gravarErro attaches to error rows. It is null until one of
     * verificaPesquisasOffLine, carregarTodosSetoresOffLine, gerarXMLErros or
     * gerarXMLEntrevistasV1 runs, and each of those overwrites it, so a later error carries the
     * last user stored on this instance.
     */
    private Usuario usuario;

    /**
     * Permissions that checkPermissions requests as a group; only the ones not yet granted are put
     * in the request.
     */
    private String[] permissions = {
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Returns {width, height} in pixels from the deprecated Display getters of the activity's
     * default display; index 0 is the width and index 1 the height.
     */
    public int[] getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        int largura = display.getWidth();
        int altura = display.getHeight();

        return new int[]{largura, altura};
    }

    /**
     * Checks a dd/mm/yyyy date whose day and month may have one or two digits and whose year runs
     * from 1900 to 2099, then applies the month lengths that the regex cannot express. Day 31 is
     * rejected for April, June, September and November, and February accepts 29 only when the year
     * is divisible by 4. So 31/04/2020 and 29/02/2023 give false, while 29/2/2024 and 5/1/1999
     * give true. A null date throws from Pattern.matcher, so callers must pass a string.
     */
    public boolean validaData(String date) {

        // Group 1 is the day, group 2 the month, group 3 the full year, and group 4 is the century
        // prefix nested inside the year. The optional leading zero lets both 7/3/2021 and
        // 07/03/2021 match.
        String DATE_PATTERN = "(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/((19|20)\\d\\d)";
        Pattern pattern = Pattern.compile(DATE_PATTERN);

        Matcher matcher = pattern.matcher(date);

        if (matcher.matches()) {
            // The matcher is reset and searched again with find(), and the groups below are read
            // from that search. Because matches() already accepted the whole string, find() covers
            // the same span.
            matcher.reset();
            if (matcher.find()) {

                String day = matcher.group(1);
                String month = matcher.group(2);
                int year = Integer.parseInt(matcher.group(3));
                // The month is compared as text, so both the padded and unpadded forms of the
                // 30-day months are listed; 11 has only one form. Day 31 can only be the literal
                // "31", because the regex allows no leading zero before 3.
                if (day.equals("31") &&
                        (month.equals("4") || month.equals("6") || month.equals("9") || month.equals("11") || month.equals("04") || month.equals("06") || month.equals("09"))) {
                    return false;
                } else if (month.equals("2") || month.equals("02")) {
                    //leap year
                    if(year % 4==0){
                        // In a year divisible by 4, February accepts days up to 29. The regex
                        // already capped days at 31, so only 30 and 31 remain to be rejected here.
                        if(day.equals("30") || day.equals("31")){
                            return false;
                        }else{
                            return true;
                        }
                    }else{
                        // In other years February ends on the 28th, so 29, 30 and 31 are rejected.
                        // For example, year 2023 gives 2023 % 4 = 3, which leads here.
                        if(day.equals("29")||day.equals("30") || day.equals("31")){
                            return false;
                        }else{
                            return true;
                        }
                    }
                }else
                    return true;

            }else
                return false;
        } else {
            // Text that does not fit the pattern at all ends here, for example 2020-01-05,
            // 32/01/2020 or 01/13/2020.
            return false;
        }
    }

    /**
     * Returns false for null or empty input before the platform email pattern is tried, so the
     * matcher never receives null.
     */
    public boolean validaEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shows a long toast whose message is parsed as HTML. On Lollipop and later it inflates the
     * app's customtoast layout. Before that it uses the stock toast, enlarges and colours the text
     * with spans, and tints the stock background.
     */
    public void mostraToast(Activity activity, String mensagem) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated without a parent because it becomes the toast's own content
            // view.
            View layout = inflater.inflate(R.layout.customtoast, null);
            TextView txtToast = layout.findViewById(R.id.txtToast);
            // Html.fromHtml turns tags such as <b> in the message into styling, so callers can
            // pass marked-up text.
            txtToast.setText(Html.fromHtml(mensagem));
            Toast toast = new Toast(activity);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }else {
            // On older releases the message is wrapped in a builder so that a 1.1x size span and
            // the textoToast colour span can cover its whole length.
            SpannableStringBuilder st = new SpannableStringBuilder(Html.fromHtml(mensagem));
            st.setSpan(new RelativeSizeSpan(1.1f), 0, st.length(), 0);
            st.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.textoToast)), 0, st.length(), 0);
            Toast toast = Toast.makeText(activity, st, Toast.LENGTH_LONG);
            // SRC_IN keeps the shape of the stock toast background and replaces its colour with
            // fundoToast.
            toast.getView().getBackground().setColorFilter(activity.getResources().getColor(R.color.fundoToast), PorterDuff.Mode.SRC_IN);
            toast.show();
        }
    }

    /**
     * Short-duration variant using the same custom layout. Unlike mostraToast, the text is set as
     * plain text, so HTML tags appear literally, and there is no separate path for older releases.
     */
    public void mostraToastRapido(Activity activity, String mensagem) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.customtoast, null);
        TextView txtToast = layout.findViewById(R.id.txtToast);
        txtToast.setText(mensagem);
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Returns the surveys the given participant is linked to, each marked offline and carrying its
     * sectors. The map is keyed and ordered by survey id. The method also stores usuario and opens
     * db for later calls on this instance. Any exception stops the loop and returns what was
     * collected so far, so a date parse failure on the third row gives a map of two surveys.
     */
    public Map<Long, Pesquisa> verificaPesquisasOffLine(Usuario usuario, Context context) {
        this.usuario = usuario;
        Map<Long, Pesquisa> mListaPesquisas = new TreeMap<>();

        // Stored in the shared field rather than a local, because carregarSetorOffLine below reads
        // db directly.
        db = DbHelper.getHelper(context).getWritableDatabase();

        Cursor c = null;

        try {
            // The join matches pesquisa to pesquisa_participante by survey id. A participant can
            // have several rows per survey, one for each sector that carregarSetorOffLine reads
            // back, and grouping by id and title collapses them into one row per survey. The user
            // id is concatenated into the text as a number.
            String selectQuery = "select pesquisa.id,titulo,data,versao,coleta_padrao,uuid,estouro_cota,fase from pesquisa,pesquisa_participante where pesquisa.id = pesquisa_participante.id and participante = " + usuario.getId();

            selectQuery += " group by pesquisa.id,titulo";
            // Rows arrive sorted by title, but the TreeMap they go into reorders them by survey
            // id.
            selectQuery += " order by titulo";

            c = db.rawQuery(selectQuery, null);

            // The loop runs from the first row until isAfterLast. On an empty result isAfterLast
            // is already true, so the body never runs and the map stays empty.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Column indexes follow the select list: 0 id, 1 titulo, 2 data, 3 versao, 4
                // coleta_padrao, 5 uuid, 6 estouro_cota, 7 fase.
                long idPesquisa = c.getLong(0);
                String titulo = c.getString(1);
                String data = c.getString(2);
                int versao = c.getInt(3);
                int coletaPadrao = c.getInt(4);
                String uuid = c.getString(5);
                int estouroCota = c.getInt(6);
                String fase = c.getString(7);
                Pesquisa p1 = new Pesquisa();
                p1.setId(idPesquisa);
                p1.setTitulo(titulo);
                p1.setVersao(versao);
                p1.setColetaPadrao(coletaPadrao);
                p1.setEstouroCota(estouroCota);
                p1.setUuid(uuid);
                p1.setFase(fase);
                // data is optional. When present it must be in yyyy-MM-dd HH:mm:ss form; otherwise
                // parse throws and the catch ends the whole load.
                if (data != null) {
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data);
                    p1.setData(date);
                }
                // Surveys built here always have online set to false, which marks them as coming
                // from the local database.
                p1.setOnline(false);
                // The survey's error flag takes carregarSetorOffLine's result: 0 when its sectors
                // loaded and 1 when they did not. The survey is added to the map either way.
                p1.setErro(carregarSetorOffLine(p1, usuario.getId(), context));
                mListaPesquisas.put(idPesquisa,p1);
                c.moveToNext();
            }

        } catch (Exception e) {
            // Failures here are only printed; unlike the helper loaders, nothing is written to the
            // error table.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return mListaPesquisas;
    }

    /**
     * For one survey and participant, reads the sector numbers from pesquisa_participante. For
     * each number it reads the pesquisa_setores rows whose seq matches and adds their name,
     * visibility and mandatory-collection flag to the survey. It returns 0, or 1 after logging the
     * exception, whose entry carries the user stored by verificaPesquisasOffLine.
     */
    private int carregarSetorOffLine(Pesquisa pesquisa,long participanteId, Context context) {
        Cursor c = null;
        Cursor c2 = null;
        try {
            // Outer cursor: one row for each sector this participant has in this survey.
            c2 = db.query("pesquisa_participante", new String[]{"setor"}, "id=" + pesquisa.getId() + " and participante=" + participanteId, null, null, null, null);

            c2.moveToFirst();
            while (!c2.isAfterLast()) {
                // The sector number read here is both the key passed to addSetor and the seq used
                // to find the sector's details.
                int setorId = c2.getInt(0);

                // A separate query runs for each sector. Its cursor is closed at the end of each
                // pass before the next one is opened, and the finally block also closes the last
                // one held in c.
                c = db.query("pesquisa_setores", new String[]{"setor", "visivel", "coleta_obrigatoria"}, "id=" + pesquisa.getId() + " and seq=" + setorId, null, null, null, null);

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String strSetor = c.getString(0);
                    int visivel = c.getInt(1);
                    int coletaObrigatoria = c.getInt(2);

                    pesquisa.addSetor(setorId, strSetor, visivel, coletaObrigatoria);

                    c.moveToNext();
                }
                // Closed here because c is reassigned on the next sector and the finally block
                // only sees the last cursor.
                c.close();
                c2.moveToNext();
            }
        } catch (Exception e) {
            // The survey id goes into the error entry; the stack trace is captured as text by
            // gravarErro.
            gravarErro("carregarSetorOffLine", e, pesquisa.getId(), context);
            e.printStackTrace();
            return 1;
        } finally {
            if (c2 != null) {
                c2.close();
            }
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Loads every sector of the survey, regardless of participant, through addTodosSetores, then
     * the survey's scheduling statuses ordered by name through addStatusAgendamento. Like
     * verificaPesquisasOffLine, it stores usuario and opens db. On failure it logs, sets error 1
     * and a message on the survey, and returns 1; entries added before the failure stay in the
     * survey.
     */
    public int carregarTodosSetoresOffLine(Pesquisa pesquisa, Context context, Usuario usuario) {
        this.usuario = usuario;
        db = DbHelper.getHelper(context).getWritableDatabase();
        Cursor c = null;
        try {
            // There is no participant filter here, unlike carregarSetorOffLine, and each sector's
            // own seq is read from the row.
            c = db.query("pesquisa_setores", new String[]{"seq", "setor", "visivel"}, "id=" + pesquisa.getId(), null, null, null, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                int seq = c.getInt(0);
                String strSetor = c.getString(1);
                int visivel = c.getInt(2);

                pesquisa.addTodosSetores(seq, strSetor, visivel);

                c.moveToNext();
            }

            //Status do agendamento
            c.close();
            // The first cursor was closed just above because c is reused here and finally only
            // closes whichever cursor c holds last. Statuses come back sorted alphabetically by
            // nome.
            c = db.query("pesquisa_status_agendamento", new String[]{"seq", "nome", "visivel"}, "id=" + pesquisa.getId(), null, null, null, " nome");

            c.moveToFirst();
            while (!c.isAfterLast()) {
                int seq = c.getInt(0);
                String strStatus = c.getString(1);
                int visivel = c.getInt(2);

                // Each status carries its seq, name and visivel flag as stored.
                pesquisa.addStatusAgendamento(seq, strStatus, visivel);

                c.moveToNext();
            }

        } catch (Exception e) {
            gravarErro("carregarTodosSetoresOffLine", e, pesquisa.getId(), context);
            e.printStackTrace();
            pesquisa.setErro(1);
            pesquisa.setMsgErro("Erro ao carregar Todos os Setores OffLine");
            return 1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Loads all questions of the survey in ascending ordem. For each one it loads restrictions,
     * photos, videos and matrix columns, then builds the rotation blocks from
     * pesquisa_rodizio_perguntas. The rotation step runs even when the question step failed. The
     * result is 0 only when both steps succeed.
     */
    public int carregarPerguntasPesquisa(Pesquisa pesquisa, Context context) {
        // Uses a local database handle rather than the db field, so this method does not depend on
        // an earlier loader having run.
        SQLiteDatabase database = DbHelper.getHelper(context).getWritableDatabase();

        Cursor c = null;
        int erro = 0;
        try {
            // The column list drives the index reads below, from 0 seq through 15 rodizio_midias.
            // getPerguntasPesquisa uses the same list without rodizio_midias. The rows are sorted
            // by ordem ascending.
            c = database.query("pesquisa_pergunta", new String[]{"seq", "pergunta", "ordem", "multipla", "respostas_possiveis", "matriz", "visivel", "preencher_todas", "semantico", "tipo", "total_pontos","rodizio","pergunta_dinamica","tipo_dinamica","respostas_possiveis_min","rodizio_midias"}, "id = " + pesquisa.getId(), null, null, null, "ordem ASC");

            c.moveToFirst();
            while (!c.isAfterLast()) {
                int seq = c.getInt(0);
                String pergunta = c.getString(1);
                int ordem = c.getInt(2);
                int multipla = c.getInt(3);
                int respostasPossiveis = c.getInt(4);
                int matriz = c.getInt(5);
                int visivel = c.getInt(6);
                int preencherTodas = c.getInt(7);
                int semantico = c.getInt(8);
                String tipo = c.getString(9);
                // total_pontos is read as a double; the other numeric columns are read as int.
                double totalPontos = c.getDouble(10);
                int rodizio = c.getInt(11);
                int perguntaDinamicaId = c.getInt(12);
                int tipoDinamica = c.getInt(13);
                int respostasPossiveisMin = c.getInt(14);
                int rodizioMidias = c.getInt(15);

                Pergunta p = new Pergunta();
                p.setPesquisaId(pesquisa.getId());
                p.setId(seq);
                p.setPergunta(pergunta);
                p.setOrdem(ordem);
                p.setMultipla(multipla);
                p.setRespostasPossiveis(respostasPossiveis);
                p.setMatriz(matriz);
                p.setVisivel(visivel);
                p.setPreencherTodas(preencherTodas);
                p.setSemantico(semantico);
                p.setTipo(tipo);
                p.setTotalPontos(totalPontos);
                p.setRodizio(rodizio);
                p.setPerguntaDinamicaId(perguntaDinamicaId);
                p.setTipoDinamica(tipoDinamica);
                p.setRespostasPossiveisMin(respostasPossiveisMin);
                p.setRodizioMidias(rodizioMidias);

                // The four sub-loads run in this order, and once one fails the rest are skipped
                // for this question and every later one. For example, a photo failure on question
                // 2 leaves question 2 without videos and columns, and question 3 onward with none
                // of the four. The questions themselves are still added.
                if (erro == 0) {
                    erro = carregarRestricoes(pesquisa, p, context);
                }

                if (erro == 0) {
                    erro = carregarFotos(pesquisa, p, context);
                }

                if (erro == 0) {
                    erro = carregarVideos(pesquisa, p, context);
                }

                if (erro == 0) {
                    erro = carregarColunas(pesquisa, p, context);
                }
                // The question is added under its seq no matter what happened above, so a partial
                // load still exposes every question.
                pesquisa.addPergunta(seq, p);

                c.moveToNext();
            }
        } catch (Exception e) {
            // An exception in the question step is logged and recorded in erro, and the method
            // carries on to the rotation step instead of returning.
            gravarErro("carregarPerguntasPesquisa", e, pesquisa.getId(), context);
            e.printStackTrace();
            pesquisa.setErro(1);
            pesquisa.setMsgErro("Erro ao carregar Perguntas OffLine");
            erro = 1;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        //Rodizio de perguntas
        Cursor cursorPerguntas = null;
        try {
            // Maps each block number to its rotating questions; the TreeMap keeps blocks in
            // ascending order.
            Map<Integer,List<PerguntaRodizio>> mapPerguntasRodizio = new TreeMap<>();
            // Questions loaded in the first step are looked up below using the rotation row's
            // ordem as the key, so this step depends on those addPergunta calls.
            Map<Integer,Pergunta> mapPerguntasPorOrdem = pesquisa.obterPerguntasPorOrdem();
            // Grouping by bloco gives one row per distinct block, ordered by block number.
            c = database.query("pesquisa_rodizio_perguntas",new String[]{"bloco"}, "id = " + pesquisa.getId(), null,"bloco" , null, "bloco");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int bloco = c.getInt(0);

                List<PerguntaRodizio> perguntas = new ArrayList<>();
                // Only rows with visivel = 0 are taken, in rotation order. A block whose rows all
                // have another visivel value ends up empty and is left out of the map by the size
                // check below.
                cursorPerguntas = database.query("pesquisa_rodizio_perguntas",new String[]{"pergunta_id", "ordem"}, "id = " + pesquisa.getId() + " and bloco = " + bloco + " and visivel = 0", null,null , null, "ordem");
                cursorPerguntas.moveToFirst();
                while (!cursorPerguntas.isAfterLast()) {
                    int perguntaId = cursorPerguntas.getInt(0);
                    int ordemRodizio = cursorPerguntas.getInt(1);

                    PerguntaRodizio pr = new PerguntaRodizio();
                    pr.setPerguntaId(perguntaId);
                    pr.setOrdem(ordemRodizio);

                    // When no loaded question has this ordem, the entry keeps only its id and
                    // order, with no Pergunta attached.
                    if(mapPerguntasPorOrdem.containsKey(ordemRodizio)) {
                        Pergunta p = mapPerguntasPorOrdem.get(ordemRodizio);
                        pr.setPergunta(p);
                    }

                    perguntas.add(pr);

                    cursorPerguntas.moveToNext();
                }
                // Closed on each pass before the next block's query; the finally block also covers
                // a cursor left open by an exception.
                cursorPerguntas.close();

                // Empty blocks are not stored, so every block in the map has at least one
                // question.
                if(perguntas.size() > 0) {
                    mapPerguntasRodizio.put(bloco, perguntas);
                }

                c.moveToNext();
            }
            // The survey's rotation map is set only when the whole loop completes; after an
            // exception this line is not reached.
            pesquisa.setPerguntasRodizio(mapPerguntasRodizio);
        } catch (Exception e) {
            gravarErro("carregarPerguntasPesquisa", e, pesquisa.getId(), context);
            e.printStackTrace();
            pesquisa.setErro(1);
            pesquisa.setMsgErro("Erro ao carregar Perguntas OffLine");
            // A rotation failure returns 1 directly, whatever the first step returned.
            return 1;
        } finally {
            if (c != null) {
                c.close();
            }
            if (cursorPerguntas != null) {
                cursorPerguntas.close();
            }
        }
        return erro;
    }

    /**
     * Returns a new map of the survey's questions keyed by seq, without attaching them to the
     * survey and without restrictions, media, columns or rodizio_midias. The TreeMap orders by
     * seq, not by the ordem the query sorts on. On failure it logs, sets error 1 on the survey,
     * and returns the questions read so far.
     */
    public Map<Integer, Pergunta> getPerguntasPesquisa(Pesquisa pesquisa, Context context) {
        Map<Integer, Pergunta> mPerguntas = new TreeMap<>();
        Cursor c = null;
        try {
            // Opened inside the try, so a failure to open the database is caught and logged like a
            // query failure.
            SQLiteDatabase database = DbHelper.getHelper(context).getWritableDatabase();
            c = database.query("pesquisa_pergunta", new String[]{"seq", "pergunta", "ordem", "multipla", "respostas_possiveis", "matriz", "visivel", "preencher_todas", "semantico", "tipo", "total_pontos","rodizio","pergunta_dinamica","tipo_dinamica","respostas_possiveis_min"}, "id = " + pesquisa.getId(), null, null, null, "ordem ASC");

            c.moveToFirst();
            while (!c.isAfterLast()) {
                int seq = c.getInt(0);
                String pergunta = c.getString(1);
                int ordem = c.getInt(2);
                int multipla = c.getInt(3);
                int respostasPossiveis = c.getInt(4);
                int matriz = c.getInt(5);
                int visivel = c.getInt(6);
                int preencherTodas = c.getInt(7);
                int semantico = c.getInt(8);
                String tipo = c.getString(9);
                double totalPontos = c.getDouble(10);
                int rodizio = c.getInt(11);
                int perguntaDinamicaId = c.getInt(12);
                int tipoDinamica = c.getInt(13);
                int respostasPossiveisMinimo = c.getInt(14);

                Pergunta p = new Pergunta();
                p.setPesquisaId(pesquisa.getId());
                p.setId(seq);
                p.setPergunta(pergunta);
                p.setOrdem(ordem);
                p.setMultipla(multipla);
                p.setRespostasPossiveis(respostasPossiveis);
                p.setMatriz(matriz);
                p.setVisivel(visivel);
                p.setPreencherTodas(preencherTodas);
                p.setSemantico(semantico);
                p.setTipo(tipo);
                p.setTotalPontos(totalPontos);
                p.setRodizio(rodizio);
                p.setPerguntaDinamicaId(perguntaDinamicaId);
                p.setTipoDinamica(tipoDinamica);
                p.setRespostasPossiveisMin(respostasPossiveisMinimo);

                // A duplicate seq would replace the earlier entry, so one question is kept per
                // seq.
                mPerguntas.put(seq, p);
                c.moveToNext();
            }
        } catch (Exception e) {
            gravarErro("getPerguntasPesquisa", e, pesquisa.getId(), context);
            e.printStackTrace();
            pesquisa.setErro(1);
            pesquisa.setMsgErro("Erro ao carregar getPerguntasPesquisa");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return mPerguntas;
    }

    /**
     * Same as getPerguntasPesquisa but limited to rows whose visivel column is 0. Its errors use
     * the getPerguntasPesquisa tag and message, so the two methods share one label in the error
     * table.
     */
    public Map<Integer, Pergunta> getPerguntasVisiveisPesquisa(Pesquisa pesquisa, Context context) {
        Map<Integer, Pergunta> mPerguntas = new TreeMap<>();
        Cursor c = null;
        try {
            SQLiteDatabase database = DbHelper.getHelper(context).getWritableDatabase();
            c = database.query("pesquisa_pergunta", new String[]{"seq", "pergunta", "ordem", "multipla", "respostas_possiveis", "matriz", "visivel", "preencher_todas", "semantico", "tipo", "total_pontos","rodizio","pergunta_dinamica","tipo_dinamica","respostas_possiveis_min"}, "id = " + pesquisa.getId() + " and visivel = 0", null, null, null, "ordem ASC");

            c.moveToFirst();
            while (!c.isAfterLast()) {
                int seq = c.getInt(0);
                String pergunta = c.getString(1);
                int ordem = c.getInt(2);
                int multipla = c.getInt(3);
                int respostasPossiveis = c.getInt(4);
                int matriz = c.getInt(5);
                int visivel = c.getInt(6);
                int preencherTodas = c.getInt(7);
                int semantico = c.getInt(8);
                String tipo = c.getString(9);
                double totalPontos = c.getDouble(10);
                int rodizio = c.getInt(11);
                int perguntaDinamicaId = c.getInt(12);
                int tipoDinamica = c.getInt(13);
                int respostasPossiveisMinimo = c.getInt(14);

                Pergunta p = new Pergunta();
                p.setPesquisaId(pesquisa.getId());
                p.setId(seq);
                p.setPergunta(pergunta);
                p.setOrdem(ordem);
                p.setMultipla(multipla);
                p.setRespostasPossiveis(respostasPossiveis);
                p.setMatriz(matriz);
                p.setVisivel(visivel);
                p.setPreencherTodas(preencherTodas);
                p.setSemantico(semantico);
                p.setTipo(tipo);
                p.setTotalPontos(totalPontos);
                p.setRodizio(rodizio);
                p.setPerguntaDinamicaId(perguntaDinamicaId);
                p.setTipoDinamica(tipoDinamica);
                p.setRespostasPossiveisMin(respostasPossiveisMinimo);
                mPerguntas.put(seq, p);
                c.moveToNext();
            }
        } catch (Exception e) {
            gravarErro("getPerguntasPesquisa", e, pesquisa.getId(), context);
            e.printStackTrace();
            pesquisa.setErro(1);
            pesquisa.setMsgErro("Erro ao carregar getPerguntasPesquisa");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return mPerguntas;
    }

    /**
     * Loads a question's restrictions. Each restricoes_pergunta row, taken in seq order, names
     * another question and carries its respondida flag and qtde. For rows with respondida 0 it
     * also reads the answer list from restricoes_resposta, resolving dropdown item text when
     * resp_menu_suspenso is set. It then adds the logical operators from restricoes_op. It returns
     * 0, or 1 after logging and setting the survey's error.
     */
    private int carregarRestricoes(Pesquisa pesquisa, Pergunta p, Context context) {
        Cursor c = null;
        Cursor c2 = null;
        Cursor cOperador = null;

        SQLiteDatabase database = DbHelper.getHelper(context).getWritableDatabase();

        try {
            // Column 0 is the question this restriction refers to; seq numbers the restriction
            // within the current question.
            c = database.query("restricoes_pergunta", new String[]{"pergunta_restricao", "seq", "respondida", "qtde"}, "id = " + pesquisa.getId() + " and pergunta = " + p.getId(), null, null, null, "seq");

            c.moveToFirst();
            while (!c.isAfterLast()) {
                int pergunta = c.getInt(0);
                int seq = c.getInt(1);
                int respondida = c.getInt(2);
                int qtde = c.getInt(3);

                List<RespostaRestricao> listaRestricoes = new ArrayList<>();

                // The answer rows are read only when respondida is 0. Otherwise the restriction is
                // added with an empty list.
                if(respondida == 0){
                    // Answers are matched on survey, question, restriction seq and the referenced
                    // question, so two restrictions pointing at the same other question keep
                    // separate answer lists.
                    c2 = database.query("restricoes_resposta", new String[]{"resposta_restricao", "encerrar", "respondida2","resp_menu_suspenso"}, "id = " + pesquisa.getId() + " and pergunta = " + p.getId() + " and seq = " + seq + " and pergunta_restricao = " + pergunta, null, null, null, null);

                    c2.moveToFirst();
                    while (!c2.isAfterLast()) {
                        int respostaRestricao = c2.getInt(0);
                        int encerrar = c2.getInt(1);
                        int respondida2 = c2.getInt(2);
                        int respMenuSuspenso = c2.getInt(3);
                        String respostaSuspenso = "";
                        // A resp_menu_suspenso above 0 names an item of the referenced question's
                        // dropdown for this answer. Only items with visivel = 0 are looked up.
                        if(respMenuSuspenso > 0){
                            String query = "select texto from pesquisa_pergunta_menu_suspenso where id = " + pesquisa.getId() + " and pergunta = " + pergunta + " and resposta = " + respostaRestricao + " and seq = " + respMenuSuspenso + " and visivel = 0";

                            // simpleQueryForString returns the first column of the first row.
                            // Try-with-resources closes the compiled statement on every pass.
                            try (SQLiteStatement pst3 = database.compileStatement(query)) {
                                respostaSuspenso = pst3.simpleQueryForString();
                            } catch (SQLiteDoneException e) {
                                // item do menu sem linha: a resposta fica sem o texto
                            }
                        }
                        RespostaRestricao r = new RespostaRestricao();
                        r.setId(respostaRestricao);
                        r.setEncerrar(encerrar);
                        r.setRespondida(respondida2);
                        r.setRespMenuSuspenso(respMenuSuspenso);
                        r.setRespMenuSuspensoStr(respostaSuspenso);

                        listaRestricoes.add(r);
                        c2.moveToNext();
                    }
                    // Closed here because c2 is reassigned on the next restriction row and the
                    // finally block only sees the last one.
                    c2.close();
                }

                // Added even when the answer list is empty, which happens whenever respondida is
                // not 0 or no answer rows match.
                p.addRestricao(pergunta, seq, listaRestricoes,respondida,qtde);
                c.moveToNext();
            }

            // Operators are read after all the restrictions, in seq order, and stored under their
            // seq through addOperador. Each one holds the operator text and the ids of the
            // question, answer and dropdown item it tests.
            cOperador = database.query("restricoes_op", new String[]{"seq", "op", "pergunta_restricao", "resposta_restricao","resp_menu_suspenso"}, "id = " + pesquisa.getId() + " and pergunta = " + p.getId(), null, null, null, "seq");

            cOperador.moveToFirst();
            while (!cOperador.isAfterLast()) {
                int opSeq = cOperador.getInt(0);
                String op = cOperador.getString(1);
                int perguntaRestricao = cOperador.getInt(2);
                int respostaRestricao = cOperador.getInt(3);
                int respMenuSuspenso = cOperador.getInt(4);

                OperadorLogico operadorLogico = new OperadorLogico();
                operadorLogico.setSeq(opSeq);
                operadorLogico.setOp(op);
                operadorLogico.setPerguntaRestricaoId(perguntaRestricao);
                operadorLogico.setRespostaRestricaoId(respostaRestricao);
                operadorLogico.setRespMenuSuspenso(respMenuSuspenso);

                p.addOperador(opSeq,operadorLogico);
                cOperador.moveToNext();
            }
        } catch (Exception e) {
            gravarErro("carregarRestricoes", e, pesquisa.getId(), context);
            e.printStackTrace();
            pesquisa.setErro(1);
            pesquisa.setMsgErro("Erro ao carregar as Restrições OffLine");
            return 1;
        } finally {
            if (c != null) {
                c.close();
            }
            if (c2 != null) {
                c2.close();
            }
            if (cOperador != null) {
                cOperador.close();
            }
        }
        return 0;
    }

    /**
     * Adds each pergunta_fotos row of the question in seq order, with file name, size from tamanho
     * and visivel flag. It returns 0, or 1 after logging and setting the survey's error.
     */
    private int carregarFotos(Pesquisa pesquisa, Pergunta p, Context context) {
        Cursor c = null;
        SQLiteDatabase database = DbHelper.getHelper(context).getWritableDatabase();

        try {
            c = database.query("pergunta_fotos", new String[]{"seq", "arquivo", "tamanho", "visivel"}, "id = " + pesquisa.getId() + " and pergunta = " + p.getId(), null, null, null, "seq");

            c.moveToFirst();
            while (!c.isAfterLast()) {
                int seq = c.getInt(0);
                String arquivo = c.getString(1);
                long tamanho = c.getLong(2);
                int visivel = c.getInt(3);

                p.addFotos(seq, arquivo, tamanho, visivel);

                c.moveToNext();
            }
        } catch (Exception e) {
            gravarErro("carregarFotos", e, pesquisa.getId(), context);
            e.printStackTrace();
            pesquisa.setErro(1);
            pesquisa.setMsgErro("Erro ao carregar as Fotos OffLine");
            return 1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Adds the question's matrix columns in seq order. For each column it also reads that column's
     * dropdown items, in seq order, and encodes each one as seq#texto#visivel; for example, item 2
     * with text Sim and visivel 0 becomes 2#Sim#0. It returns 0, or 1 after logging and setting
     * the survey's error.
     */
    private int carregarColunas(Pesquisa pesquisa, Pergunta p, Context context) {
        Cursor c = null;
        SQLiteDatabase database = DbHelper.getHelper(context).getWritableDatabase();

        try {
            c = database.query("pesquisa_pergunta_matriz", new String[]{"seq", "ordem", "valor", "visivel", "tipo_aberta","exclusiva"}, "id = " + pesquisa.getId() + " and pergunta = " + p.getId(), null, null, null, "seq");

            c.moveToFirst();
            while (!c.isAfterLast()) {
                int seq = c.getInt(0);
                int ordem = c.getInt(1);
                String valor = c.getString(2);
                int visivel = c.getInt(3);
                String tipoAberta = c.getString(4);
                int exclusiva = c.getInt(5);

                // Dropdown items are matched by coluna equal to the column's seq.
                Cursor c3 = database.query("pesquisa_pergunta_matriz_suspenso", new String[]{"seq", "texto", "visivel"}, "id = " + pesquisa.getId() + " and pergunta = " + p.getId() + " and coluna = " + seq, null, null, null, "seq");

                List<String> itensSuspenso = new ArrayList<>();

                c3.moveToFirst();
                while (!c3.isAfterLast()) {
                    int seqItemSuspenso = c3.getInt(0);
                    String textoItemSuspenso = c3.getString(1);
                    int visivelItemSuspenso = c3.getInt(2);

                    String itemSuspenso = seqItemSuspenso + "#" + textoItemSuspenso + "#" + visivelItemSuspenso;

                    itensSuspenso.add(itemSuspenso);
                    c3.moveToNext();
                }
                // Closed at the end of each column's pass, before the next column's query opens a
                // new cursor.
                c3.close();

                // exclusiva becomes true only for the stored value 1; 0, 2 or any other value
                // gives false.
                p.adicionarColuna(seq, ordem, valor, visivel, tipoAberta, itensSuspenso,(exclusiva == 1));

                c.moveToNext();
            }
        } catch (Exception e) {
            gravarErro("carregarColunas", e, pesquisa.getId(), context);
            e.printStackTrace();
            pesquisa.setErro(1);
            pesquisa.setMsgErro("Erro ao carregar as Colunas da Matriz OffLine");
            return 1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Adds the question's pergunta_videos rows in seq order with file, size, type and visibility.
     * It returns 0, or 1 after logging and setting the survey's error.
     */
    private int carregarVideos(Pesquisa pesquisa, Pergunta p, Context context) {
        Cursor c = null;
        SQLiteDatabase database = DbHelper.getHelper(context).getWritableDatabase();

        try {
            c = database.query("pergunta_videos", new String[]{"seq", "arquivo", "tamanho", "tipo", "visivel"}, "id = " + pesquisa.getId() + " and pergunta = " + p.getId(), null, null, null, "seq");

            c.moveToFirst();
            while (!c.isAfterLast()) {
                int seq = c.getInt(0);
                String arquivo = c.getString(1);
                long tamanho = c.getLong(2);
                String tipo = c.getString(3);
                int visivel = c.getInt(4);

                p.addVideos(seq, arquivo, tamanho, tipo, visivel);

                c.moveToNext();
            }
        } catch (Exception e) {
            gravarErro("carregarVideos", e, pesquisa.getId(), context);
            e.printStackTrace();
            pesquisa.setErro(1);
            pesquisa.setMsgErro("Erro ao carregar os Videos OffLine");
            return 1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Loads quotas for each sector. It keeps a quota only when its question and first answer still
     * exist in the loaded survey. When a second question and answer are set and found they are
     * attached; otherwise the quota keeps only the first pair. A failure on one sector is logged
     * and the loop continues with the next one, and the call then returns 1.
     */
    public int carregarCotasV1(Pesquisa pesquisa, Context context) {
        Cursor c = null;
        // Reuses the shared handle when an earlier loader opened it and opens it otherwise, so
        // this method also works on a fresh instance.
        if (db == null) {
            db = DbHelper.getHelper(context).getWritableDatabase();
        }
        Map<Integer, Pesquisa.Setor> setores;
        // The questions must already be loaded into the survey, for example by
        // carregarPerguntasPesquisa; with an empty map every quota row is skipped.
        Map<Integer, Pergunta> perguntas = pesquisa.getPerguntas();

        int erro = 0;
        // When the full sector list was loaded and is non-empty it is used; otherwise, including
        // when it is null, the participant's sectors are used.
        if (pesquisa.getTodosSetores() != null) {
            setores = pesquisa.getTodosSetores().size() > 0 ? pesquisa.getTodosSetores() : pesquisa.getSetores();
        }else{
            setores = pesquisa.getSetores();
        }
        for (Pesquisa.Setor s : setores.values()) {
            try {
                // One query per sector, sorted by first question, then second question, second
                // answer and first answer, so quotas are added grouped by question pair.
                c = db.query("pesquisa_cotav1", new String[]{"p_id", "resposta_seq", "cota", "p2_id", "resposta2_seq", "qtde_coletada","visivel"}, "id = " + pesquisa.getId() + " and setor_id=" + s.getId(), null, null, null, "p_id, p2_id, resposta2_seq, resposta_seq");
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int pId = c.getInt(0);
                    int respostaId = c.getInt(1);
                    int cota = c.getInt(2);
                    int p2Id = c.getInt(3);
                    int respostaId2 = c.getInt(4);
                    int qtdeColetada = c.getInt(5);
                    int visivel = c.getInt(6);

                    // Quota rows whose question is no longer in the survey are skipped without
                    // logging.
                    if(perguntas.containsKey(pId)) {
                        Pergunta pergunta = perguntas.get(pId);
                        // The answers are fetched through the question for each quota row. A row
                        // whose first answer is missing from them is skipped entirely.
                        Map<Integer, Pergunta.Resposta> mRespostas = pergunta.obterRespostas(context);
                        //Verificar se ainda existe a resposta1 e a resposta2 antes de gravar a cota
                        if(mRespostas.containsKey(respostaId)) {
                            Pergunta.Resposta resposta = mRespostas.get(respostaId);

                            CotaV1 cota1 = new CotaV1();
                            cota1.setCota(cota);
                            cota1.setPergunta(pergunta);
                            cota1.setResposta(resposta);
                            cota1.setSetor(s);
                            cota1.setQtdeColetada(qtdeColetada);
                            cota1.setVisivel(visivel);

                            //Pergunta 2
                            if (p2Id > 0){
                                // A p2_id of 0 or less means a quota on a single question. When
                                // the second question or answer cannot be found, the quota is
                                // still added with whatever was found.
                                if (perguntas.containsKey(p2Id)) {
                                    Pergunta pergunta2 = perguntas.get(p2Id);
                                    cota1.setPergunta2(pergunta2);

                                    Map<Integer, Pergunta.Resposta> mRespostas2 = pergunta2.obterRespostas(context);
                                    if(mRespostas2.containsKey(respostaId2)) {
                                        Pergunta.Resposta resposta2 = mRespostas2.get(respostaId2);
                                        cota1.setResposta2(resposta2);
                                    }
                                }
                            }
                            pesquisa.addCotasV1(cota1);
                        }
                    }
                    c.moveToNext();
                }
            } catch (Exception e) {
                gravarErro("carregarCotasV1", e, pesquisa.getId(), context);
                e.printStackTrace();
                pesquisa.setErro(1);
                pesquisa.setMsgErro("Erro ao carregar as Cotas OffLine V1");
                // erro stays 1 for the rest of the loop, so one bad sector makes the whole call
                // return 1 while the other sectors still load.
                erro = 1;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return erro;
    }

    /**
     * Stores an Erro row with the current time, the tag, the exception's full stack trace as text
     * (empty when e is null) and the survey id. The user id comes from the usuario field and stays
     * unset when no earlier call on this instance stored a user.
     */
    public void gravarErro(String tipo, Exception e, long pesquisaId, Context context) {
        String descricao = "";
        if (e != null) {
            // The trace is printed into a StringWriter, so it contains exactly what
            // printStackTrace would write to the console, causes included.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            e.printStackTrace(pw);
            descricao = sw.getBuffer().toString();
        }
        Erro erro = new Erro();
        erro.setData(new Date());
        erro.setTipo(tipo);
        erro.setDescricao(descricao);
        if (usuario != null) {
            erro.setUsuarioId(usuario.getId());
        }
        erro.setPesquisaId(pesquisaId);
        // incluir receives the context, which it uses to write the row.
        erro.incluir(context);
    }

    /**
     * Same record but with an explicit user id. Unlike the other exception overloads, e is used
     * without a null check, so callers must pass an exception.
     */
    public void gravarErro(String tipo, Exception e, long pesquisaId, Context context, long usuarioId) {
        String descricao = "";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        descricao = sw.getBuffer().toString();

        Erro erro = new Erro();
        erro.setData(new Date());
        erro.setTipo(tipo);
        erro.setDescricao(descricao);
        erro.setUsuarioId(usuarioId);
        erro.setPesquisaId(pesquisaId);
        erro.incluir(context);
    }

    /**
     * Variant that takes the user object. A null user leaves the id unset, and the usuario field
     * is neither read nor changed.
     */
    public void gravarErro(String tipo, Exception e, long pesquisaId, Context context, Usuario usuario) {
        String descricao = "";
        if (e != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            e.printStackTrace(pw);
            descricao = sw.getBuffer().toString();
        }

        Erro erro = new Erro();
        erro.setData(new Date());
        erro.setTipo(tipo);
        erro.setDescricao(descricao);
        if (usuario != null) {
            erro.setUsuarioId(usuario.getId());
        }
        erro.setPesquisaId(pesquisaId);
        erro.incluir(context);
    }

    /**
     * Stores a description the caller has already prepared; sincronizarCotasEStatus uses it to
     * keep the server reply next to the message.
     */
    public void gravarErro(String tipo, String descricao, long pesquisaId, Context context, Usuario usuario) {
        Erro erro = new Erro();
        erro.setData(new Date());
        erro.setTipo(tipo);
        erro.setDescricao(descricao);
        if (usuario != null) {
            erro.setUsuarioId(usuario.getId());
        }
        erro.setPesquisaId(pesquisaId);
        erro.incluir(context);
    }

    /**
     * Prepared description with an explicit user id; nothing is read from the instance fields.
     */
    public void gravarErro(String tipo, String descricao, long pesquisaId, Context context, long usuarioId) {
        Erro erro = new Erro();
        erro.setData(new Date());
        erro.setTipo(tipo);
        erro.setDescricao(descricao);
        erro.setUsuarioId(usuarioId);
        erro.setPesquisaId(pesquisaId);
        erro.incluir(context);
    }

    /**
     * Free space in whole megabytes on the data partition: available blocks times block size,
     * divided by 1,048,576 with integer division. For example, 1,572,864 free bytes reports 1.
     */
    public long getEspacoLivreMB() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024);
    }

    /**
     * Parses the server reply and returns true only when the last <Erro> element's id child is 0.
     * A null reply, no Erro element, or any parse failure gives false. For example, two Erro
     * elements with ids 0 then 3 give false, and ids 3 then 0 give true.
     */
    public boolean erroRetornoXML(String result) {
        boolean semErro = false;
        if (result != null) {
            try {
                // Removes every occurrence of the listed prefix text and of the U+FEFF byte order
                // mark before the text is encoded back to UTF-8 bytes for parsing.
                String cleanedXml = result.replace("ï»¿", "").replace("\uFEFF", "");
                InputStream stream = new ByteArrayInputStream(cleanedXml.getBytes(StandardCharsets.UTF_8));
                XMLDOMParser parser = new XMLDOMParser();
                Document doc = parser.getDocument(stream);
                NodeList nl = doc.getElementsByTagName("Erro");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    // A non-numeric id throws NumberFormatException, which is caught and turned
                    // into false.
                    int erro = Integer.parseInt(parser.getValue(e, "id"));
                    semErro = erro == 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return semErro;
    }

    /**
     * Returns the id of the last <Erro> element, or 0 when the reply is null, has none, or fails
     * to parse. If an element fails partway through, the code read from an earlier element is
     * kept.
     */
    public int codErroRetornoXML(String result) {
        int codigoErro = 0;
        if (result != null) {
            String cleanedXml = result.replace("ï»¿", "").replace("\uFEFF", "");
            try {
                InputStream stream = new ByteArrayInputStream(cleanedXml.getBytes(StandardCharsets.UTF_8));
                XMLDOMParser parser = new XMLDOMParser();
                Document doc = parser.getDocument(stream);
                NodeList nl = doc.getElementsByTagName("Erro");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    codigoErro = Integer.valueOf(parser.getValue(e, "id"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return codigoErro;
    }

    /**
     * For each <Reprovada> element it records a rejected interview through
     * pesquisa.incluirReprovacao, with its id, reason, collection date in yyyy-MM-dd form and
     * status. result must not be null. The first bad element stops the loop, and entries already
     * recorded stay.
     */
    public void gravarReprovacoes(Context context,Pesquisa pesquisa, String result,Usuario usuario) {
        String cleanedXml = result.replace("ï»¿", "").replace("\uFEFF", "");
        long entrevistaId = 0;
        String motivo = "";
        try {
            InputStream stream = new ByteArrayInputStream(cleanedXml.getBytes(StandardCharsets.UTF_8));
            XMLDOMParser parser = new XMLDOMParser();
            Document doc = parser.getDocument(stream);
            NodeList nl = doc.getElementsByTagName("Reprovada");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                entrevistaId = Long.parseLong(parser.getValue(e, "id"));
                motivo = parser.getValue(e, "motivo");
                // A new formatter is created for each element. A date in any other form throws,
                // and the remaining elements are skipped.
                Date dataColeta = new SimpleDateFormat("yyyy-MM-dd").parse(parser.getValue(e, "data"));
                int status = Integer.valueOf(parser.getValue(e, "status"));
                pesquisa.incluirReprovacao(context,usuario,entrevistaId,motivo,dataColeta,status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The tag carries the id and reason of the element being read when the failure
            // happened, or those of the previous element when the failure came before they were
            // reassigned.
            gravarErro("Erro gravacao dos motivos, entreviataId = " + entrevistaId + ", motivo = " + motivo, e, pesquisa.getId(), context,usuario);
        }
    }

    /**
     * Same parsing and the same result rule as erroRetornoXML: true only when the last <Erro> id
     * is 0, and false for null, missing or unparseable replies.
     */
    public boolean erroRetornoAudioXML(String result) {
        boolean semErro = false;
        if (result != null) {
            String cleanedXml = result.replace("ï»¿", "").replace("\uFEFF", "");
            try {
                InputStream stream = new ByteArrayInputStream(cleanedXml.getBytes(StandardCharsets.UTF_8));
                XMLDOMParser parser = new XMLDOMParser();
                Document doc = parser.getDocument(stream);
                NodeList nl = doc.getElementsByTagName("Erro");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    int erro = Integer.parseInt(parser.getValue(e, "id"));
                    semErro = erro == 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return semErro;
    }

    /**
     * Builds a Usuario from the <Usuario> element of a login reply, taking id, nome (stored as
     * chave), uuid and the keyAes and ivAes pair that criarHttpURLConnection later uses to decrypt
     * replies. Only elements with an id above 0 produce a user, and the last such element wins.
     * Otherwise, or on any failure, null is returned.
     */
    public Usuario retornoLoginXML(String result) {
        Usuario u = null;
        if (result != null) {
            String cleanedXml = result.replace("ï»¿", "").replace("\uFEFF", "");
            try {
                InputStream stream = new ByteArrayInputStream(cleanedXml.getBytes(StandardCharsets.UTF_8));
                XMLDOMParser parser = new XMLDOMParser();
                Document doc = parser.getDocument(stream);
                NodeList nl = doc.getElementsByTagName("Usuario");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    // The id is parsed as an int and widened to long, so an id beyond the int
                    // range throws and the method returns whatever user it had built before.
                    long usuarioId = Integer.parseInt(parser.getValue(e, "id"));
                    String chave = parser.getValue(e, "nome");
                    String uuid = parser.getValue(e, "uuid");
                    String keyAes = parser.getValue(e, "keyAes");
                    String ivAes = parser.getValue(e, "ivAes");

                    // An id of 0 or below, such as one a reply uses to signal a failed login,
                    // leaves u null.
                    if (usuarioId > 0) {
                        u = new Usuario();
                        u.setId(usuarioId);
                        u.setChave(chave);
                        u.setUuid(uuid);
                        u.setKeyAes(keyAes);
                        u.setIvAes(ivAes);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return u;
    }

    /**
     * Returns the qtde child of the last <QtdeReal> element, or 0 when the reply is null, has
     * none, or fails to parse.
     */
    public int getQtdeRealXML(String result) {
        int qtdeReal = 0;
        if (result != null) {
            String cleanedXml = result.replace("ï»¿", "").replace("\uFEFF", "");
            try {
                InputStream stream = new ByteArrayInputStream(cleanedXml.getBytes(StandardCharsets.UTF_8));
                XMLDOMParser parser = new XMLDOMParser();
                Document doc = parser.getDocument(stream);
                NodeList nl = doc.getElementsByTagName("QtdeReal");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    qtdeReal = Integer.parseInt(parser.getValue(e, "qtde"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return qtdeReal;
    }

    /**
     * Serializes the error records into an <Erros> document with one <Erro> per record. Each
     * contains the survey id, tag, description in CDATA, user id, timestamp, app and Android
     * versions, and the device model passed in. The output is indented UTF-8 with an XML
     * declaration. The method stores usuario in the field and returns null after logging when
     * building or transforming fails. An empty collection gives just the root element.
     */
    public String gerarXMLErros(Collection<Erro> erros, String modelo, Context context, Usuario usuario,long pesquisaId) {
        this.usuario = usuario;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder;

            docBuilder = docFactory.newDocumentBuilder();

            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("Erros");

            // Timestamps use yyyy-MM-dd HH:mm:ss in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            for (Erro e : erros) {
                Element erroElement = doc.createElement("Erro");

                Element pesquisaIdElement = doc.createElement("pesquisaId");
                pesquisaIdElement.setTextContent(Long.valueOf(e.getPesquisaId()).toString());

                Element tipoElement = doc.createElement("tipo");
                tipoElement.setTextContent(e.getTipo());

                Element descricaoElement = doc.createElement("descricao");
                // CDATA lets stack traces containing <, > or & pass through without escaping.
                CDATASection cDATAElement = doc.createCDATASection(e.getDescricao());
                descricaoElement.appendChild(cDATAElement);

                Element usuarioIdElement = doc.createElement("usuarioId");
                usuarioIdElement.setTextContent(Long.valueOf(e.getUsuarioId()).toString());

                Element dataElement = doc.createElement("data");
                // Every record needs a date, because format throws on null and the whole document
                // would then be lost to the catch.
                dataElement.setTextContent(format.format(e.getData()));

                Element versaoAppElement = doc.createElement("versaoApp");
                versaoAppElement.setTextContent(e.getVersaoApp());

                Element versaoAndroidElement = doc.createElement("versaoAndroid");
                versaoAndroidElement.setTextContent(e.getVersaoAndroid());

                Element modeloElement = doc.createElement("modelo");
                // The model string is the same for every record in the document.
                modeloElement.setTextContent(modelo);

                erroElement.appendChild(pesquisaIdElement);
                erroElement.appendChild(tipoElement);
                erroElement.appendChild(descricaoElement);
                erroElement.appendChild(usuarioIdElement);
                erroElement.appendChild(dataElement);
                erroElement.appendChild(versaoAppElement);
                erroElement.appendChild(versaoAndroidElement);
                erroElement.appendChild(modeloElement);

                rootElement.appendChild(erroElement);
            }

            // The root is attached only after all records are built; serialization below starts
            // from the document element.
            doc.appendChild(rootElement);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            // Output settings: indented, xml method, declaration included, version 1.0, UTF-8
            // encoding.
            Properties p = new Properties();
            p.setProperty(OutputKeys.INDENT, "yes");
            p.setProperty(OutputKeys.METHOD, "xml");
            p.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            p.setProperty(OutputKeys.VERSION, "1.0");
            p.setProperty(OutputKeys.ENCODING, "UTF-8");

            transformer.setOutputProperties(p);

            DOMSource source = new DOMSource(doc.getDocumentElement());
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(stream);

            transformer.transform(source, result);

            // ByteArrayOutputStream.toString decodes with the platform default charset, which is
            // UTF-8 on Android and so matches the declared encoding.
            return stream.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // The user passed to this method is logged with the error.
            gravarErro("Erro gerarXMLErros", e, pesquisaId, context, usuario);
        }
        return null;
    }

    /**
     * Builds the <Entrevistas> upload document. For each interview it writes header fields, one
     * <Pergunta> per answered question, then the dynamic answers from
     * getPerguntaRespondidasDinamicas4e5, then <Audio> and <FotoCapturada> entries with file
     * sizes, and finally <Acompanhamento>, <AcompanhamentoPergunta> and <Agendamento> entries. For
     * online sends, the survey also appends the UUIDs of collections already sent. It returns
     * indented UTF-8 text, or null after logging when anything outside the inner guarded sections
     * throws.
     */
    public String gerarXMLEntrevistasV1(Collection<Entrevista> entrevistas, Pesquisa pesquisa, Context context, Usuario usuario,int tipoEnvio, boolean online) {
        this.usuario = usuario;

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("Entrevistas");

            // Each interview reads its audios, captured photos and follow-up rows from the
            // database before its element is built. Any of these collections that is null is
            // skipped below.
            for (Entrevista e : entrevistas) {

                //Obter os audios para o envio
                Collection<String> audios = e.getNomeAudiosBD(context);

                //Obter as fotos capturadas
                Collection<FotoCapturada> fotosCapturadas = e.getNomeFotosCapturadasBD(context);

                //Acompanhamentos
                Collection<Acompanhamento> acompanhamentos = e.getAcompanhamentosBD(context);

                //Acompanhamentos das perguntas
                Collection<AcompanhamentoPergunta> acompanhamentosPerguntas = e.getAcompanhamentosPerguntasBD(context);

                //Agendamentos
                Collection<Agendamento> lAgendamento = e.getAgendamentos();

                Element entrevistaElement = doc.createElement("Entrevista");

                Element usuarioIdElement = doc.createElement("usuarioId");
                // Times are written as epoch milliseconds, so dataInicio and dataFim must not be
                // null.
                usuarioIdElement.setTextContent(Long.valueOf(e.getUsuario().getId()).toString());

                Element setorIdElement = doc.createElement("setorId");
                setorIdElement.setTextContent(Integer.valueOf(e.getSetor()).toString());

                Element dataInicioElement = doc.createElement("dataInicio");
                dataInicioElement.setTextContent(Long.valueOf(e.getDataInicio().getTime()).toString());

                Element dataFimElement = doc.createElement("dataFim");
                dataFimElement.setTextContent(Long.valueOf(e.getDataFim().getTime()).toString());

                Element criacaoElement = doc.createElement("criacao");
                // criacao repeats the start time; it is not read from a separate field.
                criacaoElement.setTextContent(Long.valueOf(e.getDataInicio().getTime()).toString());

                Element latitudeElement = doc.createElement("latitude");
                latitudeElement.setTextContent(Double.valueOf(e.getLatitude()).toString());

                Element longitudeElement = doc.createElement("longitude");
                longitudeElement.setTextContent(Double.valueOf(e.getLongitude()).toString());

                Element providerElement = doc.createElement("provider");
                providerElement.setTextContent(e.getProvider());

                Element localizacaoElement = doc.createElement("localizacaoHabilitada");
                localizacaoElement.setTextContent(Integer.valueOf(e.getLocalizacaoHabilitada()).toString());

                Element ipElement = doc.createElement("ip");
                // ip is always sent as an empty element.
                ipElement.setTextContent("");

                Element coletaPadraoElement = doc.createElement("tipoColetaPadrao");
                coletaPadraoElement.setTextContent(Integer.valueOf(e.getTipoColetaPadrao()).toString());

                Element tipoEnvioElement = doc.createElement("tipoEnvio");
                // tipoEnvio comes from the caller and is the same for every interview in this
                // document.
                tipoEnvioElement.setTextContent(Integer.valueOf(tipoEnvio).toString());

                Element uuidAppElement = doc.createElement("uuid_app");
                uuidAppElement.setTextContent(e.getUuid());

                Element fakeGpsElement = doc.createElement("fakeGps");
                fakeGpsElement.setTextContent(Integer.valueOf(e.getFakeGPS()).toString());

                // The append order here fixes the order of the header children in the output.
                entrevistaElement.appendChild(usuarioIdElement);
                entrevistaElement.appendChild(setorIdElement);
                entrevistaElement.appendChild(dataInicioElement);
                entrevistaElement.appendChild(dataFimElement);
                entrevistaElement.appendChild(criacaoElement);
                entrevistaElement.appendChild(latitudeElement);
                entrevistaElement.appendChild(longitudeElement);
                entrevistaElement.appendChild(providerElement);
                entrevistaElement.appendChild(localizacaoElement);
                entrevistaElement.appendChild(ipElement);
                entrevistaElement.appendChild(coletaPadraoElement);
                entrevistaElement.appendChild(tipoEnvioElement);
                entrevistaElement.appendChild(uuidAppElement);
                entrevistaElement.appendChild(fakeGpsElement);

                //Perguntas
                Collection<PerguntaRespondida.Resposta> respostas;
                Collection<PerguntaRespondida.Resposta> respostasMultiplas;

                // Answered questions come from getRespondidasNovo. A question without answers
                // still produces a <Pergunta> holding only its ids.
                Collection<PerguntaRespondida> perguntas = e.getRespondidasNovo().values();
                Map<String,PerguntaRespondida> mapRespostasEscolhidas = e.getPerguntaRespondidasDinamicas4e5();

                for (PerguntaRespondida p : perguntas) {

                    Element perguntaElement = doc.createElement("Pergunta");

                    Element perguntaIdElement = doc.createElement("id");
                    perguntaIdElement.setTextContent(Integer.valueOf(p.getPerguntaId()).toString());

                    Element perguntaDinamica = doc.createElement("perguntaDinamica");
                    // perguntaDinamica and respostaDinamica are written by string concatenation of
                    // the dynamic ids.
                    perguntaDinamica.setTextContent(p.getPerguntaDinamicaId()+"");

                    Element respostaDinamica = doc.createElement("respostaDinamica");
                    respostaDinamica.setTextContent(p.getRespostaDinamicaId()+"");

                    perguntaElement.appendChild(perguntaIdElement);
                    perguntaElement.appendChild(perguntaDinamica);
                    perguntaElement.appendChild(respostaDinamica);

                    // Single and multiple answers use the same element format and are appended in
                    // that order under the same <Pergunta>.
                    respostas = p.getRespostas().values();
                    respostasMultiplas = p.getRespostasMultiplas();

                    if (respostas != null) {
                        montaRespostasXML(respostas, doc, perguntaElement);
                    }

                    if (respostasMultiplas != null) {
                        montaRespostasXML(respostasMultiplas, doc, perguntaElement);
                    }

                    entrevistaElement.appendChild(perguntaElement);
                }
                //RESPOSTAS ESCOLHIDAS DINAMICAS
                if (mapRespostasEscolhidas != null) {
                    // Dynamic answered questions get the same layout as normal ones and follow
                    // them inside the interview element.
                    for (PerguntaRespondida pr2 : mapRespostasEscolhidas.values()) {
                        Element perguntaElement = doc.createElement("Pergunta");

                        Element perguntaIdElement = doc.createElement("id");
                        perguntaIdElement.setTextContent(Integer.valueOf(pr2.getPerguntaId()).toString());

                        Element perguntaDinamica = doc.createElement("perguntaDinamica");
                        perguntaDinamica.setTextContent(pr2.getPerguntaDinamicaId() + "");

                        Element respostaDinamica = doc.createElement("respostaDinamica");
                        respostaDinamica.setTextContent(pr2.getRespostaDinamicaId() + "");

                        perguntaElement.appendChild(perguntaIdElement);
                        perguntaElement.appendChild(perguntaDinamica);
                        perguntaElement.appendChild(respostaDinamica);

                        respostas = pr2.getRespostas().values();
                        respostasMultiplas = pr2.getRespostasMultiplas();

                        if (respostas != null) {
                            montaRespostasXML(respostas, doc, perguntaElement);
                        }

                        if (respostasMultiplas != null) {
                            montaRespostasXML(respostasMultiplas, doc, perguntaElement);
                        }

                        entrevistaElement.appendChild(perguntaElement);
                    }
                }

                //Fim RESPOSTAS ESCOLHIDAS DINAMICAS

                //Envio de audios
                String nomeAudio;
                if (audios != null) {
                    Element audioElement;
                    Element nomeArquivoElement;
                    Element sizeElement;
                    // Sizes are read from files in the app's private files directory. A missing
                    // file, or a failure while checking it, reports size 0 instead of aborting the
                    // interview.
                    String nomeArquivo = context.getFilesDir() + "/";
                    for (String f : audios) {
                        audioElement = doc.createElement("Audio");

                        nomeArquivoElement = doc.createElement("nome");
                        nomeArquivoElement.setTextContent(f);

                        sizeElement = doc.createElement("size");
                        try {
                            nomeAudio = nomeArquivo + f;

                            String size;
                            if (new File(nomeAudio).exists()) {
                                // The size is the file length in bytes, written as text.
                                size = new File(nomeAudio).length() + "";
                            } else {
                                size = "0";
                            }
                            sizeElement.setTextContent(size);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            sizeElement.setTextContent("0");
                        }

                        audioElement.appendChild(nomeArquivoElement);
                        audioElement.appendChild(sizeElement);

                        entrevistaElement.appendChild(audioElement);
                    }
                }

                //Fotos Capturadas
                if (fotosCapturadas != null) {
                    Element fotoCapturadaElement;
                    Element perguntaFotoElement;
                    Element nomeArquivoElement;
                    Element sizeElement;
                    // Captured photos follow the same rule as audio files, and each entry also
                    // records the question the photo belongs to.
                    String nomeArquivo = context.getFilesDir() + "/";
                    for (FotoCapturada f : fotosCapturadas) {
                        fotoCapturadaElement = doc.createElement("FotoCapturada");

                        perguntaFotoElement = doc.createElement("pergunta");
                        perguntaFotoElement.setTextContent(f.getPerguntaId() + "");

                        nomeArquivoElement = doc.createElement("nome");
                        nomeArquivoElement.setTextContent(f.getNomeArquivo());

                        sizeElement = doc.createElement("size");
                        try {
                            String caminhoFoto = nomeArquivo + f.getNomeArquivo();
                            String size;
                            if (new File(caminhoFoto).exists()) {
                                size = new File(caminhoFoto).length() + "";
                            } else {
                                size = "0";
                            }
                            sizeElement.setTextContent(size);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            sizeElement.setTextContent("0");
                        }

                        fotoCapturadaElement.appendChild(perguntaFotoElement);
                        fotoCapturadaElement.appendChild(nomeArquivoElement);
                        fotoCapturadaElement.appendChild(sizeElement);

                        entrevistaElement.appendChild(fotoCapturadaElement);
                    }
                }

                //Acompanhamentos
                if (acompanhamentos != null) {
                    // An exception on one follow-up stops the remaining follow-ups of this
                    // interview, but it is logged and the interview is still sent; elements
                    // already appended stay in the document.
                    try {
                        for (Acompanhamento a : acompanhamentos) {
                            Element acompanhamentoElement = doc.createElement("Acompanhamento");
                            Element dataElement = doc.createElement("data");
                            // A new formatter is created for each follow-up, using yyyy-MM-dd
                            // HH:mm:ss.
                            dataElement.setTextContent(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(a.getData()));

                            Element codigoElement = doc.createElement("codigo");
                            codigoElement.setTextContent(a.getCodigo()+"");

                            Element statusElement = doc.createElement("status");
                            statusElement.setTextContent(a.getStatus()+"");

                            Element informacaoElement = doc.createElement("informacao");
                            // The free text in informacao is wrapped in CDATA so that markup
                            // characters pass through unescaped.
                            CDATASection cDATAElement = doc.createCDATASection(a.getInformacao());
                            informacaoElement.appendChild(cDATAElement);

                            acompanhamentoElement.appendChild(dataElement);
                            acompanhamentoElement.appendChild(codigoElement);
                            acompanhamentoElement.appendChild(statusElement);
                            acompanhamentoElement.appendChild(informacaoElement);

                            entrevistaElement.appendChild(acompanhamentoElement);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                        gravarErro("Erro gravando acompanhamentos", ex, pesquisa.getId(), context);
                    }
                }

                //Acompanhamentos das perguntas
                if (acompanhamentosPerguntas != null) {
                    try {
                        for (AcompanhamentoPergunta ap : acompanhamentosPerguntas) {
                            Element acompanhamentoPerguntaElement = doc.createElement("AcompanhamentoPergunta");

                            Element perguntaIdElement = doc.createElement("perguntaId");
                            perguntaIdElement.setTextContent("" + ap.getPerguntaId());

                            Element tipoElement = doc.createElement("tipo");
                            CDATASection cDATAElement = doc.createCDATASection(ap.getTipo());
                            tipoElement.appendChild(cDATAElement);

                            Element dataInicioAcompElement = doc.createElement("dataInicio");
                            // Per-question follow-up times are written by string concatenation,
                            // without a date format, unlike the scheduling dates below.
                            dataInicioAcompElement.setTextContent("" + ap.getDataInicio());

                            Element dataFimAcompElement = doc.createElement("dataFim");
                            dataFimAcompElement.setTextContent(ap.getDataFim() + "");

                            Element ordemElement = doc.createElement("ordem");
                            ordemElement.setTextContent("" + ap.getOrdem());

                            Element perguntaDinamicaId = doc.createElement("perguntaDinamica");
                            perguntaDinamicaId.setTextContent(ap.getPerguntaDinamica() + "");

                            Element respostaDinamicaId = doc.createElement("respostaDinamica");
                            respostaDinamicaId.setTextContent(ap.getRespostaDinamica()+"");

                            acompanhamentoPerguntaElement.appendChild(perguntaIdElement);
                            acompanhamentoPerguntaElement.appendChild(tipoElement);
                            acompanhamentoPerguntaElement.appendChild(dataInicioAcompElement);
                            acompanhamentoPerguntaElement.appendChild(dataFimAcompElement);
                            acompanhamentoPerguntaElement.appendChild(ordemElement);
                            acompanhamentoPerguntaElement.appendChild(perguntaDinamicaId);
                            acompanhamentoPerguntaElement.appendChild(respostaDinamicaId);

                            entrevistaElement.appendChild(acompanhamentoPerguntaElement);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                        // Logged under the same tag as the interview-level follow-ups.
                        gravarErro("Erro gravando acompanhamentos", ex, pesquisa.getId(), context);
                    }
                }

                //Agendamentos
                if(lAgendamento != null){
                    // Scheduling dates use yyyy-MM-dd HH:mm:ss. Each null date or identifier is
                    // sent as the literal text null, so every child element is always present.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (Agendamento a : lAgendamento) {
                        Date dataAgendamento = a.getDataAgendamento();
                        String identificacao = a.getIdentificador();
                        Date dataInicioAgendamento = a.getDataInicio();
                        Date dataFimAgendamento = a.getDataFim();
                        int finalizado = a.getFinalizado();
                        Date dataFinalizacao = a.getDataFinalizacao();
                        double latitude = a.getLat();
                        double longitude = a.getLongi();
                        int status = a.getStatus();

                        Element agendamentoElement = doc.createElement("Agendamento");

                        Element dataAgendamentoElement = doc.createElement("dataAgendamento");
                        if(dataAgendamento != null) {
                            dataAgendamentoElement.setTextContent(format.format(dataAgendamento));
                        }else{
                            dataAgendamentoElement.setTextContent("null");
                        }


                        Element identificacaoElement = doc.createElement("identificador");
                        if(identificacao != null) {
                            identificacaoElement.setTextContent(identificacao);
                        }else{
                            identificacaoElement.setTextContent("null");
                        }

                        Element dataInicioAgendamentoElement = doc.createElement("dataInicio");
                        if(dataInicioAgendamento != null) {
                            dataInicioAgendamentoElement.setTextContent(format.format(dataInicioAgendamento));
                        }else{
                            dataInicioAgendamentoElement.setTextContent("null");
                        }


                        Element dataFimAgendamentoElement = doc.createElement("dataFim");
                        if(dataFimAgendamento != null) {
                            dataFimAgendamentoElement.setTextContent(format.format(dataFimAgendamento));
                        }else{
                            dataFimAgendamentoElement.setTextContent("null");
                        }

                        Element finalizadoElement = doc.createElement("finalizado");
                        finalizadoElement.setTextContent(finalizado+"");

                        Element dataFinalizacaoElement = doc.createElement("dataFinalizacao");
                        if(dataFinalizacao != null) {
                            dataFinalizacaoElement.setTextContent(format.format(dataFinalizacao));
                        }else{
                            dataFinalizacaoElement.setTextContent("null");
                        }

                        Element latElement = doc.createElement("lat");
                        latElement.setTextContent(latitude+"");

                        Element longiElement = doc.createElement("longi");
                        longiElement.setTextContent(longitude+"");

                        Element statusElement = doc.createElement("status");
                        statusElement.setTextContent(status+"");

                        agendamentoElement.appendChild(dataAgendamentoElement);
                        agendamentoElement.appendChild(identificacaoElement);
                        agendamentoElement.appendChild(dataInicioAgendamentoElement);
                        agendamentoElement.appendChild(dataFimAgendamentoElement);
                        agendamentoElement.appendChild(finalizadoElement);
                        agendamentoElement.appendChild(dataFinalizacaoElement);
                        agendamentoElement.appendChild(latElement);
                        agendamentoElement.appendChild(longiElement);
                        agendamentoElement.appendChild(statusElement);

                        entrevistaElement.appendChild(agendamentoElement);
                    }
                }

                // The interview element goes under the root only after all its children are in
                // place.
                rootElement.appendChild(entrevistaElement);
            }

            //No envio online adiciona ao XML os UUIDs das coletas enviadas
            if (online) {
                // For online sends only, the survey appends collection UUIDs for its current
                // sector to the same root, after all interviews.
                pesquisa.obterXmlUuidColetasEnviadas(context, doc, rootElement, pesquisa.getSetorAtual());
            }

            // The root is attached last, so the survey's additions above are included in the
            // serialized output.
            doc.appendChild(rootElement);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            Properties p = new Properties();
            p.setProperty(OutputKeys.INDENT, "yes");
            p.setProperty(OutputKeys.METHOD, "xml");
            p.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            p.setProperty(OutputKeys.VERSION, "1.0");
            p.setProperty(OutputKeys.ENCODING, "UTF-8");

            transformer.setOutputProperties(p);

            DOMSource source = new DOMSource(doc.getDocumentElement());

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(stream);

            transformer.transform(source, result);

            return stream.toString();

        } catch (Exception e) {
            e.printStackTrace();
            gravarErro("Erro gerarXMLEntrevistasV1", e, pesquisa.getId(), context);
        }

        return null;
    }

    /**
     * Appends one <Resposta> per answer with its answer id, column id and open text in CDATA. The
     * same format serves single, multiple and dynamic answers.
     */
    private void montaRespostasXML(Collection<PerguntaRespondida.Resposta> respostas, Document doc, Element perguntaElement) {
        Element respostaElement;
        Element respostaIdElement;
        Element colunaIdElement;
        Element respostaAbertaElement;
        CDATASection cDATAElementResposta;
        for (PerguntaRespondida.Resposta r : respostas) {

            respostaElement = doc.createElement("Resposta");

            respostaIdElement = doc.createElement("id");
            respostaIdElement.setTextContent(Integer.valueOf(r.getRespostaId()).toString());

            colunaIdElement = doc.createElement("coluna");
            colunaIdElement.setTextContent(Integer.valueOf(r.getColunaId()).toString());

            respostaAbertaElement = doc.createElement("aberta");

            cDATAElementResposta = doc.createCDATASection(r.getRespostaAberta());

            respostaAbertaElement.appendChild(cDATAElementResposta);

            respostaElement.appendChild(respostaIdElement);
            respostaElement.appendChild(colunaIdElement);
            respostaElement.appendChild(respostaAbertaElement);

            perguntaElement.appendChild(respostaElement);
        }
    }

    /**
     * Input filter that rejects the whole insertion when any inserted character is a surrogate
     * half or an OTHER_SYMBOL character such as ©. Surrogate halves include most emoji. Returning
     * an empty string drops the insertion, and null accepts it unchanged, so pasting ok followed
     * by an emoji inserts nothing, not even ok.
     */
    public InputFilter getFiltersNoEmoji() {
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                // Characters are checked one UTF-16 unit at a time, so an emoji outside the BMP is
                // caught by its first surrogate.
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        };
        return filter;
    }

    /**
     * Returns true when every permission in the array is already granted. Otherwise it requests
     * only the missing ones in a single call under requestCode and returns false, and the user's
     * answer arrives later in the activity's permission result callback.
     */
    public boolean checkPermissions(Activity activity, int requestCode) {
        List<String> list = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                list.add(p);
            }
        }
        if (!list.isEmpty()) {
            String[] array = list.toArray(new String[list.size()]);
            ActivityCompat.requestPermissions(activity, array, requestCode);
            return false;
        }
        return true;
    }

    /**
     * Single-permission form: it returns true when the permission is granted, and otherwise
     * requests it under requestCode and returns false.
     */
    public boolean checkPermission(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when location is enabled and airplane mode is off. It checks the GPS
     * provider when the device has one, and the network provider otherwise. If location is off it
     * offers the location settings in a dialog whose wording depends on coleta; if airplane mode
     * is on while location is on, it offers the wireless settings. The dialogs do not block, so
     * the result reflects the state at call time.
     */
    public boolean verificarAltaPrecisao(Activity activity, boolean coleta) {
        boolean modoAviao = false;
        boolean gpsDisponivel = false;
        boolean enabledLocation = false;
        try {
            try {
                LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    List<String> allProviders = lm.getAllProviders();
                    // Devices without a GPS provider fall back to the network provider, and their
                    // dialog also mentions battery-saving mode.
                    if(allProviders.contains(LocationManager.GPS_PROVIDER)){
                        gpsDisponivel = true;
                        enabledLocation = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    }else{
                        enabledLocation = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    }
                }
            } catch (Exception e) {
                //Sem como verificar, considera a localizacao habilitada
                e.printStackTrace();
                enabledLocation = true;
            }

            if (!enabledLocation) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Localização");
                String mensagem1 = "Para realizar a coleta";
                if(!coleta){
                    mensagem1 = "Para verificar a sua localização";
                }
                // gpsDisponivel only changes the wording; the same settings screen opens in both
                // cases.
                if(gpsDisponivel){
                    builder.setMessage(Html.fromHtml(mensagem1+" é preciso habilitar a <u>Localização</u> ou alterar o modo para <u>Alta precisão</u>"));
                }else{
                    builder.setMessage(Html.fromHtml(mensagem1+" é preciso habilitar a <u>Localização</u> ou alterar o modo para <u>Alta precisão ou Economia de bateria</u>"));
                }

                builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // NEW_TASK lets the settings screen start as its own task from the dialog
                    // callback.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                });
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
            }

            // From API 20 the Global setting is read, and before that the System one. Both default
            // to 0, meaning off, when the setting is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                modoAviao = Settings.Global.getInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            } else {
                modoAviao = Settings.System.getInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            }

            // The airplane dialog requires location to be on, so a single call shows at most one
            // of the two dialogs.
            if (modoAviao == true && enabledLocation == true) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Modo Avião");
                String mensagem2 = "O Modo avião prejudica a obtenção da localização, <u>por favor desative o Modo Avião</u>";
                builder.setMessage(Html.fromHtml(mensagem2));

                builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    } else {
                        intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                });
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // If an exception happens after location was read, modoAviao keeps its false default and
        // the result follows enabledLocation alone.
        return enabledLocation && !modoAviao;
    }

    /**
     * Sends the parameters to urlEnviar as a url-encoded body in which each value is AES-encrypted
     * with the app's fixed key and IV, then reads the whole reply. A 200 reply is decrypted with
     * the user's own key and IV when the user has both; otherwise with the fixed pair when
     * parameters were sent; otherwise it is returned as received. A non-200 reply returns a text
     * with the code, and an exception returns its stack trace after logging it.
     */
    public String criarHttpURLConnection(Map<String, Object> parametros, String urlEnviar, Context context, long pesquisaId,Usuario usuario) {
        try {

            AESUtils aesUtils = new AESUtils();

            StringBuilder postData = new StringBuilder();
            if (parametros != null) {
                for (Map.Entry<String, Object> param : parametros.entrySet()) {
                    // Entries are joined as key=value with &. Only the encrypted values are
                    // url-encoded, and String.valueOf turns a null value into the text null before
                    // encryption.
                    if (postData.length() != 0) postData.append('&');
                    postData.append(param.getKey());
                    postData.append('=');
                    postData.append(URLEncoder.encode(aesUtils.encrypt(String.valueOf(param.getValue()), AESUtils.KEY_AES, AESUtils.IV_AES), "UTF-8"));
                }
            }
            // The byte count of the UTF-8 body is used for the Content-Length header below.
            byte[] postDataBytes = postData.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL(urlEnviar);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 30 seconds to read and 5 seconds to connect, both in milliseconds.
            conn.setReadTimeout(30000 /* milliseconds */);
            conn.setConnectTimeout(5000 /* milliseconds */);

            conn.setRequestMethod("GET");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));

            OutputStream os = conn.getOutputStream();
            // The writer uses the platform default charset, which is UTF-8 on Android and so
            // matches the length computed above.
            OutputStreamWriter writer = new OutputStreamWriter(os);
            writer.write(postData.toString());
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            int responseCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                if (conn.getInputStream() != null) {
                    StringBuilder result = new StringBuilder();
                    // Lines are concatenated without separators, so line breaks in the reply are
                    // dropped before decryption.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        for (String line; (line = reader.readLine()) != null; ) {
                            result.append(line);
                        }
                    }
                    String decrypt = result.toString();
                    // The logged-in user's key pair takes precedence. Without it, the fixed pair
                    // is used only when parameters were encrypted with it, and a call with no
                    // parameters and no user key returns the body unchanged.
                    if(usuario != null && usuario.getKeyAes() != null && usuario.getIvAes() != null){
                        return aesUtils.decrypt(decrypt,usuario.getKeyAes(), usuario.getIvAes());
                    }else if(parametros != null) {
                        return aesUtils.decrypt(decrypt,AESUtils.KEY_AES, AESUtils.IV_AES);
                    }else{
                        return decrypt;
                    }
                } else {
                    return "";
                }
            } else {
                // Callers receive this text instead of a reply, so they have to tell it apart from
                // real content.
                return "Conexão recusada responseCode = " + responseCode;
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            e.printStackTrace(pw);
            String descricao = sw.getBuffer().toString();
            // The URL is part of the tag, so failures can be grouped by endpoint in the error
            // table.
            gravarErro("criarHttpURLConnection() - " + urlEnviar, e, pesquisaId, context,usuario);
            e.printStackTrace();
            return descricao;
        }
    }

    /**
     * True when the active network reports itself connected; no active network gives false.
     */
    public boolean conectado(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Applies a night-mode choice and restarts the page. UI_MODE_NIGHT_NO and UI_MODE_NIGHT_YES
     * also set AppCompat's default night mode; any other value is copied into uiMode without
     * changing that default. The method then finishes the activity and starts pageClass with the
     * given extras, so the new instance is created under the chosen mode.
     */
    public void setupTheme(int previousTheme, Context context, Activity activity, Bundle previousThemeBundle, Class<?> pageClass) {

        Resources resources = context.getResources();
        // The configuration is copied so that the current one is not changed in place.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        int nightModeFlags = previousTheme;

        if (previousTheme == Configuration.UI_MODE_NIGHT_NO) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            nightModeFlags = Configuration.UI_MODE_NIGHT_NO;
        } else if (previousTheme == Configuration.UI_MODE_NIGHT_YES) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            nightModeFlags = Configuration.UI_MODE_NIGHT_YES;
        }

        configuration.uiMode = nightModeFlags;

        // From API 20 a configuration context is created with the new uiMode; on older releases
        // the resources are updated in place.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
            context.createConfigurationContext(configuration);
        } else {
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        Intent themeIntent = new Intent(context, pageClass);

        // A null bundle starts the page with no extras.
        if(previousThemeBundle != null) {
            themeIntent.putExtras(previousThemeBundle);
        }

        // finish and startActivity both take effect after this method returns, so the new instance
        // replaces the current one on screen.
        activity.finish();
        activity.startActivity(themeIntent);

    }

    //Recebendo um texto e mantendo somente números
    public int somenteNumeros(String mensagem) {
        // Removes every non-digit and parses what remains, so "Pedido nº 12-34" gives 1234. Text
        // with no digits, null input, or more digits than an int can hold, such as 9999999999,
        // returns 0.
        try {
            String novaMensagem = mensagem.replaceAll("[^0-9]", "");
            return Integer.parseInt(novaMensagem);
        }catch(Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Applies a server sync reply. Under each element named by tag it reads the <cotas> entries
     * into CotaV1 objects and the <coleta> uuid and status pairs. It then saves the quotas with
     * gravarCotasV1OffLine, updates interview statuses, and clears and reloads the survey's quota
     * collections through carregarCotasV1. It returns true only when the save did not give -1 and
     * the status update returned true. A null reply returns false without touching anything.
     */
    public boolean sincronizarCotasEStatus(String result,Pesquisa pesquisa,Usuario usuario,Context context,String tag) {
        int gravacao = 0;
        boolean atualizouStatus = false;
        Collection<CotaV1> cotas = new ArrayList<>();

        if (result != null) {
            InputStream stream;
            try {
                stream = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));

                XMLDOMParser parser = new XMLDOMParser();
                Document doc = parser.getDocument(stream);
                // The element name comes from the caller, so the same reader serves replies with
                // different wrapper tags.
                NodeList nl = doc.getElementsByTagName(tag);

                Element e;
                NodeList nl1;
                Element e1;
                CotaV1 cotaV1;
                Pergunta p;
                Pergunta.Resposta r;
                int p2Id;

                Pergunta p2;
                Pergunta.Resposta r2;
                int pId;
                int respostaId;
                int respostaId2;

                Map<Integer, Pergunta> mPerguntas = pesquisa.getPerguntas();
                Map<Integer, Pesquisa.Setor> msSetores = pesquisa.getSetores();
                Pesquisa.Setor s;

                int setorId;
                // Maps each collection uuid to its status. A uuid repeated later in the reply
                // overwrites the earlier status.
                Map<String,String> mapStatus = new TreeMap<>();
                for (int i = 0; i < nl.getLength(); i++) {
                    e = (Element) nl.item(i);

                    nl1 = e.getElementsByTagName("cotas");
                    for (int j = 0; j < nl1.getLength(); j++) {
                        e1 = (Element) nl1.item(j);
                        cotaV1 = new CotaV1();

                        // Every numeric child must be present and an integer. A single bad value
                        // aborts the whole sync through the catch before anything is saved.
                        pId = Integer.parseInt(parser.getValue(e1, "pId"));
                        respostaId = Integer.parseInt(parser.getValue(e1, "respostaId"));
                        int cota = Integer.parseInt(parser.getValue(e1, "cota"));

                        p2Id = Integer.parseInt(parser.getValue(e1, "p2Id"));
                        respostaId2 = Integer.parseInt(parser.getValue(e1, "respostaId2"));

                        setorId = Integer.parseInt(parser.getValue(e1, "setor"));
                        int visivel = Integer.parseInt(parser.getValue(e1, "visivel"));
                        int qtdeColetada = Integer.parseInt(parser.getValue(e1, "qtdeColetada"));

                        // a quota on a question that the local survey does not have is skipped
                        if (mPerguntas != null && mPerguntas.containsKey(pId) && (p2Id <= 0 || mPerguntas.containsKey(p2Id))) {
                            // Answers are looked up by id and set as found, so a quota whose
                            // answer no longer exists keeps a null answer.
                            p = mPerguntas.get(pId);
                            r = p.obterRespostas(context).get(respostaId);

                            //Pergunta 2
                            if (p2Id > 0) {
                                p2 = mPerguntas.get(p2Id);
                                cotaV1.setPergunta2(p2);

                                r2 = p2.obterRespostas(context).get(respostaId2);
                                cotaV1.setResposta2(r2);
                            }

                            cotaV1.setCota(cota);
                            cotaV1.setPergunta(p);
                            cotaV1.setResposta(r);
                            // The sector is looked up among the participant's sectors only, and is
                            // null when the id is not among them.
                            s = msSetores.get(setorId);
                            cotaV1.setSetor(s);
                            cotaV1.setVisivel(visivel);
                            cotaV1.setQtdeColetada(qtdeColetada);

                            cotas.add(cotaV1);
                        }
                    }

                    //Obter o status dos retornos
                    NodeList coleta = e.getElementsByTagName("coleta");
                    for (int j = 0; j < coleta.getLength(); j++) {
                        Element e3 = (Element) coleta.item(j);
                        String uuid = parser.getValue(e3, "uuid");
                        String status = parser.getValue(e3, "status");

                        mapStatus.put(uuid,status);
                    }
                }

                // The quotas are saved only after the whole reply has parsed, so a bad element
                // leaves the stored quotas untouched.
                gravacao = DbHelper.getHelper(context).gravarCotasV1OffLine(pesquisa.getId(), cotas, null, 0,context);
                // The status map is applied even when no quota entries were present.
                atualizouStatus = pesquisa.atualizarStatusEntrevista(context,mapStatus);

                //recarregar as cotas /limpar o map de cotas visiveis
                if(pesquisa.getCotasV1() != null) {
                    // The in-memory quota collections are cleared first so that the reload below
                    // does not add rows on top of the old ones.
                    pesquisa.getCotasV1().clear();
                }

                if(pesquisa.getCotasVisiveisPorSetorV1() != null){
                    pesquisa.getCotasVisiveisPorSetorV1().clear();
                }

                if(pesquisa.getCotasPorSetorV1() != null) {
                    pesquisa.getCotasPorSetorV1().clear();
                }

                // The reload reads the quotas just saved, using the db field when it is set. Its
                // own 0 or 1 result is not checked.
                carregarCotasV1(pesquisa, context);
            } catch (Exception e) {
                String texto = "Result = " + result + "\r\n";
                // The full reply text is stored before the exception message, separated by CRLF.
                gravarErro("sincronizarCotasEStatus", texto + e.getMessage(), pesquisa.getId(), context,usuario);
                gravacao = -1;
                atualizouStatus = false;
            }
        }
        return gravacao != -1 && atualizouStatus;
    }

    /**
     * Writes a question text into a TextView with coloured spans. Paragraphs are split on <br> and
     * words on single spaces. A word wrapped in /v…/v is shown in corVermelhaCota and one wrapped
     * in /a…/a in azulEnunciado, bold when negrito is set. A marker may also open on one word and
     * close on a later word of the same paragraph. Words outside markers are appended one at a
     * time as HTML.
     */
    public void addCorEnunciado(String enunciado, TextView textView, Activity activity, Pesquisa pesquisa, Usuario usuario, boolean negrito) {
        try {
            textView.setText("");
            // The split on <br> is case-sensitive, so <BR> stays inside a paragraph.
            String[] paragrafos = enunciado.split("<br>");
            int totalParagrafos = paragrafos.length;
            int paraAtual = 1;
            //ITERANDO OS PARAGRAFOS
            for (String p : paragrafos) {
                //Separar as palavras de um texto
                String[] palavras = p.split(" ");
                // cor holds the colour of the span still open in this paragraph, with 0 meaning
                // none. Both it and msg start fresh for each paragraph, so text after an unclosed
                // marker at the end of a paragraph is never appended.
                int cor = 0;
                StringBuilder msg = new StringBuilder();
                //Separando palavras
                for (String palavra : palavras) {
                    boolean tagOK = false;
                    // Marker detection ignores case. Words without either marker are appended
                    // directly, or buffered into msg while a span is open.
                    if (!palavra.toLowerCase().contains("/v") && !palavra.toLowerCase().contains("/a")) {
                        if (cor != 0) {
                            msg.append(palavra).append(" ");
                        } else {
                            Spannable sb = new SpannableString(Html.fromHtml(palavra+" "));
                            textView.append(sb);
                        }
                    } else {
                        // A word that starts and ends with the same marker is coloured by itself;
                        // for example, /vuma/v buffers "uma " and closes at once.
                        if (palavra.toLowerCase().startsWith("/v") && palavra.toLowerCase().endsWith("/v")) {
                            cor = activity.getResources().getColor(R.color.corVermelhaCota);
                            msg.append(palavra.substring(2,palavra.length()-2)).append(" ");
                            tagOK = true;
                        } else if (palavra.toLowerCase().startsWith("/a") && palavra.toLowerCase().endsWith("/a")) {
                            cor = activity.getResources().getColor(R.color.azulEnunciado);
                            msg.append(palavra.substring(2,palavra.length()-2)).append(" ");
                            tagOK = true;
                        } else if (palavra.toLowerCase().startsWith("/v")) {
                            // An opening marker on its own: the text after the word's first
                            // occurrence, starting one character past it so its own /v is not
                            // counted, is searched for another /v. Without one, the word is shown
                            // as typed; otherwise colouring starts and the word is buffered
                            // without the marker.
                            int index = enunciado.indexOf(palavra);
                            String resto = enunciado.toLowerCase().substring(index+1,enunciado.length());
                            if(!resto.contains("/v")) {
                                Spannable sb = new SpannableString(Html.fromHtml(palavra+" "));
                                textView.append(sb);
                                tagOK = true;
                            } else {
                                cor = activity.getResources().getColor(R.color.corVermelhaCota);
                                msg.append(palavra.substring(2)).append(" ");
                            }
                        } else if (palavra.toLowerCase().startsWith("/a")) {
                            // Same rule as the /v case, but for the blue marker.
                            int index = enunciado.indexOf(palavra);
                            String resto = enunciado.toLowerCase().substring(index+1,enunciado.length());
                            if(!resto.contains("/a")) {
                                Spannable sb = new SpannableString(Html.fromHtml(palavra+" "));
                                textView.append(sb);
                                tagOK = true;
                            } else {
                                cor = activity.getResources().getColor(R.color.azulEnunciado);
                                msg.append(palavra.substring(2)).append(" ");
                            }
                        } else if (palavra.toLowerCase().endsWith("/v") || palavra.toLowerCase().endsWith("/a")) {
                            //fecha a cor aberta anteriormente
                            msg.append(palavra.substring(0,palavra.length()-2)).append(" ");
                            // Closing word: the span is appended below only if a colour is open.
                            // With no open colour, the word stays in msg and comes out with the
                            // next span.
                            tagOK = true;
                        }else {
                            // A word with a marker in the middle, such as a/vb, is buffered
                            // unchanged.
                            msg.append(palavra).append(" ");
                        }
                    }

                    // The buffered words become one span with the colour (plus bold when negrito),
                    // and the buffer and colour then reset for the next marker.
                    if(cor != 0 && tagOK){
                        ForegroundColorSpan corCota = new ForegroundColorSpan(cor);
                        Spannable sb = new SpannableString(Html.fromHtml(msg.toString()));
                        sb.setSpan(corCota, 0, sb.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if(negrito) {
                            sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),0,sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        textView.append(sb);
                        cor = 0;
                        msg = new StringBuilder();
                    }
                }

                //se não for a última linha do enunciado atual
                if(totalParagrafos != paraAtual) {
                    // CRLF separates paragraphs in the view; the check below strips it again
                    // before counting.
                    textView.append("\r\n");
                }

                paraAtual++;
            }

            // The shown text is checked against the source: whitespace is removed from what the
            // view now holds, and its length is compared with the expected count.
            String msgTela = textView.getText().toString();

            msgTela = msgTela.replace("\r\n", "");
            msgTela = msgTela.replaceAll("\\s+", "");
            int length = msgTela.length();

            // The expected count removes <br>, both markers and whitespace from the lowercased
            // text and renders the HTML. For example, /vuma/v opção gives umaopção, 8 characters,
            // matching the view. A mismatch, or an empty view, replaces the content with the
            // unparsed text, markers included.
            if (length > 0) {
                String enunciadoFiltrado = enunciado.toLowerCase().trim();
                enunciadoFiltrado = enunciadoFiltrado.replace("<br>", "");
                enunciadoFiltrado = enunciadoFiltrado.replace("/a", "");
                enunciadoFiltrado = enunciadoFiltrado.replace("/v", "");
                enunciadoFiltrado = enunciadoFiltrado.replaceAll("\\s+","");
                int lengthTela2 = Html.fromHtml(enunciadoFiltrado).toString().length();
                if (length != lengthTela2) {
                    textView.setText(enunciado);
                }
            } else {
                textView.setText(enunciado);
            }
        } catch (Exception e) {
            // On any exception the error is logged and the text is shown as HTML without colours.
            gravarErro("addCorEnunciado", e, pesquisa.getId(), activity, usuario);
            textView.setText(Html.fromHtml(enunciado));
        }
    }

    //Versão de addCorEnunciado para RadioButton e CheckBox
    public void addCorEnunciadoCheckRadio(String enunciado, CompoundButton checkRadio, Activity activity, Pesquisa pesquisa, Usuario usuario) {
        // Same colouring as addCorEnunciado for a RadioButton or CheckBox, but without the bold
        // option. The check afterwards also strips <b> and </b> from both sides, and its fallback
        // shows the text parsed as HTML rather than raw.
        try {
            checkRadio.setText("");
            String[] paragrafos = enunciado.split("<br>");
            int totalParagrafos = paragrafos.length;
            int paraAtual = 1;
            //ITERANDO OS PARAGRAFOS
            for (String p : paragrafos) {
                //Separar as palavras de um texto
                String[] palavras = p.split(" ");
                int cor = 0;
                StringBuilder msg = new StringBuilder();
                //Separando palavras
                for (String palavra : palavras) {
                    boolean tagOK = false;
                    // The lowercased copy is used only for the marker tests; the original word
                    // keeps its case in the output.
                    String palavraFiltrada = palavra.toLowerCase();
                    if (!palavraFiltrada.contains("/v") && !palavraFiltrada.contains("/a")) {
                        if (cor != 0) {
                            msg.append(palavra).append(" ");
                        } else {
                            Spannable sb = new SpannableString(Html.fromHtml(palavra + " "));
                            checkRadio.append(sb);
                        }
                    } else {
                        if (palavraFiltrada.startsWith("/v") && palavraFiltrada.endsWith("/v")) {
                            cor = activity.getResources().getColor(R.color.corVermelhaCota);
                            msg.append(palavra.substring(2,palavra.length()-2)).append(" ");
                            tagOK = true;
                        } else if (palavraFiltrada.startsWith("/a") && palavraFiltrada.endsWith("/a")) {
                            cor = activity.getResources().getColor(R.color.azulEnunciado);
                            msg.append(palavra.substring(2,palavra.length()-2)).append(" ");
                            tagOK = true;
                        } else if (palavraFiltrada.startsWith("/v")) {
                            int index = enunciado.indexOf(palavra);
                            String resto = enunciado.toLowerCase().substring(index+1,enunciado.length());
                            if(!resto.contains("/v")) {
                                Spannable sb = new SpannableString(Html.fromHtml(palavra+" "));
                                checkRadio.append(sb);
                                tagOK = true;
                            } else {
                                cor = activity.getResources().getColor(R.color.corVermelhaCota);
                                msg.append(palavra.substring(2)).append(" ");
                            }
                        } else if (palavraFiltrada.startsWith("/a")) {
                            int index = enunciado.indexOf(palavra);
                            String resto = enunciado.toLowerCase().substring(index+1,enunciado.length());
                            if(!resto.contains("/a")) {
                                Spannable sb = new SpannableString(Html.fromHtml(palavra+" "));
                                checkRadio.append(sb);
                                tagOK = true;
                            } else {
                                cor = activity.getResources().getColor(R.color.azulEnunciado);
                                msg.append(palavra.substring(2)).append(" ");
                            }
                        } else if (palavraFiltrada.endsWith("/v") || palavraFiltrada.endsWith("/a")) {
                            //fecha a cor aberta anteriormente
                            msg.append(palavra.substring(0,palavra.length()-2)).append(" ");
                            tagOK = true;
                        }else {
                            msg.append(palavra).append(" ");
                        }
                    }

                    if (cor != 0 && tagOK) {
                        ForegroundColorSpan corCota = new ForegroundColorSpan(cor);
                        Spannable sb = new SpannableString(Html.fromHtml(msg.toString()));
                        sb.setSpan(corCota, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        checkRadio.append(sb);
                        cor = 0;
                        msg = new StringBuilder();
                    }
                }

                if(totalParagrafos != paraAtual){
                    checkRadio.append("\r\n");
                }

                paraAtual++;
            }

            String msgTela = checkRadio.getText().toString();

            msgTela = msgTela.replace("\r\n", "");
            // Literal <b> and </b> text is removed from the shown string before counting, matching
            // the same removal on the expected side below.
            if(msgTela.contains("<b>")){
                msgTela = msgTela.replace("<b>","");
            }
            if(msgTela.contains("</b>")){
                msgTela = msgTela.replace("</b>","");
            }

            msgTela = msgTela.replaceAll("\\s+","");
            int length = msgTela.length();

            if (length > 0) {
                String enunciadoFiltrado = enunciado.toLowerCase().trim();
                enunciadoFiltrado = enunciadoFiltrado.replace("<br>", "");
                enunciadoFiltrado = enunciadoFiltrado.replace("/a", "");
                enunciadoFiltrado = enunciadoFiltrado.replace("/v", "");
                //se contiver o <b></b> subtrair da quantidade de caracteres
                if(enunciadoFiltrado.contains("<b>")){
                    enunciadoFiltrado = enunciadoFiltrado.replace("<b>","");
                }
                if(enunciadoFiltrado.contains("</b>")){
                    enunciadoFiltrado = enunciadoFiltrado.replace("</b>","");
                }
                enunciadoFiltrado = enunciadoFiltrado.replaceAll("\\s+","");
                int lengthTela2 = Html.fromHtml(enunciadoFiltrado).toString().length();
                if (length != lengthTela2) {
                    // The fallback here parses HTML, so tags in the text render as styling rather
                    // than as literal text.
                    checkRadio.setText(Html.fromHtml(enunciado));
                }
            } else {
                checkRadio.setText(Html.fromHtml(enunciado));
            }
        } catch (Exception e) {
            // A fresh instance logs the error with the user passed in; this overload does not use
            // the usuario field.
            new Uteis().gravarErro("addCorEnunciadoCheckRadio", e, pesquisa.getId(), activity, usuario);
            checkRadio.setText(Html.fromHtml(enunciado));
        }
    }

    /**
     * Turns each occurrence of the double-escaped carriage-return reference &amp;#xD; into CRLF,
     * so a&amp;#xD;b becomes a, CR, LF, b. Other entities are left as they are.
     */
    public String limpaQuebraLinhaCDATA(String enunciado){
        enunciado = enunciado.replace("&amp;#xD;","\r\n");
        return enunciado;
    }

    /**
     * True when the lowercased text contains either colour marker, /v or /a, anywhere, so a path
     * such as /video also counts. A null text throws inside the try and gives false.
     */
    public boolean temCoresEnunciado(String enunciado){
        try {
            enunciado = enunciado.toLowerCase();
            Collection<String> cAvisos = new ArrayList<>();
            cAvisos.add("/v");
            cAvisos.add("/a");

            for (String c : cAvisos) {
                if (enunciado.contains(c)) {
                    return true;
                }
            }
        }catch (Exception ignore){}
        return false;
    }

    /**
     * Copies the named asset into the app's files directory under the same name, in 1 KB chunks,
     * and returns that File. On failure it deletes the partial copy but still returns the File
     * object, which then points at a file that no longer exists, so callers can check exists().
     */
    public File getAssetsFile(Context context,String fileName) {
        File file = null;
        try {
            file = new File(context.getFilesDir() + File.separator + fileName);
            // The output stream opens before the asset does. If the asset is missing, the empty
            // file just created is removed in the catch.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                 InputStream inputStream = context.getAssets().open(fileName)) {
                byte[] buffer = new byte[1024];
                int length = 0;
                // read returns -1 at the end of the asset; each pass writes only the bytes
                // actually read, so the last partial chunk is copied exactly.
                while ((length = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, length);
                }
            }

            return file;
        } catch (Exception e) {
            e.printStackTrace();
            if (file != null) {
                file.delete();
            }
        }
        return file;
    }
}
