/*
 * Shows an HTML disclaimer; agreeing records that the intro was seen and opens MainActivity, while
 * disagreeing just closes the screen. A user who has already agreed is forwarded from onCreate at
 * once.
 */
package com.taldatra.app.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.util.FromXML;
import com.taldatra.app.util.SP;

public class DisclaimerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// accept the disclaimer right away if the intro was already seen
		super.onCreate(savedInstanceState);
		boolean introSeen = SP.getDef().getBoolean("INTRO_SEEN", false);
		if(introSeen) {
			// agree calls finish, but onCreate still goes on to set up the view below.
			agree(null);
		}

		this.setContentView(R.layout.disclaimer);

		final WebView disclaimerView = (WebView) findViewById(R.id.tv);
		disclaimerView.loadData(getString(R.string.disclaimer), "text/html", "utf-8");

		int disclaimerBg = getResources().getColor(R.color.transparent);
		disclaimerView.setBackgroundColor(disclaimerBg);

		disclaimerView.setVerticalScrollBarEnabled(false);
	}

	@FromXML
	public void agree(View view)
	{
		// commit writes synchronously, so the flag is stored before MainActivity starts.
		SP.getDef().edit().putBoolean("INTRO_SEEN", true).commit();
		final Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish(); // disclaimer
		// Called after startActivity and finish so the slide animation applies to this transition.
		overridePendingTransition(R.anim.slide_in_from_right_old, R.anim.slide_out_to_left_old);
	}

	@FromXML
	public void disagree(View view)
	{
		finish();
	}
}
