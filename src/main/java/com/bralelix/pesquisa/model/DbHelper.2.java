package com.bralelix.pesquisa.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DbHelper extends SQLiteOpenHelper {
	private Context context;
	private Uteis uteis;

    /**
     * Returns true only when a column named exactly coluna is found in tabela. Any error returns
     * false.
     */
    private boolean existeColuna(String tabela, String coluna, SQLiteDatabase db) {
    	Cursor cursor = null;
    	try {
    	    // Query para obter informações das colunas da tabela usando PRAGMA
    	    String query = "PRAGMA table_info(" + tabela + ")";

    	    cursor = db.rawQuery(query, null);

    	    if (cursor.moveToFirst()) {
    	        do {
    	            // Column 1 of table_info holds the column name. The match is case-sensitive,
    	            // although SQLite column names are not.
    	            String cursorColumn = cursor.getString(1);
    	            
    	            if (cursorColumn.equals(coluna)) {
    	                // A coluna existe na tabela
    	                return true;
    	            }
    	        } while (cursor.moveToNext());
    	    }
    	} catch (Exception e) {
    		// A failed query is logged and reported as "column missing", so callers cannot tell an
    		// error from absence.
    		uteis.gravarErro("Erro existeColuna", e, 0L, context, null);	
    	} finally {
    	    if (cursor != null) {
    	        cursor.close();
    	    }
    	}

    	// A coluna não foi encontrada na tabela
    	return false;
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.execSQL("DROP table pesquisa");
			db.execSQL("DROP table pesquisa_pergunta");
			db.execSQL("DROP table pesquisa_resposta");
			db.execSQL("DROP table participante");
			db.execSQL("DROP table pesquisa_participante");
			db.execSQL("DROP table entrevista");
			db.execSQL("DROP table entrevista_resposta");
			db.execSQL("DROP table entrevista_resposta_dado");
			db.execSQL("DROP table transferencia");
			db.execSQL("DROP table pesquisa_setores");
			db.execSQL("DROP table pesquisa_dado");
			db.execSQL("DROP table pesquisa_resposta_dado");
			db.execSQL("DROP table pesquisa_cota");
			db.execSQL("DROP table pesquisa_script");
			db.execSQL("DROP table entrevista_resposta_multipla");
			db.execSQL("DROP table erro");
			db.execSQL("DROP table restricoes_pergunta");
			db.execSQL("DROP table restricoes_resposta");
			db.execSQL("DROP table restricoes_op");
			db.execSQL("DROP table transferencia_entrevista");
			db.execSQL("DROP table pesquisa_reprovacao");
			db.execSQL("DROP table entrevista_fotos_capturadas");
			db.execSQL("DROP table entrevista_acompanhamento");
			onCreate(db);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Upserts the survey header, then its rotation questions and schedule statuses. Each row is
	 * checked with a count before choosing insert or update. Nothing runs in a transaction, so a
	 * failure partway leaves the earlier rows written.
	 */
	public void gravarPesquisaOffLine(Pesquisa pesquisa, Context ctx) {
		try {

			SQLiteDatabase db = DbHelper.getHelper(ctx).getWritableDatabase();
			String sql = "select count(*) from pesquisa where id="
					+ pesquisa.getId();
			// A count of 0 means the id is new. Any other count leads to an update that keeps the
			// same id.
			long count = db.compileStatement(sql).simpleQueryForLong();
			ContentValues values = new ContentValues();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			if (count == 0) {
				values.put("id", pesquisa.getId());
				values.put("titulo", pesquisa.getTitulo());
				// The stored date is the local save time, as in "2024-01-31 14:05:00", not a value
				// taken from the survey.
				values.put("data", sdf.format(new Date()));
				values.put("versao", pesquisa.getVersao());
				values.put("coleta_padrao", pesquisa.getColetaPadrao());
				values.put("uuid", pesquisa.getUuid());
				values.put("estouro_cota", pesquisa.getEstouroCota());

				db.insert("pesquisa", null, values);
			} else {
				values.put("titulo", pesquisa.getTitulo());
				values.put("data", sdf.format(new Date()));
				values.put("versao", pesquisa.getVersao());
				values.put("coleta_padrao", pesquisa.getColetaPadrao());
				values.put("uuid", pesquisa.getUuid());
				values.put("estouro_cota", pesquisa.getEstouroCota());

				db.update("pesquisa", values, "id = " + pesquisa.getId(), null);
			}
			
			Map<Integer, List<PerguntaRodizio>> perguntas = pesquisa
					.getPerguntasRodizio();
			if (perguntas != null) {
				for (Integer bloco : perguntas.keySet()) {
					List<PerguntaRodizio> quesitos = perguntas.get(bloco);
					// A null list for a block would throw here and abort the rest of the save
					// through the outer catch.
					for (PerguntaRodizio quesito : quesitos) {
						values = new ContentValues();
						// Rotation rows are keyed by survey id, block and question id together.
						sql = "select count(*) from pesquisa_rodizio_perguntas where id="
								+ pesquisa.getId() + " and bloco = " + bloco + " and pergunta_id = " + quesito.getPerguntaId();
						count = db.compileStatement(sql).simpleQueryForLong();
						if (count == 0) {

							values.put("id", pesquisa.getId());
							values.put("bloco", bloco);
							values.put("pergunta_id", quesito.getPerguntaId());
							values.put("ordem", quesito.getOrdem());
							values.put("visivel", quesito.getVisivel());

							db.insert("pesquisa_rodizio_perguntas", null,
									values);
						} else {

							values.put("bloco", bloco);
							values.put("pergunta_id", quesito.getPerguntaId());
							values.put("ordem", quesito.getOrdem());
							values.put("visivel", quesito.getVisivel());

							db.update("pesquisa_rodizio_perguntas", values,
									"id = " + pesquisa.getId() + " and bloco = " + bloco + " and pergunta_id = " + quesito.getPerguntaId(), null);
						}
					}
				}

			}
			
			Collection<Pesquisa.StatusAgendamento> status = pesquisa.getStatusAgendamento();
			if (status != null) {
				for (Pesquisa.StatusAgendamento st : status) {
					values = new ContentValues();
					// Status rows are keyed by survey id and seq. The update leaves seq unchanged.
					sql = "select count(*) from pesquisa_status_agendamento where id="
							+ pesquisa.getId() + " and seq = " + st.getSeq();
					count = db.compileStatement(sql).simpleQueryForLong();
					if (count == 0) {

						values.put("id", pesquisa.getId());
						values.put("seq", st.getSeq());
						values.put("nome", st.getNome());
						values.put("visivel", st.getVisivel());

						db.insert("pesquisa_status_agendamento", null,
								values);
					} else {

						values.put("nome", st.getNome());
						values.put("visivel", st.getVisivel());

						db.update("pesquisa_status_agendamento", values,
								"id = " + pesquisa.getId() + " and seq = " + st.getSeq(), null);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
