/*
 * Stand-in for Play Services' GoogleApiClient (com.google.android.gms.common.api), a sign-in
 * service that can't be had here: the connection that BaseGameActivity signs in with.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;

public class GoogleApiClient {
  private Account account;

  public void connect(Account account) {
    // Unlike Play Services, this connects synchronously.
    this.account = account;
  }

  public boolean isConnected() {
    return account != null;
  }

  public void disconnect() {
    account = null;
  }
}
