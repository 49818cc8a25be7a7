// Stand-in support (not a library of its own): the in-memory Firebase stand-ins keep their data per running
// Application, as the real services keep it per installed app, so that each new app process starts clean.
package standin;

import android.app.ActivityThread;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public final class PerApp<T> {
    private final Map<Object, T> states = new WeakHashMap<>();
    private final Supplier<T> factory;

    public PerApp(Supplier<T> factory) { this.factory = factory; }

    public synchronized T get() {
        Object app = ActivityThread.currentApplication();
        Object key = app == null ? PerApp.class : app;
        T state = states.get(key);
        if (state == null) { state = factory.get(); states.put(key, state); }
        return state;
    }
}
