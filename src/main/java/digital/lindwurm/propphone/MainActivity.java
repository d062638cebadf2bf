/*
 * Hosts the Capacitor web app and lets PropLinkPlugin see every key event before normal handling.
 */
package digital.lindwurm.propphone;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Capacitor builds its bridge inside super.onCreate, so the plugin must be registered
        // before that call.
        registerPlugin(PropLinkPlugin.class);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // If the plugin returns true, the key is consumed and default dispatch never sees it.
        if (PropLinkPlugin.dispatchKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
