package com.bralelix.pesquisa.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.CotaV1;
import com.bralelix.pesquisa.model.NovoDialog;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.SetorCensitario;
import com.bralelix.pesquisa.model.SincronizarCotasOnLine;
import com.bralelix.pesquisa.model.Usuario;
import com.bralelix.pesquisa.model.Uteis;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Tela que irá mostrar o mapa da região com todos os setores censitarios filhos existentes
 */
public class MapSetorCensitarioView extends AppCompatActivity implements OnMapReadyCallback,
		GoogleMap.OnPolygonClickListener,
		GoogleMap.OnPolylineClickListener,
		GoogleMap.OnCameraMoveListener {
	private static int ZOOM = 14;

	private GoogleMap map = null;
	private boolean permissaoGPS;
	private LocationCallbackImpl locationCallback = null;
	private FusedLocationProviderClient fusedLocationClient = null;

	private volatile Location currentLocation = null;
	private LocationRequest locationRequest;
	private LatLngBounds bounds;
	private LatLngBounds.Builder builder;
	private LatLng posicao = null;
	private Circle circleGrande = null;
	private Marker marker = null;
	private boolean zoomAplicado = false;
	private Collection<Polygon> poligonos = new ArrayList<>();
	private ObterPosicao obterPosicao = null;

	//utilizados pelo banco de dados, dialog e verificação das cotas
	private NovoDialog dialog;
	private Activity activity;
	private Uteis uteis;

	private Pesquisa pesquisa;
	private Pesquisa.Setor regiao;

	private Collection<SetorCensitario> setoresCensitarios = new ArrayList<SetorCensitario>();

	private Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_setor_censitario_view);

		//recebe a região passada por parâmetro
		extras = getIntent().getExtras();
		regiao = (Pesquisa.Setor) extras.getSerializable("regiao");
		pesquisa = (Pesquisa) extras.getSerializable("pesquisa");
		usuario = (Usuario) extras.getSerializable("usuario");

		//armazena as perguntas com cota e as cotas por região para verificar quando voltar e entrar novamente na tela de coleta
		perguntasComCota = (HashMap<Integer, Integer>) extras.getSerializable("perguntasComCota");
		cotasPorRegiao = (Collection<CotaV1>) extras.getSerializable("cotasPorRegiao");

		buttonVoltar = findViewById(R.id.btnFecharMapa);
		buttonNovaColeta = findViewById(R.id.btnNovaColetaMapa);

		activity = this;
		uteis = new Uteis();

		//registra o botao clique para chamar a funcao
		buttonVoltar.setOnClickListener(fecharButtonHandler);
		buttonNovaColeta.setOnClickListener(novaColetaButtonHandler);

		// High accuracy with updates every 10 s, and no faster than 10 s.
		locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000).setMinUpdateIntervalMillis(10000).build();
		// The registered callback swallows the back button, so the only ways out are the two
		// buttons.
		getOnBackPressedDispatcher().addCallback(this, callback);

		//inicializa o mapa
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().
				findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		//registra o evento clicar em um poligono
		map.setOnPolygonClickListener(this);
		//registra o evento clicar em uma linha
		map.setOnPolylineClickListener(this);

		//inicia o carregamento dos setores únicos da coordenada
		obterPosicao = new ObterPosicao();
		obterPosicao.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onResume() {
		if (locationCallback == null) {
			locationCallback = new LocationCallbackImpl();
		}
		if (fusedLocationClient == null) {
			fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		}
		// The request code 1 is passed to checkPermission. Updates start only when permission is
		// already granted, and a grant given later takes effect on the next onResume.
		permissaoGPS = uteis.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 1);

		if (permissaoGPS) {
			// Updates are delivered on the main looper, so the callback can touch the map and
			// buttons directly.
			fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
		}
		super.onResume();
	}

	/**
	 * @description obtem a posição, busca os setores e adiciona no mapa
	 */
	private class ObterPosicao extends AsyncTask<String, String, String> {
		private List<PolygonOptions> polygonOptionsArray = new ArrayList<>();
		private List<String> informacoesArray = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			//início async_task
			super.onPreExecute();
			//efetua a criação do dialogo
			dialog = new NovoDialog(activity, "Verificando a sua localização, por favor aguarde.");
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				//aguarda até que a localização esteja disponível
				while (currentLocation == null && !isCancelled()) {
					// Polls every 3 s on a worker thread until the first location callback sets
					// currentLocation. Without location permission no updates are requested, so
					// this loop runs until onDestroy cancels the task.
					Thread.sleep(3000);
				}

				//busca no banco os setores referentes a coordenada inserida
				setoresCensitarios = regiao.getSetoresCensitariosBD(getApplicationContext());

				if (setoresCensitarios != null) {
					//faz um looping dentro de cada setor para obter as coordenadas
					for (SetorCensitario setorCensitario : setoresCensitarios) {
						Collection<String> coordenadas = setorCensitario.getCoordenadas();

						PolygonOptions polygonOptions = new PolygonOptions();
						polygonOptions.strokeWidth(2);
						polygonOptions.strokeColor(Color.parseColor("#FE2E2E"));
						//transparencia das cores
						polygonOptions.fillColor(0x30FE2E2E);

						//faz looping nos pontos para adicionar no mapa
						for (String coordenada : coordenadas) {
							// Each coordinate string is expected as "lat,lng". A malformed entry
							// throws, which jumps to the catch. Polygons built before the failure
							// are kept and the rest are skipped.
							String[] ponto = coordenada.split(",");
							polygonOptions.add(new LatLng(Double.parseDouble(ponto[0]), Double.parseDouble(ponto[1])));
						}

						// The HTML text is stored as the polygon tag and rendered with
						// Html.fromHtml in onPolygonClick.
						String informacoes =
								"<b>" + "Malha de " + setorCensitario.getAno() + "</b>" +
										"<br>" + "<b>" + "Estado: " + "</b>" + setorCensitario.getEstado() +
										"<br>" + "<b>" + "Município: " + "</b>" + setorCensitario.getMunicipio() +
										"<br>" + "<b>" + "Distrito: " + "</b>" + setorCensitario.getDistrito() +
										"<br>" + "<b>" + "Bairro: " + "</b>" + setorCensitario.getBairro() +
										"<br>" + "<b>" + "Código do Setor: " + "</b>" + setorCensitario.getCodigoSetor();

						//adiciona nos arrays
						polygonOptionsArray.add(polygonOptions);
						informacoesArray.add(informacoes);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				uteis.gravarErro("ObterPosicao doInBackground", e, pesquisa.getId(), activity, usuario.getId());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			//fim async_task
			//fecha o diálogo
			dialog.dismiss();

			//monta os polígonos no layout principal
			runOnUiThread(() -> {
				try {
					for (int i = 0; i < polygonOptionsArray.size(); i++) {
						PolygonOptions polygonOptions = polygonOptionsArray.get(i);
						String informacao = informacoesArray.get(i);

						//adiciona o poligono nos setores
						Polygon polygonTmp = map.addPolygon(polygonOptions);
						polygonTmp.setClickable(true);
						//define a tag com as informações
						polygonTmp.setTag(informacao);
						//adiciona no collection de poligonos
						poligonos.add(polygonTmp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		}
	}

	@Override
	public void onPolygonClick(Polygon polygon) {
		try {
			String informacao = polygon.getTag().toString();

			//mostra as informações do setor censitário
			if (PolyUtil.containsLocation(posicao, polygon.getPoints(), false)) {
				//mostra informações do local atual
				informacao = informacao + "<span style='color:blue;'><b><u>" + "<br>Você está dentro deste Setor Censitário" + "</u></b></span>";
			} else {
				//mostra a distância
				String dist = informacao + "<span style='color:#FE2E2E;'><b><u>" + "<br>" + "Você está fora deste Setor Censitário" + "</u></b></span>";
				if (posicao != null) {
					double menorDistancia = 0;
					for (LatLng latLng : polygon.getPoints()) {
						//acha a menor distância entre a coordenada e a coordenada atual
						double calculo = SphericalUtil.computeDistanceBetween(posicao, latLng);
						// A value of 0 means nothing found yet. A vertex at exactly 0 m is
						// therefore treated as unset and can be replaced by a farther vertex.
						if (menorDistancia == 0 || calculo < menorDistancia) {
							menorDistancia = calculo;
						}
					}
					// The distance is to the nearest polygon vertex, not the nearest edge, so it
					// can overstate how far the user is from the border. For example, 1534.2 m
					// divided by 1000 prints as "1,53 Km" with the pt-BR symbols.
					dist = dist + "<span style='color:2131034166;'><b><u>" + "<br>" + "Distância: " + formataValor.format(menorDistancia / 1000) + " Km" + "</u></b></span>";
				}
				informacao = dist;
			}

			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setTitle("Inf. do Setor Censitário");
			dlgAlert.setNeutralButton("OK", null);
			dlgAlert.setMessage(Html.fromHtml(informacao));
			dlgAlert.show();
		} catch (Exception e) {
			e.printStackTrace();
			uteis.gravarErro("onPolygonClick", e, pesquisa.getId(), activity, usuario.getId());
		}
	}

	@Override
	public void onPolylineClick(Polyline polyline) {
		try {
			//obtém a tag
			String informacao = polyline.getTag().toString();
			//exibe as informações do setor no mapa
			uteis.mostraToastRapido(activity, informacao);
		} catch (Exception e) {
			e.printStackTrace();
			uteis.gravarErro("onPolylineClick", e, pesquisa.getId(), activity, usuario.getId());
		}
	}

	/**
	 * @description chamado quando a câmera do mapa é alterada mudando o zoom
	 */
	@Override
	public void onCameraMove() {
		zoomAplicado = true;
	}

	/**
	 * @description ao fechar a aplicação cancela as requisições
	 */
	@Override
	public void onStop() {
		// removeLocationUpdates needs the same callback instance that was registered in onResume.
		// Creating a new one here would only remove updates that were never registered.
		if (locationCallback == null) {
			locationCallback = new LocationCallbackImpl();
		}
		if (fusedLocationClient != null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onStop();
	}

	/**
	 * @description utilizado para atualizar a localização do usuário, seta o posicao e efetua as funções que deverão ocorrer
	 */
	private class LocationCallbackImpl extends LocationCallback {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			if (locationResult != null) {
				try {
					//armazena a última localização
					currentLocation = locationResult.getLastLocation();
					//atualiza a variável com as novas localizações de x e y
					posicao = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

					// The marker and circle are created on the first fix and moved on later ones.
					// circleGrande is therefore non-null whenever marker is.
					if (marker == null) {
						// Adiciona um marcador na localização do GPS
						marker = map.addMarker(new MarkerOptions()
								.position(posicao)
								.title("Você está aqui")
								.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

						//adiciona um círculo no centro do marcador
						circleGrande = map.addCircle(new CircleOptions()
								.center(posicao)
								.radius(30)
								.strokeWidth(0f)
								.fillColor(0x305882FA));
					} else {
						//atualiza o posicao do marcador para a nova localização
						marker.setPosition(posicao);
						//atualiza o circulo
						circleGrande.setCenter(posicao);
					}

					//criar um novos limites de região baseando-se na localização
					builder = new LatLngBounds.Builder();
					// The bounds hold a single point, so their centre is simply the marker
					// position.
					builder.include(marker.getPosition());
					bounds = builder.build();

					//altera a posição da câmera para mostrar a localização automaticamente
					if (!zoomAplicado) {
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), ZOOM));
						zoomAplicado = true;
					}

					//verifica se habilita ou não o botão de nova coleta baseandose na latitude e longitude
					boolean habilita = false;
					// This runs on every location update. The polygons are added only after the
					// background task finishes, so until then habilita stays false.
					Iterator<Polygon> it = poligonos.iterator();
					while (it.hasNext()) {
						Polygon polygonTmp = it.next();
						if (PolyUtil.containsLocation(posicao, polygonTmp.getPoints(), false)) {
							//se estiver dentro de algum polygono habilita o botão
							buttonNovaColeta.setEnabled(true);
							habilita = true;

							break;
						}
					}

					//somente habilita o botão novacoleta quando já está dentro do polígono
					if (regiao.getColetaObrigatoria() == 1) {
						buttonNovaColeta.setEnabled(habilita);
					} else {
						buttonNovaColeta.setEnabled(true);
					}

				} catch (Exception e) {
					e.printStackTrace();
					uteis.gravarErro("onLocationResult", e, pesquisa.getId(), activity, usuario.getId());
				}
			}
		}
	}

	//region Criação dos Botões
	private Button buttonVoltar;
	private View.OnClickListener fecharButtonHandler = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (dialog != null) {
					dialog.dismiss();
				}

				//limpa as varíáveis para quando ele caregar os setores apareçam somento os filhos das variáveis que estão em sincronia
				setoresCensitarios.clear();

				Intent nextScreen = new Intent(getApplicationContext(), NovaPesquisaView.class);
				nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				//remove a região do extra
				extras.remove("regiao");
				//remove as coordenadas
				extras.remove("coordenadaTelaMapa");
				//informa qual a tela anterior
				extras.putBoolean("voltaSetorCensitario", true);

				//passa as variáveis para a nova tela
				nextScreen.putExtras(extras);

				// finish is called before startActivity. The new task flag lets the next screen
				// start from the application context.
				finish();
				startActivity(nextScreen);
			} catch (Exception e) {
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MapSetorCensitarioView.this);
				dlgAlert.setMessage(e.getMessage());
				dlgAlert.setTitle("Atenção");
				dlgAlert.setNeutralButton("OK", null);
				dlgAlert.show();
			}
		}
	};
	//endregion

	//region Criação dos Botões Nova Coleta
	private Button buttonNovaColeta;
	private Usuario usuario;
	private HashMap<Integer, Integer> perguntasComCota = new HashMap<Integer, Integer>();
	private Collection<CotaV1> cotasPorRegiao = new ArrayList<CotaV1>();
	private DecimalFormat formataValor = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));

	/**
	 * @description finaliza a tela de mapa do setor censitário e inicia a fase de coleta com o setor censitário obtido no mapa ou o próprio setor censitário obtido na tela anterior (quando não possuir os filhos)
	 */
	private View.OnClickListener novaColetaButtonHandler = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				//limpa as varíáveis para quando ele caregar os setores apareçam somento os filhos das variáveis que estão em sincronia
				setoresCensitarios.clear();

				//verifica se a pesquisa possui coletas automáticas habilitadas
				if (pesquisa.getColetaPadrao() != 0 && uteis.conectado(getApplicationContext())) {
					Intent nextScreen = new Intent(getApplicationContext(), PerguntasV1View.class);
					nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					if (posicao != null) {
						extras.putString("coordenadaTelaMapa", posicao.latitude + "," + posicao.longitude);
					}
					//define a variável comecar como true para no layout ele saber que deve mostrar o botão de voltar
					extras.putBoolean("comecar", true);
					//remove o diálogo de cota
					extras.remove("toast");
					//passa as variáveis para a nova tela
					nextScreen.putExtras(extras);

					//inicia a sincronização das cotas online
					dialog = new NovoDialog(activity, "Sincronizando as cotas aguarde...");
					dialog.show();
					//cria um task para verificar a possibilidade de sincronização pelas coordenadas
					(new SincronizarCotasOnLine(activity, usuario, pesquisa.getSetorAtual(), nextScreen)).execute();
				} else {
					Intent nextScreen = new Intent(getApplicationContext(), PerguntasV1View.class);
					nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					//passa a coordenada atual para a tela de coleta
					if (posicao != null) {
						// Sent as "lat,lng" so it matches the format used for sector coordinates.
						extras.putString("coordenadaTelaMapa", posicao.latitude + "," + posicao.longitude);
					}

					//enviado as perguntas com cota e as cotas por região para verificar quando voltar e entrar novamente na tela de coleta
					extras.putSerializable("perguntasComCota", perguntasComCota);
					// The quota maps received in onCreate are passed back unchanged so the data
					// collection screen can check them again.
					extras.putSerializable("cotasPorRegiao", (Serializable) cotasPorRegiao);

					//define a variável comecar como true para no layout ele saber que deve mostrar o botão de voltar
					extras.putBoolean("comecar", true);
					//remove o diálogo de cota
					extras.remove("toast");
					//passa as variáveis para a nova tela
					nextScreen.putExtras(extras);

					finish();
					startActivity(nextScreen);
				}
			} catch (Exception e) {
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MapSetorCensitarioView.this);
				dlgAlert.setMessage(e.getMessage());
				dlgAlert.setTitle("Atenção");
				dlgAlert.setNeutralButton("OK", null);
				dlgAlert.show();
			}
		}
	};

	@Override
	protected void onDestroy() {
		map = null;
		if (obterPosicao != null) {
			obterPosicao.cancel(false);
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Enabled from creation, so the system back action is always consumed here.
	 */
	OnBackPressedCallback callback = new OnBackPressedCallback(true /* habilitado por padrão */) {
		@Override
		public void handleOnBackPressed() {
			//não faz nada, inibindo ao usuário apertar o botão fisico de voltar
		}
	};
	//endregion
}
