package com.bralelix.pesquisa.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DbHelper extends SQLiteOpenHelper {

	public int gravarSetoresOffLine(long idPesquisa, Collection<Pesquisa.Setor> setors, Collection<SetorCensitarioCoordenadas> setorCensitarioCoordenadases, ProgressBar progressBar, int progresso, Context ctx) {
		int vlrProgresso = progresso;
		DbHelper dbHelper = DbHelper.getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {

			if (setors != null && setors.size() > 0) {
				// Census rows for the survey are cleared only when new sectors arrive, so an empty
				// sector list keeps the stored ones. The loop below then reinserts them sector by
				// sector.
				db.delete("pesquisa_setores_censitario", "id = " + idPesquisa, null);
			}

			// Sectors are upserted by the pair (id, seq). An existing row keeps its key and only
			// has its name, visibility and mandatory-collection flag rewritten.
			for (Pesquisa.Setor setor : setors) {
				ContentValues values = new ContentValues();
				String sql = "select count(*) from pesquisa_setores where id=" + idPesquisa + " and seq = " + setor.getId();
				SQLiteStatement s = db.compileStatement(sql);
				if (s.simpleQueryForLong() == 0) {
					values.put("id", idPesquisa);
					values.put("seq", setor.getId());
					values.put("setor", setor.getNome());
					values.put("visivel", setor.getVisivel());
					values.put("coleta_obrigatoria", setor.getColetaObrigatoria());
					db.insert("pesquisa_setores", null, values);
				} else {
					values.put("setor", setor.getNome());
					values.put("visivel", setor.getVisivel());
					values.put("coleta_obrigatoria", setor.getColetaObrigatoria());
					db.update("pesquisa_setores", values, "id=" + idPesquisa + " and seq = " + setor.getId(), null);
				}

				Collection<SetorCensitario> setorCensitarios = setor.getSetoresCensitarios();
				if (setorCensitarios != null) {
					for (SetorCensitario setorCensitario : setorCensitarios) {
						ContentValues values2 = new ContentValues();
						values2.put("id", idPesquisa);
						values2.put("setor_id", setor.getId());
						values2.put("setor_censitario_id", setorCensitario.getId());
						values2.put("estado", setorCensitario.getEstado());
						values2.put("codigo_setor", setorCensitario.getCodigoSetor());
						values2.put("municipio", setorCensitario.getMunicipio());
						values2.put("distrito", setorCensitario.getDistrito());
						values2.put("bairro", setorCensitario.getBairro());
						values2.put("ano", setorCensitario.getAno());
						db.insert("pesquisa_setores_censitario", null, values2);
					}
				}

				// Progress moves one step per sector, and only when a bar is given. Without a bar
				// the returned value equals the starting one.
				if (progressBar != null) {
					vlrProgresso += 1;
					progressBar.setProgress(vlrProgresso);
				}
			}

			if (setorCensitarioCoordenadases != null) {
				for (SetorCensitarioCoordenadas setorCensitarioCoordenadas : setorCensitarioCoordenadases) {
					// Each coordinate set is replaced as a whole: its old points are deleted, then
					// the new ones are appended in order.
					db.delete("setor_censitario_coordenadas", "pesquisa_id = " + idPesquisa + " and id = " + setorCensitarioCoordenadas.getId(), null);
					Collection<String> coordenadas = setorCensitarioCoordenadas.getCoordenadas();
					if (coordenadas != null) {
						for (String coordenada : coordenadas) {
							// On an empty set max(seq) is NULL, which simpleQueryForLong reads as
							// 0, so numbering starts at 1. Three coordinates get seq 1, 2 and 3 in
							// collection order.
							String sql3 = "select max(seq) from setor_censitario_coordenadas where pesquisa_id = " + idPesquisa + " and id = " + setorCensitarioCoordenadas.getId() ;
							long maxSequencia = db.compileStatement(sql3).simpleQueryForLong();
							maxSequencia++;
							ContentValues values3 = new ContentValues();
							values3.put("pesquisa_id", idPesquisa);
							values3.put("id", setorCensitarioCoordenadas.getId());
							values3.put("seq", maxSequencia);
							values3.put("coordenada", coordenada);
							db.insert("setor_censitario_coordenadas", null, values3);
						}
					}
				}
			}

		} catch (Exception e) {
			// Errors are only logged. Rows written before the failure stay, since nothing here
			// runs in a transaction, and the caller gets the progress reached so far.
			e.printStackTrace();
		}
		return vlrProgresso;
	}
	

	public int gravarCotasV1OffLine(long idPesquisa, Collection<CotaV1> cotas, ProgressBar progressBar, int progresso, Context ctx) {
		int vlrProgresso = progresso;
		DbHelper dbHelper = DbHelper.getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			for (CotaV1 cota : cotas) {
				Pergunta p2 = cota.getPergunta2();
				Pergunta.Resposta r2 = cota.getResposta2();
				ContentValues values = new ContentValues();
				String str = "";
				// A quota with no second question is keyed with p2_id = 0 and resposta2_seq = 0.
				// The insert below stores the same zeros so that later lookups and updates match
				// the row.
				if (p2 != null) {
					str = " and p2_id = " + p2.getId() + " and resposta2_seq = " + r2.obterId();
				} else {
					str = " and p2_id = 0 and resposta2_seq = 0";
				}
				// A quota row is identified by survey, question, sector, answer and the optional
				// second question/answer pair.
				String sql = "select count(*) from pesquisa_cotav1 where id=" + idPesquisa + " and p_id = " + cota.getPergunta().getId() + " and setor_id = " + cota.getSetor().getId() + " and resposta_seq = " + cota.getResposta().obterId() + str;
				SQLiteStatement s = db.compileStatement(sql);
				if (s.simpleQueryForLong() == 0) {
					// Novo cadastramento

					values.put("id", idPesquisa);

					//Pergunta
					values.put("p_id", cota.getPergunta().getId());
					values.put("setor_id", cota.getSetor().getId());
					values.put("resposta_seq", cota.getResposta().obterId());
					values.put("cota", cota.getCota());
					values.put("qtde_coletada", cota.getQtdeColetada());
					if (p2 != null) {
						values.put("p2_id", p2.getId());
						values.put("resposta2_seq", r2.obterId());
					} else {
						values.put("p2_id", 0);
						values.put("resposta2_seq", 0);
					}
					values.put("visivel", cota.getVisivel());

					db.insert("pesquisa_cotav1", null, values);
				} else {
					// Atualiza cadastro
					values.put("cota", cota.getCota());
					values.put("visivel", cota.getVisivel());
					values.put("qtde_coletada", cota.getQtdeColetada());
					// The update uses the same key as the count above, so it touches exactly the
					// row that was counted.
					db.update("pesquisa_cotav1", values, "p_id = " + cota.getPergunta().getId() + " and setor_id = " + cota.getSetor().getId() + " and resposta_seq = " + cota.getResposta().obterId() + str + " and id = " + idPesquisa, null);
				}

				if (progressBar != null) {
					vlrProgresso += 1;
					progressBar.setProgress(vlrProgresso);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the other save methods, a failure here returns -1 instead of the progress
			// reached.
			vlrProgresso = -1;

		}
		return vlrProgresso;
	}

	public int gravarUsuariosOffLine(long id, Collection<Usuario> usuarios, ProgressBar progressBar, int progresso, Context ctx) {
		int vlrProgresso = progresso;
		DbHelper dbHelper = DbHelper.getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {

			AESUtils aesUtils = new AESUtils();

			// All participant links of this survey are dropped first, so only users in the current
			// list stay linked to it.
			db.delete("pesquisa_participante", "id = ?", new String[]{String.valueOf(id)});

			// Each user advances progress twice when a bar is given: once after the participant
			// row and once after its sector links.
			for (Usuario usuario : usuarios) {

				String sql = "select count(*) from participante where id=" + usuario.getId();
				SQLiteStatement s = db.compileStatement(sql);
				if (s.simpleQueryForLong() == 0) {
					ContentValues values = new ContentValues();
					String senha = usuario.getSenha();
					String uuid = usuario.getUuid();
					String key = usuario.getKeyAes();
					String iv = usuario.getIvAes();

					// Password, key and IV are encrypted with the fixed AESUtils key and IV before
					// storing, on both the insert and the update path.
					senha = aesUtils.encrypt(senha, AESUtils.KEY_AES, AESUtils.IV_AES);
					key = aesUtils.encrypt(key, AESUtils.KEY_AES, AESUtils.IV_AES);
					iv = aesUtils.encrypt(iv, AESUtils.KEY_AES, AESUtils.IV_AES);

					values.put("id", Long.valueOf(usuario.getId()));
					values.put("chave", usuario.getChave());
					values.put("senha", senha);
					values.put("uuid", uuid);
					values.put("key_aes", key);
					values.put("iv_aes", iv);
					db.insert("participante", null, values);
				} else {
					ContentValues values = new ContentValues();
					String senha = usuario.getSenha();
					String uuid = usuario.getUuid();
					String key = usuario.getKeyAes();
					String iv = usuario.getIvAes();

					senha = aesUtils.encrypt(senha, AESUtils.KEY_AES, AESUtils.IV_AES);
					key = aesUtils.encrypt(key, AESUtils.KEY_AES, AESUtils.IV_AES);
					iv = aesUtils.encrypt(iv, AESUtils.KEY_AES, AESUtils.IV_AES);

					values.put("chave", usuario.getChave());
					values.put("senha", senha);
					values.put("uuid", uuid);
					values.put("key_aes", key);
					values.put("iv_aes", iv);
					// Participants are shared across surveys and keyed only by their own id, so an
					// existing row is updated in place rather than recreated.
					db.update("participante", values, "id = " + usuario.getId(), null);
				}

				if (progressBar != null) {
					vlrProgresso += 1;
					progressBar.setProgress(vlrProgresso);
				}

				Set<Integer> setors = usuario.getSetores().keySet();
				for (Integer setor : setors) {
					ContentValues values = new ContentValues();
					// Checking before inserting keeps a (survey, participant, sector) triple from
					// being stored twice.
					sql = "select count(*) from pesquisa_participante where id=" + id + " and participante = " + usuario.getId() + " and setor = " + setor;
					s = db.compileStatement(sql);
					if (s.simpleQueryForLong() == 0) {
						values.put("id", id);
						values.put("participante", Long.valueOf(usuario.getId()));
						values.put("setor", setor);
						db.insert("pesquisa_participante", null, values);
					}
				}

				if (progressBar != null) {
					vlrProgresso += 1;
					progressBar.setProgress(vlrProgresso);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return vlrProgresso;
	}

	public void excluirPesquisa(long id, Map<Integer, Pergunta> perguntas, Context ctx) {
		try {
			Collection<Entrevista> entrevistas = obterEntrevistasOffLine(id, ctx);
			Map<Long, File> audios = new TreeMap<Long, File>();
			Map<Long, String> fotosCaptutadas = new TreeMap<Long, String>();

			// Audio and photo paths are read from the database before each interview is removed,
			// so they can still be found for file deletion afterwards.
			for (Entrevista entrevista : entrevistas) {
				audios.putAll(entrevista.getAudiosBD(ctx));
				fotosCaptutadas.putAll(entrevista.getFotosCaptutadasBD(ctx));
				excluirEntrevista(entrevista, ctx);
			}

			File arquivos = ctx.getFilesDir();
			for (Pergunta p : perguntas.values()) {
				if (p.getFotos() != null) {
					for (Pergunta.Foto f : p.getFotos().values()) {
						String fotoToCompare = f.obterArquivo();
						// Question photos and videos are looked up by name inside the app files
						// directory.
						File arquivo = new File(arquivos + "/" + fotoToCompare);
						if (arquivo.exists()) {
							arquivo.delete();
						}
					}
				}
				if (p.getVideos() != null) {
					for (Pergunta.Video f : p.getVideos().values()) {
						String fotoToCompare = f.obterArquivo();
						File arquivo = new File(arquivos + "/" + fotoToCompare);
						if (arquivo.exists()) {
							arquivo.delete();
						}
					}
				}
			}

			// apaga audios
			for (File audio : audios.values()) {
				if (audio.exists()) {
					audio.delete();
				}
			}

			// apaga Fotos
			for (String fName : fotosCaptutadas.values()) {
				File arquivo = new File(fName);
				if (arquivo.exists()) {
					arquivo.delete();
				}
			}

			// apaga Arquivos

			File[] listFiles = arquivos.listFiles();
			if (listFiles != null) {
				for (File file : listFiles) {
					// Any file whose name contains the survey id as a substring is removed. With
					// id 12 this also matches names containing 123 or 412.
					int indexOf = file.getName().indexOf(Long.valueOf(id).toString());
					if (indexOf > -1) {
						file.delete();
					}
				}
			}

			// getDir creates the survey's private directory if it does not exist. Only its direct
			// entries are deleted here.
			File[] listFiles2 = ctx.getDir("" + id, Context.MODE_PRIVATE).listFiles();
			if (listFiles2 != null) {
				for (File f : listFiles2) {
					f.delete();
				}
			}

			// Rows are removed only after the files, because the file paths were collected from
			// these tables. Each delete runs on its own, with no enclosing transaction.
			SQLiteDatabase db = DbHelper.getHelper(ctx).getWritableDatabase();

			db.delete("pesquisa", "id = ?", new String[]{String.valueOf(id)});
			db.delete("pesquisa_pergunta", "id = ?", new String[]{String.valueOf(id)});
			db.delete("pesquisa_dado", "id = ?", new String[]{String.valueOf(id)});
			db.delete("pesquisa_resposta_dado", "id = ?", new String[]{String.valueOf(id)});
			db.delete("pesquisa_resposta", "id = ?", new String[]{String.valueOf(id)});
			db.delete("pesquisa_participante", "id = ?", new String[]{String.valueOf(id)});
			db.delete("transferencia", "id = ?", new String[]{String.valueOf(id)});
			db.delete("pesquisa_cota", "id = ?", new String[]{String.valueOf(id)});
			db.delete("pesquisa_script", "id = ?", new String[]{String.valueOf(id)});
			db.delete("erro", "pesquisa = ?", new String[]{String.valueOf(id)});

			db.delete("restricoes_resposta", "id = ?", new String[]{String.valueOf(id)});
			db.delete("restricoes_pergunta", "id = ?", new String[]{String.valueOf(id)});

			db.delete("restricoes_op", "id = ?", new String[]{String.valueOf(id)});

			db.delete("pergunta_fotos", "id = ?", new String[]{String.valueOf(id)});
			db.delete("pergunta_videos", "id = ?", new String[]{String.valueOf(id)});

			db.delete("pesquisa_pergunta_matriz", "id = ?", new String[]{String.valueOf(id)});
			db.delete("pesquisa_pergunta_matriz", "id = ?", new String[]{String.valueOf(id)});

			db.delete("pesquisa_cotav1", "id = ?", new String[]{String.valueOf(id)});

			db.delete("pesquisa_pergunta_matriz_suspenso","id = ?", new String[]{String.valueOf(id)});
			db.delete("pesquisa_pergunta_menu_suspenso","id = ?", new String[]{String.valueOf(id)});

			db.delete("pesquisa_reprovacao","id = ?", new String[]{String.valueOf(id)});

			db.delete("pesquisa_setores","id = ?", new String[]{String.valueOf(id)});
			db.delete("pesquisa_setores_censitario","id = ?", new String[]{String.valueOf(id)});
			// The coordinates table keys the survey as pesquisa_id, not id.
			db.delete("setor_censitario_coordenadas","pesquisa_id = ?", new String[]{String.valueOf(id)});

			db.delete("pesquisa_rodizio_perguntas","id = ?", new String[]{String.valueOf(id)});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
