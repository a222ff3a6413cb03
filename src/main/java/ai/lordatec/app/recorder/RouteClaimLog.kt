package ai.lordatec.app.recorder

/** Route claim outcome to log. */
enum class RouteClaimLog { NONE, NEVER_CONFIRMED, WITHDRAWN }
