/*
 * Covers tracking paths, most of which need no started app: OpenPushActivity, ServerNotification's
 * POST and GET requests, InstallTracker's referrer storage and forwarding, and transaction
 * verification through SGNMobile. Requests are checked through the lines the extension logs with
 * debug on, except the form POST, which goes to a local HttpServer. InstallTracker's receiver
 * meta-data is patched in the package info so that it forwards to Forwarded.
 */
package com.lantatra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.jesusla.ane.Closure;
import com.jesusla.ane.Extension;
import com.lantatra.AppTestCase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class TrackingTest extends AppTestCase {

  /** A receiver that InstallTracker's meta-data names. */
  public static class Forwarded extends BroadcastReceiver {
    /**
     * Static because Android creates a new receiver instance for each broadcast; cleared at the
     * start of the test that uses it.
     */
    static final List<Intent> received = new ArrayList<Intent>();

    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }
  }

  @Test
  public void openPushActivityTracksOnceAndOpensTheUrl() {
    Extension.setDebug(true);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenPushActivity.class)
        .putExtra("pushId", "p9").putExtra("url", "http://news.example/9");
    ActivityController<OpenPushActivity> open = Robolectric.buildActivity(OpenPushActivity.class, intent).setup();
    // Pausing, stopping and starting again must neither track nor open the URL a second time.
    open.pause().stop().start();
    List<String> tracked = logged("Async GET URL: http://push.android.tracking.example/trackopenpush.php");
    assertEquals(1, tracked.size());
    assertTrue(tracked.get(0).contains("pushid=p9"));
    Intent view = shadowOf(open.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("http://news.example/9"), view.getData());
    // The view intent is browsable, so it goes to an app that opens web links.
    assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals(null, shadowOf(open.get()).getNextStartedActivity());
  }

  @Test
  public void serverNotificationRequests() throws Exception {
    Extension.setDebug(true);
    // Port 0 lets the system pick a free port on the loopback address, read back below for the
    // URL.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    final List<String> bodies = new ArrayList<String>();
    server.createContext("/form", exchange -> {
      bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
      // A length of -1 sends no response body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    String url = "http://localhost:" + server.getAddress().getPort() + "/form";
    // Pairs are form-encoded and joined with &: the space in x y becomes +, giving a=1&b=x+y. The
    // body is checked only after the server stops, so the request has completed by the time the
    // call returns.
    ServerNotification.sendPostRequest(url, new String[][] {{"a", "1"}, {"b", "x y"}});
    server.stop(0);
    assertEquals(List.of("a=1&b=x+y"), bodies);
    // Unreachable: the failure is only logged.
    ServerNotification.sendPostRequest(url, new String[][] {{"a", "1"}});

    Map<String, Object> event = new HashMap<String, Object>();
    event.put("eventTypeId", 7);
    // Fields of the event map go into the query of the asynchronous GET, e.g. eventTypeId=7.
    ServerNotification.get().trackEDMSLocalNotification(RuntimeEnvironment.getApplication(), event);
    assertTrue(logged("Async GET URL: http://edms.tracking.example/events/local/send").get(0).contains("eventTypeId=7"));
    ServerNotification.get().sendNewRegistration(RuntimeEnvironment.getApplication(), "id");
    assertTrue(logs(Extension.TAG).contains("sendNewRegistration has been deprecated."));
  }

  @Test
  public void installReferrerIsStoredAndForwarded() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Patched before any broadcast, since the receiver reads this meta-data when it runs.
    for (ActivityInfo receiver : shadowOf(context.getPackageManager())
        .getInternalMutablePackageInfo(context.getPackageName()).receivers) {
      if (receiver.name.equals(InstallTracker.class.getName())) {
        receiver.metaData = new Bundle();
        receiver.metaData.putString("forward", Forwarded.class.getName());
      }
    }
    Forwarded.received.clear();
    // With no referrer received yet, unknown is returned.
    assertEquals("unknown", InstallTracker.getReferrer(context));
    Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName());
    context.sendBroadcast(new Intent(install).putExtra("referrer", "utm_source=ad"));
    idle();
    assertEquals("utm_source=ad", InstallTracker.getReferrer(context));
    assertEquals("utm_source=ad", Forwarded.received.get(0).getStringExtra("referrer"));
    // A broadcast without a referrer extra neither replaces the stored value nor is forwarded.
    context.sendBroadcast(install);
    idle();
    assertEquals("utm_source=ad", InstallTracker.getReferrer(context));
    assertEquals(1, Forwarded.received.size());
    setStatic(InstallTracker.class, "SP", null); // the app's first start, in a new process
    // The referrer is read back from storage, not only from the cleared static.
    assertEquals("utm_source=ad", InstallTracker.getReferrer(context));
  }

  @Test
  public void verifyTransactionAnswersAtOnceAndSendsWellFormedOnes() throws Exception {
    start();
    Extension.setDebug(true);
    final List<Object> answers = new ArrayList<Object>();
    Closure callback = new Closure() {
      @Override
      public void invoke(Object... args) {
        answers.add(args[0]);
      }
    };
    Map<String, String> google = new HashMap<String, String>();
    google.put("vendor", "GOOGLE");
    google.put("productIdentifier", "coins");
    // Without _signedData this GOOGLE transaction is malformed: it is logged, not sent, and still
    // answered.
    google.put("_signature", "sig");
    Map<String, String> amazon = new HashMap<String, String>(google);
    amazon.put("vendor", "AMAZON");
    amazon.put("_purchaseToken", "tok");

    mobile().callFunction("verifyTransaction", google, callback);
    assertTrue(logs(Extension.TAG).get(logs(Extension.TAG).size() - 1).startsWith("Malformed transaction"));
    google.put("_signedData", "data");
    mobile().callFunction("verifyTransaction", google, callback);
    // AMAZON uses _purchaseToken as both the transaction id and the response.
    mobile().callFunction("verifyTransaction", amazon, callback);
    idle();
    // Every call answers true at once, malformed or not.
    assertEquals(List.of(true, true, true), answers);
    List<String> sent = logged("Verification URL: http://transactions.example/android_microtransactions/record_transaction.php ");
    // Only the two well-formed transactions are sent.
    assertEquals(2, sent.size());
    // GOOGLE becomes market id GO, _signedData the transaction id and _signature the response;
    // quantity is 1 and app id 1001.
    for (String part : new String[] {"market_id=GO", "store_transaction_id=data", "response=sig", "app_store_id=coins", "quantity=1", "app_id=1001"}) {
      assertTrue(part, sent.get(0).contains(part));
    }
    assertTrue(sent.get(1).contains("market_id=AM") && sent.get(1).contains("store_transaction_id=tok") && sent.get(1).contains("response=tok"));
  }
}
