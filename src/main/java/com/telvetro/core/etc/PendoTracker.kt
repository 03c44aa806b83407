/*
 * Application base class that starts the Pendo SDK and later switches its visitor. initPendo
 * passes visitor and account ids only when both are non-empty, and otherwise passes null params;
 * switchAccount turns empty strings into null before calling Pendo.
 */
package com.telvetro.core.etc

import androidx.multidex.MultiDexApplication
import java.util.HashMap
import sdk.pendo.io.Pendo

open class PendoTracker : MultiDexApplication() {

    fun initPendo(appKey: String, visitor: String, account: String) {
        if (visitor.isNotEmpty() && account.isNotEmpty()) {
            val params = Pendo.PendoInitParams()
            params.visitorId = visitor
            params.accountId = account
            Pendo.initSDK(this, appKey, params)
        }
        else Pendo.initSDK(this, appKey, null)
    }

    /**
     * Switches the Pendo visitor. A non-empty [overrideAccount] is used as the account instead of [orgId].
     */
    fun switchAccount(analyticsId: String, orgId: String, patientType: String, overrideAccount: String) {
        val userUUID = analyticsId.ifEmpty { null }
        var accountId = orgId.ifEmpty { null }

        val additionalAttributes = HashMap<String, Any>()
        if (orgId.isNotEmpty()) additionalAttributes["organizationId"] = orgId
        else accountId = null
        // A non-empty override wins over orgId: for example, orgId "" and overrideAccount "A1"
        // give account "A1" with no organizationId attribute.
        if (overrideAccount.isNotEmpty()) accountId = overrideAccount

        additionalAttributes["userType"] = patientType
        Pendo.switchVisitor(userUUID, accountId, additionalAttributes, null)
    }

}
