/*
 * Stand-in for the maker's online promotion and ad service: plain. The paid build never binds it,
 * so it offers no ad network, parameter or banner.
 */
package uk.co.zalnovik.onlinepromo;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class HelperService extends Service {

    public class LocalBinder extends Binder {
        public HelperService getService() {
            return HelperService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public int GetAdNetwork() {
        return -1;
    }

    public int GetAIFNETParameter(int index) {
        return -1;
    }

    public void GetBanner(int slot, int type) {
    }
}
