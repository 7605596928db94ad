package com.bralelix.pesquisa.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper to create a database that meets the local requirements of the
 * application.
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "gds_pesquisa.db"; //nome do banco de dados
	/**
	 * SQLiteOpenHelper calls onCreate only when no database file exists. Schema changes are
	 * applied inside onCreate through the guarded ALTERs.
	 */
	private static final int DATABASE_VERSION = 1; //versao do banco de dados

	/**
	 * A single shared instance, created lazily by getHelper.
	 */
	private static DbHelper instance;

	private Context context;

	private Uteis uteis;

	/**
	 * Public, so callers can bypass getHelper and get a separate helper on the same file.
	 */
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		this.uteis = new Uteis();
	}

	/**
	 * Synchronized so that concurrent first calls create only one helper and therefore open only
	 * one connection.
	 */
	public static synchronized DbHelper getHelper(Context context) {
		if (instance == null) {
			// The application context is stored instead of the caller's context, so the long-lived
			// static instance does not keep an Activity alive.
			instance = new DbHelper(context.getApplicationContext());
		}

		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {

		try {

			// This method runs only when the database file does not yet exist. Every CREATE uses
			// IF NOT EXISTS and every later column change is guarded by existeColuna, so running
			// the whole body again against an existing schema changes nothing that is already in
			// place.
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa(id int(11),titulo varchar(500),"
					+ "data datetime,primary key(id));");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_dado(id int(11),seq int(11),"
					+ "nome_dado varchar(500),ordem int(11),PRIMARY KEY (id,seq));");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_resposta_dado(id int(11),dado int(11),"
					+ "seq int(11),resposta varchar(255),PRIMARY KEY (id,dado,seq));");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_resposta_dado(id int(11),seq_dado int(11),"
					+ "resposta int(11),PRIMARY KEY (id,seq_dado));");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_pergunta (id int(11),seq int(11),"
					+ "pergunta varchar(500),ordem int(11),multipla int(11),PRIMARY KEY (id,seq));");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_resposta(id int(11),pergunta int(11),"
					+ "seq int(11),resposta varchar(500),aberta varchar(25),ordem int(11),"
					+ "PRIMARY KEY (id,pergunta,seq));");
			database.execSQL("CREATE TABLE IF NOT EXISTS participante(id int(11),chave varchar(50),"
					+ "senha varchar(50),PRIMARY KEY (id));");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_participante(id int(11),"
					+ "participante int(11),setor int(11),PRIMARY KEY (id,participante,setor));");
			// INTEGER PRIMARY KEY makes id an alias of the rowid, so an insert without an id gets
			// the next free value.
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista(id INTEGER PRIMARY KEY,"
					+ "data date,data_inicio datetime,data_fim datetime,setor int(11),latitude double,"
					+ "longitude double,pesquisa_id int(11),usuario_id int(11),enviada int(11));");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_resposta(id int(11),pergunta int(11),"
					+ "resposta int(11),resp_aberta varchar(150),PRIMARY KEY (id,pergunta,resposta));");
			database.execSQL("CREATE TABLE IF NOT EXISTS transferencia(id int(11),data datetime,"
					+ "qtde int(11),PRIMARY KEY (id,data));");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_setores(id int(11),seq int(11),"
					+ "setor varchar(150),PRIMARY KEY (id,seq));");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_cota(id int(11),dado_id int(11),"
					+ "setor_id int(11),resposta_seq int(11),cota int(11),dado_id2 int(11),"
					+ "resposta_seq2 int(11),qtde_coletada int(11),"
					+ "PRIMARY KEY (id,dado_id,setor_id,resposta_seq,dado_id2,resposta_seq2));");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_script(id int(11),pergunta int(11),"
					+ "resposta int(11),irpara_resposta int(11),PRIMARY KEY (id,pergunta,resposta));");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_resposta_multipla "
					+ "(id int(11),pergunta int(11),resposta int(11),resp_aberta varchar(800) DEFAULT '',"
					+ "PRIMARY KEY (id,pergunta,resposta));");
			// AUTOINCREMENT never reuses an id, even after rows are deleted.
			database.execSQL("CREATE TABLE IF NOT EXISTS erro "
					+ "(id integer primary key autoincrement,pesquisa int(11),tipo varchar(100),"
					+ "descricao text,usuario int(11),data datetime,versao_app varchar(100),versao_android varchar(100),"
					+ "enviado int(11) DEFAULT 0);");
			database.execSQL("CREATE TABLE IF NOT EXISTS restricoes_pergunta "
					+ "(id int(11),pergunta int(11),seq int(11),pergunta_restricao int(11),"
					+ "PRIMARY KEY (id,pergunta,seq));");
			// resp_menu_suspenso is NOT NULL with a default, so rows that omit it get 0 and still
			// form a complete key.
			database.execSQL("CREATE TABLE IF NOT EXISTS restricoes_resposta "
					+ "(id int(11),pergunta int(11),seq int(11),pergunta_restricao int(11),"
					+ "resposta_restricao int(11),resp_menu_suspenso int(11) NOT NULL DEFAULT 0,"
					+ "PRIMARY KEY (id,pergunta,seq,pergunta_restricao,resposta_restricao,resp_menu_suspenso));");
			database.execSQL("CREATE TABLE IF NOT EXISTS restricoes_op("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "op varchar(45) NOT NULL,pergunta_restricao int(11) NOT NULL,"
					+ "resposta_restricao int(11) NOT NULL,"
					+ "resp_menu_suspenso int(11) NOT NULL DEFAULT 0,PRIMARY KEY (id,pergunta,seq));");
			database.execSQL("CREATE TABLE IF NOT EXISTS pergunta_fotos("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "arquivo varchar(200) NOT NULL,tamanho bigint(20) NOT NULL,"
					+ "PRIMARY KEY (id,pergunta,seq))");
			database.execSQL("CREATE TABLE IF NOT EXISTS pergunta_videos("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "arquivo varchar(200) NOT NULL,tamanho bigint(20) NOT NULL,tipo varchar(100) NOT NULL,"
					+ "PRIMARY KEY (id,pergunta,seq))");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_pergunta_matriz("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "ordem int(11) NOT NULL,valor varchar(500) NOT NULL,"
					+ "PRIMARY KEY (id,pergunta,seq))");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_resposta_matriz("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,resposta int(11) NOT NULL,"
					+ "coluna int(11) NOT NULL,PRIMARY KEY (id,pergunta,resposta,coluna))");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_resposta_semantico("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,resposta_id int(11) NOT NULL,"
					+ "resposta_semantico double DEFAULT NULL,"
					+ "PRIMARY KEY (id,pergunta,resposta_id))");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_pergunta_matriz_suspenso("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,coluna int(11) NOT NULL,"
					+ "seq int(11) NOT NULL,texto varchar(200) NOT NULL,visivel int(11) NOT NULL DEFAULT '0',"
					+ "PRIMARY KEY (id,pergunta,seq,coluna))");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_cotav1("
					+ "id int(11) NOT NULL,p_id int(11) NOT NULL,p2_id int(11) NOT NULL,setor_id int(11) NOT NULL,"
					+ "resposta_seq int(11) NOT NULL,resposta2_seq int(11) NOT NULL,cota int(11) DEFAULT '0',"
					+ "qtde_coletada int(11) DEFAULT '0',PRIMARY KEY (id,p_id,setor_id,resposta_seq,resposta2_seq,p2_id))");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_resposta_matriz_menu ( "
					+ "id int(11) NOT NULL, pergunta int(11) NOT NULL, resposta int(11) NOT NULL, "
					+ "coluna int(11) NOT NULL, resposta_menu int(11) NOT NULL, "
					+ "PRIMARY KEY (id,pergunta,resposta,coluna))");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_audio ("
					+ "id int(11) NOT NULL,nome_arquivo varchar(200) NOT NULL,pesquisa_id int(11) NOT NULL,"
					+ "enviado int(11) DEFAULT 0,PRIMARY KEY (id,nome_arquivo))");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_resposta_v1 ("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "resposta int(11) NOT NULL,coluna int(11) NOT NULL,resp_aberta varchar(500) DEFAULT '',"
					+ "PRIMARY KEY (id,pergunta,seq))");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_pergunta_menu_suspenso ("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,resposta int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "texto varchar(200) NOT NULL,visivel int(11) NOT NULL DEFAULT 0,"
					+ "PRIMARY KEY (id,pergunta,seq,resposta))");
			database.execSQL("CREATE TABLE IF NOT EXISTS transferencia_entrevista ("
					+ "id int(11) NOT NULL,seq int(11) NOT NULL,entrevista int(11) NOT NULL,"
					+ "PRIMARY KEY (id,seq,entrevista))");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_reprovacao ("
					+ "id int(11) NOT NULL,usuario int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "motivo text NOT NULL,entrevista_id_servidor int(11) NOT NULL,"
					+ "data_entrevista date NOT NULL,lida int(11) NOT NULL DEFAULT 0,"
					+ "PRIMARY KEY (id, usuario, seq))");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_fotos_capturadas ("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "nome_arquivo varchar(200) NOT NULL,pesquisa_id int(11) NOT NULL,"
					+ "enviado int(11) DEFAULT 0,PRIMARY KEY (id, pergunta, seq))");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_acompanhamento ("
					+ "id int NOT NULL,seq int NOT NULL,data datetime NOT NULL,codigo int NOT NULL,"
					+ "status int NOT NULL,informacao text NOT NULL,PRIMARY KEY (id,seq))");

			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_setores_censitario ("
					+ "id int NOT NULL,setor_id int NOT NULL,setor_censitario_id int NOT NULL,"
					+ "estado varchar(50) NOT NULL,codigo_setor varchar(15) NOT NULL,"
					+ "municipio varchar(70) NOT NULL,distrito varchar(70) DEFAULT NULL,"
					+ "bairro varchar(70) DEFAULT NULL,PRIMARY KEY (id, setor_id, setor_censitario_id))");

			database.execSQL("CREATE TABLE IF NOT EXISTS setor_censitario_coordenadas ("
					+ "pesquisa_id int NOT NULL,id int NOT NULL,seq int NOT NULL,"
					+ "coordenada varchar(100) NOT NULL,PRIMARY KEY (pesquisa_id, id, seq))");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_acompanhamento_pergunta ("
					+ "id int(11) NOT NULL,seq int(11) NOT NULL,pergunta_id int(11) NOT NULL,"
					+ "tipo varchar(15) NOT NULL,data_inicio bigint(20) NOT NULL,data_fim bigint(20) NOT NULL,"
					+ "ordem int(11) NOT NULL,per_dinamica int(11) NOT NULL DEFAULT 0,"
					+ "resp_dinamica int(11) NOT NULL DEFAULT 0,PRIMARY KEY (id,seq))");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_rodizio_perguntas ("
					+ "id int(11) NOT NULL,bloco int(11) NOT NULL,pergunta_id int(11) NOT NULL,"
					+ "ordem int(11) NOT NULL,visivel int(11) NOT NULL,"
					+ "PRIMARY KEY (id, bloco, pergunta_id))");

			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_agendamento ("
					+ "id int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "data_agendamento datetime DEFAULT NULL,identificador varchar(100) DEFAULT NULL,"
					+ "data_inicio datetime NOT NULL,data_fim datetime NOT NULL,"
					+ "finalizado int(11) NOT NULL DEFAULT 0,data_finalizacao datetime DEFAULT NULL,"
					+ "enviado int(11) NOT NULL DEFAULT 0,PRIMARY KEY (id,seq))");

			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_status_agendamento ("
					+ "id int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "nome varchar(200) DEFAULT NULL,visivel int(11) NOT NULL DEFAULT 0,PRIMARY KEY (id,seq))");

			// alteracoes
			if (!existeColuna("entrevista_agendamento", "lat", database))
				database.execSQL("alter table entrevista_agendamento ADD COLUMN lat double DEFAULT 0");
			if (!existeColuna("entrevista_agendamento", "longi", database))
				database.execSQL("alter table entrevista_agendamento ADD COLUMN longi double DEFAULT 0");
			if (!existeColuna("entrevista_agendamento", "status", database))
				database.execSQL("alter table entrevista_agendamento ADD COLUMN status int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_resposta", "ordem", database))
				database.execSQL("alter table pesquisa_resposta ADD COLUMN ordem int(11)");
			if (!existeColuna("pesquisa", "data", database))
				database.execSQL("alter table pesquisa ADD COLUMN data datetime");
			if (!existeColuna("pesquisa", "uuid", database))
				database.execSQL("alter table pesquisa ADD COLUMN uuid varchar(45) DEFAULT ''");
			if (!existeColuna("pesquisa", "fase", database))
				database.execSQL("alter table pesquisa ADD COLUMN fase varchar(15) DEFAULT 'pendente'");
			if (!existeColuna("participante", "uuid", database))
				database.execSQL("alter table participante ADD COLUMN uuid varchar(45) DEFAULT ''");
			if (!existeColuna("entrevista", "provider", database))
				database.execSQL("alter table entrevista ADD COLUMN provider varchar(20) DEFAULT ''");
			if (!existeColuna("entrevista", "localizacao_ativa", database))
				database.execSQL("alter table entrevista ADD COLUMN localizacao_ativa int(11) DEFAULT ''");
			if (!existeColuna("pesquisa_resposta", "tipo_aberta", database))
				database.execSQL("alter table pesquisa_resposta ADD COLUMN tipo_aberta varchar(20) DEFAULT '' ");
			if (!existeColuna("pesquisa_resposta", "minimo", database))
				database.execSQL("alter table pesquisa_resposta ADD COLUMN minimo double DEFAULT 0");
			if (!existeColuna("pesquisa_resposta", "maximo", database))
				database.execSQL("alter table pesquisa_resposta ADD COLUMN maximo double DEFAULT 0");
			if (!existeColuna("pesquisa_pergunta", "respostas_possiveis", database))
				database.execSQL("alter table pesquisa_pergunta ADD COLUMN respostas_possiveis int(11) DEFAULT 0");
			if (!existeColuna("entrevista_resposta_multipla", "seq", database))
				database.execSQL("alter table entrevista_resposta_multipla ADD COLUMN seq int(11)");
			if (!existeColuna("pesquisa_resposta", "recomendacao", database))
				database.execSQL("alter table pesquisa_resposta ADD COLUMN recomendacao double DEFAULT 0");
			if (!existeColuna("pesquisa_resposta", "texto", database))
				database.execSQL("alter table pesquisa_resposta ADD COLUMN texto text");
			if (!existeColuna("transferencia", "usuario", database))
				database.execSQL("alter table transferencia ADD COLUMN usuario int(11)");
			if (!existeColuna("pesquisa_pergunta", "rodizio", database))
				database.execSQL("alter table pesquisa_pergunta ADD COLUMN rodizio int(11) DEFAULT 0");
			if (!existeColuna("pergunta_fotos", "visivel", database))
				database.execSQL("alter table pergunta_fotos ADD COLUMN visivel int(11) DEFAULT 0");
			if (!existeColuna("pergunta_videos", "visivel", database))
				database.execSQL("alter table pergunta_videos ADD COLUMN visivel int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_pergunta", "pergunta_dinamica", database))
				database.execSQL("alter table pesquisa_pergunta ADD COLUMN pergunta_dinamica int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_pergunta", "tipo_dinamica", database))
				database.execSQL("alter table pesquisa_pergunta ADD COLUMN tipo_dinamica int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_pergunta", "respostas_possiveis_min", database))
				database.execSQL("alter table pesquisa_pergunta ADD COLUMN respostas_possiveis_min int(11) DEFAULT 0");
			if (!existeColuna("entrevista_resposta_v1", "pergunta_dinamica", database))
				database.execSQL("alter table entrevista_resposta_v1 ADD COLUMN pergunta_dinamica int(11) DEFAULT 0");
			if (!existeColuna("entrevista_resposta_v1", "resposta_dinamica", database))
				database.execSQL("alter table entrevista_resposta_v1 ADD COLUMN resposta_dinamica int(11) DEFAULT 0");
			if (!existeColuna("restricoes_pergunta", "qtde", database))
				database.execSQL("alter table restricoes_pergunta ADD COLUMN qtde int(11) DEFAULT 0");
			if (!existeColuna("pesquisa", "coleta_padrao", database))
				database.execSQL("alter table pesquisa ADD COLUMN coleta_padrao int(11) DEFAULT 0");
			if (!existeColuna("entrevista", "tipo_coleta_padrao", database))
				database.execSQL("alter table entrevista ADD COLUMN tipo_coleta_padrao int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_resposta", "rodizio", database))
				database.execSQL("alter table pesquisa_resposta ADD COLUMN rodizio int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_resposta", "exclusiva", database))
				database.execSQL("alter table pesquisa_resposta ADD COLUMN exclusiva int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_pergunta_matriz", "exclusiva", database))
				database.execSQL("alter table pesquisa_pergunta_matriz ADD COLUMN exclusiva int(11) DEFAULT 0");
			if (!existeColuna("entrevista", "uuid", database))
				database.execSQL("alter table entrevista ADD COLUMN uuid varchar(50) DEFAULT ''");
			if (!existeColuna("pesquisa", "estouro_cota", database))
				database.execSQL("alter table pesquisa ADD COLUMN estouro_cota int(11) DEFAULT 1 ");
			if (!existeColuna("entrevista", "status", database))
				database.execSQL("alter table entrevista ADD COLUMN status varchar(45) DEFAULT NULL");
			if (!existeColuna("entrevista_acompanhamento_pergunta", "per_dinamica", database))
				database.execSQL("alter table entrevista_acompanhamento_pergunta "
						+ "ADD COLUMN per_dinamica int DEFAULT 0");
			if (!existeColuna("entrevista_acompanhamento_pergunta", "resp_dinamica", database))
				database.execSQL("alter table entrevista_acompanhamento_pergunta "
						+ "ADD COLUMN resp_dinamica int DEFAULT 0");
			if (!existeColuna("pesquisa_pergunta", "rodizio_midias", database))
				database.execSQL("alter table pesquisa_pergunta ADD COLUMN rodizio_midias int DEFAULT 0");
			if (!existeColuna("pesquisa_reprovacao", "status", database))
				database.execSQL("alter table pesquisa_reprovacao ADD COLUMN status int DEFAULT 0");
			if (!existeColuna("entrevista", "fake_gps", database))
				database.execSQL("alter table entrevista ADD COLUMN fake_gps int DEFAULT 0");
			if (!existeColuna("entrevista", "agendada", database))
				database.execSQL("alter table entrevista ADD COLUMN agendada int DEFAULT 0");

			// alterando coluna seq
			if (!existeColuna("restricoes_pergunta", "seq", database)) {
				// Declared outside the try so that the finally block can close the cursor whenever
				// it was opened.
				Cursor cursor = null;
				try {
					database.execSQL("ALTER TABLE restricoes_pergunta RENAME TO old_restricoes_pergunta;");
					// The recreated table has no primary key, so copied rows never collide, even
					// when two old rows share id and pergunta.
					database.execSQL("CREATE TABLE restricoes_pergunta (id int(11),pergunta int(11),"
							+ "seq int(11),pergunta_restricao int(11) );");
					cursor = database.query("old_restricoes_pergunta",
							new String[] { "id", "pergunta", "pergunta_restricao" }, null, null, null, null, null);
					// On an empty table, moveToFirst leaves the cursor after the last row, so the
					// loop body never runs.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int id = cursor.getInt(0);
						int pergunta = cursor.getInt(1);
						int pergunta_restricao = cursor.getInt(2);
						ContentValues values = new ContentValues();
						values.put("id", id);
						values.put("pergunta", pergunta);
						values.put("seq", 0);
						values.put("pergunta_restricao", pergunta_restricao);
						database.insert("restricoes_pergunta", null, values);
						cursor.moveToNext();
					}
				} catch (Exception e) {
					// A failure here is logged and processing continues. The renamed
					// old_restricoes_pergunta is not dropped on either path.
					uteis.gravarErro("Erro ao criar o BD", e, 0, context, null);
				} finally {
					if (null != cursor)
						cursor.close();
				}
			}

			// Same rebuild as for restricoes_pergunta, with seq set to 0 and resposta_restricao
			// carried over. A failure here is swallowed without being logged.
			if (!existeColuna("restricoes_resposta", "seq", database)) {
				Cursor cursor = null;
				try {
					// Because of the rename, a later run fails at this point if
					// old_restricoes_resposta already exists. The catch below absorbs that
					// failure.
					database.execSQL("ALTER TABLE restricoes_resposta RENAME TO old_restricoes_resposta;");
					database.execSQL("CREATE TABLE restricoes_resposta (id int(11),pergunta int(11),seq int(11),"
							+ "pergunta_restricao int(11),resposta_restricao int(11));");
					cursor = database.query("old_restricoes_resposta", new String[] { "id", "pergunta",
							"pergunta_restricao", "resposta_restricao" }, null, null, null, null, null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int id = cursor.getInt(0);
						int pergunta = cursor.getInt(1);
						int pergunta_restricao = cursor.getInt(2);
						int resposta_restricao = cursor.getInt(3);
						ContentValues values = new ContentValues();
						values.put("id", id);
						values.put("pergunta", pergunta);
						values.put("seq", 0);
						values.put("pergunta_restricao", pergunta_restricao);
						values.put("resposta_restricao", resposta_restricao);
						database.insert("restricoes_resposta", null, values);
						cursor.moveToNext();
					}
				} catch (Exception e) {
				} finally {
					if (null != cursor)
						cursor.close();
				}
			}

			// Each ADD COLUMN below runs only when the column is missing, so any subset can be
			// applied to a database created with an older schema. Existing rows receive the
			// declared DEFAULT, or NULL when none is given.
			if (!existeColuna("restricoes_op", "resposta_restricao", database))
				database.execSQL("alter table restricoes_op ADD COLUMN resposta_restricao int(11)");
			if (!existeColuna("restricoes_pergunta", "respondida", database))
				database.execSQL("alter table restricoes_pergunta ADD COLUMN respondida int(11) DEFAULT 0");
			if (!existeColuna("restricoes_resposta", "encerrar", database))
				database.execSQL("alter table restricoes_resposta ADD COLUMN encerrar int(11) DEFAULT 0");
			if (!existeColuna("restricoes_resposta", "respondida2", database))
				database.execSQL("alter table restricoes_resposta ADD COLUMN respondida2 int DEFAULT 0");
			if (!existeColuna("pesquisa_pergunta", "matriz", database))
				database.execSQL("alter table pesquisa_pergunta ADD COLUMN matriz int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_dado", "visivel", database))
				database.execSQL("alter table pesquisa_dado ADD COLUMN visivel int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_resposta_dado", "visivel", database))
				database.execSQL("alter table pesquisa_resposta_dado ADD COLUMN visivel int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_pergunta", "visivel", database))
				database.execSQL("alter table pesquisa_pergunta ADD COLUMN visivel int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_resposta", "visivel", database))
				database.execSQL("alter table pesquisa_resposta ADD COLUMN visivel int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_pergunta_matriz", "visivel", database))
				database.execSQL("alter table pesquisa_pergunta_matriz ADD COLUMN visivel int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_setores", "visivel", database))
				database.execSQL("alter table pesquisa_setores ADD COLUMN visivel int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_setores", "coleta_obrigatoria", database))
				database.execSQL("alter table pesquisa_setores ADD COLUMN coleta_obrigatoria int(11) DEFAULT 0");
			if (!existeColuna("entrevista_resposta_matriz", "resp_aberta", database))
				database.execSQL("alter table entrevista_resposta_matriz ADD COLUMN resp_aberta varchar(500) DEFAULT ''");
			if (!existeColuna("pesquisa_pergunta", "preencher_todas", database))
				database.execSQL("alter table pesquisa_pergunta ADD COLUMN preencher_todas int(11) DEFAULT 1");
			if (!existeColuna("pesquisa_pergunta", "semantico", database))
				database.execSQL("alter table pesquisa_pergunta ADD COLUMN semantico int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_resposta", "resposta2", database))
				database.execSQL("alter table pesquisa_resposta ADD COLUMN resposta2 varchar(500) DEFAULT ''");
			if (!existeColuna("pesquisa_pergunta_matriz", "tipo_aberta", database))
				database.execSQL("alter table pesquisa_pergunta_matriz ADD COLUMN tipo_aberta varchar(500) DEFAULT ''");
			if (!existeColuna("pesquisa", "versao", database))
				database.execSQL("alter table pesquisa ADD COLUMN versao int(11) DEFAULT 0");
			if (!existeColuna("pesquisa_pergunta", "tipo", database))
				database.execSQL("alter table pesquisa_pergunta ADD COLUMN tipo VARCHAR(45) DEFAULT ''");
			if (!existeColuna("pesquisa_pergunta", "total_pontos", database))
				database.execSQL("alter table pesquisa_pergunta ADD COLUMN total_pontos double DEFAULT 0");
			if (!existeColuna("pesquisa_cota", "visivel", database))
				database.execSQL("alter table pesquisa_cota ADD COLUMN visivel int DEFAULT 0");
			if (!existeColuna("pesquisa_cotav1", "visivel", database))
				database.execSQL("alter table pesquisa_cotav1 ADD COLUMN visivel int DEFAULT 0");
			if (!existeColuna("pesquisa_resposta", "obrigatorio", database))
				database.execSQL("alter table pesquisa_resposta ADD COLUMN obrigatorio int DEFAULT 0");
			if (!existeColuna("transferencia", "seq", database))
				database.execSQL("alter table transferencia ADD COLUMN seq int DEFAULT 0");
			if (!existeColuna("participante", "key_aes", database))
				database.execSQL("alter table participante ADD COLUMN key_aes varchar(100) DEFAULT null");
			if (!existeColuna("participante", "iv_aes", database))
				database.execSQL("alter table participante ADD COLUMN iv_aes varchar(100) DEFAULT null");
			// setores
			if (!existeColuna("pesquisa_setores_censitario", "ano", database))
				database.execSQL("alter table pesquisa_setores_censitario ADD COLUMN ano int DEFAULT 0");
			if (!existeColuna("pesquisa_resposta", "encerrar", database))
				database.execSQL("alter table pesquisa_resposta ADD COLUMN encerrar int DEFAULT 0");
			// verifica se a coluna minimo ainda esta com tipo inteiro
			boolean continuar = false;
			Cursor cursor = database.rawQuery("PRAGMA table_info(pesquisa_resposta)", null);
			try {
				int fieldNameIndex = cursor.getColumnIndexOrThrow("name");
				int fieldTypeIndex = cursor.getColumnIndexOrThrow("type");
				while (cursor.moveToNext()) {
					String name = cursor.getString(fieldNameIndex);
					String type = cursor.getString(fieldTypeIndex);
					// The loop stops at the first match. continuar stays false when
					// pesquisa_resposta has no minimo column at all.
					if (name.equals("minimo") && type.indexOf("int") > -1) {
						continuar = true;
						break;
					}
				}
			} finally {
				cursor.close();
			}
			// The primary key has to gain resp_menu_suspenso, and SQLite cannot alter a primary
			// key, so the table is renamed, recreated and refilled.
			if (!existeColuna("restricoes_resposta", "resp_menu_suspenso", database)) {
				try {
					// Dropping first removes a leftover copy from an earlier run that stopped
					// midway; otherwise the rename would fail on a name clash. When no such table
					// exists, the exception is printed and ignored.
					database.execSQL("DROP TABLE old_restricoes_resposta2");
				} catch (Exception er) {
					er.printStackTrace();
				}
				database.execSQL("ALTER TABLE restricoes_resposta RENAME TO old_restricoes_resposta2");
				database.execSQL("CREATE TABLE IF NOT EXISTS restricoes_resposta (id int(11),pergunta int(11),"
						+ "seq int(11),pergunta_restricao int(11),resposta_restricao int(11),"
						+ "resp_menu_suspenso int(11) DEFAULT 0,"
						+ "encerrar int(11) DEFAULT 0,respondida2 int(11) DEFAULT 0,"
						+ "PRIMARY KEY (id,pergunta,seq,pergunta_restricao,resposta_restricao,resp_menu_suspenso));");
				// resp_menu_suspenso is not listed in the insert, so every copied row gets the
				// default 0. Rows that become duplicates under the new key make the whole
				// statement fail.
				database.execSQL("insert into restricoes_resposta(id,pergunta,seq,pergunta_restricao,"
						+ "resposta_restricao,encerrar,respondida2) select id,pergunta,seq,pergunta_restricao,"
						+ "resposta_restricao,encerrar,respondida2 from old_restricoes_resposta2");
				// The backup is dropped only after the copy succeeds. If the insert throws,
				// old_restricoes_resposta2 stays behind, and the next run drops it first.
				database.execSQL("DROP TABLE old_restricoes_resposta2");
			}
			// restricoes op
			if (!existeColuna("restricoes_op", "resp_menu_suspenso", database))
				database.execSQL("alter table restricoes_op ADD COLUMN resp_menu_suspenso int NOT NULL DEFAULT 0");
			// These checks run after the rebuild above, which already declares encerrar and
			// respondida2. They add the columns only when the rebuild was skipped and the columns
			// are still missing.
			if (!existeColuna("restricoes_resposta", "encerrar", database))
				database.execSQL("alter table restricoes_resposta ADD COLUMN encerrar int(11) DEFAULT 0");
			if (!existeColuna("restricoes_resposta", "respondida2", database))
				database.execSQL("alter table restricoes_resposta ADD COLUMN respondida2 int DEFAULT 0");
			// The table is rebuilt only when minimo was declared with an integer type, because
			// SQLite cannot change a column type in place. After the rebuild, minimo has double
			// affinity and the check stays false on later runs.
			if (continuar) {
				database.execSQL("ALTER TABLE pesquisa_resposta RENAME TO old_pesquisa_resposta");
				database.execSQL("CREATE TABLE pesquisa_resposta(id int(11),pergunta int(11),"
						+ "seq int(11),resposta varchar(500),aberta varchar(25),ordem int(11), "
						+ "tipo_aberta varchar(20) DEFAULT '', minimo double DEFAULT 0, maximo double DEFAULT 0, "
						+ "recomendacao double DEFAULT 0, texto text, visivel int(11) DEFAULT 0, "
						+ "resposta2 varchar(500) DEFAULT '', obrigatorio int(11) DEFAULT 0, "
						+ "PRIMARY KEY (id,pergunta,seq))");
				// SELECT * copies columns by position. The old table must have exactly the 14
				// columns of the new one, in the same order, or the insert fails and is caught by
				// the outer handler.
				database.execSQL("INSERT INTO pesquisa_resposta SELECT * FROM old_pesquisa_resposta");
				database.execSQL("DROP TABLE old_pesquisa_resposta");
			}
		} catch (Exception e) {
			// Any exception thrown inside the outer try is logged here and swallowed, so onCreate
			// returns normally. SQLiteOpenHelper then commits its transaction, keeping every step
			// that ran before the failure and skipping every step after it.
			uteis.gravarErro("Erro ao criar o BD", e, 0, context, null);
		}

	}

}
