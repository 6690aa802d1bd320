package support

import builtins.KotlinBuiltIns
import descriptors.TypeParameterDescriptor
import types.KotlinType
import types.TypeProjection

/**
 * Helpers the shrinker merged under one name. The sharing-server ones hand on to the app's own:
 * server addresses to app.time.DateUtils2, the key-rejected flag and reply error codes to
 * app.dates.DateUtils2. The type ones stand for kotlin-reflect's type utilities (builtIns,
 * asTypeProjection, replaceArgumentsWithStarProjections, representativeUpperBound, makeNullable);
 * only AppUtils.mapType calls them and nothing in the app runs that path.
 */
object Helpers {
    /** Set when the server answered 401/403, cleared by the next success; shared with the uploads. */
    @JvmStatic
    var keyRejected: Boolean
        get() = app.dates.DateUtils2.authRejected
        set(value) {
            app.dates.DateUtils2.authRejected = value
        }

    /** The server URL with one trailing slash, to append a script name such as "list.php" to. */
    @JvmStatic
    fun serverBaseUrl(address: String): String = app.time.DateUtils2.webAddress(address)

    /** The key a server's status and back-off are kept under. */
    @JvmStatic
    fun serverKey(address: String): String = app.time.DateUtils2.serverKey(address)

    /** The "error" field of a JSON reply; null when there is none. */
    @JvmStatic
    fun parseErrorCode(body: String?): String? = app.dates.DateUtils2.parseErrorCode(body)

    @JvmStatic
    fun builtIns(type: KotlinType): KotlinBuiltIns = throw UnsupportedOperationException()

    @JvmStatic
    fun asTypeProjection(type: KotlinType): TypeProjection = throw UnsupportedOperationException()

    @JvmStatic
    fun replaceArgumentsWithStarProjections(type: KotlinType): KotlinType = throw UnsupportedOperationException()

    @JvmStatic
    fun representativeUpperBound(descriptor: TypeParameterDescriptor): KotlinType = throw UnsupportedOperationException()

    @JvmStatic
    fun makeNullable(type: KotlinType): KotlinType = throw UnsupportedOperationException()
}
