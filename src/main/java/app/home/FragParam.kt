/*
 * A one-member enum; each new screen needs its own constant here.
 */
package app.home

/** Screen names of the app's full-screen fragments in the analytics "screen_view" event. */
enum class FragParam {
    APP_UPDATE
}
