package tech.solnovia.sdk

import co.touchlab.kermit.Logger
import co.touchlab.kermit.StaticConfig

/**
 * Base class of a companion object: gives it a logger tagged with the owning class, whose lines
 * go to Bugfender.
 */
abstract class WithLogger {
    val logger: Logger = Logger(
        StaticConfig(logWriterList = listOf(BugFenderLogger())),
        (javaClass.enclosingClass ?: javaClass).simpleName
    )
}
