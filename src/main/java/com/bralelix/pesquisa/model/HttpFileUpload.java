package com.bralelix.pesquisa.model;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Envia um arquivo (áudio, foto capturada, banco) ao web service num POST multipart/form-data.
 * Os campos são "title", "description" e o arquivo em "uploadedfile", com o nome do arquivo.
 */
public class HttpFileUpload {

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    private String urlString;
    private String titulo;
    private String descricao;
    private Pesquisa pesquisa;
    private Context context;
    private Usuario usuario;

    public HttpFileUpload(String urlString, String titulo, String descricao, Pesquisa pesquisa, Context context, Usuario usuario) {
        this.urlString = urlString;
        this.titulo = titulo;
        this.descricao = descricao;
        this.pesquisa = pesquisa;
        this.context = context;
        this.usuario = usuario;
    }

    /**
     * Envia o conteúdo do stream com o nome informado e o fecha. Devolve a resposta do servidor (o
     * XML com Erro/id); numa falha a grava no log de erros e devolve a sua descrição, que não é um
     * XML válido e por isso é lida pelos chamadores como erro.
     */
    public String Send_Now(String nomeArquivo, InputStream inputStream) {
        // An example boundary is *****<millis>*****. Each part opens with -- plus the boundary,
        // and the body closes with -- boundary --.
        String boundary = "*****" + System.currentTimeMillis() + "*****";
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Reads time out after 30 s and connects after 5 s. Either timeout lands in the catch
            // below.
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(5000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // O arquivo vai em partes, sem ser todo carregado na memória.
            conn.setChunkedStreamingMode(0);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            // Parts are sent in this order: title, description, then the file. Field text is
            // written as UTF-8.
            escrever(dos, TWO_HYPHENS + boundary + LINE_END);
            escrever(dos, "Content-Disposition: form-data; name=\"title\"" + LINE_END + LINE_END);
            escrever(dos, titulo + LINE_END);

            escrever(dos, TWO_HYPHENS + boundary + LINE_END);
            escrever(dos, "Content-Disposition: form-data; name=\"description\"" + LINE_END + LINE_END);
            escrever(dos, descricao + LINE_END);

            escrever(dos, TWO_HYPHENS + boundary + LINE_END);
            // The file name goes into the header as given, inside double quotes.
            escrever(dos, "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + nomeArquivo + "\"" + LINE_END);
            escrever(dos, "Content-Type: application/octet-stream" + LINE_END + LINE_END);

            try {
                byte[] buffer = new byte[8192];
                int lidos;
                while ((lidos = inputStream.read(buffer)) != -1) {
                    dos.write(buffer, 0, lidos);
                }
            } finally {
                // The stream is closed here whether or not the copy completed.
                inputStream.close();
            }

            // A CRLF ends the file data before the closing boundary.
            escrever(dos, LINE_END);
            escrever(dos, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
            dos.flush();
            dos.close();

            // This finishes the request and waits for the status.
            int responseCode = conn.getResponseCode();
            // A non-200 status is logged, and its text is returned in place of the XML.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String erro = "Conexão recusada responseCode = " + responseCode;
                new Uteis().gravarErro("HttpFileUpload " + titulo + " - " + urlString, erro, pesquisa.getId(), context, usuario);
                return erro;
            }

            StringBuilder result = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            // readLine drops line breaks, so the returned lines are joined with no separator.
            for (String line; (line = reader.readLine()) != null; ) {
                result.append(line);
            }
            reader.close();
            return result.toString();
        } catch (Exception e) {
            new Uteis().gravarErro("HttpFileUpload " + titulo + " - " + urlString, e, pesquisa.getId(), context, usuario);
            e.printStackTrace();
            // The exception text is returned, so the caller receives a non-XML string.
            return e.toString();
        }
    }

    private void escrever(DataOutputStream dos, String texto) throws IOException {
        dos.write(texto.getBytes(StandardCharsets.UTF_8));
    }
}
