/*
 * Hosts the React Native component registered as "vlcapp" as the app's main screen.
 */
package io.dradavex.vlcapp;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "vlcapp";
    }

}
