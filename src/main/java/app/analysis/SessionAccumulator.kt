package app.analysis

/** The name app/core/AppUtils.kt builds summaries under: the LoadCalculator. */
typealias SessionAccumulator = LoadCalculator
