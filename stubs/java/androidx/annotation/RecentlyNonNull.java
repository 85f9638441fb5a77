// Stand-in for the annotation the Android SDK's android.jar carries (no registry serves it); the ads SDK's mediation API is marked with it.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {}
