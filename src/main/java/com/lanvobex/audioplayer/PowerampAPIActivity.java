/*
 * Receives command intents and forwards a copy of each to an internal component chosen by its
 * action: a player service, scan dispatcher, helper service, broadcast receiver or milk scan
 * service. A missing application context or action is logged with a stack trace and ends the
 * activity early. Every start or broadcast is wrapped in a catch, so a failed dispatch still
 * reaches finish().
 */
package com.lanvobex.audioplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.player.PowerampAPIReceiver;
import com.lanvobex.audioplayer.preference.HelperService;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.milk.scanner.MilkScanService;

public class PowerampAPIActivity extends Activity {

  @Override protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );

    Intent myIntent = getIntent();

    Context app = getApplicationContext();
    if ( app == null ) {
      // The new Exception is never thrown; it only attaches the caller's stack trace to the log
      // entry.
      Log.e( "PowerampAPIActivity", "onCreate FAIL app=" + app + " myIntent=" + myIntent, new Exception() );
      finish();
      return;
    }
    String myAction = myIntent.getAction();
    if ( myAction == null ) {
      Log.e( "PowerampAPIActivity", "onCreate FAIL !action myIntent=" + myIntent, new Exception() );
      finish();
      return;
    }

    // Forward a copy of the intent to the component handling its action
    Intent intent = new Intent( myIntent );

    // An action matching no case forwards nothing and falls through to finish().
    switch ( myAction ) {
      case "com.lanvobex.audioplayer.API_COMMAND":
      case "com.lanvobex.audioplayer.NATIVE_PLUGIN_COMMAND":
      case android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH:
        // The "pak" extra is only logged; routing depends on the action alone.
        String pname = intent.getStringExtra( "pak" );
        Log.w( "PowerampAPIActivity", myAction + " for pak=" + pname );
        // Setting the component makes the copy explicit, so it is delivered to this one service
        // whatever else could match its action.
        intent.setComponent( PlayerService.getComponentName( this ) );
        try {
          startService( intent );
        } catch ( Throwable t ) {
          Log.e( "PowerampAPIActivity", "", t );
        }
        break;

      case "com.lanvobex.audioplayer.ACTION_SCAN_DIRS":
      case "com.lanvobex.audioplayer.ACTION_SCAN_TAGS":
        pname = intent.getStringExtra( "pak" );
        Log.w( "PowerampAPIActivity", myAction + " for pak=" + pname );
        intent.setComponent( ScanDispatcherService.getComponentName( this ) );
        try {
          startService( intent );
        } catch ( Throwable t ) {
          Log.e( "PowerampAPIActivity", "", t );
        }
        break;

      case "com.lanvobex.audioplayer.ACTION_EXPORT_SETTINGS":
      case "com.lanvobex.audioplayer.ACTION_IMPORT_SETTINGS":
        pname = intent.getStringExtra( "pak" );
        Log.w( "PowerampAPIActivity", myAction + " for pak=" + pname );
        intent.setComponent( HelperService.componentName( this ) );
        try {
          // This branch starts the service through the application context, while the other
          // branches use the activity itself.
          app.startService( intent );
        } catch ( Throwable t ) {
          Log.e( "PowerampAPIActivity", "", t );
        }
        break;

      case "com.lanvobex.audioplayer.ACTION_RELOAD_DATA":
      case "com.lanvobex.audioplayer.ACTION_ASK_FOR_DATA_PERMISSION":
        intent.setComponent( PowerampAPIReceiver.componentName( this ) );
        try {
          // Unlike the other branches, a failed broadcast is swallowed without logging, and the
          // "pak" extra is not read.
          sendBroadcast( intent );
        } catch ( Throwable ignored ) {
        }
        break;
      case "com.lanvobex.milk.ACTION_SCAN":
        pname = intent.getStringExtra( "pak" );
        Log.w( "PowerampAPIActivity", myAction + " for pak=" + pname );
        intent.setComponent( MilkScanService.componentName( this ) );
        try {
          startService( intent );
        } catch ( Throwable t ) {
          Log.e( "PowerampAPIActivity", "", t );
        }
        break;
    }

    // Reached after every handled or unmatched action, so the activity never stays open.
    finish();
  }
}
