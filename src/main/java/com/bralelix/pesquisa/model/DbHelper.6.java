package com.bralelix.pesquisa.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.SchemeTypeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.CencMp4TrackImplImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DbHelper extends SQLiteOpenHelper {

	private Uteis uteis;

	/**
	 * Metodo de gravacao da entrevista offline
	 */
	public int gravarEntrevistaOffLineV1(long pesquisaId, int tipoColeta, Entrevista entrevista, Map<Integer, Collection<CotaV1>> cotasV1PorSetor, Usuario usuario, Context context) {
		SQLiteDatabase db = getHelper(context).getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			ContentValues newValues;
			long idEntrevista;
			int chave;

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
			
			// An id of 0 marks an interview that was never saved. It is inserted here, and chave
			// is set to 0 or 1 so that the audio and scheduling steps below can tell whether to
			// insert new rows or update existing ones.
			if(entrevista.getId() == 0)
				{
					idEntrevista = entrevista.getId();
					// The data column holds only the day the interview is saved. The start and end
					// columns hold full timestamps in the same pattern that
					// obterEntrevistasOffLine parses back.
					values.put("data", sdf2.format(new Date()));
		
					values.put("data_inicio", sdf.format(entrevista.getDataInicio()));
					values.put("data_fim", sdf.format(entrevista.getDataFim()));
		
					values.put("setor", entrevista.getSetor());
					values.put("latitude", entrevista.getLatitude());
					values.put("longitude", entrevista.getLongitude());
					values.put("pesquisa_id", pesquisaId);
					values.put("usuario_id", usuario.getId());
		
					values.put("enviada", 0);
		
					values.put("provider", entrevista.getProvider());
					values.put("localizacao_ativa", entrevista.getLocalizacaoHabilitada());
					values.put("tipo_coleta_padrao", tipoColeta);
					values.put("uuid", gerarUUID());
					values.put("fake_gps", entrevista.getFakeGPS());
					values.put("status", "pendente");
					// After the insert, idEntrevista holds the new row id, and every child table
					// below is keyed by it.
					idEntrevista =  db.insert("entrevista", null, values);
		
					chave = 0; // nova entrevista
				}
			else 
				{
					idEntrevista = entrevista.getId();
					chave = 1; // atualiza entrevista existente
				}
					
			Map<Integer, PerguntaRespondida> respostas = entrevista.getRespondidasNovo();
			Map<String, PerguntaRespondida> respostas4e5 = entrevista.getPerguntaRespondidasDinamicas4e5();
			
			Collection<Acompanhamento> acompanhamentos = entrevista.getAcompanhamentos();
			Collection<AcompanhamentoPergunta> acompanhamentoPerguntas = entrevista.getAcompanhamentoPerguntas();
			
			// All earlier answer rows of this interview are removed before being rewritten.
			// Without this, saving an existing interview again would duplicate its answers.
			db.delete("entrevista_resposta_v1", "id=" + idEntrevista, null);
			
			for (Integer perguntaId : respostas.keySet()) 
				{
					PerguntaRespondida pr = respostas.get(perguntaId);
					Collection<PerguntaRespondida.Resposta> r = pr.getRespostas().values();
					Collection<PerguntaRespondida.Resposta> m = pr.getRespostasMultiplas();
					
					for (PerguntaRespondida.Resposta resposta : r)
						{
							// seq numbers the rows of one interview and question as one past the
							// current highest. For example, if rows with seq 1 and 2 exist, the
							// next one gets 3. The query runs again for each answer so that rows
							// inserted earlier in this loop are counted.
							SQLiteStatement sts = db.compileStatement("select max(seq) from entrevista_resposta_v1 where id=" + idEntrevista + " and pergunta=" + perguntaId);
							long seq = sts.simpleQueryForLong()+1;

							//Remove aspas simples e duplas da resposta aberta
							String respostaAberta = resposta.getRespostaAberta();
							
							// Single and double quotes are stripped from open answers. A null open
							// answer is stored as an empty string.
							if (respostaAberta != null)
									respostaAberta = respostaAberta.replaceAll("'", "").replaceAll("\"", "");
							else
									respostaAberta = "";
							
							// If one answer fails to insert, it is only printed, and the remaining
							// answers are still saved.
							try
							{
									values = new ContentValues();
									values.put("id", idEntrevista);
									values.put("pergunta", perguntaId);
									values.put("seq", seq);
									values.put("resposta", resposta.getRespostaId());
									values.put("coluna", resposta.getColunaId());
									values.put("resp_aberta", respostaAberta);
									
									values.put("pergunta_dinamica", pr.getPerguntaDinamicaId());
									values.put("resposta_dinamica", pr.getRespostaDinamicaId());
									db.insert("entrevista_resposta_v1", null, values);
							}
							catch ( Exception e)
							{
								e.printStackTrace();
							}
						}
					
					if (m != null)
					{
						for (PerguntaRespondida.Resposta resposta : m)
						{
							SQLiteStatement sts = db.compileStatement("select max(seq) from entrevista_resposta_v1 where id=" + idEntrevista + " and pergunta=" + perguntaId);
							long seq = sts.simpleQueryForLong()+1;

							//Remove aspas simples e duplas da resposta aberta
							String respostaAberta = resposta.getRespostaAberta();
							
							if (respostaAberta != null)
									respostaAberta = respostaAberta.replaceAll("'", "").replaceAll("\"", "");
							else
									respostaAberta = "";
							
							try
							{
									values = new ContentValues();
									values.put("id", idEntrevista);
									values.put("pergunta", perguntaId);
									values.put("seq", seq);
									values.put("resposta", resposta.getRespostaId());
									// Rows from the multiple-answer list are always stored with
									// column 0, whatever column the answer itself carries.
									values.put("coluna", 0);
									values.put("resp_aberta", respostaAberta);
									
									values.put("pergunta_dinamica", pr.getPerguntaDinamicaId());
									values.put("resposta_dinamica", pr.getRespostaDinamicaId());
									db.insert("entrevista_resposta_v1", null, values);
							}
							catch ( Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				
			// Grava as respostas das perguntas dinamicas
			if(respostas4e5 != null) 
				{
					// For the dynamic answers, the question id is taken from pr.getPerguntaId(),
					// not from the map key. Several keys can therefore add to the seq numbering of
					// the same question.
					for(String perguntaId : respostas4e5.keySet())
						{
							PerguntaRespondida pr = respostas4e5.get(perguntaId);
							Collection<PerguntaRespondida.Resposta> respostaMulti = pr.getRespostasMultiplas();
							Collection<PerguntaRespondida.Resposta> resp4e5 = pr.getRespostas().values();
							
							if(resp4e5 != null)
								{
									for(PerguntaRespondida.Resposta re5 : resp4e5)
										{
											SQLiteStatement sts = db.compileStatement("select max(seq) from entrevista_resposta_v1 where id=" + idEntrevista + " and pergunta=" + pr.getPerguntaId());
											long seq = sts.simpleQueryForLong() + 1;

											// Remove aspas simples e duplas da resposta aberta
											String respostaAberta = re5.getRespostaAberta();
											
											if (respostaAberta != null)
											{
												respostaAberta = respostaAberta.replaceAll("'", "").replaceAll("\"", "");
											}
											else
											{
												respostaAberta = "";
											}
											
											try
											{
												values = new ContentValues();
												values.put("id", idEntrevista);
												values.put("pergunta", pr.getPerguntaId());
												values.put("seq", seq);
												values.put("resposta", re5.getRespostaId());
												values.put("coluna", re5.getColunaId());
												values.put("resp_aberta", respostaAberta);
												values.put("pergunta_dinamica", pr.getPerguntaDinamicaId());
												values.put("resposta_dinamica", pr.getRespostaDinamicaId());
												db.insert("entrevista_resposta_v1", null, values);
											}
											catch ( Exception e)
											{
												e.printStackTrace();
											}
										}
								}
							
							if(respostaMulti != null)
								{
									for(PerguntaRespondida.Resposta mult : respostaMulti)
										{
											SQLiteStatement sts = db.compileStatement("select max(seq) from entrevista_resposta_v1 where id=" + idEntrevista + " and pergunta=" + pr.getPerguntaId());
											long seq = sts.simpleQueryForLong() + 1;

											// Remove aspas simples e duplas da resposta aberta
											String respostaAberta = mult.getRespostaAberta();
											
											if (respostaAberta != null)
											{
												respostaAberta = respostaAberta.replaceAll("'", "").replaceAll("\"", "");
											}
											else
											{
												respostaAberta = "";
											}
											
											try
											{
												values = new ContentValues();
												values.put("id", idEntrevista);
												values.put("pergunta", pr.getPerguntaId());
												values.put("seq", seq);
												values.put("resposta", mult.getRespostaId());
												values.put("coluna", mult.getColunaId());
												values.put("resp_aberta", respostaAberta);
												values.put("pergunta_dinamica", pr.getPerguntaDinamicaId());
												values.put("resposta_dinamica", pr.getRespostaDinamicaId());
												db.insert("entrevista_resposta_v1", null, values);
											}
											catch ( Exception e)
											{
												e.printStackTrace();
											}
										}
								}
						}
				}
			
			// Quotas are checked only for the interview's sector. A sector with no entry in the
			// map updates no quota.
			if(cotasV1PorSetor.containsKey(entrevista.getSetor())) {
				Collection<CotaV1> cotas = cotasV1PorSetor.get(entrevista.getSetor());

				// Atualiza a quantidade coletada das cotas atendidas pela entrevista
				for (CotaV1 cota : cotas) 
				{
					Pergunta p = cota.getPergunta();
					Pergunta p2 = cota.getPergunta2();
					Pergunta.Resposta r = cota.getResposta();
					Pergunta.Resposta r2 = cota.getResposta2();

					if (p2 != null) {
						// An answer is matched by its id followed by "_0". For example, answer 15
						// is looked up as "15_0". A quota with a second question counts only when
						// both of its answers were given.
						if (respostas.containsKey(p.getId()) && respostas.get(p.getId()).getRespostas().containsKey(r.obterId() + "_0") && 
							respostas.containsKey(p2.getId()) && respostas.get(p2.getId()).getRespostas().containsKey(r2.obterId() + "_0")) {
							cota.atualizarQtdeColetada(pesquisaId, context);
						}
					} else {
						if (respostas.containsKey(p.getId()) && respostas.get(p.getId()).getRespostas().containsKey(r.obterId() + "_0")) {
							cota.atualizarQtdeColetada(pesquisaId, context);
						}
					}
				}
			}
						
			// ****************************************************
			// *************** GRAVANDO AUDIO ************************
			// ****************************************************
			try
			{
				//Grava audio
				Map<String, File> audios = entrevista.getAudiosMemoria();
				
				List<Track> tArray =  new LinkedList<Track>();
				List<Track> tAuArray =  new LinkedList<Track>();
				
				// Each stored audio file is read as a Movie. Files that no longer exist in the app
				// files directory are skipped.
				if(audios != null && audios.size() > 0){
					List<Movie> sa = new ArrayList<Movie>();
					for(String audio : audios.keySet()){
						String destino = context.getFilesDir() + "/"
								+ audio;
						File novo = new File(destino);
						if (novo.exists())
						{
							try
							{
								sa.add(MovieCreator.build(destino));
							}
							catch ( Exception e)
							{
								e.printStackTrace();
								uteis.gravarErro("Formatando audio para gravar no BD MovieCreator.build<br>" +
										destino +
										"<br>audios.size() = " + audios.size(), e, pesquisaId, context, usuario);
								// If MovieCreator cannot read a file, its track boxes are read
								// directly. Tracks whose scheme type is cenc or cbc1 are wrapped
								// as encrypted tracks, and all the others as plain tracks. These
								// go straight into the sound list.
								try
								{
									//Open up the file...
									FileDataSourceImpl fc=new FileDataSourceImpl(new File(destino));
									//Find all the tracks that we want to use...
									IsoFile isoFile=new IsoFile(fc);
									List<TrackBox> trackBoxes = isoFile.getBoxes(TrackBox.class);

									for(TrackBox trackBox : trackBoxes) {
									    SchemeTypeBox schemeTypeBox = ((SchemeTypeBox) Path.getPath(trackBox, "mdia[0]/minf[0]/stbl[0]/stsd[0]/enc.[0]/sinf[0]/schm[0]"));
									    if (schemeTypeBox != null && (schemeTypeBox.getSchemeType().equals("cenc") || schemeTypeBox.getSchemeType().equals("cbc1"))) {
									        tAuArray.add(new CencMp4TrackImplImpl(fc.toString()+"[" + trackBox.getTrackHeaderBox().getTrackId() + "]", trackBox));
									    } else {
									    	tAuArray.add(new Mp4TrackImpl(fc.toString()+"[" + trackBox.getTrackHeaderBox().getTrackId() + "]", trackBox));
									    }
									}
								}
								catch (Exception err)
								{
									e.printStackTrace();
									uteis.gravarErro("Formatando audio segunda tentativa para gravar no BD MovieCreator.build<br>" +
											destino +
											"<br>audios.size() = " + audios.size(), e, pesquisaId, context, usuario);
								}
							}
						}
					}
					// From each parsed file, sound tracks are collected in one list and video
					// tracks in another. The order follows the order in which the map is iterated.
					for(Movie m : sa){
						if(m.getTracks()!=null){
							Iterator<Track> st = m.getTracks().iterator();
							while(st.hasNext()){
								Track t = st.next();
								if(t.getHandler().equals("soun")){
									tAuArray.add(t);
								}
								if(t.getHandler().equals("vide")){
									tArray.add(t);
								}
							}
						}
					}
				}
	
				Movie breaking = new Movie();
				// All sound tracks are appended into a single track, and likewise all video
				// tracks, so the result is one continuous recording.
				if (tAuArray.size() > 0) {
					breaking.addTrack(new AppendTrack(tAuArray.toArray(new Track[tAuArray.size()])));
				}
				
				if (tArray.size() > 0) {
					breaking.addTrack(new AppendTrack(tArray.toArray(new Track[tArray.size()])));
				}
				
				// Example of the output name: survey 7, user 3 at time 1700000000000 gives
				// "7_3_1700000000000.m4a".
				String nomeArquivo = pesquisaId + "_" + usuario.getId() + "_" + new Date().getTime() +  ".m4a";
				
				try
				{
					// A failure while building or writing the file is logged here, and the audio
					// row below is still written with this file name.
					BasicContainer out = (BasicContainer) new DefaultMp4Builder().build(breaking);
					
					FileChannel fc = new RandomAccessFile(context.getFilesDir() + "/" + nomeArquivo, "rw").getChannel();
					out.writeContainer(fc);
					fc.close();
				}
				catch ( Exception e)
				{
					new Uteis().gravarErro("Unificando os audios", e, pesquisaId, context, usuario);
					e.printStackTrace();
				}

				// A new interview gets a new audio row. An existing one gets its file name
				// replaced and enviado reset to 0, so that the merged file is sent again.
				if(chave == 0) {
					newValues = new ContentValues();
					newValues.put("id", idEntrevista);
					newValues.put("nome_arquivo", nomeArquivo);
					newValues.put("pesquisa_id", pesquisaId);
					
					db.insert("entrevista_audio", null, newValues);
				}else {
					newValues = new ContentValues();
					newValues.put("nome_arquivo", nomeArquivo);
					newValues.put("enviado", 0);
					
					db.update("entrevista_audio", newValues, "id" + " = " + idEntrevista, null);
				}
				
				// The source clips are deleted once they are merged. If a delete fails, the file
				// is scheduled for deletion when the VM exits.
				for (File audio : audios.values())
				{
					if (audio.exists())
					{
						if (!audio.delete())
						{
							audio.deleteOnExit();
						}
					}
				}
			}
			catch ( Exception e)
			{
				new Uteis().gravarErro("Gravando audio no BD", e, pesquisaId, context, usuario);
				e.printStackTrace();
			}
			// ****************************************************
			// ***************** FIM AUDIO ************************
			// ****************************************************

			
			// ****************************************************
			// *************** GRAVANDO FOTOS *********************
			// ****************************************************
			try
			{
				//Grava imagens
				Map<Integer, String> imagens = entrevista.getFotosCapturadas();
				
				if(imagens != null){
					for(Integer pergImagem : imagens.keySet()){
						String nomeImagem = imagens.get(pergImagem);
						// A photo already recorded under this interview, question and file name is
						// not inserted again. A null name is bound as NULL.
						SQLiteStatement sts = db.compileStatement("select count(*) from entrevista_fotos_capturadas where id=" + idEntrevista + " and pergunta=" + pergImagem + " and nome_arquivo = ?");
						if (nomeImagem != null)
							sts.bindString(1, nomeImagem);
						else
							sts.bindNull(1);
						long qtde = sts.simpleQueryForLong();
						if (qtde == 0){
							sts = db.compileStatement("select max(seq) from entrevista_fotos_capturadas where id=" + idEntrevista + " and pergunta=" + pergImagem);
							long seq = sts.simpleQueryForLong()+1;

							newValues = new ContentValues();
							newValues.put("id", idEntrevista);
							newValues.put("pergunta ", pergImagem);
							newValues.put("seq ", seq);
							newValues.put("nome_arquivo", nomeImagem);
							newValues.put("pesquisa_id", pesquisaId);
							
							db.insert("entrevista_fotos_capturadas", null, newValues);
						}
					}
				}
			}
			catch ( Exception e)
			{
				new Uteis().gravarErro("Gravando foto capturada no BD", e, pesquisaId, context, usuario);
				e.printStackTrace();
			}
			// ****************************************************
			// *************** FIM FOTOS *********************
			// ****************************************************
			
			
			// ****************************************************
			// *************** ACOMPANHAMENTOS ***************
			// ****************************************************
			try
			{
				if(acompanhamentos != null){
					for(Acompanhamento a : acompanhamentos){
						// Follow-up rows are numbered per interview only, continuing from the
						// highest seq already stored.
						SQLiteStatement sts = db.compileStatement("select max(seq) from entrevista_acompanhamento where id=" + idEntrevista);
						long seq = sts.simpleQueryForLong()+1;

						newValues = new ContentValues();
						newValues.put("id", idEntrevista);
						newValues.put("seq", seq);
						// Dates are written in the same yyyy-MM-dd HH:mm:ss pattern that is used
						// for the interview row.
						newValues.put("data ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("pt", "BR")).format(a.getData()));
						newValues.put("codigo ", a.getCodigo());
						newValues.put("status", a.getStatus());
						newValues.put("informacao", a.getInformacao());
						
						db.insert("entrevista_acompanhamento", null, newValues);
					}
				}
			}
			catch ( Exception e)
			{
				new Uteis().gravarErro("Gravando acompanhamentos no BD", e, pesquisaId, context, usuario);
				e.printStackTrace();
			}
			// ****************************************************
			// *************** FIM ACOMPANHAMENTOS ***************
			// ****************************************************
			
			// ****************************************************
			// *************** ACOMPANHAMENTOS PERGUNTAS***************
			// ****************************************************
			try
			{
				if(acompanhamentoPerguntas != null)
				{
					for(AcompanhamentoPergunta a : acompanhamentoPerguntas)
					{
						SQLiteStatement sts = db.compileStatement("select max(seq) from entrevista_acompanhamento_pergunta where id=" + idEntrevista);
						long seq = sts.simpleQueryForLong() + 1;

						newValues = new ContentValues();
						newValues.put("id", idEntrevista);
						newValues.put("seq", seq);
						newValues.put("pergunta_id", a.getPerguntaId());
						newValues.put("tipo", a.getTipo());
						newValues.put("data_inicio", a.getDataInicio());
						newValues.put("data_fim", a.getDataFim());
						newValues.put("ordem", a.getOrdem());
						newValues.put("per_dinamica", a.getPerguntaDinamica());
						newValues.put("resp_dinamica", a.getRespostaDinamica());
						
						db.insert("entrevista_acompanhamento_pergunta", null, newValues);
					}
				}
			}
			catch (Exception e)
			{
				new Uteis().gravarErro("Gravando acompanhamento Perguntas no BD", e, pesquisaId, context, usuario);
				e.printStackTrace();
			}
			// ****************************************************
			// *************** FIM ACOMPANHAMENTOS PERGUNTAS***************
			// ****************************************************
			
			// Grava Agendamento
			Agendamento ag = entrevista.getAgendamento();
			
			if(ag != null)
			{
				try
				{
					//Finaliza anteriores
					values = new ContentValues();
					values.put("finalizado", 1);
					// All earlier schedules of the interview are marked finalizado before the new
					// one is inserted, so only the newest schedule stays open.
					db.update("entrevista_agendamento", values, " id = " + idEntrevista, null);
					
					SQLiteStatement sts = db.compileStatement("select max(seq) from entrevista_agendamento where id = " + idEntrevista);
					long seq = sts.simpleQueryForLong() + 1; 
					
					newValues = new ContentValues();
					newValues.put("id", idEntrevista);
					newValues.put("seq", seq);
					newValues.put("data_agendamento", sdf.format(ag.getDataAgendamento()));
					newValues.put("identificador", ag.getIdentificador());
					newValues.put("data_inicio", sdf.format(ag.getDataInicio()));
					newValues.put("data_fim", sdf.format(ag.getDataFim()));
					newValues.put("lat", entrevista.getLatitude());
					newValues.put("longi", entrevista.getLongitude());
					newValues.put("status", ag.getStatus());
					
					db.insert("entrevista_agendamento", null, newValues);
					
					// seta entrevista como agendada;
					ContentValues values2 = new ContentValues();
					// agendada = 1 marks the interview as scheduled.
					values2.put("agendada", 1);
					db.update("entrevista", values2, " id = " + idEntrevista, null);
				}
				catch (Exception e)
				{
					new Uteis().gravarErro("Gravando agendamento no BD", e, pesquisaId, context, usuario);
					e.printStackTrace();
				}
			}
			
			// When an existing interview is saved without a new schedule, this attempt is recorded
			// as one more schedule row, built from the schedule start and the interview end.
			if(chave == 1 && ag == null){
				try
				{
					SQLiteStatement sts = db.compileStatement("select max(seq) from entrevista_agendamento where id = " + idEntrevista);
					long seq = sts.simpleQueryForLong() + 1; 
					
					newValues = new ContentValues();
					newValues.put("id", idEntrevista);
					newValues.put("seq", seq);
					newValues.put("data_inicio", sdf.format(entrevista.getDataInicioAgendamento()));
					newValues.put("data_fim", sdf.format(entrevista.getDataFim()));
					newValues.put("lat", entrevista.getLatitude());
					newValues.put("longi", entrevista.getLongitude());
					
					db.insert("entrevista_agendamento", null, newValues);
					
					// finaliza os agendamentos da entrevista
					newValues = new ContentValues();
					// This update runs after the insert, so it also finalizes the row that was
					// just added.
					newValues.put("finalizado", 1);
					db.update("entrevista_agendamento", newValues, " id = " + idEntrevista, null);
					
					// marca o agendamento da entrevista como finalizado
					ContentValues values2 = new ContentValues();
					// agendada = 2 marks the interview's scheduling as finished.
					values2.put("agendada", 2);
					db.update("entrevista", values2, " id = " + idEntrevista, null);
				}
				catch (Exception e2)
				{
					new Uteis().gravarErro("atualizando agendada para finalizada no BD", e2, pesquisaId, context, usuario);
					e2.printStackTrace();
				}
			}
			// 0 means success. The audio, photo, follow-up and scheduling sections catch and log
			// their own errors, so a failure there still returns 0. Only errors outside those
			// sections reach the catch below and return 1.
			return 0;
		}
		catch ( Exception e)
		{
			new Uteis().gravarErro("gravarEntrevistaOffLineV1()", e, pesquisaId, context, usuario);
			e.printStackTrace();
			return 1;
		}
	}	
	
	/**
	 * Retorna UUID único
	 */
	private String gerarUUID(){
		// Returns a random UUID with the hyphens removed, which gives 32 hex characters. On any
		// error it returns an empty string.
		String tokenId = "";
		try
		{
			tokenId = UUID.randomUUID().toString().replaceAll("-", "");
		}
		catch ( Exception e)
		{
			tokenId = "";
		}
		return tokenId;
	}

	/**
	 * Metodo que retorna as entrevistas offline
	 */
	public Collection<Entrevista>obterEntrevistasOffLine(long pesquisaId, Context context) {
		Entrevista entrevista;
		Collection<Entrevista> entrevistas = new ArrayList<Entrevista>();
		Cursor rs = null;
		// Loads every interview of the survey from the local table, including ones already sent.
		// Answers, audio and photos are not loaded.
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("pt", "BR"));
		
		try
		{
			rs = db.query("entrevista", new String[] {"data",
					"data_inicio",
					"data_fim",
					"setor",
					"latitude",
					"longitude",
					"usuario_id",
					"id",
					"provider",
					"localizacao_ativa",
					}, "pesquisa_id = " + pesquisaId,
					null,
					null,
					null,
					null);

			// The cursor is read row by row until it passes the last row. An empty result leaves
			// the list empty.
			rs.moveToFirst();

			while (!rs.isAfterLast())
			{
				// The data column is read but not used.
				rs.getString(0);
				String dataInicio = rs.getString(1);
				String dataFim = rs.getString(2);
				int setorId = rs.getInt(3);
				double latitude = rs.getDouble(4);
				double longitude = rs.getDouble(5);
				long usuarioId = rs.getLong(6);
				int entrevistaId = rs.getInt(7);
				String provider = rs.getString(8);
				int localizacaoAtiva = rs.getInt(9);
				
				entrevista = new Entrevista();
				entrevista.setId(entrevistaId);
				entrevista.setLatitude(latitude);
				entrevista.setLongitude(longitude);
				// The dates must match the pattern used when saving. If one fails to parse, the
				// loop stops there, and the interviews read so far are still returned.
				entrevista.setDataInicio(sdf.parse(dataInicio));
				entrevista.setDataFim(sdf.parse(dataFim));
				entrevista.setSetor(setorId);
				entrevista.setProvider(provider);
				entrevista.setLocalizacaoHabilitada(localizacaoAtiva);
				
				Usuario usuario = new Usuario();
				usuario.setId(usuarioId);
				
				entrevista.setUsuario(usuario);
				
				entrevistas.add(entrevista);
				rs.moveToNext();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The cursor is closed on every path, including after a parse failure.
			if (rs != null)
				rs.close();
		}
		return entrevistas;
	}
}
