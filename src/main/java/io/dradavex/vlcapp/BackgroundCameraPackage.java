/*
 * Registers the app's native code with React Native. createNativeModules returns a single
 * BackgroundCameraModule built on the context React Native passes in. createViewManagers returns
 * an empty list, so the package adds no native views.
 */
package io.dradavex.vlcapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands BackgroundCameraModule to React Native.
 */
public class BackgroundCameraPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on each call and is tied to the context given for that call.
        return Collections.singletonList(new BackgroundCameraModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
