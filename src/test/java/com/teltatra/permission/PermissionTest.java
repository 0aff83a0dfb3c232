/*
 * Tests the Permissions request builder against a Robolectric activity and checks what reaches an
 * IPermissionCallBack. Each request test starts a request. answerDialog then takes the dialog
 * activity that the request started for a result and sends back the requested names with the given
 * grant codes. The callback adds one line per outcome to the shared results list, and the
 * assertions compare that list. setUp must run first so ContextHolder holds the application before
 * any Permissions call. The last test reads permission state through the checks, with no dialog
 * involved.
 */
package com.teltatra.permission;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.permission.action.IPermissionCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private Activity activity;
    /**
     * Records each callback outcome in arrival order as "granted [...]" or "denied [...]", so one
     * equality check covers both the kind and the number of callbacks. JUnit builds a new test
     * instance per test, so each test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();
    private final IPermissionCallBack callBack = new IPermissionCallBack() {
        @Override
        public void onGranted(String... permissions) {
            results.add("granted " + Arrays.toString(permissions));
        }

        @Override
        public void onDenied(String... permissions) {
            results.add("denied " + Arrays.toString(permissions));
        }
    };

    @Before
    public void setUp() {
        // The application context is installed before the activity is built, so any code reading
        // ContextHolder sees this test's application.
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        // setup() drives the activity through create, start and resume, so it can start the dialog
        // activity and later receive its result.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Answers the system permission dialog that the request opened. */
    private void answerDialog(int... grantResults) {
        // This first idle runs the work the request posted to the main looper, which starts the
        // dialog. Without it, the next started activity could still be missing when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // The answer copies the permission names from the dialog's own intent, so the result
        // always matches what the request asked for. An empty grantResults array, as in
        // interruptedRequestIsNoGrant, sends names with no grant codes at all.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults);
        // This delivers RESULT_OK with the answer to the activity. The idle that follows runs
        // whatever callback work the result posts.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // P1
    @Test
    public void requestAsksTheSystemAndReportsTheGrant() {
        Permissions.with(activity).with(READ_PHONE_STATE).request(callBack);
        answerDialog(PERMISSION_GRANTED);
        assertEquals(Collections.singletonList("granted [" + READ_PHONE_STATE + "]"), results);
    }

    @Test
    public void grantedPermissionNeedsNoDialog() {
        // The permission is already granted in the shadow application, so the request should
        // report the grant at once. The null next started activity shows that no dialog was
        // opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        Permissions.with(activity).with(READ_PHONE_STATE).request(callBack);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Collections.singletonList("granted [" + READ_PHONE_STATE + "]"), results);
    }

    @Test
    public void deniedPermissionReachesTheDeclinedAction() {
        final List<String> declined = new ArrayList<>();
        // The declined action receives the controller and the denied permissions. After it calls
        // cancel(), the callback is still expected to report the denial once, which the second
        // assertion checks.
        Permissions.with(activity).with(READ_PHONE_STATE).withDeclinedAction((controller, permissions) -> {
            declined.add(permissions.getPermission()[0]);
            controller.cancel();
        }).request(callBack);
        answerDialog(PERMISSION_DENIED);
        assertEquals(Collections.singletonList(READ_PHONE_STATE), declined);
        assertEquals(Collections.singletonList("denied [" + READ_PHONE_STATE + "]"), results);
    }

    @Test
    public void interruptedRequestIsNoGrant() {
        Permissions.with(activity).with(READ_PHONE_STATE).request(callBack);
        // Answering with no grant codes stands for a dialog closed without a choice. The request
        // must still end in exactly one denied report, not a grant and not silence.
        answerDialog();
        assertEquals(Collections.singletonList("denied [" + READ_PHONE_STATE + "]"), results);
    }

    // P2
    @Test
    public void checksReadThePermissionState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_PHONE_STATE);
        assertTrue(Permissions.checkPermissionGranted(activity, ACCESS_FINE_LOCATION));
        assertEquals(PERMISSION_DENIED, Permissions.checkPermission(activity, READ_PHONE_STATE));
        // A single granted permission gives GRANTED. Adding the denied one turns the whole set to
        // DENIED, so a set counts as granted only when every member is.
        assertEquals(PERMISSION_GRANTED, Permissions.with(activity).with(ACCESS_FINE_LOCATION).checkPermissions());
        assertEquals(PERMISSION_DENIED,
                Permissions.with(activity).with(ACCESS_FINE_LOCATION, READ_PHONE_STATE).checkPermissions());
        // Rationale display is switched on in the shadow package manager, and shouldShowReason is
        // expected to report it for that permission.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        assertTrue(Permissions.shouldShowReason(activity, READ_PHONE_STATE));
    }
}
