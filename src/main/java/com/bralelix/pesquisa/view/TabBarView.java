package com.bralelix.pesquisa.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.Pesquisa;

/**
 * Screen with sliding tabs over a ViewPager; its extras are forwarded to the next screen on close.
 */
public class TabBarView extends AppCompatActivity {
	private Bundle extras;
	private Button btnFechar;
	private boolean telaPesquisa;

	private Toolbar mToolbar;

	private SlidingTabLayout tabs; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_bar_view);

		extras = getIntent().getExtras();

		mToolbar = findViewById(R.id.toolbar);

		// --- UNIFIED INSETS (Status Bar + Camera Hole) ---
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			ViewGroup decorView = findViewById(android.R.id.content);
			ViewGroup rootContainer = (ViewGroup) decorView.getChildAt(0);

			// Use Integer wrapper to lock heights permanently
			final Integer[] finalHeights = {null};

			ViewCompat.setOnApplyWindowInsetsListener(rootContainer, (v, insets) -> {
				// Track both System Bars AND Display Cutouts (camera hole)
				Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
				
				// Check if the mToolbar variable is initialized
				if (mToolbar != null) {
					ViewGroup.LayoutParams lp = mToolbar.getLayoutParams();
					
					// Toolbar height is computed from the first insets only and reused afterwards,
					// e.g. a top inset of 80 locks it at 300.
					if (finalHeights[0] == null) {
						// Add extra height for visual balance while locking the system area
						finalHeights[0] = systemBars.top + 220;
					}
					
					lp.height = finalHeights[0];
					mToolbar.setLayoutParams(lp);
					// Padding keeps toolbar content clear of the status bar and camera cutout
					// while the height stays fixed.
					mToolbar.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
				} else {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
					mlp.topMargin = systemBars.top;
					v.setLayoutParams(mlp);
				}
				
				// Apply side and bottom margins
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				mlp.leftMargin = systemBars.left;
				mlp.rightMargin = systemBars.right;
				mlp.bottomMargin = systemBars.bottom;
				v.setLayoutParams(mlp);

				// Insets are consumed here so child views do not pad for them again.
				return WindowInsetsCompat.CONSUMED;
			});
		}



		Pesquisa pesquisa = (Pesquisa)extras.getSerializable("pesquisa");
		// Only the presence of the key matters, not its value; it picks which screen the close
		// button opens.
		telaPesquisa = (extras.containsKey("telaPesquisa"));

		btnFechar = findViewById(R.id.btnFecharColetas);
		btnFechar.setOnClickListener(fecharButtonHandler);

		// Set an Toolbar for the Activity
		mToolbar.setTitle(pesquisa.getTitulo());

		setSupportActionBar(mToolbar);

		// Get the ViewPager and set it's PagerAdapter so that it can display items
		ViewPager viewPager = findViewById(R.id.pager);
		ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(),extras);
		viewPager.setAdapter(viewPagerAdapter);

		// Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had it's PagerAdapter set.
		tabs = findViewById(R.id.tabs);

		tabs.setDistributeEvenly(true);

		// Setting Custom Color for the Scroll bar indicator of the Tab View
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.corTextoTabBarSelecionado);
			}
		});
		// Must run after the adapter is set on the ViewPager, as the tabs are built from it.
		tabs.setViewPager(viewPager);
		// Registers the no-op callback so the back button does nothing; leaving goes through the
		// close button.
		this.getOnBackPressedDispatcher().addCallback(this, callback);
	}

	private View.OnClickListener fecharButtonHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {

				Intent intent = null;

				if (telaPesquisa) {

					intent = new Intent(getApplicationContext(), NovaPesquisaView.class);


				}else{

					intent = new Intent(getApplicationContext(), NovaPesquisasView.class);

					// Removed only on this path, so "sincronizar" is not forwarded to the list
					// screen.
					extras.remove("sincronizar");
				}

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtras(extras);
				// This screen is finished before the next one starts so it is not left on the back
				// stack.
				finish();
				startActivity(intent);
			}
			catch(Exception ex){

				AlertDialog.Builder alerta = new AlertDialog.Builder(TabBarView.this);
				alerta.setMessage(ex.getMessage());
				alerta.setTitle("Atenção");
				alerta.setNeutralButton("OK", null);
				alerta.show();
			}
		}
	};

	// Verifica que o botão voltar não tem efeito na tela
	OnBackPressedCallback callback = new OnBackPressedCallback(true){
		@Override
		public void handleOnBackPressed(){
		}
	};
}
