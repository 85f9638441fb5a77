// Stand-in for the Firebase SDK's app-core internals that app/support calls (not rebuilt): only those members.
package app.storage;

import android.content.Context;

import app.events.EventPublisher;

public class ConfigStorage { public ConfigStorage(Context context, String key, EventPublisher publisher) {} }
