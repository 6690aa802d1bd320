// kotlin-stub
// kotlin-reflect's FqName, which the stubs already stand for as names.QualifiedName: app/core/AppUtils.kt
// names it FqName.
package names

typealias FqName = QualifiedName
