/*
 * Shows a terms-of-use screen. Tapping the agreement image toggles an accepted flag and swaps the
 * check image to match. Tapping next moves on only once the terms are accepted: it writes
 * first_load into the "kuriosnap_first_load" preferences that MainActivity reads, then opens
 * FindSNAPPActivity and finishes. onClick relies on onCreate having already set up the image view
 * and the editor.
 */
package com.fenbetia.kuriosnap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

public class FirstActivity extends Activity {
	private static String TAG = "FirstActivity";
	private SharedPreferences sp;
	private ImageView agreement;
	private Boolean agreed = false;
	private SharedPreferences.Editor editor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firstactivity_layout);
        init_view();
	}
	private void init_view() {
		agreement = findViewById(R.id.agreement);
		sp = getSharedPreferences("kuriosnap_first_load", MODE_PRIVATE);
		editor = sp.edit();
	}
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.agreement:
			agreed = !agreed;
			agreement.setImageResource(agreed?R.drawable.fichier_4:R.drawable.fichier_3);
			break;
		case R.id.next:
			if(agreed){
				// At this point agreed is true, so !agreed stores false, and later launches of
				// MainActivity skip straight past this screen.
				editor.putBoolean("first_load", !agreed);
				editor.commit();
				startActivity(new Intent(FirstActivity.this,FindSNAPPActivity.class));
				finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}else{
				Toast.makeText(this, getResources().getString(R.string.no_accept_terms_of_use), Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}
}
