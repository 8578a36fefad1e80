// Stand-in for the Flutter engine's embedding API, which is not served: only what this project's
// plugin calls. Whoever plays the engine hands in the app's Activity through it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
