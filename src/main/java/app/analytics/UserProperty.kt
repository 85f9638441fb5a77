/*
 * Fixed constant sets for analytics user property keys and theme mode values.
 */
package app.analytics

enum class UserProperty { PREF_FLAG, LCI_STATUS, ORIENTATION }

enum class ThemeMode { SYSTEM_LIGHT, SYSTEM_DARK, LIGHT, DARK, UNKNOWN }
