/*
 * Stand-in for the Pendo analytics SDK (sdk.pendo.io), which no registry serves. It keeps only the
 * members the app calls and records what it is given in memory; it sends nothing anywhere.
 */
package sdk.pendo.io;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Pendo {

    public static class PendoInitParams {
        private String visitorId;
        private String accountId;

        public String getVisitorId() { return visitorId; }
        public void setVisitorId(String visitorId) { this.visitorId = visitorId; }
        public String getAccountId() { return accountId; }
        public void setAccountId(String accountId) { this.accountId = accountId; }
    }

    private static final List<String> trackedEvents = new ArrayList<>();
    private static String appKey;
    private static String visitorId;
    private static String accountId;

    private Pendo() {}

    public static synchronized void initSDK(Application application, String key, PendoInitParams params) {
        appKey = key;
        visitorId = params == null ? null : params.getVisitorId();
        accountId = params == null ? null : params.getAccountId();
    }

    public static synchronized void switchVisitor(String visitor, String account,
                                                  Map<String, Object> visitorData, Map<String, Object> accountData) {
        visitorId = visitor;
        accountId = account;
    }

    public static synchronized void track(String event, Map<String, Object> properties) {
        trackedEvents.add(event);
    }

    /** The events tracked so far, oldest first. */
    public static synchronized List<String> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }
}
