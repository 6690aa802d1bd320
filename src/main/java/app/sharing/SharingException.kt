package app.sharing

/** The name app/core/AppUtils.kt throws a protocol rejection under: VersionRejectedException. */
typealias SharingException = VersionRejectedException
