/*
 * Entry screen that opens WelcomeActivity and finishes every time it starts, so it never stays
 * visible. The static hhcActivity holds the live instance, and a second one created meanwhile
 * finishes itself. onDestroy clears the field only if it still points at this instance.
 */
package cn.ixnorex.hhc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;

@EActivity
public class InitActivity extends Activity {
    public static InitActivity hhcActivity = null;
    
    @App
    HhcApp hhcApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (hhcActivity != null) { // InitActivity can not be created twice
            finish();
        }
        
        hhcActivity = this;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        finish();
    }
    
    @Override
    public void onDestroy() {
        // Only a live instance blocks a second one; a later launch starts afresh.
        if (hhcActivity == this) {
            hhcActivity = null;
        }
        super.onDestroy();
    }
}
