package io.github.qualebex.hidecomments.hook.engine

/**
 * The kind of match given to ViewShield.hide; the dynamic hooks here always pass PANEL.
 */
enum class MatchKind { NONE, ENTRY, PANEL }
