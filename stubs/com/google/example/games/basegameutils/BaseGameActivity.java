/*
 * Stand-in for the Play Games samples' BaseGameActivity
 * (com.google.example.games.basegameutils), a sign-in service that can't be had here. On start it
 * signs in with the device's Google account (AccountManager, type com.google) and calls
 * onSignInSucceeded; with no such account sign-in fails and onSignInFailed is called.
 */
package com.google.example.games.basegameutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity {
  private final GoogleApiClient client = new GoogleApiClient();

  public abstract void onSignInFailed();

  public abstract void onSignInSucceeded();

  @Override
  protected void onStart() {
    super.onStart();
    Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
    if (accounts.length > 0) {
      client.connect(accounts[0]);
      onSignInSucceeded();
    } else {
      onSignInFailed();
    }
  }

  public GoogleApiClient getApiClient() {
    return client;
  }

  public boolean isSignedIn() {
    return client.isConnected();
  }

  public void signOut() {
    client.disconnect();
  }
}
