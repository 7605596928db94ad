/*
 * Keeps the app's offline survey data in one SQLite database. It builds and migrates the schema,
 * and stores downloaded survey definitions, participants, sectors and quotas. It saves each
 * interview with its answers, merged audio, captured photos, tracking and scheduling rows, and
 * reads them back for sending, counters and reports. One helper is shared through getHelper, and
 * every method that takes a Context gets its database through getHelper(context), so any instance
 * writes to the same file. Survey tables key rows by the survey id in column id, and entrevista_*
 * tables key them by the interview id. Most writes count the key first and then insert or update,
 * and most failures are printed or logged and become a default return value.
 */
package com.bralelix.pesquisa.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.widget.ProgressBar;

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
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Database helper to create a database that meets the local requirements of the
 * application.
 */
public class DbHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper opens this file name inside the app's private database directory.
	 */
	private static final String DATABASE_NAME = "gds_pesquisa.db"; //nome do banco de dados
	/**
	 * Stays at 1, so SQLiteOpenHelper calls onUpgrade only if this number is raised. Column
	 * additions and table rebuilds are done inside onCreate instead, guarded by existeColuna, and
	 * they reach an existing database through criarTabelas.
	 */
	private static final int DATABASE_VERSION = 1; //versao do banco de dados

	/**
	 * Shared helper, created lazily. getHelper fills it once, and every later call returns the
	 * same object.
	 */
	private static DbHelper instance;

	/**
	 * Context given to the constructor. It is used only when onCreate and existeColuna log errors
	 * through uteis. When the helper comes from getHelper, this is the application context.
	 */
	private Context context;

	/**
	 * Error logger used by onCreate, existeColuna, the per-user counters and the audio fallback in
	 * gravarEntrevistaOffLineV1. The constructor sets it, and several counters recreate it if it
	 * is null.
	 */
	private Uteis uteis;

	/**
	 * The constructor is public, so code can build extra helpers. Each one opens the same database
	 * file and keeps whatever context was passed, which is not necessarily the application
	 * context.
	 */
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		this.uteis = new Uteis();
	}

	/**
	 * synchronized, so two threads cannot both see null and each create a helper. Only the first
	 * caller's context matters: its application context is kept, which does not tie the helper to
	 * an Activity's lifetime, and later context arguments are ignored.
	 */
	public static synchronized DbHelper getHelper(Context context) {
		if (instance == null) {
			instance = new DbHelper(context.getApplicationContext());
		}

		return instance;
	}

	/**
	 * Builds the whole schema and then migrates it in place. Every CREATE uses IF NOT EXISTS and
	 * every ADD COLUMN is preceded by an existeColuna check. Running it again on a current
	 * database therefore changes nothing, and running it on an older one adds only what is
	 * missing. All steps share one try: the first statement that throws is logged with survey id
	 * 0, and every later step is skipped until the next call. Types are written MySQL-style, and
	 * SQLite maps them by affinity: int(11) to INTEGER, varchar(500) to TEXT, double to REAL.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {

		try {

			// Survey header, one row per survey id. gravarPesquisaOffLine refreshes titulo and
			// data, and also the columns added further down, such as versao, uuid and
			// estouro_cota.
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa(id int(11),titulo varchar(500),"
					+ "data datetime,primary key(id));");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_dado(id int(11),seq int(11),"
					+ "nome_dado varchar(500),ordem int(11),PRIMARY KEY (id,seq));");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_resposta_dado(id int(11),dado int(11),"
					+ "seq int(11),resposta varchar(255),PRIMARY KEY (id,dado,seq));");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_resposta_dado(id int(11),seq_dado int(11),"
					+ "resposta int(11),PRIMARY KEY (id,seq_dado));");
			// Question definitions, keyed by survey id and question id (seq).
			// gravarPerguntasOffLine upserts them, and eMultipla reads multipla and tipo back.
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_pergunta (id int(11),seq int(11),"
					+ "pergunta varchar(500),ordem int(11),multipla int(11),PRIMARY KEY (id,seq));");
			// Answer options per question, keyed by survey, question and answer id (seq). If
			// minimo was declared as an integer type, the check near the end of onCreate rebuilds
			// this table with double columns.
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_resposta(id int(11),pergunta int(11),"
					+ "seq int(11),resposta varchar(500),aberta varchar(25),ordem int(11),"
					+ "PRIMARY KEY (id,pergunta,seq));");
			// Participants are keyed by their id alone and shared by all surveys. The link to a
			// survey and its sectors lives in pesquisa_participante.
			database.execSQL("CREATE TABLE IF NOT EXISTS participante(id int(11),chave varchar(50),"
					+ "senha varchar(50),PRIMARY KEY (id));");
			// One row per survey, participant and sector. gravarUsuariosOffLine clears a survey's
			// rows and writes them again on each call.
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_participante(id int(11),"
					+ "participante int(11),setor int(11),PRIMARY KEY (id,participante,setor));");
			// id is INTEGER PRIMARY KEY, an alias of the SQLite rowid, so an insert without id
			// gets a fresh number. gravarEntrevistaOffLineV1 uses the value returned by that
			// insert as the interview id in every child table. data holds the day as yyyy-MM-dd,
			// and the per-day counters compare it as text.
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista(id INTEGER PRIMARY KEY,"
					+ "data date,data_inicio datetime,data_fim datetime,setor int(11),latitude double,"
					+ "longitude double,pesquisa_id int(11),usuario_id int(11),enviada int(11));");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_resposta(id int(11),pergunta int(11),"
					+ "resposta int(11),resp_aberta varchar(150),PRIMARY KEY (id,pergunta,resposta));");
			// Log of sent batches per survey. seq and usuario are added further down, and
			// atualizarTransferencia numbers each batch through seq.
			database.execSQL("CREATE TABLE IF NOT EXISTS transferencia(id int(11),data datetime,"
					+ "qtde int(11),PRIMARY KEY (id,data));");
			// Sectors of a survey, keyed by survey id and sector id (seq). visivel and
			// coleta_obrigatoria are added further down.
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_setores(id int(11),seq int(11),"
					+ "setor varchar(150),PRIMARY KEY (id,seq));");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_cota(id int(11),dado_id int(11),"
					+ "setor_id int(11),resposta_seq int(11),cota int(11),dado_id2 int(11),"
					+ "resposta_seq2 int(11),qtde_coletada int(11),"
					+ "PRIMARY KEY (id,dado_id,setor_id,resposta_seq,dado_id2,resposta_seq2));");
			// Jump target (irpara_resposta) for each survey, question and answer.
			// gravarPerguntasOffLine upserts one row per answer.
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_script(id int(11),pergunta int(11),"
					+ "resposta int(11),irpara_resposta int(11),PRIMARY KEY (id,pergunta,resposta));");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_resposta_multipla "
					+ "(id int(11),pergunta int(11),resposta int(11),resp_aberta varchar(800) DEFAULT '',"
					+ "PRIMARY KEY (id,pergunta,resposta));");
			// Error log. ids come from AUTOINCREMENT, and enviado stays 0 until sent;
			// getErrosNaoEnviados and permiteEnviarErros read the unsent rows.
			database.execSQL("CREATE TABLE IF NOT EXISTS erro "
					+ "(id integer primary key autoincrement,pesquisa int(11),tipo varchar(100),"
					+ "descricao text,usuario int(11),data datetime,versao_app varchar(100),versao_android varchar(100),"
					+ "enviado int(11) DEFAULT 0);");
			// This definition applies only where the table does not exist yet. An older table
			// without seq is rebuilt further down, and the rebuilt copy has no primary key.
			database.execSQL("CREATE TABLE IF NOT EXISTS restricoes_pergunta "
					+ "(id int(11),pergunta int(11),seq int(11),pergunta_restricao int(11),"
					+ "PRIMARY KEY (id,pergunta,seq));");
			// resp_menu_suspenso is part of the key, so the same restricted answer may appear once
			// per dropdown option. An older table without that column is rebuilt near the end of
			// onCreate, because SQLite cannot change a primary key in place.
			database.execSQL("CREATE TABLE IF NOT EXISTS restricoes_resposta "
					+ "(id int(11),pergunta int(11),seq int(11),pergunta_restricao int(11),"
					+ "resposta_restricao int(11),resp_menu_suspenso int(11) NOT NULL DEFAULT 0,"
					+ "PRIMARY KEY (id,pergunta,seq,pergunta_restricao,resposta_restricao,resp_menu_suspenso));");
			// Logical operators between restrictions, one row per survey, question and seq.
			// gravarPerguntasOffLine deletes the survey's rows before reinserting them.
			database.execSQL("CREATE TABLE IF NOT EXISTS restricoes_op("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "op varchar(45) NOT NULL,pergunta_restricao int(11) NOT NULL,"
					+ "resposta_restricao int(11) NOT NULL,"
					+ "resp_menu_suspenso int(11) NOT NULL DEFAULT 0,PRIMARY KEY (id,pergunta,seq));");
			// pergunta_fotos and pergunta_videos describe media files attached to questions.
			// excluirPesquisa deletes those files by their arquivo name inside the app's files
			// directory.
			database.execSQL("CREATE TABLE IF NOT EXISTS pergunta_fotos("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "arquivo varchar(200) NOT NULL,tamanho bigint(20) NOT NULL,"
					+ "PRIMARY KEY (id,pergunta,seq))");
			database.execSQL("CREATE TABLE IF NOT EXISTS pergunta_videos("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "arquivo varchar(200) NOT NULL,tamanho bigint(20) NOT NULL,tipo varchar(100) NOT NULL,"
					+ "PRIMARY KEY (id,pergunta,seq))");
			// Matrix columns of a question, where seq is the column id. Each column's dropdown
			// options are in pesquisa_pergunta_matriz_suspenso under the same survey and question.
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
			// Quotas per survey, first question and answer, sector, and optional second question
			// and answer. A quota without a second question stores 0 in p2_id and resposta2_seq,
			// which keeps the key complete.
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_cotav1("
					+ "id int(11) NOT NULL,p_id int(11) NOT NULL,p2_id int(11) NOT NULL,setor_id int(11) NOT NULL,"
					+ "resposta_seq int(11) NOT NULL,resposta2_seq int(11) NOT NULL,cota int(11) DEFAULT '0',"
					+ "qtde_coletada int(11) DEFAULT '0',PRIMARY KEY (id,p_id,setor_id,resposta_seq,resposta2_seq,p2_id))");
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_resposta_matriz_menu ( "
					+ "id int(11) NOT NULL, pergunta int(11) NOT NULL, resposta int(11) NOT NULL, "
					+ "coluna int(11) NOT NULL, resposta_menu int(11) NOT NULL, "
					+ "PRIMARY KEY (id,pergunta,resposta,coluna))");
			// One merged audio file name per interview. enviado stays 0 until sent, and an
			// interview saved again resets it to 0.
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_audio ("
					+ "id int(11) NOT NULL,nome_arquivo varchar(200) NOT NULL,pesquisa_id int(11) NOT NULL,"
					+ "enviado int(11) DEFAULT 0,PRIMARY KEY (id,nome_arquivo))");
			// Interview answers as written by gravarEntrevistaOffLineV1. seq numbers the rows of
			// one question within one interview, so a question answered with two options has rows
			// with seq 1 and 2.
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_resposta_v1 ("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "resposta int(11) NOT NULL,coluna int(11) NOT NULL,resp_aberta varchar(500) DEFAULT '',"
					+ "PRIMARY KEY (id,pergunta,seq))");
			// Dropdown options of an answer, keyed by survey, question, answer and option (seq).
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_pergunta_menu_suspenso ("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,resposta int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "texto varchar(200) NOT NULL,visivel int(11) NOT NULL DEFAULT 0,"
					+ "PRIMARY KEY (id,pergunta,seq,resposta))");
			// Links each sent interview to the batch (id, seq) of transferencia that carried it.
			database.execSQL("CREATE TABLE IF NOT EXISTS transferencia_entrevista ("
					+ "id int(11) NOT NULL,seq int(11) NOT NULL,entrevista int(11) NOT NULL,"
					+ "PRIMARY KEY (id,seq,entrevista))");
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_reprovacao ("
					+ "id int(11) NOT NULL,usuario int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "motivo text NOT NULL,entrevista_id_servidor int(11) NOT NULL,"
					+ "data_entrevista date NOT NULL,lida int(11) NOT NULL DEFAULT 0,"
					+ "PRIMARY KEY (id, usuario, seq))");
			// Captured photo names per interview and question. seq numbers the photos of one
			// question, and enviado stays 0 until sent.
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_fotos_capturadas ("
					+ "id int(11) NOT NULL,pergunta int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "nome_arquivo varchar(200) NOT NULL,pesquisa_id int(11) NOT NULL,"
					+ "enviado int(11) DEFAULT 0,PRIMARY KEY (id, pergunta, seq))");
			// Tracking events per interview, numbered by seq within the interview.
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_acompanhamento ("
					+ "id int NOT NULL,seq int NOT NULL,data datetime NOT NULL,codigo int NOT NULL,"
					+ "status int NOT NULL,informacao text NOT NULL,PRIMARY KEY (id,seq))");

			// Census sectors of each survey sector. gravarSetoresOffLine deletes a survey's rows
			// and reinserts them whenever it gets a non-empty sector collection.
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_setores_censitario ("
					+ "id int NOT NULL,setor_id int NOT NULL,setor_censitario_id int NOT NULL,"
					+ "estado varchar(50) NOT NULL,codigo_setor varchar(15) NOT NULL,"
					+ "municipio varchar(70) NOT NULL,distrito varchar(70) DEFAULT NULL,"
					+ "bairro varchar(70) DEFAULT NULL,PRIMARY KEY (id, setor_id, setor_censitario_id))");

			// Polygon points of a census sector, with seq giving the point order.
			// gravarSetoresOffLine replaces the points of one census sector at a time.
			database.execSQL("CREATE TABLE IF NOT EXISTS setor_censitario_coordenadas ("
					+ "pesquisa_id int NOT NULL,id int NOT NULL,seq int NOT NULL,"
					+ "coordenada varchar(100) NOT NULL,PRIMARY KEY (pesquisa_id, id, seq))");
			// Per-question timing rows of an interview, numbered by seq within the interview.
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_acompanhamento_pergunta ("
					+ "id int(11) NOT NULL,seq int(11) NOT NULL,pergunta_id int(11) NOT NULL,"
					+ "tipo varchar(15) NOT NULL,data_inicio bigint(20) NOT NULL,data_fim bigint(20) NOT NULL,"
					+ "ordem int(11) NOT NULL,per_dinamica int(11) NOT NULL DEFAULT 0,"
					+ "resp_dinamica int(11) NOT NULL DEFAULT 0,PRIMARY KEY (id,seq))");
			// Question order inside rotation blocks, keyed by survey, block and question.
			// gravarPesquisaOffLine upserts it.
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_rodizio_perguntas ("
					+ "id int(11) NOT NULL,bloco int(11) NOT NULL,pergunta_id int(11) NOT NULL,"
					+ "ordem int(11) NOT NULL,visivel int(11) NOT NULL,"
					+ "PRIMARY KEY (id, bloco, pergunta_id))");

			// Schedules of an interview, one row per seq. finalizado marks rows closed by a later
			// save, and lat, longi and status are added just below.
			database.execSQL("CREATE TABLE IF NOT EXISTS entrevista_agendamento ("
					+ "id int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "data_agendamento datetime DEFAULT NULL,identificador varchar(100) DEFAULT NULL,"
					+ "data_inicio datetime NOT NULL,data_fim datetime NOT NULL,"
					+ "finalizado int(11) NOT NULL DEFAULT 0,data_finalizacao datetime DEFAULT NULL,"
					+ "enviado int(11) NOT NULL DEFAULT 0,PRIMARY KEY (id,seq))");

			// Names of scheduling statuses per survey, upserted by gravarPesquisaOffLine.
			database.execSQL("CREATE TABLE IF NOT EXISTS pesquisa_status_agendamento ("
					+ "id int(11) NOT NULL,seq int(11) NOT NULL,"
					+ "nome varchar(200) DEFAULT NULL,visivel int(11) NOT NULL DEFAULT 0,PRIMARY KEY (id,seq))");

			// alteracoes
			if (!existeColuna("entrevista_agendamento", "lat", database))
				database.execSQL("alter table entrevista_agendamento ADD COLUMN lat double DEFAULT 0");
			// Each ALTER below runs only when existeColuna reports the column missing, because
			// SQLite rejects ADD COLUMN for a column that already exists. Rows already stored get
			// the DEFAULT value: existing surveys get estouro_cota 1, and existing questions get
			// preencher_todas 1.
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
				// Runs only on a restricoes_pergunta that predates seq, because the CREATE above
				// leaves an existing table untouched. The table is renamed, a new one with seq and
				// no primary key is created, and each old row is copied with seq 0, so (7, 3, 2)
				// becomes (7, 3, 0, 2). The renamed copy stays as old_restricoes_pergunta.
				// respondida is added by a later check, after this rebuild.
				Cursor cursor = null;
				try {
					database.execSQL("ALTER TABLE restricoes_pergunta RENAME TO old_restricoes_pergunta;");
					database.execSQL("CREATE TABLE restricoes_pergunta (id int(11),pergunta int(11),"
							+ "seq int(11),pergunta_restricao int(11) );");
					cursor = database.query("old_restricoes_pergunta",
							new String[] { "id", "pergunta", "pergunta_restricao" }, null, null, null, null, null);
					// On an empty table moveToFirst fails and isAfterLast is already true, so the
					// copy loop never runs. The same loop shape is used for every cursor in this
					// class.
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
					// The error is logged but not rethrown, so onCreate goes on with the remaining
					// steps.
					uteis.gravarErro("Erro ao criar o BD", e, 0, context, null);
				} finally {
					if (null != cursor)
						cursor.close();
				}
			}

			// Same rebuild for a restricoes_resposta that predates seq: each row is copied with
			// seq 0. A failure in this block is caught without logging, and the renamed old table
			// stays behind.
			if (!existeColuna("restricoes_resposta", "seq", database)) {
				Cursor cursor = null;
				try {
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

			// These checks run after the rebuilds above. A rebuilt restricoes_pergunta or
			// restricoes_resposta has only the columns listed in its CREATE, so it needs
			// respondida, encerrar and respondida2 added again.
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
			// continuar records whether pesquisa_resposta.minimo was declared with an integer
			// type. The match is on the lower-case text "int" in the declared type, so "int(11)"
			// matches and "double" does not. The rebuild waits until the end, so it copies a table
			// that already has every column added above.
			Cursor cursor = database.rawQuery("PRAGMA table_info(pesquisa_resposta)", null);
			try {
				int fieldNameIndex = cursor.getColumnIndexOrThrow("name");
				int fieldTypeIndex = cursor.getColumnIndexOrThrow("type");
				while (cursor.moveToNext()) {
					String name = cursor.getString(fieldNameIndex);
					String type = cursor.getString(fieldTypeIndex);
					if (name.equals("minimo") && type.indexOf("int") > -1) {
						continuar = true;
						break;
					}
				}
			} finally {
				cursor.close();
			}
			// Rebuilds restricoes_resposta when it lacks resp_menu_suspenso, so that column can
			// enter the primary key. A leftover old_restricoes_resposta2 from an interrupted run
			// is dropped first, and the error is ignored when that table does not exist, so the
			// rename below can succeed.
			if (!existeColuna("restricoes_resposta", "resp_menu_suspenso", database)) {
				try {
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
				// The copy names encerrar and respondida2, which exist in the old table only
				// because the ALTERs above ran first. resp_menu_suspenso is not copied and takes
				// its default 0. Old rows must therefore be unique on id, pergunta, seq,
				// pergunta_restricao and resposta_restricao, or the insert throws and the outer
				// catch ends onCreate.
				database.execSQL("insert into restricoes_resposta(id,pergunta,seq,pergunta_restricao,"
						+ "resposta_restricao,encerrar,respondida2) select id,pergunta,seq,pergunta_restricao,"
						+ "resposta_restricao,encerrar,respondida2 from old_restricoes_resposta2");
				database.execSQL("DROP TABLE old_restricoes_resposta2");
			}
			// restricoes op
			if (!existeColuna("restricoes_op", "resp_menu_suspenso", database))
				database.execSQL("alter table restricoes_op ADD COLUMN resp_menu_suspenso int NOT NULL DEFAULT 0");
			if (!existeColuna("restricoes_resposta", "encerrar", database))
				database.execSQL("alter table restricoes_resposta ADD COLUMN encerrar int(11) DEFAULT 0");
			if (!existeColuna("restricoes_resposta", "respondida2", database))
				database.execSQL("alter table restricoes_resposta ADD COLUMN respondida2 int DEFAULT 0");
			// Rebuilds pesquisa_resposta so that minimo and maximo get REAL affinity. A value
			// stored as the integer 5 in the old table is stored as 5.0 once copied.
			if (continuar) {
				// The old table is renamed first to free the name, and it is dropped only after
				// the copy succeeds. A failure in between leaves old_pesquisa_resposta in place
				// and is reported by the outer catch.
				database.execSQL("ALTER TABLE pesquisa_resposta RENAME TO old_pesquisa_resposta");
				database.execSQL("CREATE TABLE pesquisa_resposta(id int(11),pergunta int(11),"
						+ "seq int(11),resposta varchar(500),aberta varchar(25),ordem int(11), "
						+ "tipo_aberta varchar(20) DEFAULT '', minimo double DEFAULT 0, maximo double DEFAULT 0, "
						+ "recomendacao double DEFAULT 0, texto text, visivel int(11) DEFAULT 0, "
						+ "resposta2 varchar(500) DEFAULT '', obrigatorio int(11) DEFAULT 0, "
						+ "rodizio int(11) DEFAULT 0, exclusiva int(11) DEFAULT 0, encerrar int DEFAULT 0, "
						+ "PRIMARY KEY (id,pergunta,seq))");
				// Columns are copied by name; the ALTERs above have added every one of them to the
				// old table, in whatever order its history gave it.
				String colunasResposta = "id,pergunta,seq,resposta,aberta,ordem,tipo_aberta,minimo,maximo,"
						+ "recomendacao,texto,visivel,resposta2,obrigatorio,rodizio,exclusiva,encerrar";
				database.execSQL("INSERT INTO pesquisa_resposta(" + colunasResposta + ") SELECT "
						+ colunasResposta + " FROM old_pesquisa_resposta");
				database.execSQL("DROP TABLE old_pesquisa_resposta");
			}
		} catch (Exception e) {
			// Every failure above lands here. It is logged with survey id 0, and onCreate returns
			// normally, so SQLiteOpenHelper still treats the database as created.
			uteis.gravarErro("Erro ao criar o BD", e, 0, context, null);
		}

	}

    private boolean existeColuna(String tabela, String coluna, SQLiteDatabase db) {
    	Cursor cursor = null;
    	try {
    	    // Query para obter informações das colunas da tabela usando PRAGMA
    	    String query = "PRAGMA table_info(" + tabela + ")";

    	    cursor = db.rawQuery(query, null);

    	    if (cursor.moveToFirst()) {
    	        do {
    	            String cursorColumn = cursor.getString(1);
    	            
    	            if (cursorColumn.equals(coluna)) {
    	                // A coluna existe na tabela
    	                return true;
    	            }
    	        } while (cursor.moveToNext());
    	    }
    	} catch (Exception e) {
    		uteis.gravarErro("Erro existeColuna", e, 0L, context, null);	
    	} finally {
    	    if (cursor != null) {
    	        cursor.close();
    	    }
    	}

    	// A coluna não foi encontrada na tabela
    	return false;
    }

	/**
	 * Drops the listed tables and rebuilds through onCreate. Tables not listed, such as
	 * pesquisa_pergunta_matriz, entrevista_resposta_v1 and entrevista_agendamento, keep their
	 * rows, and onCreate's IF NOT EXISTS leaves them as they are. With DATABASE_VERSION at 1 this
	 * runs only once that number grows. A failure is printed, and the upgrade still counts as
	 * done.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.execSQL("DROP table IF EXISTS pesquisa");
			db.execSQL("DROP table IF EXISTS pesquisa_pergunta");
			db.execSQL("DROP table IF EXISTS pesquisa_resposta");
			db.execSQL("DROP table IF EXISTS participante");
			db.execSQL("DROP table IF EXISTS pesquisa_participante");
			db.execSQL("DROP table IF EXISTS entrevista");
			db.execSQL("DROP table IF EXISTS entrevista_resposta");
			db.execSQL("DROP table IF EXISTS entrevista_resposta_dado");
			db.execSQL("DROP table IF EXISTS transferencia");
			db.execSQL("DROP table IF EXISTS pesquisa_setores");
			db.execSQL("DROP table IF EXISTS pesquisa_dado");
			db.execSQL("DROP table IF EXISTS pesquisa_resposta_dado");
			db.execSQL("DROP table IF EXISTS pesquisa_cota");
			db.execSQL("DROP table IF EXISTS pesquisa_script");
			db.execSQL("DROP table IF EXISTS entrevista_resposta_multipla");
			db.execSQL("DROP table IF EXISTS erro");
			db.execSQL("DROP table IF EXISTS restricoes_pergunta");
			db.execSQL("DROP table IF EXISTS restricoes_resposta");
			db.execSQL("DROP table IF EXISTS restricoes_op");
			db.execSQL("DROP table IF EXISTS transferencia_entrevista");
			db.execSQL("DROP table IF EXISTS pesquisa_reprovacao");
			db.execSQL("DROP table IF EXISTS entrevista_fotos_capturadas");
			db.execSQL("DROP table IF EXISTS entrevista_acompanhamento");
			onCreate(db);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Upserts the survey row by id, then its rotation-block questions, then its scheduling
	 * statuses. data gets the current time as yyyy-MM-dd HH:mm:ss, so every call refreshes it.
	 * Unlike most writers here, this method prints a failure and rethrows it to the caller. Java
	 * accepts the rethrow without a throws clause because nothing inside the try throws a checked
	 * exception.
	 */
	public void gravarPesquisaOffLine(Pesquisa pesquisa, Context ctx) {
		try {

			SQLiteDatabase db = DbHelper.getHelper(ctx).getWritableDatabase();
			String sql = "select count(*) from pesquisa where id="
					+ pesquisa.getId();
			// longForQuery returns the single count value, and 0 means the survey is new. The
			// update branch leaves id alone because the where clause already fixes it.
			long count = DatabaseUtils.longForQuery(db, sql, null);
			ContentValues values = new ContentValues();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			if (count == 0) {
				values.put("id", pesquisa.getId());
				values.put("titulo", pesquisa.getTitulo());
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
			
			// Rotation questions are grouped by block number. Each (survey, block, question)
			// triple is counted and then inserted or updated, so a question listed in two blocks
			// gets two rows. A null map skips the step.
			Map<Integer, List<PerguntaRodizio>> perguntas = pesquisa
					.getPerguntasRodizio();
			if (perguntas != null) {
				for (Integer bloco : perguntas.keySet()) {
					List<PerguntaRodizio> quesitos = perguntas.get(bloco);
					for (PerguntaRodizio quesito : quesitos) {
						values = new ContentValues();
						sql = "select count(*) from pesquisa_rodizio_perguntas where id="
								+ pesquisa.getId() + " and bloco = " + bloco + " and pergunta_id = " + quesito.getPerguntaId();
						count = DatabaseUtils.longForQuery(db, sql, null);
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

							// The update writes bloco and pergunta_id with the same values its
							// where clause matched, so in effect only ordem and visivel change.
							db.update("pesquisa_rodizio_perguntas", values,
									"id = " + pesquisa.getId() + " and bloco = " + bloco + " and pergunta_id = " + quesito.getPerguntaId(), null);
						}
					}
				}

			}
			
			// Statuses are keyed by (survey, seq). An existing status keeps its seq and gets nome
			// and visivel rewritten; a null collection skips the step.
			Collection<Pesquisa.StatusAgendamento> status = pesquisa.getStatusAgendamento();
			if (status != null) {
				for (Pesquisa.StatusAgendamento st : status) {
					values = new ContentValues();
					sql = "select count(*) from pesquisa_status_agendamento where id="
							+ pesquisa.getId() + " and seq = " + st.getSeq();
					count = DatabaseUtils.longForQuery(db, sql, null);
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
			throw e;
		}

	}

	/**
	 * Writes a survey's questions and everything hanging off them into the local SQLite tables used
	 * offline, and advances a progress counter as it goes.
	 */
	// Grava as perguntas da pesquisa com suas respostas, colunas, restricoes, fotos e videos
	public int gravarPerguntasOffLine(
			long idPesquisa,
			Map<Integer, Pergunta> dadosPerguntas,
			ProgressBar mProgress, 
			int mProgressStatus,
			Context context) {

		// Restrictions, answer restrictions and operators of the survey are deleted first, because
		// they are reinserted below with plain inserts and no count check. Every other table is
		// upserted by key, so rows for questions or answers missing from this call stay as they
		// were.
		SQLiteDatabase db = DbHelper.getHelper(context).getWritableDatabase();

		try {
			db.execSQL("delete from restricoes_pergunta where id = "
					+ idPesquisa);

			db.execSQL("delete from restricoes_resposta where id = "
					+ idPesquisa);

			db.execSQL("delete from restricoes_op where id = "
					+ idPesquisa);

			// Declared outside the loop, these end up holding the collections of the last question
			// handled. That is all the clean-up after the loop can reach.
			Map<Integer, Pergunta.Resposta> mapaRespostas = null;
			Collection<Pergunta.Restricao> mapaRestricoes = null;
			Map<Integer, OperadorLogico> mapaOperadores = null;
			Collection<RespostaRestricao> mapaRespostaRestricaos = null;
			Map<Integer, Coluna> mapaColunas = null;

			// Progress goes up by one after each question row and by one after each answer row.
			// Starting at 10 with two questions of 3 and 1 answers, the method returns 10 + 2 + 4
			// = 16.
			Iterator<Pergunta> iterator = dadosPerguntas.values().iterator();
			while (iterator.hasNext()) {
				Pergunta pergunta = iterator.next();

				int idPergunta = pergunta.getId();
				int ordem = pergunta.getOrdem();
				String sPergunta = pergunta.getPergunta();
				int multi = pergunta.getMultipla();
				int rps = pergunta.getRespostasPossiveis();
				int matriz = pergunta.getMatriz();
				int visivel = pergunta.getVisivel();
				int preenTodas = pergunta.getPreecnherTodas();
				int semantico = pergunta.getSemantico();
				int rodizio = pergunta.getRodizio();

				ContentValues valoresPergunta = new ContentValues();

				SQLiteStatement CountStatement;
				long countPerguntas;
				String query = "select count(*) from pesquisa_pergunta where id="
						+ idPesquisa + " and seq = " + idPergunta;
				// Compiles and runs a count for the (survey, question) key, then closes the
				// statement. A count of 0 selects the insert branch; anything else selects the
				// update.
				CountStatement = db.compileStatement(query);

				countPerguntas = 0;
				countPerguntas = CountStatement.simpleQueryForLong();
				CountStatement.close();

				// The insert sets the key columns id and seq. The update branch writes the same
				// data columns without them.
				if (countPerguntas==0) {
					valoresPergunta.put("id", idPesquisa);
					valoresPergunta.put("seq", idPergunta);
					valoresPergunta.put("pergunta", sPergunta);
					valoresPergunta.put("ordem", ordem);
					valoresPergunta.put("multipla", multi);
					valoresPergunta.put("respostas_possiveis", rps);
					valoresPergunta.put("matriz", matriz);
					valoresPergunta.put("visivel", visivel);
					valoresPergunta.put("preencher_todas", preenTodas);
					valoresPergunta.put("semantico", semantico);
					valoresPergunta.put("tipo", pergunta.getTipo());
					valoresPergunta.put("total_pontos",
							pergunta.getTotalPontos());
					valoresPergunta.put("rodizio", rodizio);
					valoresPergunta.put("pergunta_dinamica",
							pergunta.getPerguntaDinamicaId());
					valoresPergunta.put("tipo_dinamica",
							pergunta.getTipoDinamica());
					valoresPergunta.put("respostas_possiveis_min",
							pergunta.getRespostasPossiveisMin());
					valoresPergunta.put("rodizio_midias", pergunta.getRodizioMidias());
					db.insert("pesquisa_pergunta", null,
							valoresPergunta);
				} else {
					valoresPergunta.put("pergunta", sPergunta);
					valoresPergunta.put("ordem", ordem);
					valoresPergunta.put("multipla", multi);
					valoresPergunta.put("respostas_possiveis", rps);
					valoresPergunta.put("matriz", matriz);
					valoresPergunta.put("visivel", visivel);
					valoresPergunta.put("preencher_todas", preenTodas);
					valoresPergunta.put("semantico", semantico);
					valoresPergunta.put("tipo", pergunta.getTipo());
					valoresPergunta.put("total_pontos",
							pergunta.getTotalPontos());
					valoresPergunta.put("rodizio", rodizio);
					valoresPergunta.put("pergunta_dinamica",
							pergunta.getPerguntaDinamicaId());
					valoresPergunta.put("tipo_dinamica",
							pergunta.getTipoDinamica());
					valoresPergunta.put("respostas_possiveis_min",
							pergunta.getRespostasPossiveisMin());
					valoresPergunta.put("rodizio_midias", pergunta.getRodizioMidias());
					db.update("pesquisa_pergunta", valoresPergunta,
							"id=" + idPesquisa + " and seq = "
									+ idPergunta,
							null);
				}

				// Atualiza o Progress Bar
				if (mProgress != null) {
					mProgressStatus++;
					mProgress.setProgress(mProgressStatus);
				}

				// Answers come from the question through obterRespostas(context). Each is upserted
				// into pesquisa_resposta by (survey, question, answer id) and then gets its script
				// row and its dropdown options.
				mapaRespostas = pergunta.obterRespostas(context);
				Iterator<Pergunta.Resposta> iteratorRespostas = mapaRespostas.values()
						.iterator();
				while (iteratorRespostas.hasNext()) {
					Pergunta.Resposta resposta = iteratorRespostas.next();

					ContentValues valoresResposta = new ContentValues();

					SQLiteStatement CountStatementRespostas;
					String queryCountRespostas = "select count(*) from pesquisa_resposta where id="
							+ idPesquisa
							+ " and pergunta = "
							+ idPergunta
							+ " and seq = " + resposta.obterId();
					CountStatementRespostas = db
							.compileStatement(queryCountRespostas);

					long CountRespotas = 0;
					CountRespotas = CountStatementRespostas
							.simpleQueryForLong();

					if (CountRespotas == 0) {
						valoresResposta.put("id", idPesquisa);
						valoresResposta.put("pergunta", idPergunta);
						valoresResposta.put("seq", resposta.obterId());
						valoresResposta
								.put("resposta", resposta.obterResposta());
						valoresResposta.put("aberta", resposta.obterAberta());
						valoresResposta.put("ordem", resposta.obterOrdem());
						valoresResposta.put("tipo_aberta",
								resposta.obterTipoAberta());
						valoresResposta.put("minimo", resposta.obterMinimo());
						valoresResposta.put("maximo", resposta.obterMaximo());
						valoresResposta.put("recomendacao",
								resposta.obterRecomendacao());
						valoresResposta.put("texto", resposta.obterTexto());
						valoresResposta.put("visivel", resposta.getVisivel());
						valoresResposta.put("resposta2", resposta.getResp2());
						valoresResposta.put("obrigatorio",
								resposta.getObrigatorio());
						valoresResposta.put("encerrar", resposta.getEncerrar());
						valoresResposta.put("rodizio", resposta.getRodizio());
						valoresResposta.put("exclusiva", resposta.getExclusiva());
						
						db.insert("pesquisa_resposta", null,
								valoresResposta);
					} else {
						valoresResposta
								.put("resposta", resposta.obterResposta());
						valoresResposta.put("aberta", resposta.obterAberta());
						valoresResposta.put("ordem", resposta.obterOrdem());
						valoresResposta.put("tipo_aberta",
								resposta.obterTipoAberta());
						valoresResposta.put("minimo", resposta.obterMinimo());
						valoresResposta.put("maximo", resposta.obterMaximo());
						valoresResposta.put("recomendacao",
								resposta.obterRecomendacao());
						valoresResposta.put("texto", resposta.obterTexto());
						valoresResposta.put("visivel", resposta.getVisivel());
						valoresResposta.put("resposta2", resposta.getResp2());
						valoresResposta.put("obrigatorio",
								resposta.getObrigatorio());
						valoresResposta.put("encerrar", resposta.getEncerrar());
						valoresResposta.put("rodizio", resposta.getRodizio());
						valoresResposta.put("exclusiva", resposta.getExclusiva());
						
						db.update("pesquisa_resposta", valoresResposta,
								"id=" + idPesquisa
										+ " and pergunta = "
										+ idPergunta + " and seq = "
										+ resposta.obterId(), null);
					}

					// Insert Script
					ContentValues valoresScript = new ContentValues();
					// One script row per (survey, question, answer) holds the jump target. An
					// update changes only irpara_resposta.
					int script = resposta.obterScript();

					SQLiteStatement CountStatementScript;
					String queryCountScript = "select count(*) from pesquisa_script where id="
							+ idPesquisa
							+ " and pergunta = "
							+ idPergunta
							+ " and resposta = " + resposta.obterId();
					CountStatementScript = db
							.compileStatement(queryCountScript);

					long CountScript = 0;
					CountScript = CountStatementScript.simpleQueryForLong();

					if (CountScript == 0) {
						valoresScript.put("id", idPesquisa);
						valoresScript.put("pergunta", idPergunta);
						valoresScript.put("resposta", resposta.obterId());
						valoresScript.put("irpara_resposta", script);
						db.insert("pesquisa_script", null, valoresScript);
					} else {
						valoresScript.put("irpara_resposta", script);
						db.update("pesquisa_script", valoresScript,
								"id=" + idPesquisa + " and pergunta = "
										+ idPergunta + " and resposta = "
										+ resposta.obterId(), null);
					}
					// Fim Insert

					Map<Integer, Pergunta.Resposta.MenuSuspenso> mapaMenuSuspensos = resposta
							.getMenuSuspensos();

					// Dropdown options are optional, and a null map skips them. Each option is
					// upserted by (survey, question, answer, option id), and an update rewrites
					// texto and visivel.
					if (mapaMenuSuspensos != null) {
						Iterator<Pergunta.Resposta.MenuSuspenso> iteratorMenuSuspensos = mapaMenuSuspensos
								.values().iterator();

						while (iteratorMenuSuspensos.hasNext()) {
							Pergunta.Resposta.MenuSuspenso menuSuspenso = iteratorMenuSuspensos
									.next();

							ContentValues valoresMenuSuspenso = new ContentValues();

							SQLiteStatement CountStatementMenuSuspenso;
							String queryCountMenuSuspenso = "select count(*) from pesquisa_pergunta_menu_suspenso where "
									+ "id ="
									+ idPesquisa
									+ " and pergunta = "
									+ idPergunta
									+ " and resposta = "
									+ resposta.obterId()
									+ " and seq = " + menuSuspenso.getId();
							CountStatementMenuSuspenso = db
									.compileStatement(queryCountMenuSuspenso);

							long CountMenuSuspenso = 0;
							CountMenuSuspenso = CountStatementMenuSuspenso
									.simpleQueryForLong();

							if (CountMenuSuspenso == 0) {
								valoresMenuSuspenso.put("id", idPesquisa);
								valoresMenuSuspenso.put("pergunta",
										idPergunta);
								valoresMenuSuspenso.put("resposta",
										resposta.obterId());
								valoresMenuSuspenso.put("seq",
										menuSuspenso.getId());
								valoresMenuSuspenso.put("texto",
										menuSuspenso.getTexto());
								valoresMenuSuspenso.put("visivel",
										menuSuspenso.getVisivel());
								db.insert("pesquisa_pergunta_menu_suspenso",
										null, valoresMenuSuspenso);
							} else {
								valoresMenuSuspenso.put("texto",
										menuSuspenso.getTexto());
								valoresMenuSuspenso.put("visivel",
										menuSuspenso.getVisivel());
								db.update("pesquisa_pergunta_menu_suspenso",
										valoresMenuSuspenso, "id ="
												+ idPesquisa
												+ " and pergunta = "
												+ idPergunta
												+ " and resposta = "
												+ resposta.obterId()
												+ " and seq = "
												+ menuSuspenso.getId(), null);
							}
						}
					}
					// Atualiza o Progress Bar
					if (mProgress != null) {
						// Counted once per answer, after its script row and options are stored.
						mProgressStatus++;
						mProgress.setProgress(mProgressStatus);
					}
				}

				// Hora das Matrizes Suspensas
				mapaColunas = pergunta.getColunas();
				if (mapaColunas != null) {
					Iterator<Coluna> iteratorColunas = mapaColunas.values()
							.iterator();
					while (iteratorColunas.hasNext()) {
						Coluna coluna = iteratorColunas.next();

						// Parte do Menu Suspenso
						if (coluna.getMenuSuspensos() != null) {
							Iterator<Coluna.MenuSuspenso> iteratorMenuSuspen = coluna
									.getMenuSuspensos().values().iterator();
							while (iteratorMenuSuspen.hasNext()) {
								Coluna.MenuSuspenso menu = iteratorMenuSuspen.next();
								ContentValues colunaSuspensos = new ContentValues();

								SQLiteStatement CountStatementColunaSuspensa;
								String queryCountColunaSuspensas = "select count(*) from pesquisa_pergunta_matriz_suspenso where id="
										+ idPesquisa
										+ " and pergunta = "
										+ idPergunta
										+ " and coluna = "
										+ coluna.getId()
										+ " and seq = " + menu.getId();
								CountStatementColunaSuspensa = db
										.compileStatement(queryCountColunaSuspensas);

								long CountColunaSuspensas = 0;
								CountColunaSuspensas = CountStatementColunaSuspensa
										.simpleQueryForLong();

								if (CountColunaSuspensas == 0) {

									colunaSuspensos.put("id", idPesquisa);
									colunaSuspensos.put("pergunta",
											idPergunta);
									colunaSuspensos.put("coluna",
											coluna.getId());
									colunaSuspensos.put("seq", menu.getId());
									colunaSuspensos.put("texto",
											menu.getTexto());
									colunaSuspensos.put("visivel",
											menu.getVisivel());
									db.insert(
											"pesquisa_pergunta_matriz_suspenso",
											null, colunaSuspensos);

								} else {
									colunaSuspensos.put("texto",
											menu.getTexto());
									colunaSuspensos.put("visivel",
											menu.getVisivel());

									db.update(
											"pesquisa_pergunta_matriz_suspenso",
											colunaSuspensos, "id="
													+ idPesquisa
													+ " and pergunta = "
													+ idPergunta
													+ " and coluna = "
													+ coluna.getId()
													+ " and seq = "
													+ menu.getId(), null);
								}
							}
						}

						ContentValues valoresColunas = new ContentValues();

						SQLiteStatement CountStatementColunas;
						String queryCountColunas = "select count(*) from pesquisa_pergunta_matriz where id="
								+ idPesquisa
								+ " and pergunta = "
								+ idPergunta
								+ " and seq = " + coluna.getId();
						CountStatementColunas = db.compileStatement(queryCountColunas);

						long CountColunas = 0;
						CountColunas = CountStatementColunas
								.simpleQueryForLong();

						// exclusiva is stored as 1 or 0 from eExclusiva. The update branch
						// rewrites valor, visivel, tipo_aberta and exclusiva, so ordem keeps the
						// value from the first insert.
						if (CountColunas == 0) {
							valoresColunas.put("id", idPesquisa);
							valoresColunas.put("pergunta", idPergunta);
							valoresColunas.put("seq", coluna.getId());
							valoresColunas.put("ordem", coluna.getOrdem());
							valoresColunas.put("valor", coluna.getValor());
							valoresColunas.put("visivel", coluna.getVisivel());
							valoresColunas.put("tipo_aberta",
									coluna.getTipoAberta());
							if (coluna.eExclusiva())
								valoresColunas.put("exclusiva", 1);
							else
								valoresColunas.put("exclusiva", 0);
							db.insert("pesquisa_pergunta_matriz", null,
									valoresColunas);

						} else {
						
							valoresColunas.put("valor", coluna.getValor());
							valoresColunas.put("visivel", coluna.getVisivel());							
							valoresColunas.put("tipo_aberta",
									coluna.getTipoAberta());
							if (coluna.eExclusiva())
								valoresColunas.put("exclusiva", 1);
							else
								valoresColunas.put("exclusiva", 0);
							db.update("pesquisa_pergunta_matriz",
									valoresColunas, "id=" + idPesquisa
											+ " and pergunta = "
											+ idPergunta + " and seq = "
											+ coluna.getId(), null);
						}
					}
				}

				// Restrictions are plain inserts that rely on the deletes at the start. Each
				// Restricao writes one restricoes_pergunta row, plus one restricoes_resposta row
				// per answer restriction, all sharing its seq and pergunta_restricao.
				// SQLiteDatabase.insert returns -1 on a key clash instead of throwing, so a
				// duplicate row is skipped and the loop goes on.
				mapaRestricoes = pergunta.getRestricoes();

				if (mapaRestricoes != null) {

					Iterator<Pergunta.Restricao> iteratorRestricoes = mapaRestricoes
							.iterator();
					while (iteratorRestricoes.hasNext()) {
						Pergunta.Restricao restricao = iteratorRestricoes.next();

						int perguntaRestricao = restricao.getPerguntaRestricao();
						int seq = restricao.getSeq();
						int respondida = restricao.getRespondida();
						int qtde = restricao.getQtde();

						ContentValues valoresRestricao = new ContentValues();
						valoresRestricao.put("id", idPesquisa);
						valoresRestricao.put("pergunta", idPergunta);
						// seq is the restriction's own sequence. It forms the restricoes_pergunta
						// key with survey and question, and the restricted answers reuse it below.
						valoresRestricao.put("seq", seq);
						valoresRestricao.put("pergunta_restricao", perguntaRestricao);
						valoresRestricao.put("respondida", respondida);
						valoresRestricao.put("qtde", (long) qtde);

						db.insert("restricoes_pergunta", null, valoresRestricao);

						mapaRespostaRestricaos = restricao.getRespostasRestricao();
						Iterator<RespostaRestricao> iteratorRespostaRestricao = mapaRespostaRestricaos.iterator();
						while (iteratorRespostaRestricao.hasNext()) {
							RespostaRestricao respostaRestricao = iteratorRespostaRestricao
									.next();
							ContentValues valoresRespostaRestricao = new ContentValues();

							valoresRespostaRestricao.put("id", idPesquisa);
							valoresRespostaRestricao.put("pergunta", idPergunta);
							valoresRespostaRestricao.put("seq", seq);
							valoresRespostaRestricao.put("pergunta_restricao", perguntaRestricao);
							valoresRespostaRestricao.put("resposta_restricao", respostaRestricao.getId());
							valoresRespostaRestricao.put("resp_menu_suspenso", respostaRestricao.getRespMenuSuspenso());
							valoresRespostaRestricao.put("encerrar", respostaRestricao.getEncerrar());
							valoresRespostaRestricao.put("respondida2", respostaRestricao.getRespondida());
							db.insert("restricoes_resposta", null, valoresRespostaRestricao);
						}
					}
				}

				// Operators are keyed by their own seq under the survey and question. A second
				// operator with the same seq makes insert return -1 and is not stored.
				mapaOperadores = pergunta.getOperadores();
				if (mapaOperadores != null) {

					Iterator<OperadorLogico> iteratorRestricoes = mapaOperadores
							.values().iterator();
					while (iteratorRestricoes.hasNext()) {
						OperadorLogico restricao = iteratorRestricoes.next();

						ContentValues valoresOperadores = new ContentValues();
						valoresOperadores.put("id", idPesquisa);
						valoresOperadores.put("pergunta", idPergunta);
						valoresOperadores.put("seq", restricao.getSeq());
						valoresOperadores.put("op", restricao.getOp());
						valoresOperadores.put("pergunta_restricao",
								restricao.getPerguntaRestricaoId());
						valoresOperadores.put("resposta_restricao",
								restricao.getRespostaRestricaoId());
						valoresOperadores.put("resp_menu_suspenso",
								restricao.getRespMenuSuspenso());

						db.insert("restricoes_op", null, valoresOperadores);
					}
				}

				// Gravando as Fotos
				Map<Integer, Pergunta.Foto> mapaFotos = null;
				// Photos are upserted by (survey, question, seq). arquivo and tamanho are written
				// only on the first insert, and later calls change only visivel.
				mapaFotos = pergunta.getFotos();

				if (mapaFotos != null) {

					Iterator<Pergunta.Foto> iteratorFotos = pergunta
							.getFotos().values().iterator();

					while (iteratorFotos.hasNext()) {
						Pergunta.Foto pFoto = iteratorFotos.next();
						int pSeq = pFoto.obterSeq();
						String pArquivo = pFoto.obterArquivo();
						long pTamanho = pFoto.obterTamanho();

						ContentValues valoresFotos = new ContentValues();

						SQLiteStatement CountStatementFotos;
						String queryCountFotos = "select count(*) from pergunta_fotos where id="
								+ idPesquisa
								+ " and pergunta = "
								+ idPergunta
								+ " and seq = " + pSeq;
						CountStatementFotos = db
								.compileStatement(queryCountFotos);

						long CountFotos = 0;
						CountFotos = CountStatementFotos.simpleQueryForLong();

						if (CountFotos == 0) {
							valoresFotos.put("id", idPesquisa);
							valoresFotos.put("pergunta", idPergunta);
							valoresFotos.put("seq", pSeq);
							valoresFotos.put("arquivo", pArquivo);
							valoresFotos.put("tamanho", pTamanho);
							valoresFotos.put("visivel", pFoto.obterVisivel());
							db.insert("pergunta_fotos", null, valoresFotos);
						} else {
							valoresFotos.put("visivel", pFoto.obterVisivel());
							db.update("pergunta_fotos", valoresFotos,
									"id=" + idPesquisa + " and pergunta = "
											+ idPergunta + " and seq = "
											+ pSeq, null);
						}

					}
				}

				// Fim das Fotos

				// Gravando os Videos; uma falha aqui passa para a proxima pergunta
				Map<Integer, Pergunta.Video> mapaVideo = null;
				// As with photos, arquivo, tamanho and tipo are written only when the row is new,
				// and later calls change only visivel.
				mapaVideo = pergunta.getVideos();

				if (mapaVideo != null) {

					try {
						Iterator<Pergunta.Video> iteratorVideo = pergunta
								.getVideos().values().iterator();

						while (iteratorVideo.hasNext()) {
							Pergunta.Video pVideo = iteratorVideo.next();
							int pSeq = pVideo.obterSeq();
							String pArquivo = pVideo.obterArquivo();
							long pTamanho = pVideo.obterTamanho();

							ContentValues valoresVideo = new ContentValues();

							SQLiteStatement CountStatementVideos;
							String queryCountVideos = "select count(*) from pergunta_videos where id="
									+ idPesquisa
									+ " and pergunta = "
									+ idPergunta
									+ " and seq = " + pSeq;
							CountStatementVideos = db
									.compileStatement(queryCountVideos);

							long CountVideos = 0;
							CountVideos = CountStatementVideos
									.simpleQueryForLong();

							if (CountVideos == 0) {

								valoresVideo.put("id", idPesquisa);
								valoresVideo.put("pergunta", idPergunta);
								valoresVideo.put("seq", pSeq);
								valoresVideo.put("arquivo", pArquivo);
								valoresVideo.put("tamanho", pTamanho);
								valoresVideo.put("tipo", pVideo.obterTipo());
								valoresVideo.put("visivel",
										pVideo.obterVisivel());
								db.insert("pergunta_videos", null, valoresVideo);
							} else {
								valoresVideo.put("visivel",
										pVideo.obterVisivel());
								db.update("pergunta_videos", valoresVideo,
										"id=" + idPesquisa
												+ " and pergunta = "
												+ idPergunta + " and seq = "
												+ pSeq, null);
							}
						}
					} catch (Exception E) {
						E.printStackTrace();
					}
				}
				// Fim dos Videos
			}

			// Only the last question's collections are still referenced here, so only those are
			// cleared.
			if (mapaRespostas != null)
				mapaRespostas.clear();

			if (mapaRestricoes != null)
				mapaRestricoes.clear();

			if (mapaRespostaRestricaos != null)
				mapaRespostaRestricaos.clear();

			if (mapaOperadores != null)
				mapaOperadores.clear();

			if (mapaColunas != null)
				mapaColunas.clear();
		} catch (Exception e) {
			// The failure is printed and the progress reached so far is returned. Rows written
			// before the failure stay, since no transaction wraps the method.
			e.printStackTrace();
		}

		return mProgressStatus;
	}

	/**
	 * Stores the survey's sectors and, when given, the polygons of census sectors, adding one to
	 * the progress per sector. Sectors are upserted by (survey, sector id). Census-sector rows are
	 * deleted and reinserted whenever the sector collection is not empty. Coordinate groups are
	 * replaced one census sector at a time. Failures are printed, and the progress reached so far
	 * is returned.
	 */
	public int gravarSetoresOffLine(long idPesquisa, Collection<Pesquisa.Setor> setors, Collection<SetorCensitarioCoordenadas> setorCensitarioCoordenadases, ProgressBar progressBar, int progresso, Context ctx) {
		int vlrProgresso = progresso;
		DbHelper dbHelper = DbHelper.getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {

			if (setors != null && setors.size() > 0) {
				// Deleting once, before the loop, lets every sector insert its census rows again
				// without key clashes. With an empty collection the old census rows are kept.
				db.delete("pesquisa_setores_censitario", "id = " + idPesquisa, null);
			}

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
						// ano relies on the column added late in onCreate.
						values2.put("ano", setorCensitario.getAno());
						db.insert("pesquisa_setores_censitario", null, values2);
					}
				}

				if (progressBar != null) {
					vlrProgresso += 1;
					progressBar.setProgress(vlrProgresso);
				}
			}

			if (setorCensitarioCoordenadases != null) {
				for (SetorCensitarioCoordenadas setorCensitarioCoordenadas : setorCensitarioCoordenadases) {
					// Removes the old points of this census sector, so numbering of the new ones
					// starts again from 1.
					db.delete("setor_censitario_coordenadas", "pesquisa_id = " + idPesquisa + " and id = " + setorCensitarioCoordenadas.getId(), null);
					Collection<String> coordenadas = setorCensitarioCoordenadas.getCoordenadas();
					if (coordenadas != null) {
						for (String coordenada : coordenadas) {
							// max(seq) over no rows is NULL, which simpleQueryForLong reads as 0.
							// The first point therefore gets seq 1, the next 2, and so on. The
							// query runs once per point, so points keep the order of the
							// collection.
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
			e.printStackTrace();
		}
		return vlrProgresso;
	}
	
	/**
	 * Upserts quotas keyed by survey, first question, sector, first answer, and the optional
	 * second question and answer. The update rewrites cota, visivel and qtde_coletada with the
	 * incoming values, replacing the locally counted amount. Progress grows by one per quota. On
	 * any failure the method returns -1 instead of a progress value.
	 */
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
				// str carries the second-question part of the key for both the count and the
				// update. With a second question it uses that question's and answer's ids, for
				// example " and p2_id = 8 and resposta2_seq = 2". Without one it uses 0 for both,
				// matching what the insert stores.
				if (p2 != null) {
					str = " and p2_id = " + p2.getId() + " and resposta2_seq = " + r2.obterId();
				} else {
					str = " and p2_id = 0 and resposta2_seq = 0";
				}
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
					db.update("pesquisa_cotav1", values, "p_id = " + cota.getPergunta().getId() + " and setor_id = " + cota.getSetor().getId() + " and resposta_seq = " + cota.getResposta().obterId() + str + " and id = " + idPesquisa, null);
				}

				if (progressBar != null) {
					vlrProgresso += 1;
					progressBar.setProgress(vlrProgresso);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			vlrProgresso = -1;

		}
		return vlrProgresso;
	}

	/**
	 * Stores the participants of survey id and links them to its sectors. The survey's links are
	 * cleared first and rebuilt. Participant rows are upserted by participant id alone, so a
	 * person in two surveys has one row, updated by either. Progress grows by two per user, once
	 * after the participant row and once after its sectors, so three users starting from 0 give 6.
	 */
	public int gravarUsuariosOffLine(long id, Collection<Usuario> usuarios, ProgressBar progressBar, int progresso, Context ctx) {
		int vlrProgresso = progresso;
		DbHelper dbHelper = DbHelper.getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {

			AESUtils aesUtils = new AESUtils();

			// The links are cleared before the loop, so a run that fails partway leaves only the
			// users handled so far linked to this survey.
			db.delete("pesquisa_participante", "id = ?", new String[]{String.valueOf(id)});

			for (Usuario usuario : usuarios) {

				String sql = "select count(*) from participante where id=" + usuario.getId();
				SQLiteStatement s = db.compileStatement(sql);
				if (s.simpleQueryForLong() == 0) {
					ContentValues values = new ContentValues();
					String senha = usuario.getSenha();
					String uuid = usuario.getUuid();
					String key = usuario.getKeyAes();
					String iv = usuario.getIvAes();

					// Password, key and IV are encrypted with AESUtils.KEY_AES and IV_AES in both
					// branches. loginCripto applies the same call to the typed password so it can
					// compare the stored text directly, and it decrypts key and IV when reading
					// them back.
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
					db.update("participante", values, "id = " + usuario.getId(), null);
				}

				if (progressBar != null) {
					vlrProgresso += 1;
					progressBar.setProgress(vlrProgresso);
				}

				// Sector ids are the keys of the user's sector map. The count guards against
				// inserting the same link twice within one run.
				Set<Integer> setors = usuario.getSetores().keySet();
				for (Integer setor : setors) {
					ContentValues values = new ContentValues();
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

	/**
	 * Removes a survey and everything stored for it: interview rows, files and survey definition
	 * rows. Audio and captured-photo references are gathered from each interview before
	 * excluirEntrevista deletes its rows. Files go next: question photos and videos by name in the
	 * files directory, interview audio, captured photos, files whose name starts with the survey
	 * id, and the contents of the directory named after the id. Database rows come last. A failure
	 * is printed and ends the removal at that point.
	 */
	public void excluirPesquisa(long id, Map<Integer, Pergunta> perguntas, Context ctx) {
		try {
			Collection<Entrevista> entrevistas = obterEntrevistasOffLine(id, ctx);
			Map<String, File> audios = new TreeMap<String, File>();
			Map<String, String> fotosCaptutadas = new TreeMap<String, String>();

			for (Entrevista entrevista : entrevistas) {
				audios.putAll(entrevista.getAudiosBD(ctx));
				fotosCaptutadas.putAll(entrevista.getFotosCaptutadasBD(ctx));
				excluirEntrevista(entrevista, ctx);
			}

			File arquivos = ctx.getFilesDir();
			// Question media is stored by file name directly in the files directory, so each photo
			// or video is deleted by that name when the file exists.
			for (Pergunta p : perguntas.values()) {
				if (p.getFotos() != null) {
					for (Pergunta.Foto f : p.getFotos().values()) {
						String fotoToCompare = f.obterArquivo();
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
				// Each captured photo is deleted by its stored name, used as a path as it stands.
				File arquivo = new File(fName);
				if (arquivo.exists()) {
					arquivo.delete();
				}
			}

			// apaga Arquivos

			File[] listFiles = arquivos.listFiles();
			if (listFiles != null) {
				for (File file : listFiles) {
					// A file is removed when the survey id is the first number in its name, as in
					// audio_12_..., foto_12_..., assinatura_12_... or 12_3_....m4a. Names of survey
					// 123, or with 12 only in a later number (user, question, time), are kept.
					if (file.getName().matches("\\D*" + id + "\\D.*")) {
						file.delete();
					}
				}
			}

			// getDir creates the directory when it is absent, so its listing is then empty. Only
			// the directory's direct entries are deleted; the directory itself stays.
			File[] listFiles2 = ctx.getDir("" + id, Context.MODE_PRIVATE).listFiles();
			if (listFiles2 != null) {
				for (File f : listFiles2) {
					f.delete();
				}
			}

			SQLiteDatabase db = DbHelper.getHelper(ctx).getWritableDatabase();

			// Each table is cleared by survey. The erro log matches on its pesquisa column and the
			// coordinates on pesquisa_id; the other tables match on id.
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
			db.delete("setor_censitario_coordenadas","pesquisa_id = ?", new String[]{String.valueOf(id)});

			db.delete("pesquisa_rodizio_perguntas","id = ?", new String[]{String.valueOf(id)});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when at least one interview of the survey still has enviada 0. If the count fails, qtde
	 * stays 0 and the result is false.
	 */
	public boolean permiteEnviarColetas(Pesquisa pesquisa, Context context) {
		boolean permite = false;
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde=0;
		try{
			SQLiteStatement stmnt = db.compileStatement("select count(*) from entrevista where pesquisa_id="
							+ pesquisa.getId() + " and enviada="+0);
			qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if(qtde>0){
			permite = true;
		}else{
			permite = false;
		}
		
		return permite;
	}
	
	/**
	 * True when an audio row of the survey has enviado 0. A failed count gives false.
	 */
	public boolean permiteEnviarAudios(Pesquisa pesquisa, Context context) {
		boolean permite = false;
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde=0;
		try{
			SQLiteStatement stmnt = db.compileStatement("select count(*) from entrevista_audio where pesquisa_id="
					+ pesquisa.getId() + " and enviado="+0);
			qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if(qtde>0){
			permite = true;
		}else{
			permite = false;
		}

		return permite;
	}
	
	/**
	 * True when a captured photo of the survey has enviado 0. A failed count gives false.
	 */
	public boolean permiteEnviarFotosCapturadas(Pesquisa pesquisa, Context context) {
		boolean permite = false;
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde=0;
		try{
			SQLiteStatement stmnt = db.compileStatement("select count(*) from entrevista_fotos_capturadas where pesquisa_id="
					+ pesquisa.getId() + " and enviado="+0);
			qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if(qtde>0){
			permite = true;
		}else{
			permite = false;
		}

		return permite;
	}
	
	/**
	 * Joins interviews with their schedules. entrevista has enviada, not enviado, so the
	 * unqualified enviado resolves to entrevista_agendamento, and pesquisa_id resolves to
	 * entrevista. The result is true when any schedule of the survey's interviews is unsent.
	 */
	public boolean permiteEnviarAgendamentos(Pesquisa pesquisa, Context context) {
		boolean permite = false;
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde=0;
		try{
			SQLiteStatement stmnt = db.compileStatement("select count(*) from entrevista,entrevista_agendamento where entrevista.id = entrevista_agendamento.id and  pesquisa_id="
					+ pesquisa.getId() + " and enviado="+0);
			qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if(qtde>0){
			permite = true;
		}else{
			permite = false;
		}

		return permite;
	}
	
	/**
	 * True when an interview of the survey has agendada 1, the value set when a schedule is saved.
	 * agendada 2, set when a scheduled interview is finished, does not count.
	 */
	public boolean temColetasAgendadas(Pesquisa pesquisa, Context context) {
		boolean permite = false;
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde=0;
		try{
			SQLiteStatement stmnt = db.compileStatement("select count(*) from entrevista where pesquisa_id="
					+ pesquisa.getId() + " and agendada="+1);
			qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if(qtde>0){
			permite = true;
		}else{
			permite = false;
		}

		return permite;
	}
	
	/**
	 * True when an error logged for this survey has enviado 0. A failed count gives false.
	 */
	public boolean permiteEnviarErros(Pesquisa pesquisa, Context context) {
		boolean permite = false;
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde=0;
		try{
			SQLiteStatement stmnt = db.compileStatement("select count(*) from erro where pesquisa="
					+ pesquisa.getId() + " and enviado="+0);
			qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if(qtde>0){
			permite = true;
		}else{
			permite = false;
		}

		return permite;
	}

	// tries the encrypted password first, then the plain one
	public Usuario login(String login,String senha,Context context){
		// The second comparison runs when the first gives null, including when its query failed.
		// null from both means no participant matched.
		Usuario usuario = loginCripto(login,senha,context,true);
		if(usuario==null){
			usuario = loginCripto(login,senha,context,false);
		}
		
		return usuario;
	}
	
	/**
	 * With cripto, the typed password is encrypted first, and a failure there is rethrown through
	 * relancar instead of counting as no match. chave is compared with COLLATE NOCASE and senha
	 * exactly. For each matching row the stored key and IV are decrypted into a new Usuario, so
	 * with several matches the last one wins. chave is set to the login as typed. Errors after
	 * encryption are printed, and the method returns null or the user built so far.
	 */
	private Usuario loginCripto(String login,String senha,Context context,boolean cripto){
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		Usuario usuario = null;
		Cursor c = null;
		AESUtils aesUtil = new AESUtils();
		if(cripto){
			try {
				senha = aesUtil.encrypt(senha, AESUtils.KEY_AES, AESUtils.IV_AES);
			} catch (Throwable t) {
				throw relancar(t);
			}
		}
		try {
			c = db.query("participante", new String[] { "id", "uuid",
					"key_aes", "iv_aes" }, "chave = ? COLLATE NOCASE and senha = ?",
					new String[] { login, senha },
					null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				long _id = c.getLong(0);
				String uuid = c.getString(1);
				String keyAes = c.getString(2);
				String ivAes = c.getString(3);
				keyAes = aesUtil.decrypt(keyAes, AESUtils.KEY_AES, AESUtils.IV_AES);
				ivAes = aesUtil.decrypt(ivAes, AESUtils.KEY_AES, AESUtils.IV_AES);

				usuario = new Usuario();
				usuario.setId(_id);
				usuario.setChave(login);
				usuario.setUuid(uuid);
				usuario.setKeyAes(keyAes);
				usuario.setIvAes(ivAes);
				c.moveToNext();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return usuario;
	}
	
	/**
	 * Runs onCreate on the open writable database. getWritableDatabase calls onCreate by itself
	 * only when the file is new, so this call is what brings the ALTER checks and rebuilds to a
	 * database created earlier. On a new file onCreate runs twice, and the second run finds
	 * everything already present.
	 */
	public void criarTabelas(Context context) {
		SQLiteDatabase db = getHelper(context).getWritableDatabase();
		try {
			onCreate(db);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Counts today's interviews for this survey, user and current sector.
	 * gravarEntrevistaOffLineV1 writes data with the same yyyy-MM-dd pattern, so the text
	 * comparison matches exactly. A failure is logged with the survey and user ids and gives 0.
	 */
	public long obterQtdesOffLineDia(Pesquisa pesquisa,Usuario usuario, Context context) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde = 0;
		try{
	    SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
	     // get the current date
	     Date data = new Date();
		SQLiteStatement stmnt = db.compileStatement("select count(*) from entrevista"
		+ " where pesquisa_id="+pesquisa.getId()+" and usuario_id="+usuario.getId()+" and setor = "+ pesquisa.getSetorAtual().getId() +" and " 
		+ "data=\'"+dataFormat.format(data)+"\'");
		qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			if(uteis==null){
				uteis = new Uteis();
			}
			uteis.gravarErro("obterQtdesOffLineDia", ex, pesquisa.getId(), context,usuario.getId());
			ex.printStackTrace();
			
		}
		return qtde;
	}
	
	/**
	 * Same as the daily count above, limited to interviews marked enviada 1.
	 */
	public long obterQtdesOffLineEnviadasDia(Pesquisa pesquisa,Usuario usuario, Context context) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde = 0;
		try{
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
	     // get the current date
	     Date data = new Date();
		SQLiteStatement stmnt = db.compileStatement("select count(*) from entrevista"
		+ " where pesquisa_id="+pesquisa.getId()+" and usuario_id="+usuario.getId()+" and setor = "+ pesquisa.getSetorAtual().getId() +" and " 
		+ "data=\'"+dataFormat.format(data)+"\' and enviada = 1");
		qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			if(uteis==null){
				uteis = new Uteis();
			}
			uteis.gravarErro("obterQtdesOffLineEnviadasDia", ex, pesquisa.getId(), context,usuario.getId());
			ex.printStackTrace();
		}
		return qtde;
	}
	
	/**
	 * All interviews of this survey, user and current sector, on any day and in any send state.
	 */
	public long obterQtdesOffLineTotal(Pesquisa pesquisa,Usuario usuario ,Context context) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde = 0;
		try{
		SQLiteStatement stmnt = db.compileStatement("select count(*) from entrevista"
		+ " where pesquisa_id="+pesquisa.getId()+" and usuario_id="+usuario.getId()+" and setor = "+ pesquisa.getSetorAtual().getId());
		qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			if(uteis==null){
				uteis = new Uteis();
			}
			uteis.gravarErro("obterQtdesOffLineTotal", ex, pesquisa.getId(), context,usuario.getId());
			ex.printStackTrace();
		}
		return qtde;
	}
	
	/**
	 * Interviews of this user and current sector whose agendada is 1, that is, with an open
	 * schedule.
	 */
	public long obterQtdeAgendadas(Pesquisa pesquisa,Usuario usuario, Context context) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde = 0;
		try{
		SQLiteStatement stmnt = db.compileStatement("select count(*) from entrevista"
		+ " where pesquisa_id="+pesquisa.getId()+" and usuario_id="+usuario.getId()+" and setor = "+ pesquisa.getSetorAtual().getId() +" and " 
		+ "agendada = 1");
		qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			if(uteis==null){
				uteis = new Uteis();
			}
			uteis.gravarErro("obterQtdeAgendadas", ex, pesquisa.getId(), context,usuario.getId());
			ex.printStackTrace();
		}
		return qtde;
	}
	
	/**
	 * Unsent schedule rows for this user's interviews in the current sector. As in
	 * permiteEnviarAgendamentos, enviado resolves to entrevista_agendamento and the other filters
	 * to entrevista. An interview with two unsent schedules counts twice.
	 */
	public long obterQtdeAgendamentosPenentes(Pesquisa pesquisa,Usuario usuario, Context context) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde = 0;
		try{
		SQLiteStatement stmnt = db.compileStatement("select count(*) from entrevista,entrevista_agendamento"
		+ " where entrevista.id = entrevista_agendamento.id"
		+ " and pesquisa_id="+pesquisa.getId()
		+ " and usuario_id="+usuario.getId()
		+ " and setor = "+ pesquisa.getSetorAtual().getId() +" and " 
		+ "enviado = 0");
		qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			if(uteis==null){
				uteis = new Uteis();
			}
			uteis.gravarErro("obterQtdeAgendamentosPenentes", ex, pesquisa.getId(), context,usuario.getId());
			ex.printStackTrace();
		}
		return qtde;
	}
		
	/**
	 * All interviews of the survey, for any user or sector. A failure is only printed and gives 0.
	 */
	public long obterQtdesOffLineTotal(Pesquisa pesquisa,Context context) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde = 0;
		try{
		SQLiteStatement stmnt = db.compileStatement("select count(*) from entrevista where pesquisa_id="+pesquisa.getId());
		qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			ex.printStackTrace();
			
		}
		return qtde;
	}
	
	/**
	 * Sent interviews of this user in the current sector.
	 */
	public long obterQtdesOffLineEnviadas(Pesquisa pesquisa,Usuario usuario,Context context) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde = 0;
		try{
		SQLiteStatement stmnt = db.compileStatement("select count(*) from entrevista"
		+ " where pesquisa_id="+pesquisa.getId()+" and usuario_id="+usuario.getId() +" and setor = "+ pesquisa.getSetorAtual().getId() + " and "
		+ "enviada=1");
		qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			if(uteis==null){
				uteis = new Uteis();
			}
			uteis.gravarErro("obterQtdesOffLineEnviadas", ex, pesquisa.getId(), context,usuario.getId());
			ex.printStackTrace();
			
		}
		return qtde;
	}

	/**
	 * Sent interviews of the survey, across users and sectors.
	 */
	public long obterQtdesOffLineEnviadas(Pesquisa pesquisa,Context context) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		long qtde = 0;
		try{
		SQLiteStatement stmnt = db.compileStatement("select count(*) from entrevista"
		+ " where pesquisa_id="+pesquisa.getId() + " and "
		+ "enviada=1");
		qtde = stmnt.simpleQueryForLong();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return qtde;
	}

	/**
	 * Metodo de gravacao da entrevista offline
	 */
	public int gravarEntrevistaOffLineV1(long pesquisaId, int tipoColeta, Entrevista entrevista, Map<Integer, Collection<CotaV1>> cotasV1PorSetor, Usuario usuario, Context context) {
		// Returns 0 on success, or 1 when a failure reaches the outer catch. Each later block
		// (audio, photos, tracking, timing, scheduling) has its own catch that logs the error and
		// carries on, so 0 can come back even when one of those blocks failed.
		SQLiteDatabase db = getHelper(context).getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			ContentValues newValues;
			long idEntrevista;
			int chave;

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
			
			// An id of 0 means a new interview. data gets today's date, data_inicio and data_fim
			// the full timestamps, enviada 0, status pendente and uuid a fresh 32-character token.
			// chave remembers new (0) or existing (1) for the audio and scheduling steps.
			if(entrevista.getId() == 0)
				{
					idEntrevista = entrevista.getId();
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
					// insert returns the new rowid, which is used as the id of every child row. On
					// failure it returns -1, and -1 is then used instead.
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
			
			// Either collection may be null; their blocks check for that before writing.
			Collection<Acompanhamento> acompanhamentos = entrevista.getAcompanhamentos();
			Collection<AcompanhamentoPergunta> acompanhamentoPerguntas = entrevista.getAcompanhamentoPerguntas();
			
			// All answer rows of the interview are deleted first. Saving an existing interview
			// therefore replaces its answers instead of appending, and seq numbering restarts at 1
			// per question.
			db.delete("entrevista_resposta_v1", "id=" + idEntrevista, null);
			
			for (Integer perguntaId : respostas.keySet()) 
				{
					PerguntaRespondida pr = respostas.get(perguntaId);
					Collection<PerguntaRespondida.Resposta> r = pr.getRespostas().values();
					Collection<PerguntaRespondida.Resposta> m = pr.getRespostasMultiplas();
					
					for (PerguntaRespondida.Resposta resposta : r)
						{
							// seq is one above the highest seq already stored for this interview
							// and question, and max over no rows reads as 0. Answers 7 and 9 of
							// question 4 get seq 1 and 2, in the order the collection yields them.
							SQLiteStatement sts = db.compileStatement("select max(seq) from entrevista_resposta_v1 where id=" + idEntrevista + " and pergunta=" + perguntaId);
							long seq = sts.simpleQueryForLong()+1;

							//Remove aspas simples e duplas da resposta aberta
							String respostaAberta = resposta.getRespostaAberta();
							
							// Single and double quotes are removed, not escaped, so the open
							// answer it's "ok" is stored as its ok. A null answer becomes an empty
							// string.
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
									// Single answers keep their matrix column. Answers from
									// getRespostasMultiplas are stored with coluna 0 in the loop
									// below.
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
							// Multiple answers continue the same seq sequence after the single
							// answers of this question.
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
					// Dynamic answers are keyed by a string in the map, but each row uses
					// pr.getPerguntaId() as the question. Their seq therefore continues after any
					// rows already written for that question id, including rows from the loop
					// above.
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
			
			// Quotas are updated only for the interview's sector. A quota matches when its
			// question's answer map contains the answer id followed by "_0", so answer 3 gives
			// "3_0". With a second question, both answers must match. Only respostas is checked,
			// not the dynamic answers, and each matching quota calls atualizarQtdeColetada.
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
				
				// tArray collects video tracks and tAuArray sound tracks. Each list is later
				// merged into a single track of the output file.
				List<Track> tArray =  new LinkedList<Track>();
				List<Track> tAuArray =  new LinkedList<Track>();
				
				// Each clip is looked up by its key, used as a file name in the files directory.
				// Keys with no file there are skipped.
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
								// MovieCreator.build parses the clip. If it throws, the error is
								// logged and the clip is read again, track by track, below.
								sa.add(MovieCreator.build(destino));
							}
							catch ( Exception e)
							{
								e.printStackTrace();
								uteis.gravarErro("Formatando audio para gravar no BD MovieCreator.build<br>" +
										destino +
										"<br>audios.size() = " + audios.size(), e, pesquisaId, context, usuario);
								try
								{
									//Open up the file...
									FileDataSourceImpl fc=new FileDataSourceImpl(new File(destino));
									//Find all the tracks that we want to use...
									IsoFile isoFile=new IsoFile(fc);
									// Fallback path: each track box in the clip is wrapped
									// directly, as CencMp4TrackImplImpl when its scheme type is
									// cenc or cbc1 and as Mp4TrackImpl otherwise. It goes into the
									// sound list without a handler check. These tracks are added
									// during this loop, while the parsed clips' tracks are added
									// only after it, so clips read this way come first in the
									// merged audio.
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
									err.printStackTrace();
									uteis.gravarErro("Formatando audio segunda tentativa para gravar no BD MovieCreator.build<br>" +
											destino +
											"<br>audios.size() = " + audios.size(), err, pesquisaId, context, usuario);
								}
							}
						}
					}
					// Tracks of the parsed clips are split by handler: soun goes to the sound
					// list, vide to the video list, and any other track is dropped.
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
	
				// Only recorded clips make an audio file and its row to send.
				if (tAuArray.size() > 0 || tArray.size() > 0) {
					Movie breaking = new Movie();
					if (tAuArray.size() > 0) {
						// AppendTrack concatenates the tracks in list order, giving one sound
						// track for the whole interview, and one video track if any video was
						// found.
						breaking.addTrack(new AppendTrack(tAuArray.toArray(new Track[tAuArray.size()])));
					}
				
					if (tArray.size() > 0) {
						breaking.addTrack(new AppendTrack(tArray.toArray(new Track[tArray.size()])));
					}
				
					// The file is named <survey>_<user>_<milliseconds>.m4a in the files directory,
					// such as 12_3_<time>.m4a. That is the form excluirPesquisa removes when
					// survey 12 is deleted.
					String nomeArquivo = pesquisaId + "_" + usuario.getId() + "_" + new Date().getTime() +  ".m4a";
				
					try
					{
						// A failure while building or writing the file is logged here and rethrown to
						// the outer handler, so no audio row is written and the clips are kept.
						BasicContainer out = (BasicContainer) new DefaultMp4Builder().build(breaking);
					
						FileChannel fc = new RandomAccessFile(context.getFilesDir() + "/" + nomeArquivo, "rw").getChannel();
						out.writeContainer(fc);
						fc.close();
					}
					catch ( Exception e)
					{
						new Uteis().gravarErro("Unificando os audios", e, pesquisaId, context, usuario);
						e.printStackTrace();
						throw e;
					}

					// A new interview inserts its audio row. An existing one updates every audio
					// row of the interview with the new name and enviado 0, so it is sent again,
					// and writes nothing if it had no audio row.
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
				
				}

				// Clip files are deleted after merging, and a file that cannot be deleted now is
				// scheduled with deleteOnExit. This also runs when no track was found, so clips
				// that could not be read at all are removed too.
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
				
				// A photo is added only when no row with the same interview, question and file
				// name exists, so saving again does not duplicate it. A new name for the same
				// question gets the next seq.
				if(imagens != null){
					for(Integer pergImagem : imagens.keySet()){
						String nomeImagem = imagens.get(pergImagem);
						SQLiteStatement sts = db.compileStatement("select count(*) from entrevista_fotos_capturadas where id=" + idEntrevista + " and pergunta=" + pergImagem + " and nome_arquivo = ?");
						if (nomeImagem != null)
							sts.bindString(1, nomeImagem);
						else
							sts.bindNull(1);
						long qtde = sts.simpleQueryForLong();
						if (qtde == 0){
							// seq is the next number among this question's photos in the
							// interview, so photos of one question are numbered 1, 2, 3 as they
							// are added across saves.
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
				// Tracking events are only appended, numbered from max(seq)+1 within the
				// interview. Saving the same interview twice with the same collection stores its
				// events twice.
				if(acompanhamentos != null){
					for(Acompanhamento a : acompanhamentos){
						SQLiteStatement sts = db.compileStatement("select max(seq) from entrevista_acompanhamento where id=" + idEntrevista);
						long seq = sts.simpleQueryForLong()+1;

						newValues = new ContentValues();
						newValues.put("id", idEntrevista);
						newValues.put("seq", seq);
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
					// Per-question timings are appended the same way, each with the next seq of
					// the interview.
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
			
			// A new schedule first marks every earlier schedule of the interview finalizado 1. It
			// then inserts itself with the next seq, finalizado at its default 0, and lat and
			// longi from the interview, and flags the interview agendada 1.
			if(ag != null)
			{
				try
				{
					//Finaliza anteriores
					values = new ContentValues();
					values.put("finalizado", 1);
					db.update("entrevista_agendamento", values, " id = " + idEntrevista, null);
					
					// seq counts all schedules of the interview, closed ones included, so the new
					// row comes after them.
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
					values2.put("agendada", 1);
					db.update("entrevista", values2, " id = " + idEntrevista, null);
				}
				catch (Exception e)
				{
					new Uteis().gravarErro("Gravando agendamento no BD", e, pesquisaId, context, usuario);
					e.printStackTrace();
				}
			}
			
			// An existing interview saved without a new schedule is treated as finished. A closing
			// row is inserted with the scheduling start and the interview end. Every schedule,
			// this one included because the update comes after the insert, is then marked
			// finalizado 1, and the interview gets agendada 2.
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
					newValues.put("finalizado", 1);
					db.update("entrevista_agendamento", newValues, " id = " + idEntrevista, null);
					
					// marca o agendamento da entrevista como finalizado
					ContentValues values2 = new ContentValues();
					values2.put("agendada", 2);
					db.update("entrevista", values2, " id = " + idEntrevista, null);
				}
				catch (Exception e2)
				{
					new Uteis().gravarErro("atualizando agendada para finalizada no BD", e2, pesquisaId, context, usuario);
					e2.printStackTrace();
				}
			}
			return 0;
		}
		catch ( Exception e)
		{
			// Reached by failures outside the inner blocks, such as the interview insert, the
			// answer rewrite or the quota step. Answers may already be partly written when 1 is
			// returned.
			new Uteis().gravarErro("gravarEntrevistaOffLineV1()", e, pesquisaId, context, usuario);
			e.printStackTrace();
			return 1;
		}
	}	
	
	/**
	 * Retorna UUID único
	 */
	private String gerarUUID(){
		// UUID.randomUUID gives 36 characters with four hyphens, and removing the hyphens leaves
		// 32 hex digits. On failure the token is an empty string.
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
		// Lists every interview of the survey, sent or not, with only its header fields; no
		// answers, schedules or user name are loaded. Dates are parsed as yyyy-MM-dd HH:mm:ss. A
		// row that does not parse ends the loop, and the interviews read before it are returned.
		Entrevista entrevista;
		Collection<Entrevista> entrevistas = new ArrayList<Entrevista>();
		Cursor rs = null;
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

			rs.moveToFirst();

			while (!rs.isAfterLast())
			{
				// The data column is read and discarded; only the timestamps are kept.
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
			if (rs != null)
				rs.close();
		}
		return entrevistas;
	}

    /**
     * 	Obtem as entrevistas off-line do celular não enviadas para o servidor
     */
    public Collection<Entrevista> obterEntrevistasOffLineNaoEnviadasV1(Pesquisa pesquisa, Context context, Usuario usuario) {

        // Rebuilds every unsent interview of the survey with its answers, user name and schedules.
        // Question metadata from getPerguntasPesquisa decides how stored answer rows become each
        // PerguntaRespondida, and questions missing from that map fall back to eMultipla. An
        // exception anywhere ends the listing; it is logged, and the interviews already finished
        // are returned.
        Collection<Entrevista> entrevistas = new ArrayList<Entrevista>();
        Uteis util = new Uteis();
        Map<Integer, Pergunta> perguntas = util.getPerguntasPesquisa(pesquisa, context);

        SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("pt","BR"));
        Cursor cursor = null;
        Cursor cursorRespostasDinamicas = null;
        Cursor cursorResposta = null;
        Cursor cursorColunas = null;
        Cursor cursorAgendamentos = null;

        try {
            String[] colunas = new String[]{"data", "data_inicio", "data_fim", "setor", "latitude", "longitude", "usuario_id", "id","provider","localizacao_ativa", "tipo_coleta_padrao", "uuid", "fake_gps"};
            String selecao = "pesquisa_id = " + pesquisa.getId() + " and enviada=0";
            cursor = db.query("entrevista", colunas, selecao, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String data_inicio = cursor.getString(1);
                String data_fim = cursor.getString(2);
                int setor = cursor.getInt(3);
                double lat = cursor.getDouble(4);
                double longi = cursor.getDouble(5);
                long usuario_id = cursor.getLong(6);
                int id = cursor.getInt(7);
                String provider = cursor.getString(8);
                int localizacaoHabilitada = cursor.getInt(9);
                int tipo_coleta_padrao = cursor.getInt(10);
                String uuid = cursor.getString(11);
                int fakeGps = cursor.getInt(12);

                Entrevista entrevista = new Entrevista();
                entrevista.setCarregouCerto(true);
                entrevista.setId(id);
                entrevista.setLatitude(lat);
                entrevista.setLongitude(longi);
                entrevista.setDataInicio(dt.parse(data_inicio));
                entrevista.setDataFim(dt.parse(data_fim));
                entrevista.setSetor(setor);
                entrevista.setProvider(provider);
                entrevista.setLocalizacaoHabilitada(localizacaoHabilitada);
                entrevista.setTipoColetaPadrao(tipo_coleta_padrao);
                entrevista.setUuid(uuid);
                entrevista.setFakeGps(fakeGps);

                // One string holding three comma-separated names still yields three result
                // columns, because query pastes the column strings into the SELECT list. Grouping
                // gives one row per distinct question, dynamic question and dynamic answer of the
                // interview, ordered by question.
                String[] colunas2 = new String[]{"pergunta,pergunta_dinamica,resposta_dinamica"};
                String selecao2 = "id = " + entrevista.getId();
                cursorRespostasDinamicas = db.query("entrevista_resposta_v1", colunas2, selecao2, null, "pergunta,pergunta_dinamica,resposta_dinamica", null, "pergunta");

                cursorRespostasDinamicas.moveToFirst();
                while (!cursorRespostasDinamicas.isAfterLast()) {
                    int perguntaId = cursorRespostasDinamicas.getInt(0);
                    int perguntaDinamicaId = cursorRespostasDinamicas.getInt(1);
                    int respostaDinamicaId = cursorRespostasDinamicas.getInt(2);

                    int tipo;

                    boolean menuePossuiMultipla = false;

                    try {
                        // tipo is the question's dynamic type. An answer counts as multiple when
                        // the question has multipla 1 and tipo "me", or when its dynamic type is 1
                        // or 7 and multipla is 1. If the question is missing from the map, the
                        // lookup throws, tipo becomes 0 and eMultipla asks the database. If only
                        // the multiple check throws, tipo keeps its value.
                        tipo = perguntas.get(perguntaId).getTipoDinamica();

                        try {
                            if (perguntas.get(perguntaId).getMultipla() == 1 && perguntas.get(perguntaId).getTipo().equals("me")) {
                                menuePossuiMultipla = true;
                            } else if (tipo == 1 || tipo == 7) {
                                int multipla = perguntas.get(perguntaId).getMultipla();

                                if (multipla == 1) {
                                    menuePossuiMultipla = true;
                                }

                            }
                        } catch (Exception e) {
                            menuePossuiMultipla = eMultipla(pesquisa, perguntaId, context, usuario);
                        }
                    } catch (Exception e) {
                        // Pergunta ausente ou incompleta: tipo 0 e verificação por eMultipla()
                        tipo = 0;
                        menuePossuiMultipla = eMultipla(pesquisa, perguntaId, context, usuario);
                    }

                    PerguntaRespondida perguntaRespondida = new PerguntaRespondida();
                    perguntaRespondida.setPerguntaId(perguntaId);
                    perguntaRespondida.setPerguntaDinamicaId(perguntaDinamicaId);
                    perguntaRespondida.setRespostaDinamicaId(respostaDinamicaId);

                    String[] colunas3 = new String[]{"resposta"};
                    String selecao3 = "id = " + entrevista.getId() + " and pergunta = " + perguntaId + " and pergunta_dinamica = " + perguntaDinamicaId + " and resposta_dinamica = " + respostaDinamicaId;
                    // Distinct answers of this group, in seq order. For each answer, every stored
                    // column is read in coluna order.
                    cursorResposta = db.query("entrevista_resposta_v1", colunas3, selecao3, null, "resposta", null, "seq");

                    cursorResposta.moveToFirst();
                    while (!cursorResposta.isAfterLast()) {
                        int resposta = cursorResposta.getInt(0);

                        String[] colunas4 = new String[]{"coluna", "resp_aberta"};
                        String selecao4 = "id = " + entrevista.getId() + " and pergunta = " + perguntaId + " and resposta = " + resposta + " and pergunta_dinamica = " + perguntaDinamicaId + " and resposta_dinamica = " + respostaDinamicaId;

                        cursorColunas = db.query("entrevista_resposta_v1", colunas4, selecao4, null, null, null, "coluna");
                        cursorColunas.moveToFirst();

                        while (!cursorColunas.isAfterLast()) {
                            int coluna = cursorColunas.getInt(0);
                            String resp_aberta = cursorColunas.getString(1);

                            // Multiple answers and dynamic type 4 go through addRespostaMultipla,
                            // which takes no column. The rest keep their column through
                            // addResposta, so a matrix answer 5 stored for columns 1 and 2 calls
                            // addResposta twice.
                            if (menuePossuiMultipla) {
                                perguntaRespondida.addRespostaMultipla(resposta, resp_aberta);
                            } else {
                                if (tipo == 4) {
                                    perguntaRespondida.addRespostaMultipla(resposta, resp_aberta);
                                } else {
                                    perguntaRespondida.addResposta(resposta, coluna, resp_aberta);
                                }
                            }

                            cursorColunas.moveToNext();
                        }
                        cursorColunas.close();

                        cursorResposta.moveToNext();
                    }

                    cursorResposta.close();

                    // Dynamic types 4, 5 and 6 are kept apart through addRespondidaDinamica4e5;
                    // every other type goes to addRespondida.
                    if (tipo == 4 || tipo == 5 || tipo == 6) {
                        entrevista.addRespondidaDinamica4e5(perguntaRespondida);
                    } else {
                        entrevista.addRespondida(perguntaRespondida);
                    }

                    cursorRespostasDinamicas.moveToNext();
                }

                cursorRespostasDinamicas.close();

                Usuario usuario1 = new Usuario();
                usuario1.setId(usuario_id);
                // The user carries only its id and its chave from participante, which is empty
                // when no participant row exists.
                usuario1.setChave(obterNomeUsuario(usuario1, context));
                entrevista.setUsuario(usuario1);

                String[] colunas5 = new String[]{"data_agendamento", "identificador", "data_inicio", "data_fim", "finalizado", "data_finalizacao", "seq", "lat", "longi", "status"};
                String[] selecao5 = new String[]{"id = " + entrevista.getId()};

                // All schedules of the interview, in seq order. Null dates stay unset instead of
                // being parsed.
                cursorAgendamentos = db.query("entrevista_agendamento", colunas5, selecao5[0], null, null, null, "seq");

                Collection<Agendamento> agendamentos = new ArrayList<Agendamento>();

                cursorAgendamentos.moveToFirst();
                while (!cursorAgendamentos.isAfterLast()) {
                    String dataAgendamento = cursorAgendamentos.getString(0);
                    String identificador = cursorAgendamentos.getString(1);
                    String dataInicioAgendamento = cursorAgendamentos.getString(2);
                    String dataFimAgendamento = cursorAgendamentos.getString(3);
                    int finalizado = cursorAgendamentos.getInt(4);
                    String dataFinalizacao = cursorAgendamentos.getString(5);
                    int seq = cursorAgendamentos.getInt(6);
                    double latAgend = cursorAgendamentos.getDouble(7);
                    double longiAgend = cursorAgendamentos.getDouble(8);
                    int status = cursorAgendamentos.getInt(9);

                    Agendamento agendamento = new Agendamento();
                    agendamento.setEntrevistaId(entrevista.getId());
                    agendamento.setSeq(seq);
                    agendamento.setLat(latAgend);
                    agendamento.setLongi(longiAgend);
                    agendamento.setStatus(status);

                    if (dataAgendamento != null) {
                        agendamento.setDataAgendamento(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dataAgendamento));
                    }

                    agendamento.setIdentificador(identificador);

                    if (dataInicioAgendamento != null) {
                        agendamento.setDataInicio(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dataInicioAgendamento));
                    }

                    if (dataFimAgendamento != null) {
                        agendamento.setDataFim(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dataFimAgendamento));
                    }

                    agendamento.setFinalizado(finalizado);

                    if (dataFinalizacao != null) {
                        agendamento.setDataFinalizacao(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dataFinalizacao));
                    }

                    agendamentos.add(agendamento);

                    cursorAgendamentos.moveToNext();
                }

                entrevista.setAgendamentos(agendamentos);
                cursorAgendamentos.close();

                entrevistas.add(entrevista);

                cursor.moveToNext();
            }

        } catch (Exception e) {
            e.printStackTrace();
            util.gravarErro("Erro obterEntrevistasOffLineNaoEnviadasV1()", e, pesquisa.getId(), context, usuario);
        } finally {

            // These close whatever cursor an exception left open inside the loops.
            if (cursor != null) {
                cursor.close();
            }

            if (cursorRespostasDinamicas != null) {
                cursorRespostasDinamicas.close();
            }

            if (cursorResposta != null) {
                cursorResposta.close();
            }

            if (cursorAgendamentos != null) {
                cursorAgendamentos.close();
            }

            if (cursorColunas != null) {
                cursorColunas.close();
            }
        }

        return entrevistas;
    }

	/**
	 * Loads one interview by id in the same shape as obterEntrevistasOffLineNaoEnviadasV1 and
	 * returns null when no row has that id; id is the rowid, so the outer loop runs at most once.
	 * An answer counts as multiple only through multipla 1 with tipo "me", or through eMultipla
	 * when the question is missing, and dynamic type 4 also takes the multiple path. An exception
	 * is logged, and the partly filled result, or null, is returned.
	 */
	public Entrevista obterEntrevista(Pesquisa pesquisa, int entrevistaId, Context context, Usuario usuario) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Uteis uteis = new Uteis();
		Entrevista result = null;
		Cursor c = null;
		Cursor c1 = null;
		Cursor c2 = null;
		Cursor c3 = null;
		Map<Integer, Pergunta> perguntas = uteis.getPerguntasPesquisa(pesquisa, context);

		try {
			c = db.query("entrevista",
					new String[] { "data", "data_inicio", "data_fim","setor","latitude", "longitude",
							"usuario_id","provider","localizacao_ativa", "tipo_coleta_padrao", "uuid", "fake_gps" },
							"id = " + entrevistaId, null, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String dataInicio = c.getString(1);
				String dataFim = c.getString(2);
				int setor = c.getInt(3);
				double lat = c.getDouble(4);
				double longi = c.getDouble(5);
				long usuarioId = c.getLong(6);
				String provider = c.getString(7);
				int localizacaoHabilitada = c.getInt(8);
				int tipoColetaPadrao = c.getInt(9);
				String uuid = c.getString(10);
				int fakeGps = c.getInt(11);
				result = new Entrevista();
				result.setCarregouCerto(true);
				result.setId(entrevistaId);
				result.setLatitude(lat);
				result.setLongitude(longi);
				result.setDataInicio(sdf.parse(dataInicio));
				result.setDataFim(sdf.parse(dataFim));
				result.setSetor(setor);
				result.setProvider(provider);
				result.setLocalizacaoHabilitada(localizacaoHabilitada);
				result.setTipoColetaPadrao(tipoColetaPadrao);
				result.setUuid(uuid);
				result.setFakeGps(fakeGps);
				
				// c1 is reused for the schedule query after this loop closes it, so the finally
				// closes only its last use.
				c1 = db.query("entrevista_resposta_v1",
						new String[] { "pergunta,pergunta_dinamica,resposta_dinamica" },
								"id = " + entrevistaId, null,
								"pergunta,pergunta_dinamica,resposta_dinamica",
								null, "pergunta" );
				c1.moveToFirst();
				while (!c1.isAfterLast()) {
					int perguntaId = c1.getInt(0);
					int pergDinamicaId = c1.getInt(1);
					int respDinamicaId = c1.getInt(2);
					int tipoDinamica = 0;
					boolean multipla = false;
					try{
						Pergunta pergAtual = perguntas.get(perguntaId);
						tipoDinamica = pergAtual.getTipoDinamica();
						if(pergAtual.getMultipla() == 1 && pergAtual.getTipo().equals("me")){
							multipla = true;
						}
					}catch(Exception e){
						// question not available in the loaded map: ask the database
						multipla = eMultipla(pesquisa, perguntaId, context, usuario);
					}
					PerguntaRespondida perguntaResp = new PerguntaRespondida();
					perguntaResp.setPerguntaId(perguntaId);
					perguntaResp.setPerguntaDinamicaId(pergDinamicaId);
					perguntaResp.setRespostaDinamicaId(respDinamicaId);
					c2 = db.query("entrevista_resposta_v1",
							new String[] { "resposta" }, "id = " + entrevistaId + " and pergunta = " + perguntaId + " and pergunta_dinamica = " + pergDinamicaId + " and resposta_dinamica = " + respDinamicaId,
									null, "resposta", null, "seq");

					c2.moveToFirst();
					while (!c2.isAfterLast()) {
						int resposta = c2.getInt(0);
						c3 = db.query("entrevista_resposta_v1",
								new String[] { "coluna", "resp_aberta" },
								"id = " + entrevistaId + " and pergunta = " + perguntaId + " and resposta = " + resposta +
								" and pergunta_dinamica = " + pergDinamicaId + " and resposta_dinamica = " + respDinamicaId,
								null, null,
								null, "coluna");

						c3.moveToFirst();
						while (!c3.isAfterLast()) {
							int coluna = c3.getInt(0);
							String respAberta = c3.getString(1);
							if(multipla){
								perguntaResp.addRespostaMultipla(resposta, respAberta);
							}else{
								if(tipoDinamica == 4){
									perguntaResp.addRespostaMultipla(resposta, respAberta);
								}else{
									perguntaResp.addResposta(resposta, coluna, respAberta);
								}
							}
							c3.moveToNext();
						}
						c3.close();
						c2.moveToNext();
					}
					c2.close();
					if(tipoDinamica == 4 || tipoDinamica == 5 || tipoDinamica == 6){
						result.addRespondidaDinamica4e5(perguntaResp);
					}else{
						result.addRespondida(perguntaResp);
					}
					c1.moveToNext();
				}
				c1.close();
				
				Usuario usuario2 = new Usuario();
				usuario2.setId(usuarioId);
				usuario2.setChave(obterNomeUsuario(usuario2, context));
				result.setUsuario(usuario2);
				
				c1 = db.query(
						"entrevista_agendamento",
						new String[] { "data_agendamento",
								"identificador", "data_inicio", "data_fim", "finalizado", "data_finalizacao",
								"seq", "lat", "longi", "status" },
								"id = " + entrevistaId, null, null, null, "seq");
				
				Collection<Agendamento> agendamentos = new ArrayList<Agendamento>();
				c1.moveToFirst();
				while (!c1.isAfterLast()) {
					String data_agendamento = c1.getString(0);
					String identificador = c1.getString(1);
					String data_inicio = c1.getString(2);
					String data_fim = c1.getString(3);
					int finalizado = c1.getInt(4);
					String data_finalizacao = c1.getString(5);
					int seq = c1.getInt(6);
					double latAgendamento = c1.getDouble(7);
					double longAgendamento = c1.getDouble(8);
					int status = c1.getInt(9);
					
					Agendamento agendamento = new Agendamento();
					agendamento.setSeq(seq);
					agendamento.setEntrevistaId(entrevistaId);
					agendamento.setLat(latAgendamento);
					agendamento.setLongi(longAgendamento);
					agendamento.setStatus(status);
					if(data_agendamento != null){
						agendamento.setDataAgendamento(sdf.parse(data_agendamento));
					}
					agendamento.setIdentificador(identificador);
					if(data_inicio != null){
						agendamento.setDataInicio(sdf.parse(data_inicio));
					}
					if(data_fim != null){
						agendamento.setDataFim(sdf.parse(data_fim));
					}
					agendamento.setFinalizado(finalizado);
					if(data_finalizacao != null){
						agendamento.setDataFinalizacao(sdf.parse(data_finalizacao));
					}
					agendamentos.add(agendamento);
					c1.moveToNext();
				}
				c1.close();
				result.setAgendamentos(agendamentos);
				
				c.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
			uteis.gravarErro("Erro obterEntrevista()", e, pesquisa.getId(), context, usuario);
		} finally {
			if (c != null)
				c.close();
			if (c1 != null)
				c1.close();
			if(c2 != null)
				c2.close();
			if(c3 != null)
				c3.close();
		}
		return result;
	}

	/**
	 * True only when the question row has multipla 1 and tipo "me". No row gives false; an error,
	 * such as a null tipo, is logged and also gives false.
	 */
	public boolean eMultipla(Pesquisa pesquisa, int perguntaId, Context context, Usuario usuario) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		Uteis uteis = new Uteis();
		Cursor c = null;
		boolean result = false;
		try {
			c = db.query("pesquisa_pergunta",
					new String[] { "multipla", "tipo" },
					"id = " + pesquisa.getId() + " and seq=" + perguntaId,
					null, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {

				int multipla = c.getInt(0);
				String tipo = c.getString(1);
				
				if(multipla == 1 && tipo.equals("me")){
					result = true;
				}else{
					result = false;
				}
				
				c.moveToNext();
			}
			
		} catch (Exception e) {
			uteis.gravarErro("eMultipla() DBHelper", e, pesquisa.getId(), context, usuario);
		} finally {
			if (c != null)
				c.close();
		}
		
		return result;
	}

    /**
     * Reads all answer rows of an interview into two maps. The first maps question to answer; a
     * later row for the same question replaces an earlier one, and rows come in no set order. The
     * second maps "question_answer" to the open text, so question 4 with answer 9 gives the key
     * "4_9". Empty open texts are left out.
     */
    private void carregarRespostas2(Entrevista entrevista, SQLiteDatabase db)
    {
        Cursor cursor = null;
        Map<Integer,Integer> perResp = new TreeMap<Integer,Integer>();
        Map<String,String> respostasAbertas = new TreeMap<String,String>();
        try
        {
            cursor = db.query("entrevista_resposta_v1",
                    new String[] { "pergunta", "resposta", "resp_aberta"},
                    "id = " + entrevista.getId(), null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                int perId           = cursor.getInt(0);
                int resId       = cursor.getInt(1);
                String respAberta       = cursor.getString(2);
                perResp.put(perId,resId);
                if (!respAberta.equals(""))
                	respostasAbertas.put(perId + "_" + resId, respAberta);
                cursor.moveToNext();
            }
            entrevista.setPerResp(perResp);
            entrevista.setRespostasAbertas(respostasAbertas);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }
    
    /**
     * Deletes every row of the interview from the entrevista tables, and its links in
     * transferencia_entrevista through the entrevista column. Files are not touched. A failed
     * delete stops the rest, and the remaining tables keep their rows.
     */
    public void excluirEntrevista(Entrevista entrevista, Context context) {
    	try
    	{
    		SQLiteDatabase db = DbHelper.getHelper(context).getWritableDatabase();
            db.delete("entrevista", "id = ?", new String[] { String.valueOf(entrevista.getId()) });
            db.delete("entrevista_resposta", "id = ?", new String[] { String.valueOf(entrevista.getId()) });
            db.delete("entrevista_resposta_dado", "id = ?", new String[] { String.valueOf(entrevista.getId()) });
            db.delete("entrevista_resposta_multipla", "id = ?", new String[] { String.valueOf(entrevista.getId()) });
            db.delete("entrevista_resposta_matriz", "id = ?", new String[] { String.valueOf(entrevista.getId()) });
            db.delete("entrevista_resposta_semantico", "id = ?", new String[] { String.valueOf(entrevista.getId()) });
            db.delete("entrevista_resposta_matriz_menu", "id = ?", new String[] { String.valueOf(entrevista.getId()) });
            db.delete("entrevista_audio", "id = ?", new String[] { String.valueOf(entrevista.getId()) });

            db.delete("entrevista_resposta_v1", "id = ?", new String[] { String.valueOf(entrevista.getId()) });

            db.delete("transferencia_entrevista", "entrevista = ?", new String[] { String.valueOf(entrevista.getId()) });
            db.delete("entrevista_fotos_capturadas", "id = ?", new String[] { String.valueOf(entrevista.getId()) });
            db.delete("entrevista_acompanhamento", "id = ?", new String[] { String.valueOf(entrevista.getId()) });
            db.delete("entrevista_acompanhamento_pergunta", "id = ?", new String[] { String.valueOf(entrevista.getId()) });
            db.delete("entrevista_agendamento", "id = ?", new String[] { String.valueOf(entrevista.getId()) });
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Returns the participant's chave, or an empty string when no row matches or the query fails.
     */
    public String obterNomeUsuario(Usuario usuario, Context context) {
    	String chave = "";
    	SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.query(
                    "participante",
                    new String[]{ "chave" },
                    "id = " + usuario.getId(), null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
            	chave = cursor.getString(0);
                cursor.moveToNext();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        
    	return chave;
    }
	
	/**
	 * Records a sent batch: the next seq for the survey (one above max(seq), so 1 for the first
	 * batch), the current time, the count and the user. It then inserts one
	 * transferencia_entrevista row per interview under that same seq. With batches 1 and 2 stored,
	 * this one becomes 3, and each of its interviews links to (survey, 3).
	 */
	public void atualizarTransferencia(Pesquisa pesquisa,int qtde, Usuario usuario, Context context, Collection<Entrevista> entrevistas){
		SQLiteDatabase db = DbHelper.getHelper(context).getWritableDatabase();
        ContentValues values;
        try {
            values = new ContentValues();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            SQLiteStatement stmtSeq = db.compileStatement("select max(seq) from transferencia where id=" + pesquisa.getId());
            long seq = stmtSeq.simpleQueryForLong() + 1;
            stmtSeq.close();

            values.put("id", pesquisa.getId());
            values.put("seq", seq);
            values.put("data", sdf.format(new Date()));
            values.put("qtde", qtde);
            values.put("usuario", usuario.getId());
            
            db.insert("transferencia", null, values);
            
            for (Entrevista entrevista : entrevistas) {
            	values = new ContentValues();
	            values.put("id", pesquisa.getId());
	            values.put("seq", seq);
	            values.put("entrevista", entrevista.getId());
	            db.insert("transferencia_entrevista", null, values);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Newest transfer date of the survey, or null when there is none. The limit is passed inside
	 * the orderBy text, which query appends after ORDER BY. Text dates in yyyy-MM-dd HH:mm:ss sort
	 * in time order, so the first row is the latest.
	 */
	public Date obterUltimaTransferencia(long pesquisaId, Context context) {
		Date dt = null;

    	SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.query(
                    "transferencia",
                    new String[]{ "data" },
                    "id = " + pesquisaId, null, null, null, "data desc limit 0,1");
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
            	String strData = cursor.getString(0);
            	if (strData != null) {
            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            		dt = sdf.parse(strData);
            	}
                cursor.moveToNext();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        
    	return dt;
	}
	
	/**
	 * Returns the survey's batches keyed by seq. The two column strings expand to data, qtde,
	 * usuario and seq, read by index 0 to 3. Rows are read in date order, and a later row with the
	 * same seq replaces an earlier one; this matters for rows that got seq's default 0. The user
	 * comes from obterUsuario and is null when the participant no longer exists. A date that does
	 * not parse ends the listing.
	 */
	public Map<Integer,Transferencia> obterTransferencias(Pesquisa pesquisa, Context context) {

        Map<Integer,Transferencia> transferencias = new TreeMap<Integer,Transferencia>();

    	SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.query(
                    "transferencia",
                    new String[]{ "data,qtde", "usuario,seq" },
                    "id = " + pesquisa.getId(), null, null, null, "data asc");
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
        		String data = cursor.getString(0);
            	int qtde = cursor.getInt(1);
        		int usuarioId = cursor.getInt(2);
            	int seq = cursor.getInt(3);

            	Usuario usuario = obterUsuario(usuarioId, context);
            	
            	Transferencia t = new Transferencia();
            	t.setPesquisa(pesquisa);
            	
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        		Date dt = sdf.parse(data);
        		
        		t.setData(dt);
        		t.setUsuario(usuario);
        		t.setId(seq);
        		t.setQtde(qtde);
            	
            	transferencias.put(seq, t);
                cursor.moveToNext();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    	
    	return transferencias;
	}

	/**
	 * Marks the interview as sent, so the pending counters and permiteEnviarColetas stop counting
	 * it.
	 */
	public void atualizarEnviada(Entrevista entrevista, Context context) {
    	try
    	{
    		SQLiteDatabase db = DbHelper.getHelper(context).getWritableDatabase();
        	ContentValues values;
    		values = new ContentValues();
            values.put("enviada",1);
            
            db.update("entrevista",values,"id = " + entrevista.getId(), null);

    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
	
	/**
	 * Returns one "chave#day#count" string per user and day for the survey and sector, ordered by
	 * day. A chave K with 4 interviews on day D gives "K#D#4". Users with no participante row are
	 * left out.
	 */
	public Collection<String> obterQtdesPorDataRelatorio(Pesquisa pesquisa, int setor, Context context){
		
		Collection<String> qtdes = new ArrayList<String>();
		
        SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
        Cursor cursor = null;

        try {

            String sql = "SELECT usuario_id,data,count(*) as qtde FROM entrevista"
                    +" where pesquisa_id = "+pesquisa.getId()
                    +" and setor="+setor
                    +" group by usuario_id,data"
                    +" having count(*) > 0"
                    +" order by data";

            cursor = db.rawQuery(sql, null);
            
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                int usuarioId = cursor.getInt(0);
                String data	= cursor.getString(1);
                int qtde = cursor.getInt(2);
                Usuario usuario = obterUsuario(usuarioId, context);
                if (usuario != null)
                	qtdes.add(usuario.getChave() + "#" + data + "#" + qtde);
                cursor.moveToNext();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return qtdes;
	}
	
    /**
     * Returns a Usuario with id and chave, or null when the participant does not exist or the
     * query fails.
     */
    private Usuario obterUsuario(int usuario_id, Context context) {
    	Usuario usu = null;
    	SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.query(
                    "participante",
                    new String[]{ "chave" },
                    "id = " + usuario_id, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
            	String chave = cursor.getString(0);
            	usu = new Usuario();
            	usu.setId(usuario_id);
            	usu.setChave(chave);
            	
                cursor.moveToNext();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        
    	return usu;
    }

    /**
     * Lists every logged error with enviado 0, across all surveys. The stored date is parsed as
     * yyyy-MM-dd HH:mm:ss. A row whose date is null or does not parse ends the listing, and the
     * errors read before it are returned.
     */
    public Collection<Erro> getErrosNaoEnviados(Context context) {
        SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();
        Collection<Erro> erros = new ArrayList<Erro>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Cursor cursor = null;
        try
        {
            cursor = db.query(
                    "erro",
                    new String[]
                    { "pesquisa", "tipo", "descricao", "usuario", 
                    	"data", "id", "versao_app", "versao_android"},
                    "enviado = 0", null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                int pesquisa		= cursor.getInt		(0);
                String tipo			= cursor.getString	(1);
                String descricao	= cursor.getString	(2);
                int usuario			= cursor.getInt		(3);
                Date data			= sdf.parse(cursor.getString(4));
                int id				= cursor.getInt		(5);
                String versao		= cursor.getString	(6);
                String versaoAndroid= cursor.getString	(7);
                
                Erro erro = new Erro();
                erro.setPesquisaId(pesquisa);
                erro.setUsuarioId(usuario);
                erro.setTipo(tipo);
                erro.setDescricao(descricao);
                erro.setData(data);
                erro.setId(id);
                erro.setVersaoApp(versao);
                erro.setVersaoAndroid(versaoAndroid);
                
                erros.add(erro);
                cursor.moveToNext();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return erros;
    }

	/**
	 * Throws any Throwable without declaring it. T is inferred as RuntimeException at the call
	 * site and the unchecked cast is erased, so a checked exception passes through unchanged. The
	 * RuntimeException return type only lets callers write throw relancar(t), which tells the
	 * compiler the path ends there.
	 */
	@SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException relancar(Throwable t) throws T { throw (T) t; }

}
