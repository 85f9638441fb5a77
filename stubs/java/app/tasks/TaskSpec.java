// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/ads and app/support call.
package app.tasks;

public final class TaskSpec { public TaskSpec(Object target, Object callback, int kind) {} }
