/*
 * Stand-in for the device's native key-code names, which Robolectric lacks (there
 * KeyEvent.keyCodeToString gives the bare number). The name of a code is taken from KeyEvent's
 * own KEYCODE_ constants, without the prefix, as the native table gives it.
 */
package digital.lindwurm.propphone.stubs;

import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@Implements(KeyEvent.class)
public class KeyNamesStandIn extends ShadowKeyEvent {
    private static final String PREFIX = "KEYCODE_";

    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) {
        for (Field field : KeyEvent.class.getFields()) {
            try {
                if (field.getName().startsWith(PREFIX) && field.getType() == int.class
                        && Modifier.isStatic(field.getModifiers()) && field.getInt(null) == keyCode) {
                    return field.getName().substring(PREFIX.length());
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return null;
    }
}
