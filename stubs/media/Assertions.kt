// kotlin-stub
// Media3's Assertions, which the stubs already stand for as mediautil.Checks: app/core/AppUtils.kt
// names it media.Assertions.
package media

typealias Assertions = mediautil.Checks
