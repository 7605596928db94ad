package com.bralelix.pesquisa.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class DbHelper extends SQLiteOpenHelper{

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
                // Keyed by question id, so if the same question appears in several rows only the
                // last answer read is kept.
                perResp.put(perId,resId);
                // Only non-empty open answers are kept, keyed as "question_answer", for example
                // question 12 with answer 3 gives "12_3"; a NULL resp_aberta throws here, and the
                // catch then leaves the interview without either map.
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
     * Removes the interview and every dependent row keyed by its id; transferencia_entrevista uses
     * the entrevista column instead. The deletes are not in a transaction, so an exception partway
     * leaves the earlier deletes committed and the rest undone.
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
     * Returns the participant's chave, or an empty string when no row matches or the query fails;
     * if several rows match, the last one wins.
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
	 * Records one transfer of qtde interviews for the survey by the given user, then one link row
	 * per interview. A failure after the header insert leaves it without its interview rows, since
	 * nothing is wrapped in a transaction.
	 */
	public void atualizarTransferencia(Pesquisa pesquisa,int qtde, Usuario usuario, Context context, Collection<Entrevista> entrevistas){
		SQLiteDatabase db = DbHelper.getHelper(context).getWritableDatabase();
        ContentValues values;
        try {
            values = new ContentValues();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // max(seq) is NULL when the survey has no transfers yet, and simpleQueryForLong reads
            // that as 0, so the first transfer gets seq 1; each later one gets the previous
            // highest plus one.
            long seq = db.compileStatement("select max(seq) from transferencia where id=" + pesquisa.getId()).simpleQueryForLong() + 1;

            values.put("id", pesquisa.getId());
            values.put("seq", seq);
            values.put("data", sdf.format(new Date()));
            values.put("qtde", qtde);
            values.put("usuario", usuario.getId());
            
            db.insert("transferencia", null, values);
            
            // Every interview row reuses the same id and seq as the header row inserted above,
            // which is how obterTransferencias and excluirEntrevista link interviews to one
            // transfer.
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
	 * Returns null when the survey has no transfers, the stored date is NULL, or parsing fails.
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
	 * Transfers are keyed by seq, so the TreeMap iterates in seq order whatever the date order of
	 * the query. A row whose data cannot be parsed aborts the loop, and only the transfers read
	 * before it are returned.
	 */
	public Map<Integer,Transferencia> obterTransferencias(Pesquisa pesquisa, Context context) {

        Map<Integer,Transferencia> transferencias = new TreeMap<Integer,Transferencia>();

    	SQLiteDatabase db = DbHelper.getHelper(context).getReadableDatabase();

        Cursor cursor = null;
        try
        {
            // The two column strings each hold two names joined by a comma, so the cursor returns
            // four columns in the order data, qtde, usuario, seq, which the indexes 0 to 3 below
            // rely on.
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

            	// This opens another query per row; a missing participant gives a null usuario on
            	// the transfer.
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

	public void atualizarEnviada(Entrevista entrevista, Context context) {
    	try
    	{
    		SQLiteDatabase db = DbHelper.getHelper(context).getWritableDatabase();
        	ContentValues values;
    		values = new ContentValues();
            values.put("enviada",1);
            
            // Sets enviada to 1 for this interview only; no other column is changed.
            db.update("entrevista",values,"id = " + entrevista.getId(), null);

    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
	
	/**
	 * Each entry is "chave#data#qtde", one per user and date in the given sector, for example
	 * "abc#2020-01-05#7".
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
                // Users with no participant row are left out of the report silently.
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
     * Returns null when no participant has this id; only the id and chave are filled in.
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
     * Reads every error row with enviado = 0. One unparseable or NULL data value stops the loop,
     * so the errors after it are not returned in this call.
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
                // The error's own id column goes into setId; it is named dispositivo here, but it
                // is read from column id.
                int dispositivo		= cursor.getInt		(5);
                String versao		= cursor.getString	(6);
                String versaoAndroid= cursor.getString	(7);
                
                Erro erro = new Erro();
                erro.setPesquisaId(pesquisa);
                erro.setUsuarioId(usuario);
                erro.setTipo(tipo);
                erro.setDescricao(descricao);
                erro.setData(data);
                erro.setId(dispositivo);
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
}
