package io.dradavex.vlcapp.stubs;

import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for React Native's JS side, whose runtime can't load on a JVM: a ReactApplicationContext
 * with a catalyst instance, whose event emitter records each event (and prints it, given a
 * stream). It creates the native modules of the application's packages as React Native does.
 */
public class JsSide extends ReactApplicationContext {
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final PrintStream out;

    public JsSide(Context base, PrintStream out) {
        super(base);
        this.out = out;
    }

    @Override
    public boolean hasCatalystInstance() {
        return true;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> module) {
        return module.cast(Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[]{module}, (proxy, method, args) -> {
            if (method.getName().equals("emit")) {
                String event = args[0] + " " + args[1];
                events.add(event);
                if (out != null)
                    out.println("JS event: " + event);
            }
            return null;
        }));
    }

    /** The module of that name, from the packages of the application's ReactNativeHost. */
    @SuppressWarnings("unchecked")
    public NativeModule module(String name) throws ReflectiveOperationException {
        ReactNativeHost host = ((ReactApplication) getApplicationContext()).getReactNativeHost();
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            try {
                for (NativeModule module : reactPackage.createNativeModules(this))
                    if (module.getName().equals(name))
                        return module;
            } catch (UnsupportedOperationException servedByGetModule) {
                // React Native's own core package hands out its modules through getModule.
            }
        }
        throw new IllegalArgumentException("no native module " + name);
    }
}
