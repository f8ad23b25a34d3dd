/*
 * One page of the welcome tour, showing an icon and up to two lines of text in a style matched to
 * the dark or light theme. The five-argument constructor stores its values both in fields and in
 * the arguments bundle. onCreate reads them back from the arguments and takes the hosting activity
 * as context. Because of this, onCreateView builds the same page whether it came from the adapter
 * or was re-created by the system through the empty constructor.
 */
package com.brideza.walletmaster.activities.welcometour;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.service.UiService.Theme;
import com.brideza.walletmaster.utils.Fonts;

public class WelcomeTourPageFragment extends Fragment {
	private static final String TAG = "com.brideza.walletmaster.activities.WelcomeTour.WelcomeTourPage1Fragment";
	
	String line1;
	String line2;
	int iconResourceId;
	
	/**
	 * Replaced in onCreate by the hosting activity, so a re-created page still has a context for
	 * setTextAppearance.
	 */
	Context context;
	Theme theme;
	
	/**
	 * Used when the system re-creates the page; the values come back from the arguments.
	 */
	public WelcomeTourPageFragment() {
	}

	/**
	 * Values are held in fields and also kept in the arguments, so a re-created page shows the
	 * same. Either line may be null, which leaves its TextView empty.
	 */
	public WelcomeTourPageFragment(Context context, Theme theme, String line1, String line2, int iconResourceId) {
		this.line1 = line1;
		this.line2 = line2;
		this.iconResourceId = iconResourceId;
		
		this.context = context;
		this.theme = theme;

		Bundle arguments = new Bundle();
		arguments.putString("line1", line1);
		arguments.putString("line2", line2);
		arguments.putInt("iconResourceId", iconResourceId);
		arguments.putSerializable("theme", theme);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page re-created by the system gets its values back from the arguments.
		line1 = getArguments().getString("line1");
		line2 = getArguments().getString("line2");
		// If the icon key were missing, getInt would return 0.
		iconResourceId = getArguments().getInt("iconResourceId");
		theme = (Theme) getArguments().getSerializable("theme");
		context = getActivity();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.v(TAG, "onCreateView(...)");
    	
    	ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.welcome_tour_page_fragment, container, false);
    	
    	Typeface bold_font = Fonts.getTypeface(Fonts.Weight.SEMI_BOLD, false);
    	Typeface base_font = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

		ImageView welcome_page_icon = (ImageView) rootView.findViewById(R.id.welcome_page_icon);
		welcome_page_icon.setImageResource(iconResourceId);

		TextView welcome_page_line1 = (TextView) rootView.findViewById(R.id.welcome_page_line1);
	    TextView welcome_page_line2 = (TextView) rootView.findViewById(R.id.welcome_page_line2);
	    
	    // The style stays 0 for any theme other than DARK or LIGHT.
	    int style = 0;
		if(theme == Theme.DARK) {
			style = R.style.WhiteTextBlackShadow;
		}
		if(theme == Theme.LIGHT) {
			style = R.style.BlackTextWhiteShadow;
		}
	    
		// The appearance is applied before the typefaces, so the semi-bold and normal fonts set
		// below win over any font the style carries.
		welcome_page_line1.setTextAppearance(context, style);
		welcome_page_line2.setTextAppearance(context, style);
		
		welcome_page_line1.setTypeface(bold_font);
		welcome_page_line1.setText(line1);
		
		welcome_page_line2.setTypeface(base_font);
		welcome_page_line2.setText(line2);
    	
    	return rootView;
    }
}
