// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.flags;

public class FlagList {}
