/*
 * Represents an error report and stores it in the erro table. incluir inserts a row stamped with
 * the current time, the installed app version name and the Android SDK level and release.
 * atualizarEnviado later sets that row's enviado flag by id. incluir writes neither the data field
 * nor the two version fields; it computes those values itself when it runs.
 */
package com.bralelix.pesquisa.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class Erro {
	private int id;
	private long pesquisaId;
	private String tipo;
	private String descricao;
	private long usuarioId;
	private Date data;
	private String versaoApp;
	private String versaoAndroid;

	public long getPesquisaId() {
		return pesquisaId;
	}

	public void setPesquisaId(long pesquisaId) {
		this.pesquisaId = pesquisaId;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public long getUsuarioId() {
		return usuarioId;
	}

	public void setUsuarioId(long usuarioId) {
		this.usuarioId = usuarioId;
	}

	public Date getData() {
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	/**
	 * Protected, so only subclasses or code in this package can set the id that atualizarEnviado
	 * matches on.
	 */
	protected void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getVersaoApp() {
		return versaoApp;
	}

	public void setVersaoApp(String versaoApp) {
		this.versaoApp = versaoApp;
	}

	public String getVersaoAndroid() {
		return versaoAndroid;
	}

	public void setVersaoAndroid(String versaoAndroid) {
		this.versaoAndroid = versaoAndroid;
	}

	/**
	 * A null descricao, or a failed package lookup, throws inside the try. The exception is
	 * printed and no row is inserted.
	 */
	public void incluir(Context contexto) {
		SQLiteDatabase db = DbHelper.getHelper(contexto).getWritableDatabase();
		SimpleDateFormat formatador = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			PackageInfo pi = contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0);
			String versaoApp = pi.versionName;
			String versaoAndroid = Build.VERSION.RELEASE;
			// For example, SDK_INT 30 with release "11" produces "Android SDK: 30 (11)"; this text
			// is stored in versao_android.
			StringBuilder rel = new StringBuilder().append("Android SDK: ").append(Build.VERSION.SDK_INT).append(" (").append(versaoAndroid).append(")");

			ContentValues values;

			values = new ContentValues();
			values.put("pesquisa", pesquisaId);
			values.put("tipo", tipo);
			// Line breaks are stored as HTML breaks, so "a\nb" is saved as "a<br>b".
			values.put("descricao", descricao.replace("\n", "<br>"));
			values.put("usuario", usuarioId);
			values.put("data", formatador.format(new Date()));
			values.put("versao_app", versaoApp);
			values.put("versao_android", rel.toString());
			db.insert("erro", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The WHERE clause uses the id field, so it must hold this row's key; otherwise it matches a
	 * different row or none.
	 */
	public void atualizarEnviado(Context contexto) {
		SQLiteDatabase db = DbHelper.getHelper(contexto).getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("enviado", 1);
			db.update("erro", values, "id=" + id, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
