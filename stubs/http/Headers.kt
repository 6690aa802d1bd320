// kotlin-stub
// OkHttp's Headers under the name app/core/AppUtils.kt imports: the real okhttp3.Headers. Its
// constructor is private, so the shrunk code's Headers(namesAndValues) call goes through headersOf.
package http

typealias Headers = okhttp3.Headers

fun Headers(namesAndValues: Array<out String>): okhttp3.Headers = okhttp3.Headers.headersOf(*namesAndValues)
