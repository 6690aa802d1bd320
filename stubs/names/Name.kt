// kotlin-stub
// kotlin-reflect's Name, which the stubs already stand for as names.Key: app/core/AppUtils.kt names it Name.
package names

typealias Name = Key
