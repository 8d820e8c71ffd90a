/*
 * Queues purchase revenue events in a local table and reports each one to an event handler once
 * its product data and price are known. report stores a row and starts a pass; onQueryProducts
 * starts another, so rows that earlier lacked product data are retried. Each pass reads pending
 * rows and either reports them from the stored data or first checks the transaction with a
 * validation or subscription service, then converts the price to USD when enabled and calls
 * trackRevenue. A reported transaction ID is moved from the pending table to a reported table. Any
 * failed step leaves the row pending for the next pass.
 */
package csdk.gluiap.revenue;

import android.content.Context;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.network.NetworkResponse;
import csdk.gluiap.network.NetworkUtils;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.ConfigUtil;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.SqlHelper;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Report revenue event.
 */
public class RevenueManager {

    /**
     * TABLE_REV holds revenue rows still to be reported; TABLE_REV_REPORTED holds transaction IDs
     * already reported, which lets a leftover pending row be dropped without reporting it twice.
     */
    private static final String TABLE_REV = "REV";
    private static final String TABLE_REV_REPORTED = "REVREPORTED";

    /**
     * Column keys of TABLE_REV; report must pass its values in the order createTable declares
     * them: transaction, product, user, extra, USD price, subscription flag, free-trial flag.
     */
    private static final String COLUMN_TRANSACTION_ID = "t";
    private static final String COLUMN_PRODUCT_ID = "p";
    private static final String COLUMN_USER_ID = "u";
    private static final String COLUMN_USD_PRICE = "uP";
    private static final String COLUMN_EXTRA = "e";
    private static final String COLUMN_IS_SUB = "iS";
    private static final String COLUMN_IS_FREE_TRIAL = "iF";

    private ScheduledExecutorService mThreadPool;
    private SqlHelper mDB;
    private final FutureTask<Void> mSetup;
    /**
     * The IAP implementation and event handler are held weakly; when either has been cleared,
     * publishRevenueEvent returns false and the row stays pending.
     */
    private WeakReference<IInAppPurchaseImpl> mIapImpl;
    private WeakReference<GluIAPEventHandler> mEventHandler;

    private String mGvsEndpoint;
    private String mGssEndpoint;
    private String mGccEndpoint;
    private String mAppID;
    private boolean mDisableQueryRevenue;
    private boolean mDisableQueryUsdPrice;
    private String mStore;
    private int mTimeout;

    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    /**
     * Rounds the price to 2 decimal digits. For example, 0.0001 -> 0 etc.
     */
    private double truncatePrice(final double price) {
        return Math.round(price * 100) / 100.0;
    }

