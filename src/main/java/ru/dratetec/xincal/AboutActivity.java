/*
 * Hosts one of four informational fragments in the frgmAbout container and offers a cancel button
 * that opens another screen. The launching intent drives both: FragmentId picks the fragment and
 * ActivityId picks where the cancel button goes. Back press asks for confirmation and then sends
 * the user to the home screen instead of closing this screen.
 */
package ru.dratetec.xincal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class AboutActivity extends FragmentActivity {
	/**
	 * Begun in onCreate and committed only when the activity starts without saved state; otherwise
	 * it is left uncommitted.
	 */
	FragmentTransaction fTrans; 
	 Fragment frag2;
	 Fragment frag3;
	 Fragment frag4;
	 Fragment frag5;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about_activity);
       
        // Defaults to 1 when the extra is absent. 1 has no case in the switch below, so cancel
        // then does nothing. It is final so the anonymous click listener can capture it.
        final int ParantActivity = getIntent().getIntExtra("ActivityId", 1);
        
        final Button button = (Button) findViewById(R.id.about_cancel);
        button.setOnClickListener(new View.OnClickListener() {
        	
                public void onClick(View v) {
                	// Each case starts a new activity without finishing this one, so this screen
                	// stays on the back stack beneath it. Example: ActivityId 3 opens
                	// ResZakazActivity; 1 or any unlisted value falls to default and nothing
                	// opens.
                	switch (ParantActivity) {
        	    	case 0:
        	    		Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
        	    		startActivity(intentMain);
        	    		break;
        	    		
     
        	    	case 2:
        	    		Intent intentMenu = new Intent(getApplicationContext(), ResMenuActivity.class);
        	    		startActivity(intentMenu);
          	    		break;	
          	    		
        	    	case 3:
        	    		Intent intentZakaz = new Intent(getApplicationContext(), ResZakazActivity.class);
        	    		startActivity(intentZakaz);
          	    		break;		
          	    		
        	    	case 4:
        	    		Intent intentDetail = new Intent(getApplicationContext(), ResItemDetailActivity.class);
        	    		startActivity(intentDetail);
          	    		break;
        	
        	    	default:
        	    		break;
        	    	}
                
         }
      });
        
        // Defaults to 0, so an intent without FragmentId shows HelpFragment.
        int fragid = getIntent().getIntExtra("FragmentId", 0);
        
        
        fTrans = getSupportFragmentManager().beginTransaction();
        
        // All four fragments are built on every onCreate, but at most one is placed in the
        // container.
        frag2 = new HelpFragment();   // Links to my first fragment class
        frag3 = new AboutFragment();   // Links to my second fragment class
        frag4 = new KorpFragment();
        frag5 = new DeliveryInfoFragment();
        // On recreation the fragment manager restores the fragment already shown, so the replace
        // is skipped. An id outside 0..3 adds nothing, but the empty transaction is still
        // committed.
        if (savedInstanceState == null) {
        	switch (fragid) {
        	case 0:
	        	fTrans.replace(R.id.frgmAbout, frag2);
	        	break;
        	case 1:
	        	fTrans.replace(R.id.frgmAbout, frag3);
	        	break;
	        
        	case 2:
	        	fTrans.replace(R.id.frgmAbout, frag4);
	        	break;
	        
        	case 3:
	        	fTrans.replace(R.id.frgmAbout, frag5);
	        	break;
	        	}
        	fTrans.commit();
        }
       
    }
    
    @Override
    public void onBackPressed() {
        // The negative button has a null listener, so choosing it only closes the dialog.
        // super.onBackPressed is never called, so Back never pops this activity.
        new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_exitapp)
                    .setMessage(R.string.dialog_reallyexitapp)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            
                        public void onClick(DialogInterface arg0, int arg1) {
                            	
                            // Starting the home category moves the task to the background rather
                            // than ending it; NEW_TASK lets the launcher start in its own task.
                            Intent backtoHome = new Intent(Intent.ACTION_MAIN);
                            backtoHome.addCategory(Intent.CATEGORY_HOME);
                            backtoHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(backtoHome);
                        }      
                    }).create().show();  
                            
    }
    
    /**
     * Only delegates to the superclass; no menu item is handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }   

	
}
