package com.bralelix.pesquisa.model;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * One column of a matrix question. tipoAberta "o" makes it an open column; exclusiva marks a
 * column that excludes the others of the same row. Its dropdown items (MenuSuspenso) are kept
 * by id, and the visible ones (visivel 0) also in a second map.
 */
public class Coluna implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int ordem;
	private String valor;
	private int visivel;
	private String tipoAberta;
	private boolean exclusiva;

	/**
	 * Both maps stay null until the first addMenuSuspeso, so a column without items returns null
	 * from both getters.
	 */
	private Map<Integer, MenuSuspenso> menuSuspensos;
	private Map<Integer, MenuSuspenso> menuSuspensosVisiveis;

	public Coluna(int id, int ordem, String valor, int visivel, String tipoAberta, boolean exclusiva) {
		this.id = id;
		this.ordem = ordem;
		this.valor = valor;
		this.visivel = visivel;
		this.tipoAberta = tipoAberta;
		this.exclusiva = exclusiva;
	}

	public int getId() {
		return id;
	}

	public int getOrdem() {
		return ordem;
	}

	public String getValor() {
		return valor;
	}

	public int getVisivel() {
		return visivel;
	}

	public String getTipoAberta() {
		return tipoAberta;
	}

	public boolean eExclusiva() {
		return exclusiva;
	}

	/**
	 * Stores the dropdown item under id, and also among the visible ones when visivel is 0. A
	 * repeated id replaces the earlier item.
	 */
	public void addMenuSuspeso(int id, String txt, int visivel) {
		if (menuSuspensos == null) {
			// A TreeMap iterates the items by ascending id.
			menuSuspensos = new TreeMap<Integer, MenuSuspenso>();
		}
		if (menuSuspensosVisiveis == null) {
			menuSuspensosVisiveis = new TreeMap<Integer, MenuSuspenso>();
		}
		menuSuspensos.put(id, new MenuSuspenso(id, txt, visivel));
		if (visivel == 0) {
			// A separate instance is stored, so the two maps hold different objects for the same
			// id.
			menuSuspensosVisiveis.put(id, new MenuSuspenso(id, txt, visivel));
		}
	}

	public Map<Integer, MenuSuspenso> getMenuSuspensos() {
		return menuSuspensos;
	}

	public Map<Integer, MenuSuspenso> getMenuSuspensosVisiveis() {
		return menuSuspensosVisiveis;
	}

	/**
	 * This is an inner (non-static) class, so each item keeps a reference to its Coluna, and
	 * serializing an item also serializes that Coluna.
	 */
	public class MenuSuspenso implements Serializable {
		private static final long serialVersionUID = 1L;

		private int id;
		private String texto;
		private int visivel;

		public MenuSuspenso(int id, String texto, int visivel) {
			this.id = id;
			this.texto = texto;
			this.visivel = visivel;
		}

		public int getId() {
			return id;
		}

		public String getTexto() {
			return texto;
		}

		public int getVisivel() {
			return visivel;
		}
	}
}
