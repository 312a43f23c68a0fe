package com.prividor.android.salesforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.prividor.android.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 46: connecting a Salesforce account; the stand-in (a sign-in service, not rebuilt) refuses to link one. */
public class SalesforceTest extends AppTestBase {

    @Test
    public void refusedLinkClosesTheAuthScreenWithAnErrorAndLinksNothing() {
        signIn(ME);

        SalesforceAuthActivity auth = launch(SalesforceAuthActivity.class, new Intent(app, SalesforceAuthActivity.class));
        waitUntil(auth::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(account().requireAccountData().getSalesforceAccount());
    }
}
