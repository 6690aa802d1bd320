// kotlin-stub
// Media3's SubtitleParser.OutputOptions, which the stubs already stand for as subtitles.OutputOptions:
// app/core/AppUtils.kt imports it from subtitle.
package subtitle

typealias OutputOptions = subtitles.OutputOptions
