// kotlin-stub
// kotlin-reflect's PackageFragmentDescriptorImpl, which the stubs already stand for as
// descriptorimpl.PackageFragmentDescriptorImpl: app/core/AppUtils.kt imports it from impl.
package impl

typealias PackageFragmentDescriptorImpl = descriptorimpl.PackageFragmentDescriptorImpl
