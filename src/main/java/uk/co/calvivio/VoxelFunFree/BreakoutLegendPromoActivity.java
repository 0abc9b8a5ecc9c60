/*
 * Shows a promotional layout with two buttons, each of which opens an external URI through a view
 * intent when tapped.
 */
package uk.co.calvivio.VoxelFunFree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class BreakoutLegendPromoActivity extends Activity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.breakout_legend_promo);
		
		setOnClickListeners();
	}
	
	/**
	 * Both buttons use this activity as their listener, so onClick tells them apart by view id.
	 */
	private void setOnClickListeners() {
		findViewById(R.id.videoButton).setOnClickListener(this);
		findViewById(R.id.marketButton).setOnClickListener(this);
	}

	/**
	 * Both buttons share one intent and differ only in the URI. On a device without a matching
	 * app the tap does nothing.
	 */
	public void onClick(View v) {
		
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		
		try {
			switch (v.getId()) {
				case R.id.videoButton:
					i.setData(Uri.parse("http://www.youtube.com/watch?v=id_Q54p9ncg"));
					startActivity(i);
					break;
					
				case R.id.marketButton:
					i.setData(Uri.parse("market://details?id=uk.co.calvivio.BreakoutLegend"));
					startActivity(i);
					break;
			}
		} catch (ActivityNotFoundException e) {
			// The failure is only logged, and the activity stays open.
			e.printStackTrace();
		}
	}
}
