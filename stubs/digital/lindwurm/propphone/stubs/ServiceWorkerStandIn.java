/*
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric's device lacks
 * (getInstance throws there). Bridge hands it a ServiceWorkerClient at start; this controller
 * keeps that client as the provider would.
 */
package digital.lindwurm.propphone.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkerStandIn {
    private static Controller instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) instance = new Controller();
        return instance;
    }

    public static class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
