// Stands for emoji2's FontRequestEmojiCompatConfig.FontProviderHelper, which the load step only
// holds; fetching goes through androidx.core's FontsContractCompat.
package ua;

public final class ProgressTracker {
}
