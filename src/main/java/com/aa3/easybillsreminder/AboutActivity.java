package com.aa3.easybillsreminder;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aa3.easybillsreminder.support.EasyBillsHelper;

import java.util.Calendar;

public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.action_aboutus);
		setSupportActionBar(toolbar);
		// The toolbar must be installed as the action bar on the line above before
		// getSupportActionBar is called, or the up arrow would not appear on this toolbar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		

		final TextView textViewAppVersion = (TextView) findViewById(R.id.textViewAppVersion);
		// The app_version resource is a format pattern whose placeholder receives the version
		// name, and the result is parsed as HTML so markup in the resource renders.
		textViewAppVersion.setText(Html.fromHtml(String.format(getString(R.string.app_version), EasyBillsHelper.getVersionName(this))));

		final Calendar cal = Calendar.getInstance();
		final TextView textViewAppCopyright1 = (TextView) findViewById(R.id.textViewAppCopyright1);
		textViewAppCopyright1.setText(
			String.format(
				getString(R.string.app_copyright1), 
				Integer.toString(cal.get(Calendar.YEAR))
				));

		final TextView textViewAppEmail = (TextView)findViewById(R.id.textViewAppEmail);                
		final TextView textViewAppEmailValue = (TextView)findViewById(R.id.textViewAppEmailValue); 
		textViewAppEmail.setText(Html.fromHtml(getString(R.string.app_email)));        		
		// Linkify scans the value view's existing text and makes any recognised addresses
		// clickable, while the label view above only gets HTML text.
		Linkify.addLinks(textViewAppEmailValue, Linkify.ALL); 

		final TextView textViewRateApp = (TextView) findViewById(R.id.textViewRateApp);
		// The link target is built from getPackageName, so it follows whatever package the app is
		// installed under.
		String rateApp = "<a href='http://market.android.com/details?id=" + getPackageName() + "'>" + getString(R.string.rate_app) + "</a>";	    
		textViewRateApp.setClickable(true);
		// Without LinkMovementMethod the anchor would render styled but taps would not open it.
		textViewRateApp.setMovementMethod(LinkMovementMethod.getInstance());
		textViewRateApp.setText(Html.fromHtml(rateApp));

		final TextView textViewPrivacy = (TextView) findViewById(R.id.textViewPrivacy);
		String privacyPolicy = "<a href='https://www.developer.example/privacy'>" + getString(R.string.privacy_policy) + "</a>";	    
		textViewPrivacy.setClickable(true);
		textViewPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
		textViewPrivacy.setText(Html.fromHtml(privacyPolicy));

		final TextView textViewThanksItaliano = (TextView) findViewById(R.id.textViewThanksItaliano);
		String thanksItaliano = "<a href='http://www.translator.example'>" + getString(R.string.thanks_italiano) + "</a>";	    
		textViewThanksItaliano.setClickable(true);	
		textViewThanksItaliano.setLinkTextColor(getResources().getColor(R.color.thanks));
		textViewThanksItaliano.setMovementMethod(LinkMovementMethod.getInstance());
		textViewThanksItaliano.setText(Html.fromHtml(thanksItaliano));
    }

	@Override 
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		// The home id is the toolbar's up arrow. finish returns to the previous screen, and any
		// other item falls through to the superclass.
		case android.R.id.home:
            finish();
            return true;
		}
		return super.onOptionsItemSelected(item);
	} 

}
