/*
 * Enum of the screen names sent with screen views.
 */
package cz.dornetix.ikiosek

/**
 * Screen names reported in the analytics "screen_view" event.
 */
enum class Screen {
    HOME, ISSUE_LIST, ISSUE, MAGAZINE_LIST, THUMBS
}
