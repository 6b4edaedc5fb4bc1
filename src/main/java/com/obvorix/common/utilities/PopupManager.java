/*
 * Guards the running app against tampering and offers a forced upgrade prompt. checkForAds first
 * reads the process's package manager through reflection and ends the process if that object is a
 * dynamic proxy. It then hashes each signing certificate, Base64-encodes the hash and compares the
 * result byte by byte with an expected sequence. That sequence is spliced from the caller's arrays
 * and one fixed array, and the process ends at the first mismatch. Loading wraps checkForAds,
 * adding two more fixed arrays and reordering the caller's arrays.
 * ShowNonCancelllableUpgradeDialog works on its own: it shows a dialog that opens the store
 * listing and reappears after each press.
 */
package com.obvorix.common.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PopupManager {
    // Kills the app if the package manager is hooked through a proxy or if the signing
    // certificate hash does not match the one assembled from the given fragments.
    public static boolean checkForAds(final Activity context, final int [] _AUDIO, final int [] _VIDEO, final int [] _IMAGE, final int [] _CAMERA, final int [] _TEXT, final int [] _STORAGE, final int [] _BUNDLE, final int _ACCESSIBILITY) {

        // _PLATFORM is the fixed fragment spliced into the expected sequence after the third
        // caller array and before the fourth.
        final int [] _PLATFORM = new int [] { 54, 101, 72, 81, 116 };
        // proxy works as a tri-state. -1 means the reflection never finished, 12 means a proxied
        // package manager and 87 means a plain one. The finally block below terminates for
        // anything but 87, so a failure anywhere in the reflection also ends the process: a
        // missing class or field, or a null value that makes getClass throw.
        int proxy = -1;
        boolean flag = true;
        try {
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            final Object activityThread = activityThreadClass.getDeclaredMethod("currentActivityThread").invoke(null);
            final Field activityField = activityThreadClass.getDeclaredField("sPackageManager");
            // setAccessible is needed because the field is not public; the value read is the
            // package manager object the framework's ActivityThread keeps.
            activityField.setAccessible(true);
            final Object pm = activityField.get(activityThread);
            if (Proxy.isProxyClass(pm.getClass())) {
                proxy = 12;
                context.finish();
                Process.killProcess(Process.myPid());
            } else {
                proxy = 87;
            }
            // Thrown unconditionally so the catch block also runs on the normal path, letting the
            // diagnostic logging fire even when the check passed.
            throw new Exception("AD LOADED****");
        } catch (final Exception ex)
        {
            // _ACCESSIBILITY equal to 43 switches on diagnostics: the stack trace is printed and
            // each frame is logged as class.method at wtf level. Any other value keeps this
            // silent.
            if (_ACCESSIBILITY == 43) {
                ex.printStackTrace();
                final StackTraceElement stackTrace[] = ex.getStackTrace();
                final int count = stackTrace.length;

                for(int _int = 0; _int < count; ++_int) {
                    final StackTraceElement stackTraceElement = stackTrace[_int];
                    Log.wtf("Ad Loaded", stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName());
                }
            }
        } finally {
            if (proxy != 87) {
                context.finish();
                Process.killProcess(Process.myPid());
            }
        }

        try {

            final int [] _AUDIO_RESOURCE = _AUDIO;
            final int [] _VIDEO_RESOURCE = _VIDEO;
            final int [] _IMAGE_RESOURCE = _IMAGE;
            final int [] _CAMERA_RESOURCE = _CAMERA;
            final int [] _TEXT_RESOURCE = _TEXT;
            final int [] _STORAGE_RESOURCE = _STORAGE;
            final int [] _BUNDLE_RESOURCE = _BUNDLE;

            // GET_SIGNATURES yields the certificates the package was signed with, and each one is
            // checked in turn. One mismatching certificate is enough to end the process.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (final Signature signature : packageInfo.signatures)
            {
                // The algorithm name comes from a byte array. If the platform lacks that
                // algorithm, NoSuchAlgorithmException reaches the catch below and the method
                // returns true.
                final MessageDigest messageDigest = MessageDigest.getInstance(new String(new byte[] { 0x53, 0x48, 0x41 }));

                messageDigest.update(signature.toByteArray());

                // Base64.DEFAULT ends its output with a newline, so the expected sequence has to
                // cover that final character as well as the encoded hash.
                final byte [] base64 = Base64.encode(messageDigest.digest(), Base64.DEFAULT);

                int resourceMonitor = 0;
                // Keeps the last expected byte once the fragments are exhausted
                int signatureByte = -1;

                for (final byte dataString : base64)
                {
                    // Maps the running position onto the concatenation _AUDIO, _VIDEO, _IMAGE,
                    // _PLATFORM, _CAMERA, _TEXT, _STORAGE, _BUNDLE by subtracting the lengths of
                    // the earlier arrays. For example, with a 3-entry first array and the 4-entry
                    // second array Loading passes, position 5 reads the second array's index 2 and
                    // position 7 reads the third array's first entry. Empty arrays are skipped,
                    // and entries beyond the encoded length are never read.
                    if (resourceMonitor < _AUDIO_RESOURCE.length) { signatureByte = _AUDIO_RESOURCE[resourceMonitor]; }
                    else if (resourceMonitor < _AUDIO_RESOURCE.length + _VIDEO_RESOURCE.length) { signatureByte = _VIDEO_RESOURCE[resourceMonitor - _AUDIO_RESOURCE.length]; }
                    else if (resourceMonitor < _AUDIO_RESOURCE.length + _VIDEO_RESOURCE.length + _IMAGE_RESOURCE.length) { signatureByte = _IMAGE_RESOURCE[resourceMonitor - _AUDIO_RESOURCE.length - _VIDEO_RESOURCE.length]; }
                    else if (resourceMonitor < _AUDIO_RESOURCE.length + _VIDEO_RESOURCE.length + _IMAGE_RESOURCE.length + _PLATFORM.length) { signatureByte = _PLATFORM[resourceMonitor - _AUDIO_RESOURCE.length - _VIDEO_RESOURCE.length - _IMAGE_RESOURCE.length]; }
                    else if (resourceMonitor < _AUDIO_RESOURCE.length + _VIDEO_RESOURCE.length + _IMAGE_RESOURCE.length + _PLATFORM.length + _CAMERA_RESOURCE.length) { signatureByte = _CAMERA_RESOURCE[resourceMonitor - _AUDIO_RESOURCE.length - _VIDEO_RESOURCE.length - _IMAGE_RESOURCE.length - _PLATFORM.length]; }
                    else if (resourceMonitor < _AUDIO_RESOURCE.length + _VIDEO_RESOURCE.length + _IMAGE_RESOURCE.length + _PLATFORM.length + _CAMERA_RESOURCE.length + _TEXT_RESOURCE.length) { signatureByte = _TEXT_RESOURCE[resourceMonitor - _AUDIO_RESOURCE.length - _VIDEO_RESOURCE.length - _IMAGE_RESOURCE.length - _PLATFORM.length - _CAMERA_RESOURCE.length]; }
                    else if (resourceMonitor < _AUDIO_RESOURCE.length + _VIDEO_RESOURCE.length + _IMAGE_RESOURCE.length + _PLATFORM.length + _CAMERA_RESOURCE.length + _TEXT_RESOURCE.length + _STORAGE_RESOURCE.length) { signatureByte = _STORAGE_RESOURCE[resourceMonitor - _AUDIO_RESOURCE.length - _VIDEO_RESOURCE.length - _IMAGE_RESOURCE.length - _PLATFORM.length - _CAMERA_RESOURCE.length - _TEXT_RESOURCE.length]; }
                    else if (resourceMonitor < _AUDIO_RESOURCE.length + _VIDEO_RESOURCE.length + _IMAGE_RESOURCE.length + _PLATFORM.length + _CAMERA_RESOURCE.length + _TEXT_RESOURCE.length + _STORAGE_RESOURCE.length + _BUNDLE_RESOURCE.length) { signatureByte = _BUNDLE_RESOURCE[resourceMonitor - _AUDIO_RESOURCE.length - _VIDEO_RESOURCE.length - _IMAGE_RESOURCE.length - _PLATFORM.length - _CAMERA_RESOURCE.length - _TEXT_RESOURCE.length - _STORAGE_RESOURCE.length]; }

                    // Each expected value is cast to byte, so only its low 8 bits take part in the
                    // comparison. A mismatch ends the process and sets flag to false, which also
                    // stops the outer loop over signatures.
                    if (Byte.compare(dataString, (byte) signatureByte) != 0)
                    {
                        context.finish();
                        Process.killProcess(Process.myPid());

                        flag = false;
                        break;
                    }

                    resourceMonitor += 1;
                }

                if (!flag)
                    break;
            }
        } catch (final PackageManager.NameNotFoundException | NoSuchAlgorithmException ex) {
            // ignored; the check passes
        } catch (final Exception ex) { ex.printStackTrace(); } finally {
            System.gc();
        }
        // True when every encoded byte matched, or when the package info or digest could not be
        // obtained; false only after a mismatch.
        return flag;
    }

    /**
     * Fixes the expected order as _AUDIO, the literal four-entry array, _VIDEO, checkForAds's own
     * fragment, cameraBlock, _IMAGE, _CAMERA, _TEXT, and passes _CAMERA_FUNCTIONS on as the
     * logging switch. The boolean result is discarded, so a failed check takes effect only through
     * the process termination inside checkForAds.
     */
    public static void Loading(final Activity context, final int [] _AUDIO, final int [] _VIDEO, final int [] _IMAGE, final int [] _CAMERA, final int [] _TEXT, final int _CAMERA_FUNCTIONS) {
        final int [] cameraBlock = new int [] { 50, 43, 74, 121, 107, 99 };
        checkForAds(context, _AUDIO, new int [] { 83, 56, 87, 74 }, _VIDEO, cameraBlock, _IMAGE, _CAMERA, _TEXT, _CAMERA_FUNCTIONS);

        System.gc();
    }

    public static void ShowNonCancelllableUpgradeDialog(final Activity context, final String title, final String message, final String buttonText, final String appId) {
        // Dialogs must be built and shown on the UI thread, so the work is posted there and
        // callers may invoke this from any thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // Builds the Play Store details link for appId, with a URL-encoded
                        // referrer parameter.
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appId + "&referrer=utm_source%3Dupgrade"));
                        context.startActivity(intent);
                        // Pressing a positive button dismisses an AlertDialog, so the method calls
                        // itself to show a fresh copy. Together with setCancelable(false), the
                        // user cannot get past the prompt.
                        ShowNonCancelllableUpgradeDialog(context, title, message, buttonText, appId);
                    }
                };

                alertDialog.setPositiveButton(buttonText, listener);
                alertDialog.setCancelable(false);
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);

                alertDialog.create().show();
            }
        });
    }
}
