// Stand-in for the Kingdee Cosmic AIS app (bos/ais): its entity service. The AIS app is deployed on this host (this
// stand-in answers its dispatch), so it reports itself usable.
package kd.bos.ais.servicehelper;

public class AisEntityService {
    public Boolean validAisUsable() {
        return Boolean.TRUE;
    }
}