    /**
     * Constructor.
     *
     * @param context    The context.
     * @param configs    Configurations.
     * @param iapImpl    The in-app purchase implementation.
     * @param store      Store name.
     * @param threadPool The executor used for background work.
     */
    public RevenueManager(final Context context, final Map<String, Object> configs, final IInAppPurchaseImpl iapImpl, final String store,
                          final ScheduledExecutorService threadPool) {
        mThreadPool = threadPool;
        mIapImpl = new WeakReference<>(iapImpl);
        mAppID = ConfigUtil.getString(configs, "csdk.gluIAP.iapValidation.applicationId", context.getPackageName());
        // When true, every row is reported from its stored data and no transaction lookup is made.
        mDisableQueryRevenue  = ConfigUtil.getBoolean(configs, "csdk.gluIAP.disabled.queryRevenue", false);
        // Currency conversion is off unless the config sets this to false; while off,
        // queryUsdPrice returns the stored price unchanged.
        mDisableQueryUsdPrice = ConfigUtil.getBoolean(configs, "csdk.gluIAP.disabled.currencyConversion", true);
        mGvsEndpoint = ConfigUtil.getString(configs, "csdk.gluIAP.iapValidation.endpoint");
        mGssEndpoint = ConfigUtil.getString(configs, "csdk.gluIAP.iapValidation.subscriptionEndpoint");
        mGccEndpoint = ConfigUtil.getString(configs, "csdk.gluIAP.endpoint.currencyConversion", "https://prod.gcc.example");
        // The timeout is given in seconds, capped at 60 and stored in milliseconds: a value of 10
        // becomes 10000.
        mTimeout = (int) Math.min(60L, ConfigUtil.getLong(configs, "csdk.gluIAP.iapValidation.timeout", 10L)) * 1000;
        mStore
                = (Common.isNullOrEmpty(store) || store.equals("google")) ? "googleplay" : store;

        // Setup creates both tables and, at debug level, logs pending rows; unlike the
        // notification queue, it does not start a reporting pass.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                mDB = new SqlHelper(context);
                mDB.createTable(TABLE_REV, new String[]{COLUMN_TRANSACTION_ID, COLUMN_PRODUCT_ID, COLUMN_USER_ID,
                        COLUMN_EXTRA, COLUMN_USD_PRICE, COLUMN_IS_SUB, COLUMN_IS_FREE_TRIAL}, new String[]{"TEXT", "TEXT", "TEXT", "TEXT", "DOUBLE", "BOOLEAN", "BOOLEAN"});
                mDB.createTable(TABLE_REV_REPORTED, new String[]{COLUMN_TRANSACTION_ID}, new String[]{"TEXT"});

                if (mLog.isDebugEnabled()) {
                    final List<Map<String, Object>> uncompletedRevenues = mDB.query(TABLE_REV, null);
                    for (int i = 0; i < uncompletedRevenues.size(); ++i) {
                        mLog.d("UNREPORTED", "transactionID", uncompletedRevenues.get(i).get(COLUMN_TRANSACTION_ID),
                                "isSub", uncompletedRevenues.get(i).get(COLUMN_IS_SUB));
                    }
                }
            }
        };

        mSetup = new FutureTask<>(task, null);
        try {
            mThreadPool.execute(mSetup);
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
            // If the executor rejects setup, it runs on the calling thread so mDB exists before
            // the constructor returns.
            mSetup.run();
        }
    }

    /**
     * Subscriptions need the googleplay store plus a subscription endpoint and app ID; one-time
     * purchases need the googleplay or amazon store plus a validation endpoint. When this returns
     * false the row is reported from stored data.
     */
    private boolean isServerSupport(final boolean isSub) {
        if (isSub) {
            return !(!mStore.equals("googleplay") || Common.isNullOrEmpty(mGssEndpoint)
                    || Common.isNullOrEmpty(mAppID));
        }

        return (mStore.equals("googleplay") || mStore.equals("amazon"))
                && !Common.isNullOrEmpty(mGvsEndpoint);
    }

    /**
     * Stop the manager.
     */
    public void destroy() {
    }

    /**
     * Callback of gluIAP.queryProducts.
     */
    public void onQueryProducts() {
        doReporting();
    }

    /**
     * Report revenue built on current information.
     */
    private void doReporting() {
        try {
            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // A null list is tolerated; the shutdown check runs before each row so a
                    // shutdown ends the pass between rows.
                    final List<Map<String, Object>> uncompletedRevenues = mDB.queryIfHasNew(TABLE_REV, null);
                    for (int i = 0; uncompletedRevenues != null && i < uncompletedRevenues.size(); ++i) {
                        if (mThreadPool.isShutdown()) {
                            return;
                        }
                        if (mDisableQueryRevenue) {
                            reportWithLocalInfo(uncompletedRevenues.get(i));
                        } else {
                            reportWithServerInfo(uncompletedRevenues.get(i));
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // A rejected pass is not retried here; pending rows wait for the next report or
            // onQueryProducts call.
            mLog.d("THREAD", "Exception", e.getMessage());
        }
    }

    /**
     * Deletes the row from the pending table by transaction ID and records the ID as reported;
     * reaching this call is the only way a row leaves the pending table.
     */
    private void onCompleteReport(final String transactionID) {
        mDB.delete(TABLE_REV, transactionID);
        mDB.add(TABLE_REV_REPORTED, new Object[]{transactionID});
    }

    /**
     * Report revenue built on information.
     *
     * @param productID                          The productID.
     * @param usdPrice                           The price to report.
     * @param extra                              The extra event data.
     * @param isFreeTrial                        Is it free trial
     * @param isUserEligibleForIntroductoryPrice Is the introductory price applied.
     * @param isTestPurchase                     Is it a test purchase.
     */
    private boolean publishRevenueEvent(final String productID, final double usdPrice, final Map<String, Object> extra, final boolean isFreeTrial, boolean isUserEligibleForIntroductoryPrice, boolean isTestPurchase) {
        // Returns true only when an event was sent to the handler; false means the caller keeps
        // the row pending for a later pass.
        if (Common.isNullOrEmpty(productID)) {
            return false;
        }

        InAppPurchaseProduct product = null;
        if (mIapImpl != null && mIapImpl.get() != null) {
            product = mIapImpl.get().getProduct(productID);
        }

        if (product == null) {
            return false;
        }

        // extra is changed in place: "amt" and "catalog_amt" start as the store price, and "amt"
        // becomes the introductory price when the product has intro cycles and the user is
        // eligible.
        extra.put("amt", product.price);
        extra.put("catalog_amt", product.price);
        if (product.subscription != null) {
            if (product.subscription.introductoryPriceCycles > 0 && isUserEligibleForIntroductoryPrice) {
                extra.put("amt", product.subscription.introductoryPrice);
            }
        }
        double revenue = usdPrice;
        // For a free trial the reported value is 0, "ft" is set to 1 and "amt" is removed, while
        // "catalog_amt" keeps the store price.
        if (isFreeTrial) {
            extra.put("ft", 1);
            extra.remove("amt");
            revenue = 0;
        }
        if (isTestPurchase) {
            extra.put("testPurchase", 1);
        }

        // Without a live event handler nothing is published, and the row stays pending until a
        // handler is set and a later pass runs.
        if (mEventHandler != null && mEventHandler.get() != null) {
            mEventHandler.get().trackRevenue(productID, revenue, extra);
            mLog.d("PUBLISH", "productID", productID, "v", revenue, "extra", extra);
            return true;
        }

        return false;
    }

    /**
     * Query transaction.
     *
     * @param transactionID  transactionID.
     * @param isSub Is it a subscription.
     * @param userID userID.
     * @return Transaction.
     */
    private Map<String, Object> queryTransaction(final String transactionID, final boolean isSub, final String userID) {
        // Subscriptions need the subscription endpoint, app ID and user ID; one-time purchases
        // need only the validation endpoint. Returns null when a requirement is missing.
        if (isSub) {
            if (Common.isNullOrEmpty(mGssEndpoint) || Common.isNullOrEmpty(mAppID)) {
                mLog.d("QUERY.TRANSACTION", "Exception", "iapValidation.subscriptionEndpoint and iapValidation.applicationId can't be null.");
                return null;
            }
            if (Common.isNullOrEmpty(userID)) {
                mLog.d("QUERY.TRANSACTION", "Exception", "userID can't be null or empty.");
                return null;
            }
        } else {
            if (Common.isNullOrEmpty(mGvsEndpoint)) {
                mLog.d("QUERY.TRANSACTION", "Exception", "iapValidation.endpoint can't be null.");
                return null;
            }
        }

        // Both URLs are built with the same transaction ID; isSub picks the renewal lookup or the
        // single-receipt lookup.
        final String urlForSingle = String.format("%s/gvs/v2/receipt/%s/ids/%s", mGvsEndpoint, mStore, transactionID);
        final String urlForRenewal = String.format("%s/v2/subscription/renewal/game/%s/store/%s/user/%s/renewalId/%s",
                mGssEndpoint, mAppID, mStore, userID, transactionID);

        try {
            final NetworkResponse response = NetworkUtils.sendRequest("GET",
                    new URL(isSub ? urlForRenewal : urlForSingle), null, null, mTimeout);
            if (response.throwable != null) {
                mLog.d("QUERY.TRANSACTION", "Exception", response.throwable.getMessage());
            }else if (response.code == 200) {
                // Only a 200 response is parsed; errors and other status codes are logged and fall
                // through to a null return.
                return JsonUtil.parseJsonObject(new String(response.body));
            } else {
                mLog.d("QUERY.TRANSACTION", "statusCode", response.code);
            }
        } catch (Exception e) {
            mLog.d("QUERY.TRANSACTION", "Exception", e.getMessage());
        }
        return null;
    }

    private Double queryUsdPrice(String productID, final boolean isUserEligibleForIntroductoryPrice, final double revenue) {
        // With conversion disabled, the price the caller stored is returned as the USD price
        // without any lookup.
        if (mDisableQueryUsdPrice) {
            return revenue;
        }

        Double usdPrice = null;
        InAppPurchaseProduct product = null;
        if (mIapImpl != null && mIapImpl.get() != null) {
            product = mIapImpl.get().getProduct(productID);
        }
        if (product != null) {
            final String currencyCode = product.currencyCode;
            double price = product.price;
            // The price to convert is the introductory price when the product has intro cycles and
            // the user is eligible, matching the "amt" chosen by publishRevenueEvent.
            if (product.subscription != null) {
                if (product.subscription.introductoryPriceCycles > 0 && isUserEligibleForIntroductoryPrice) {
                    price = product.subscription.introductoryPrice;
                }
            }
            // A product already priced in USD uses its store price directly, ignoring the stored
            // revenue value.
            if ("USD".equals(currencyCode)) {
                usdPrice = price;
                mLog.d("QUERY.PRICE", "Locale", currencyCode, "Price", usdPrice);
            } else {
                // Locale.US makes %f use a dot and six decimals, so 4.99 in a foreign currency is
                // sent as 4.990000.
                final String url = String.format(
                        Locale.US, "%s/gcc/v2/currency?foreignCurrencyCode=%s&foreignCurrencyAmount=%f",
                        mGccEndpoint, currencyCode, price);
                mLog.d("QUERY.PRICE", "Url", url);

                try {
                    final NetworkResponse response = NetworkUtils.sendRequest("GET", new URL(url), null, null, mTimeout);
                    if (response.throwable != null) {
                        mLog.d("QUERY.PRICE", "Exception", response.throwable.getMessage());
                    } else if (response.code != 200) {
                        mLog.d("QUERY.PRICE", "statusCode", response.code);
                    } else {
                        final Map<String, Object> body = JsonUtil.parseJsonObject(new String(response.body));
                        final String errorMessage = ConfigUtil.getString(body, "errorMessage");
                        if (Common.isNullOrEmpty(errorMessage)) {
                            final String localCurrencyCode = ConfigUtil.getString(body, "localCurrencyCode");
                            usdPrice = ConfigUtil.getDouble(body, "localCurrencyAmount");
                            // The converted amount is rounded to cents, for example 3.14159
                            // becomes 3.14.
                            usdPrice = truncatePrice(usdPrice);
                            mLog.d("QUERY.PRICE", "Locale", localCurrencyCode, "Price", usdPrice);
                        } else {
                            mLog.d("QUERY.PRICE", "Error", errorMessage);
                        }
                    }
                } catch (Exception e) {
                    mLog.d("QUERY.PRICE", "Exception", e.getMessage());
                }
            }
        } else {
            mLog.d("QUERY.PRICE", "Invalid productId", productID);
        }
        // Null means no USD price was found (unknown product, failed request or an error message
        // in the body), and the caller then leaves the row pending.
        return usdPrice;
    }

    private void reportWithLocalInfo(final Map<String, Object> localInfo) {
        try {
            final String transactionID = ConfigUtil.getString(localInfo, COLUMN_TRANSACTION_ID);
            final String productID = ConfigUtil.getString(localInfo, COLUMN_PRODUCT_ID);
            final Map<String, Object> extra = JsonUtil.parseJsonObject(ConfigUtil.getString(localInfo, COLUMN_EXTRA));
            final double usdPrice = ConfigUtil.getDouble(localInfo, COLUMN_USD_PRICE);
            // The stored flag counts as true only when it reads back as a Long equal to 1; any
            // other value or type reads as false.
            final boolean isFreeTrial = Long.valueOf(1).equals(localInfo.get(COLUMN_IS_FREE_TRIAL));

            // A transaction already in the reported table is only moved out of the pending table
            // and not published again.
            if (mDB.has(TABLE_REV_REPORTED, transactionID)) {
                onCompleteReport(transactionID);
                return;
            }
            // On this path intro eligibility comes from the stored extra data and test-purchase is
            // always false.
            boolean isUserEligibleForIntroductoryPrice = Boolean.TRUE.equals(extra.get("isUserEligibleForIntroductoryPrice"));
            mLog.d("REPORT", "transactionID", transactionID, "productID", productID
                    , "isUserEligibleForIntroductoryPrice", isUserEligibleForIntroductoryPrice
                    , "isFreeTrial", isFreeTrial
                    , "usdPrice", usdPrice);
            Double usdPriceConverted = queryUsdPrice(productID, isUserEligibleForIntroductoryPrice, usdPrice);
            if (usdPriceConverted != null
                    && publishRevenueEvent(productID, usdPriceConverted, extra, isFreeTrial, isUserEligibleForIntroductoryPrice, false)) {
                onCompleteReport(transactionID);
            }
        } catch (Exception e) {
            mLog.d("REPORT", "Exception", e.getMessage());
        }
    }

    /**
     * Report revenue.
     *
     * @param localInfo The local information.
     */
    private void reportWithServerInfo(final Map<String, Object> localInfo) {
        try {
            final String transactionID = ConfigUtil.getString(localInfo, COLUMN_TRANSACTION_ID);
            final String userID = ConfigUtil.getString(localInfo, COLUMN_USER_ID);
            final Map<String, Object> extra = JsonUtil.parseJsonObject(ConfigUtil.getString(localInfo, COLUMN_EXTRA));
            final double usdPrice = ConfigUtil.getDouble(localInfo, COLUMN_USD_PRICE);
            final boolean isSub = Long.valueOf(1).equals(localInfo.get(COLUMN_IS_SUB));
            // Rows whose store or config the server lookup does not support are sent to the
            // stored-data path instead.
            if (!isServerSupport(isSub)) {
                reportWithLocalInfo(localInfo);
                return;
            }

            if (mDB.has(TABLE_REV_REPORTED, transactionID)) {
                onCompleteReport(transactionID);
                return;
            }

            mLog.d("REPORT", "transactionID", transactionID, "userID", userID, "isSub", isSub, "usdPrice", usdPrice);

            // A null lookup result ends this row's handling without completing it, so it is
            // retried on the next pass.
            final Map<String, Object> transactionObject = queryTransaction(transactionID, isSub, userID);
            if (transactionObject != null) {
                String productID = null;
                boolean isUserEligibleForIntroductoryPrice = false;
                boolean isFreeTrial = false;
                boolean isTestPurchase = false;
                // For subscriptions the product, test, free-trial and intro-period flags come from
                // the "renewal" object; the stored free-trial flag is not used on this path.
                if (isSub) {
                    Map<String, Object> renewal = ConfigUtil.getMap(transactionObject, "renewal");
                    if (renewal != null) {
                        isTestPurchase = ConfigUtil.getBoolean(renewal, "isTestPurchase");
                        productID = ConfigUtil.getString(renewal, "productId");
                        isFreeTrial = ConfigUtil.getBoolean(renewal, "isFreeTrial");
                        isUserEligibleForIntroductoryPrice = ConfigUtil.getBoolean(renewal, "isInIntroPeriod");
                    }
                } else {
                    // For one-time purchases the product ID is read only when the lookup reports
                    // success and returns exactly one receipt; otherwise productID stays null.
                    final boolean success = ConfigUtil.getBoolean(transactionObject, "success");

                    if (success) {
                        final List<Object> iapReceipts = ConfigUtil.getList(transactionObject, "iapReceipts");
                        if (iapReceipts != null && iapReceipts.size() == 1) {
                            Map<String, Object> receipt = (Map<String, Object>) iapReceipts.get(0);
                            isTestPurchase = ConfigUtil.getBoolean(receipt, "isTestPurchase");
                            productID = ConfigUtil.getString(receipt, "productId");
                        }
                    }
                }

                final String errorCode = ConfigUtil.getString(transactionObject, "errorCode");
                // A non-empty error code from the service leaves the row pending without
                // publishing.
                if (!Common.isNullOrEmpty(errorCode)) {
                    mLog.d("REPORT", "transactionID", transactionID, "errorCode", errorCode
                            , "errorDescription", ConfigUtil.getString(transactionObject, "errorDescription"));
                    return;
                }

                if (isSub) {
                    mLog.d("REPORT", "transactionID", transactionID, "productID", productID
                            , "isTestPurchase", isTestPurchase
                            , "isInIntroPeriod", isUserEligibleForIntroductoryPrice
                            , "isFreeTrial", isFreeTrial
                    );
                } else {
                    mLog.d("REPORT", "transactionID", transactionID, "productID", productID
                            , "isTestPurchase", isTestPurchase
                    );
                }
                // The stored price is passed on and is used as the USD price only when currency
                // conversion is disabled.
                Double usdPriceConverted = queryUsdPrice(productID, isUserEligibleForIntroductoryPrice, usdPrice);
                if (usdPriceConverted != null
                        && publishRevenueEvent(productID, usdPriceConverted, extra, isFreeTrial, isUserEligibleForIntroductoryPrice, isTestPurchase)) {
                    onCompleteReport(transactionID);
                }
            }
        } catch (Exception e) {
            mLog.d("REPORT", "Exception", e.getMessage());
        }
    }

    /**
     * Queues a revenue event for reporting.
     *
     * @param transactionID The transaction ID.
     * @param productID The product ID.
     * @param usdPrice The usd price.
     * @param extra The extra event data.
     * @param isSub Is a subscription.
     * @param isFreeTrial Is a free trial.
     * @param userID The user ID.
     */
    public void report(final String transactionID, final String productID, final double usdPrice, final Map<String, Object> extra, final boolean isSub, final boolean isFreeTrial, final String userID) {
        mLog.d("ADD", "transactionID", transactionID, "productID", productID, "userID", userID, "usdPrice", usdPrice, "isSub", isSub, "isFreeTrial", isFreeTrial);
        // Rows without a transaction ID are not stored, since that ID is the key used to delete
        // and mark rows.
        if (Common.isNullOrEmpty(transactionID)) {
            return;
        }

        String extraJson;
        // A null extra is stored as an empty JSON object so later passes can always parse the
        // column.
        if (extra == null) {
            extraJson = "{}";
        } else {
            extraJson = JsonUtil.toJson(extra);
        }

        // The setup task that sets mDB runs here if the pool has not started it yet.
        Common.runOrAwait(mSetup);
        // The value order must match the TABLE_REV columns created in setup.
        mDB.add(TABLE_REV, new Object[]{transactionID, productID, userID, extraJson, usdPrice, isSub, isFreeTrial});
        // Starts a pass right away; it covers this row and any rows left pending by earlier
        // passes.
        doReporting();
    }

    /**
     * Held weakly; until a handler is set, publishRevenueEvent returns false and every row stays
     * pending.
     */
    public void setEventHandler(final GluIAPEventHandler eventHandler) {
        mEventHandler = new WeakReference<>(eventHandler);
    }
}
