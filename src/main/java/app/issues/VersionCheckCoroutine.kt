/*
 * Decides the update mode for the running app version from a remote rule list and records side
 * data for the update screen. The rule array for this package is fetched and cached under
 * "cnc_ver". When it differs from the cached copy, the old termination texts and update-frequency
 * keys are dropped. The cached array is then evaluated: each condition key that matches the
 * version code sets the mode, mode 1 also stores a frequency, and mode 3 stores the termination
 * title, text, button and url. Any failure outside the per-key checks yields 0.
 */
package app.issues

import android.content.Context
import android.text.TextUtils
import app.data.AppVersionUtils
import app.data.AppData.Fetcher
import cz.dornetix.ikiosek.MainActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gets terminate settings from remote .json
 * Returns the update mode for this app version, or 0 when anything fails.
 */
internal class VersionCheckCoroutine(private val activity: MainActivity) {
    suspend fun invokeSuspend(): Int {
        val pkg = activity.packageName
        val appContext = activity.applicationContext
        return try {
            val context: Context = appContext
            val sp = context.getSharedPreferences("cnc", 0)
            // Builds with a version code below 3 skip the download and rely on whatever array is
            // already cached.
            if (AppVersionUtils.versionCode(context) >= 3) {
                val data = Fetcher("https://img.publisher.example/static/data/sport/app-branding/_ver2.json").fetchJson().root
                if (data != null && data is JSONObject) {
                    val js = data
                    val and = js.getJSONObject("And")
                    // Entry by package name, or by the name stored under the package name
                    val isArray = and.optJSONArray(pkg)
                    // If "And" has no array under the package name, a string stored under that
                    // name is used as the lookup key instead; with neither, the cache is left as
                    // it was.
                    val json = isArray ?: and.optJSONArray(and.optString(pkg, pkg))
                    if (json != null) {
                        val oldJson = try {
                            sp.getString("cnc_ver", null)
                        } catch (ignore: Exception) {
                            null
                        }
                        val json2 = json.toString()
                        val edit2 = sp.edit()
                        edit2.putString("cnc_ver", json2)
                        if (json2 != oldJson) {
                            edit2.remove("cnc_ter_t")
                            edit2.remove("cnc_ter_x")
                            edit2.remove("cnc_ter_b")
                            edit2.remove("cnc_ter_u")
                            edit2.remove("cnc_udt_f")
                            edit2.remove("cnc_udt_c")
                        }
                        edit2.apply()
                    }
                }
            }
            // apply() updates the in-memory preferences at once, so a just-fetched array is read
            // back here; with nothing cached the parse throws and the method returns 0.
            val json = JSONArray(sp.getString("cnc_ver", null))
            var app = 0
            // Each key is a version condition such as ">=10"; a matching key sets the update mode
            for (i in 0 until json.length()) {
                val zero = json.getJSONObject(i)
                val keys = zero.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val oldApp = app
                    try {
                        val version = AppVersionUtils.versionCode(context)
                        // ">=" and "<=" are tested before ">" so those prefixes are not read as a
                        // plain ">". For version 12, ">=10" with value 1 gives 1.
                        if (key.startsWith(">=")) {
                            val key2 = key.replace(">=", "")
                            if (version >= Integer.decode(key2).toInt()) app = zero.optInt(key) else app = -1
                        } else if (key.startsWith("<=")) {
                            val key2 = key.replace("<=", "")
                            if (version <= Integer.decode(key2).toInt()) app = zero.optInt(key) else app = -1
                        } else if (key.startsWith(">")) {
                            val key2 = key.replace(">", "")
                            if (version > Integer.decode(key2).toInt()) app = zero.optInt(key) else app = -1
                        } else {
                            // Keys without a ">" or "<=" prefix, including "<", "=" and plain
                            // fields such as "freq" or "title", start out as -1 here.
                            app = -1
                        }
                        // Strict "<" and "=" keys are resolved by this second chain and stay -1
                        // when they do not match; for version 12, "<10" stays -1 while "=12" takes
                        // its value.
                        if (key.startsWith("<") && !key.startsWith("<=")) {
                            val key2 = key.replace("<", "")
                            if (version < Integer.decode(key2).toInt()) app = zero.optInt(key)
                        } else if (key.startsWith("=")) {
                            val key2 = key.replace("=", "")
                            if (version == Integer.decode(key2).toInt()) app = zero.optInt(key)
                        }
                        if (app == 1) {
                            // The frequency defaults to 1 when the rule object has no "freq"
                            // field.
                            val freq = zero.optInt("freq", 1)
                            val edit2 = sp.edit()
                            edit2.putInt("cnc_udt_f", freq)
                            edit2.apply()
                        }
                        if (app == 3) {
                            var terT: String? = zero.optString("title")
                            var terX: String? = zero.optString("text")
                            var terB: String? = zero.optString("button")
                            var terU: String? = zero.optString("url")
                            val edit2 = sp.edit()
                            // Putting null removes the key from SharedPreferences, so an empty
                            // field leaves nothing for the update screen to apply.
                            if (TextUtils.isEmpty(terT)) terT = null
                            edit2.putString("cnc_ter_t", terT)
                            if (TextUtils.isEmpty(terX)) terX = null
                            edit2.putString("cnc_ter_x", terX)
                            if (TextUtils.isEmpty(terB)) terB = null
                            edit2.putString("cnc_ter_b", terB)
                            if (TextUtils.isEmpty(terU)) terU = null
                            edit2.putString("cnc_ter_u", terU)
                            edit2.apply()
                        }
                        // -1 means no match, so the mode from earlier keys is kept; among matching
                        // keys the one seen last wins.
                        if (app == -1) app = oldApp
                    } catch (e: Exception) {
                        // A condition that is not a number, such as ">=abc", only skips that key.
                        app = oldApp
                    }
                }
            }
            app
        } catch (e: Exception) {
            0
        }
    }
}
