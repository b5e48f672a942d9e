/*
 * Connects the Play Billing client, a cloud backend and a host screen for device subscriptions. It
 * keeps one JSON view of plans, subscription state, message and busy flag, and pushes a copy of it
 * to the host after each change. Mutable state is changed inside ui() on the activity's UI thread,
 * while backend calls run on the worker executor and hand their results back through ui().
 * Purchases are checked against a fresh backend intent before the billing flow opens, and
 * completed purchases are sent to the backend to be verified. request answers only
 * "billingStatus", with a copy of the view, and returns an error message for every other method.
 */
package se.fensara.app;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class StoreBilling implements PurchasesUpdatedListener {
  /**
   * foreground() gates every request and the launch of the billing flow; changed receives a new
   * copy of the view each time state is published.
   */
  interface Host {
    boolean foreground();

    void changed(JSONObject view);
  }

  /**
   * On success callers pass a result with a null error; fail and request pass a null result with
   * the exception's message.
   */
  interface Reply {
    void done(JSONObject result, String error);
  }

  private final Activity activity;
  private final BillingClient client;
  private final ConnectionBackend connection;
  private final ExecutorService worker;
  private final Host host;
  /**
   * connecting stops a second startConnection while one is pending; busy is published in the view;
   * closed makes ui() drop queued work after close.
   */
  private boolean connecting, busy, closed;
  /**
   * Callbacks waiting for the billing connection, drained once setup finishes.
   */
  private final List<Runnable> ready = new ArrayList<>();
  /**
   * Latest purchase intent from the backend; query reads its "products" and "basePlans", and buy
   * reads its "accountId".
   */
  private JSONObject intent;
  /**
   * local is the device id the current quote belongs to, quote is the id of the latest price
   * quote, and message is the text published in the view.
   */
  private String local = "", quote = "", message = "", terms = "", privacy = "";
  /**
   * Time in ms when the quote was made, passed to BillingRules.current together with the current
   * time when buying.
   */
  private long quotedAt;
  private String restoreLocal = "";
  /**
   * Product ids of subscription purchases already on the Play account, sent with every
   * purchase-intent request.
   */
  private JSONArray occupiedProducts = new JSONArray();
  /**
   * Both maps are keyed by the plan name "month" or "year" and hold the product details and the
   * base plan's offer token, filled only for plans that passed the filters in query.
   */
  private final Map<String, ProductDetails> details = new HashMap<>();
  private final Map<String, String> offers = new HashMap<>();
  private JSONObject view = new JSONObject();

  StoreBilling(Activity activity, ConnectionBackend connection, ExecutorService worker,
      Host host) {
    this.activity = activity;
    this.connection = connection;
    this.worker = worker;
    this.host = host;
    // The client reports purchase results to onPurchasesUpdated on this object; pending purchases
    // are enabled for one-time products, and the client reconnects on its own.
    client = BillingClient.newBuilder(activity).setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection().build();
  }

  private void ui(Runnable work) {
    // closed is checked when the task runs, not when it is queued, so work posted before close is
    // dropped.
    activity.runOnUiThread(() -> { if (!closed) work.run(); });
  }

  private void changed() {
    try {
      // The round trip through a string gives the host a separate copy, so changes made by the
      // host cannot reach the internal view; on a JSON error nothing is published.
      view.put("message", message).put("busy", busy);
      host.changed(new JSONObject(view.toString()));
    } catch (Exception error) { }
  }

  void invalidate() {
    // Clears the intent, quote and cached product data, so buy's quote and details checks fail
    // until a new quote is built.
    ui(() -> {
      intent = null;
      local = "";
      quote = "";
      details.clear();
      offers.clear();
      view = new JSONObject();
      changed();
    });
  }

  void resume() {}

  void close() {
    // Setting closed before endConnection turns any UI work still queued into a no-op.
    closed = true;
    client.endConnection();
    ready.clear();
  }

  private void connect(Runnable ready) {
    // When already connected, the work runs at once without being queued.
    if (client.isReady()) {
      ready.run();
      return;
    }
    this.ready.add(ready);
    // Only the first caller starts the connection; later callers just wait in the queue.
    if (connecting) return;
    connecting = true;
    client.startConnection(new BillingClientStateListener() {
      public void onBillingSetupFinished(BillingResult result) {
        ui(() -> {
          connecting = false;
          // Copies and clears the queue before running it, so work that calls connect again queues
          // into a fresh list.
          ArrayList<Runnable> waiting = new ArrayList<>(StoreBilling.this.ready);
          StoreBilling.this.ready.clear();
          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Runnable work : waiting) work.run();
          } else {
            // On failure the waiting work still runs, after busy is cleared and the error message
            // is published.
            busy = false;
            message = "Google Play kan inte nås. Kontrollera att appen " +
                "installerats genom Google Play.";
            changed();
            for (Runnable work : waiting) work.run();
          }
        });
      }

      public void onBillingServiceDisconnected() { }
    });
  }

  void request(String method, JSONObject payload, Reply reply) {
    ui(() -> {
      try {
        // Nothing is answered while the host is not in the foreground; the thrown message reaches
        // reply as the error.
        if (!host.foreground()) throw new Exception("Öppna appen först.");
        switch (method) {
          case "billingStatus":
            reply.done(new JSONObject(view.toString()), null);
            break;
          default:
            throw new Exception("Abonnemang köps i versionen från Google Play. " +
                "Den här direktinstallerade testversionen tar inte betalt.");
        }
      } catch (Exception error) {
        reply.done(null, error.getMessage());
      }
    });
  }

  private void restorePurchases(Reply reply) {
    restore(reply);
  }

  /**
   * Sets the busy state, then connects and reads the account's subscription purchases; on success
   * it records their product ids and continues with loadIntent for the device.
   */
  private void load(String local, Reply reply) {
    busy = true;
    message = "Hämtar abonnemang från Google Play…";
    changed();
    connect(() -> client.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build(),
        (result, purchases) -> ui(() -> {
          if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            fail(reply, new Exception("Köpen kunde inte läsas från Google Play."));
            return;
          }
          // Rebuilt rather than appended to, so products from an earlier load do not linger.
          occupiedProducts = new JSONArray();
          for (Purchase purchase : purchases) {
            for (String product : purchase.getProducts()) {
              occupiedProducts.put(product);
            }
          }
          loadIntent(local, reply);
        })));
  }

  private void loadIntent(String local, Reply reply) {
    // The backend call runs on the worker, and results come back through ui() before any field is
    // written.
    worker.execute(() -> {
      try {
        String device = connection.billingDevice(local);
        // Asked with preview true and the occupied products; buy later asks again without preview
        // before it opens the flow.
        JSONObject next = connection.cloud.request(
            "/arctic/devices/" + device + "/purchase-intent",
            new JSONObject().put("platform", "google").put("preview", true)
                .put("occupiedProducts", occupiedProducts));
        ui(() -> {
          intent = next;
          this.local = local;
          terms = next.optString("termsUrl");
          privacy = next.optString("privacyUrl");
          try {
            // view is replaced whole, which drops the plans and quote of the previous device; if
            // the reply lacks "subscription", the load fails.
            view = new JSONObject().put("subscription", next.getJSONObject("subscription"))
                .put("deviceId", device).put("platform", "google");
          } catch (Exception error) { fail(reply, error); return; }
          // The price lookup needs a live connection, so it goes through connect.
          connect(() -> query(reply));
        });
      } catch (Exception error) {
        ui(() -> fail(reply, error));
      }
    });
  }

  private void query(Reply reply) {
    try {
      // A set, so when month and year name the same product id the query gets one entry.
      Set<String> products = new HashSet<>();
      JSONObject source = intent.getJSONObject("products");
      products.add(source.getString("month"));
      products.add(source.getString("year"));
      List<QueryProductDetailsParams.Product> list = new ArrayList<>();
      for (String product : products) {
        list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(product)
            .setProductType(BillingClient.ProductType.SUBS).build());
      }
      QueryProductDetailsParams query =
          QueryProductDetailsParams.newBuilder().setProductList(list).build();
      client.queryProductDetailsAsync(query, (result, inventory) -> ui(() -> {
        try {
          if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            throw new Exception("Priserna kunde inte hämtas från Google Play.");
          }
          details.clear();
          offers.clear();
          JSONArray plans = new JSONArray();
          for (ProductDetails candidate : inventory.getProductDetailsList()) {
            // Products with no subscription offers are skipped.
            if (candidate.getSubscriptionOfferDetails() == null) continue;
            for (ProductDetails.SubscriptionOfferDetails offer :
                candidate.getSubscriptionOfferDetails()) {
              for (String plan : Arrays.asList("month", "year")) {
                // Keeps only the base-plan offer (offerId null) whose product and base plan id
                // match the intent for this plan.
                if (!candidate.getProductId().equals(source.getString(plan)) ||
                    !offer.getBasePlanId().equals(
                        intent.getJSONObject("basePlans").getString(plan)) ||
                    offer.getOfferId() != null) continue;
                List<ProductDetails.PricingPhase> phases =
                    offer.getPricingPhases().getPricingPhaseList();
                // Exactly one pricing phase is required, then BillingRules.recurring decides
                // whether that phase fits the plan.
                if (phases.size() != 1) continue;
                ProductDetails.PricingPhase phase = phases.get(0);
                if (!BillingRules.recurring(plan, phase.getBillingPeriod(),
                    phase.getRecurrenceMode(), phases.size())) continue;
                details.put(plan, candidate);
                offers.put(plan, offer.getOfferToken());
                plans.put(new JSONObject().put("plan", plan)
                    .put("price", phase.getFormattedPrice())
                    .put("period", plan.equals("month") ? "månad" : "år"));
              }
            }
          }
          // A new quote id and timestamp are made each time prices load; buy requires the payload
          // to carry this id.
          quote = UUID.randomUUID().toString();
          quotedAt = System.currentTimeMillis();
          view.put("plans", plans).put("quoteId", quote)
              .put("localDeviceId", local)
              .put("canBuy", plans.length() > 0 &&
                  !intent.getJSONObject("subscription").optBoolean("active"));
          busy = false;
          message = plans.length() > 0 ? "" :
              "Abonnemangen är ännu inte tillgängliga i Google Play.";
          changed();
          reply.done(new JSONObject(view.toString()), null);
        } catch (Exception error) { fail(reply, error); }
      }));
    } catch (Exception error) { fail(reply, error); }
  }

  /**
   * Checks plan, deviceId and quoteId from the payload against the current quote before any
   * network call; any mismatch gives the same error asking for a fresh fetch.
   */
  private void buy(JSONObject payload, Reply reply) throws Exception {
    String plan = payload.getString("plan");
    String local = payload.getString("deviceId");
    if (!BillingRules.plan(plan) ||
        !BillingRules.current(local, this.local, quotedAt, System.currentTimeMillis()) ||
        !quote.equals(payload.optString("quoteId")) || !details.containsKey(plan) ||
        !view.optBoolean("canBuy")) {
      throw new Exception("Hämta aktuella abonnemang innan köpet.");
    }
    busy = true;
    // canBuy goes false at once, so the view offers no second purchase while this one is being
    // prepared.
    view.put("canBuy", false);
    changed();
    String account = intent.getString("accountId");
    String product = details.get(plan).getProductId();
    // Account, product and quote are captured now, so the checks after the backend call compare
    // against the values this purchase started with.
    String quote = this.quote;
    worker.execute(() -> {
      try {
        String device = connection.billingDevice(local);
        JSONObject fresh = connection.cloud.request(
            "/arctic/devices/" + device + "/purchase-intent",
            new JSONObject().put("platform", "google")
                .put("occupiedProducts", occupiedProducts));
        // The purchase goes ahead only if the fresh intent still names the same product for the
        // plan and the same account, and the subscription is still inactive.
        if (!product.equals(fresh.getJSONObject("products").getString(plan)) ||
            !account.equals(fresh.getString("accountId")) ||
            fresh.getJSONObject("subscription").optBoolean("active")) {
          throw new Exception("Abonnemanget ändrades. Hämta status igen.");
        }
        String binding = fresh.getString("bindingId");
        ui(() -> {
          try {
            // Back on the UI thread, quote and device must still match; an invalidate or a new
            // price load in between replaces this.quote and ends the purchase.
            if (!host.foreground() || !quote.equals(this.quote) ||
                !local.equals(this.local)) {
              throw new Exception("Öppna appen och hämta abonnemanget igen.");
            }
            BillingFlowParams params = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(account).setObfuscatedProfileId(binding)
                .setProductDetailsParamsList(Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details.get(plan))
                        .setOfferToken(offers.get(plan)).build()))
                .build();
            // Only the launch result is checked here; the purchase outcome arrives later in
            // onPurchasesUpdated, which also clears busy.
            if (client.launchBillingFlow(activity, params).getResponseCode() !=
                BillingClient.BillingResponseCode.OK) {
              throw new Exception("Köprutan kunde inte öppnas. Återställ köp om du " +
                  "redan har betalat.");
            }
            message = "Slutför eller avbryt köpet i Google Play.";
            changed();
            reply.done(new JSONObject(view.toString()), null);
          } catch (Exception error) { fail(reply, error); }
        });
      } catch (Exception error) { ui(() -> fail(reply, error)); }
    });
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    ui(() -> {
      busy = false;
      // Successful updates with purchases go to process with no reply, using this.local; anything
      // else, including a null list, only sets a message.
      if (result.getResponseCode() == BillingClient.BillingResponseCode.OK &&
          purchases != null) {
        process(purchases, null, false);
      } else {
        // A user cancel gets its own message; every other code gets the restore hint.
        message = result.getResponseCode() == BillingClient.BillingResponseCode
            .USER_CANCELED ? "Köpet avbröts."
            : "Google Play kunde inte slutföra köpet. Använd Återställ " +
                "köp innan du försöker köpa igen.";
        changed();
      }
    });
  }

  private void restore(Reply reply) {
    // Reads subscription purchases and passes them to process in restoring mode, which uses
    // restoreLocal as the device and answers reply with the view.
    client.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build(),
        (result, purchases) -> ui(() -> {
          if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            fail(reply, new Exception("Köpen kunde inte hämtas från Google Play."));
            return;
          }
          process(purchases, reply, true);
        }));
  }

  private void process(List<Purchase> purchases, Reply reply, boolean restoring) {
    // The device id is read on the UI thread before the worker starts.
    String local = restoring ? restoreLocal : this.local;
    worker.execute(() -> {
      List<JSONObject> verified = new ArrayList<>();
      String lastError = null;
      String device;
      try {
        // If the device cannot be resolved, device becomes empty so every purchase is skipped, and
        // lastError keeps the reason for the message.
        device = connection.billingDevice(local);
      } catch (Exception error) {
        device = "";
        lastError = error.getMessage();
      }
      for (Purchase purchase : purchases) {
        // Only purchases in the PURCHASED state are sent for verification; pending ones are
        // skipped.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED ||
            device.isEmpty()) {
          continue;
        }
        try {
          verified.add(connection.cloud.request("/arctic/store/verify",
              new JSONObject().put("platform", "google")
                  .put("purchase", purchase.getPurchaseToken())
                  .put("deviceId", device)));
        } catch (Exception error) {
          // One failed verification does not stop the rest; only the last error message is kept.
          lastError = error.getMessage();
        }
      }
      // With nothing verified, the message depends on whether any purchases were found at all;
      // with at least one verified, it is the success text that ends with the Bluetooth hint.
      String notice = verified.isEmpty()
          ? (purchases.isEmpty() ?
              "Inga köp hittades i detta Google Play-konto. Linkens " +
                  "befintliga licens ändras inte."
              : "Inget verifierat köp för vald Arctic Link. Betalningen " +
                  "kan fortfarande vara väntande.")
          : "Abonnemanget gäller vald Arctic Link och dess parkopplade " +
              "telefoner. Efter en utgång kan förnyelsen ta upp till en timme " +
              "att nå en ansluten Link; i ECO2 till nästa uppvaknande. " +
              "Bluetooth kan aktivera direkt. Värmen måste startas på nytt. " +
              "Anslut via Bluetooth för första aktiveringen.";
      if (!verified.isEmpty()) {
        try {
          // When the license apply and the cloud refresh both succeed, the shorter success text
          // without the Bluetooth hint replaces it; if either throws, the longer text stays.
          connection.applyLicenseIfNearby();
          connection.request("cloudRefresh", new JSONObject());
          notice = "Abonnemanget gäller vald Arctic Link och dess parkopplade " +
              "telefoner. Efter en utgång kan förnyelsen ta upp till en timme " +
              "att nå en ansluten Link; i ECO2 till nästa uppvaknande. " +
              "Bluetooth kan aktivera direkt. Värmen måste startas på nytt.";
        } catch (Exception error) { }
      } else if (lastError != null) {
        // With nothing verified, a recorded error replaces the notice.
        notice = lastError;
      }
      String result = notice;
      ui(() -> {
        busy = false;
        message = result;
        try {
          for (JSONObject state : verified) {
            // Only verification results with scope "device" update the shown subscription, and
            // they also block further purchases.
            if ("device".equals(state.optString("scope"))) {
              view.put("subscription", state.getJSONObject("subscription"))
                  .put("localDeviceId", local).put("canBuy", false);
            }
          }
        } catch (Exception ignored) { }
        changed();
        if (reply != null) reply.done(view, null);
      });
    });
  }

  /**
   * Shared error path: clears busy, shows the exception message and passes it to reply if there is
   * one.
   */
  private void fail(Reply reply, Exception error) {
    busy = false;
    message = error.getMessage();
    changed();
    if (reply != null) reply.done(null, message);
  }
}
