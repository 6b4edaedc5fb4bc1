/*
 * Robolectric tests for PopupManager. The first two tests replace the process-wide package manager
 * in ActivityThread.sPackageManager by reflection, call one of PopupManager's check methods and
 * assert that the activity finishes and the shadow process reports itself killed. The third test
 * drives the upgrade dialog through a click and checks the store intent it starts. restore()
 * writes back whatever setProcessPackageManager last saved.
 */
package com.obvorix.common.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PopupManagerTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own created,
     * started and resumed activity.
     */
    private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    private Object savedPackageManager;

    /**
     * The field is static, so get and set take null as the instance; the old value is kept before
     * the overwrite so restore() can put it back.
     */
    private void setProcessPackageManager(Object value) throws Exception {
        Field field = Class.forName("android.app.ActivityThread").getDeclaredField("sPackageManager");
        field.setAccessible(true);
        savedPackageManager = field.get(null);
        field.set(null, value);
    }

    @After
    public void restore() throws Exception {
        Field field = Class.forName("android.app.ActivityThread").getDeclaredField("sPackageManager");
        field.setAccessible(true);
        field.set(null, savedPackageManager);
    }

    private static int[] fragment() {
        return new int[] {65, 65, 65, 65};
    }

    @Test
    public void aSignatureThatDoesNotMatchTheFragmentsEndsTheApp() throws Exception {
        // A real IPackageManager implementation rather than a proxy, so this test reaches the
        // signature comparison instead of the proxy check.
        setProcessPackageManager(Class.forName("android.content.pm.IPackageManager$Default").getConstructor().newInstance());
        // The shadow package manager hands out this mutable PackageInfo, so the signature set on
        // the next line is the one PopupManager reads.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signatures = new Signature[] {new Signature("0123456789abcdef")};
        // Seven identical fragments and a final 0 are passed, and the one signature above must not
        // match them: the call has to answer false, finish the activity and kill the process.
        assertFalse(PopupManager.checkForAds(activity, fragment(), fragment(), fragment(), fragment(), fragment(), fragment(), fragment(), 0));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aProxiedPackageManagerEndsTheAppBeforeAnySignatureIsRead() throws Exception {
        boolean[] signatureRead = {false};
        // Every call on the proxy answers null; PopupManager is expected to notice the proxy
        // itself and stop before it compares anything.
        setProcessPackageManager(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Class.forName("android.content.pm.IPackageManager")},
                (proxy, method, args) -> null));
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signatures = new Signature[] {new Signature("0123456789abcdef") {
            @Override public byte[] toByteArray() {
                // The flag becomes true only when the bytes are read while the process is still
                // alive; a read after the kill leaves it false, so the final assertion also allows
                // a late read.
                signatureRead[0] = !ShadowProcess.wasKilled(Process.myPid());
                return super.toByteArray();
            }
        }};
        PopupManager.Loading(activity, fragment(), fragment(), fragment(), fragment(), fragment(), 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(activity.isFinishing());
        assertFalse(signatureRead[0]);
    }

    @Test
    public void theUpgradeDialogCannotBeCancelledAndOpensTheStoreAgainAndAgain() {
        PopupManager.ShowNonCancelllableUpgradeDialog(activity, "Update", "A new version", "Get it", "com.obvorix.maskgun");
        // Runs the work posted to the main looper so the dialog exists before getLatestDialog is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("A new version", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Get it", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Clicking the positive button must start a VIEW intent whose id query parameter is the
        // package name given above, then show a new dialog, so the user cannot get past it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.obvorix.maskgun", store.getData().getQueryParameter("id"));
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A reference comparison: the dialog shown after the click must be a different instance
        // from the first one, and it must be showing.
        assertTrue(again != dialog && again.isShowing());
    }
}
