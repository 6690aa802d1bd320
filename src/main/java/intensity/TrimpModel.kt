package intensity

/** The name app/core/AppUtils.kt builds its TRIMP weights under: the TrimpCalculator. */
typealias TrimpModel = TrimpCalculator
