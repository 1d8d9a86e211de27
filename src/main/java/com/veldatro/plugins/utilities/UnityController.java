/*
 * Delivers string messages to a Unity GameObject method from any thread. Each send starts a new
 * thread that validates its inputs and calls UnityPlayer.UnitySendMessage through
 * sendMessageToUnityPlayer. A failed send is retried after growing delays, and nothing is returned
 * to the caller.
 */
package com.veldatro.plugins.utilities;

import com.unity3d.player.UnityPlayer;

public class UnityController implements RGDebugTags
{

    public static void sendMessageToUnity(String gameObjName, final String functionName, final String message) {
        tryToSendMessageToUnity(gameObjName, functionName, message);
    }

    private static void tryToSendMessageToUnity(final String gameObject, final String functionName, final String message) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int maxRetryAttempts = 5;
                int retryCount = 0;
                long waitBeforeNextRetry = 1000;

                // A null message or a null or empty target drops the send; these logs go through
                // RGPluginsLog.e and appear only while isDebug is true.
                if (message == null) {
                    RGPluginsLog.e(TAG, "Message is null, so not sending message to unity");
                    return;
                }

                if (functionName == null || functionName.isEmpty() || gameObject == null || gameObject.isEmpty()) {
                    RGPluginsLog.e(TAG, "Function/gameobject is null, so not sending message to unity");
                    return;
                }
                boolean messageSent = sendMessageToUnityPlayer(gameObject, functionName, message);
                // Allows up to five retries after the first try, six attempts in all. The delay is
                // multiplied by 5 before each sleep, giving waits of 5, 25, 125, 625 and 3125
                // seconds.
                while (!messageSent) {
                    RGPluginsLog.e(TAG, "Retrying To Send Reward data To Application/Game");
                    if (retryCount >= maxRetryAttempts) {
                        RGPluginsLog.e(TAG, "Retry " + maxRetryAttempts + " time, Stoping thread");
                        break;
                    }
                    retryCount++;
                    waitBeforeNextRetry *= 5;
                    try {
                        Thread.sleep(waitBeforeNextRetry);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is logged, and the next attempt still runs.
                        RGPluginsLog.e(TAG_ASSET_BUNDLE, e);
                    }
                    messageSent = sendMessageToUnityPlayer(gameObject, functionName, message);
                }
            }

        });
        thread.start();

    }

    /**
     * Returns true when no retry should follow: the message was sent, the Unity player class is
     * missing, or another Error occurred. Only UnsatisfiedLinkError and ordinary exceptions return
     * false and trigger a retry.
     */
    private static boolean sendMessageToUnityPlayer(String gameObject, String functionName, String message) {
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
        } catch (Exception e) // if unityPlayer Class not found
        {
            RGPluginsLog.e(TAG, e); // if not unity game than also return true in bool
            return true;
        }
        try {
            UnityPlayer.UnitySendMessage(gameObject, functionName, message);
            RGPluginsLog.importantLog(TAG, "Message Sent To Unity");
            return true;
        } catch (java.lang.UnsatisfiedLinkError error) {
            RGPluginsLog.e(TAG, error.getMessage());
        } catch (Exception e) {
            RGPluginsLog.e(TAG, e.getMessage());
        } catch (java.lang.NoClassDefFoundError error) // to catch Exception if unityPlayer class not found
        {
            RGPluginsLog.e(TAG, error.getMessage());
            return  true;
        } catch (java.lang.Error error) {
            RGPluginsLog.d(TAG, error.getMessage());
            return true;
        }
        return false;
    }

}
