package com.bralelix.pesquisa.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DbHelper extends SQLiteOpenHelper {

	private Uteis uteis = null;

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
		Usuario usuario = loginCripto(login,senha,context,true);
		if(usuario==null){
			usuario = loginCripto(login,senha,context,false);
		}
		
		return usuario;
	}
	
	private Usuario loginCripto(String login,String senha,Context context,boolean cripto){
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		Usuario usuario = null;
		Cursor c = null;
		AESUtils aesUtil = new AESUtils();
		if(cripto){
			try {
				senha = aesUtil.encrypt(senha, AESUtils.KEY_AES, AESUtils.IV_AES);
			} catch (Throwable t) {
				throw rethrow$(t);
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
	
	
	public void criarTabelas(Context context) {
		SQLiteDatabase db = getHelper(context).getWritableDatabase();
		try {
			onCreate(db);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	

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
	
}
