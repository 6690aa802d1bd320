// kotlin-stub
// The real androidx ActivityResultContract.SynchronousResult under the name app/core/AppUtils.kt
// imports (AppUtils' abstract members are ActivityResultContract's).
package results

typealias SynchronousResult = androidx.activity.result.contract.ActivityResultContract.SynchronousResult<Any?>
