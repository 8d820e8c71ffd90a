/*
 * Holds one public Future per ad network in a shared DEFAULT instance; the class has no logic, so
 * callers read and assign these fields directly.
 */
package csdk.gluads;

import java.util.concurrent.Future;

public class KillSwitch {

    public static final KillSwitch DEFAULT = new KillSwitch();

    public Future<?> adMobEnabled;
    public Future<?> moPubEnabled;
    public Future<?> unityAdsEnabled;
    public Future<?> ironSourceEnabled;
    public Future<?> bidMachineEnabled;
    public Future<?> tapjoyEnabled;
    public Future<?> appLovinEnabled;
    public Future<?> adColonyEnabled;
    public Future<?> facebookAudienceNetworkEnabled;
}
