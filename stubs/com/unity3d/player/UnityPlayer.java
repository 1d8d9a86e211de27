// Stand-in for Unity's UnityPlayer (the host engine, not part of this library): it only makes each
// message that the library sends to the game visible, as a log line under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    /**
     * Unlike Unity, this stub invokes no GameObject method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
