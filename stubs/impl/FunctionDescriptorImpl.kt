// kotlin-stub
// kotlin-reflect's FunctionDescriptorImpl, which the stubs already stand for as
// descriptorimpl.FunctionDescriptorImpl: app/core/AppUtils.kt imports it from impl.
package impl

typealias FunctionDescriptorImpl = descriptorimpl.FunctionDescriptorImpl
