// Stand-in for the ads SDK's internals (not rebuilt): a type the library pieces in app/mediation name.
package app.ads;

public class AdFormat {}
