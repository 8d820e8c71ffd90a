// Stand-in for MoPub's ImpressionsEmitter: hands each impression to every registered listener.
package com.mopub.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImpressionsEmitter {
    private static final List<ImpressionListener> sListeners = new CopyOnWriteArrayList<>();

    public static void addListener(ImpressionListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(ImpressionListener listener) {
        sListeners.remove(listener);
    }

    public static void send(String adUnitId, ImpressionData impressionData) {
        for (ImpressionListener listener : sListeners) {
            listener.onImpression(adUnitId, impressionData);
        }
    }
}
