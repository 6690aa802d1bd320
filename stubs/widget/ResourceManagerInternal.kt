// kotlin-stub
// The real appcompat ResourceManagerInternal under the name app/core/AppUtils.kt imports.
package widget

typealias ResourceManagerInternal = androidx.appcompat.widget.ResourceManagerInternal
