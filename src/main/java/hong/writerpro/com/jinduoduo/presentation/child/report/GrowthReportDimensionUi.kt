/*
 * Lists the five dimensions a growth report scores, each with a display label.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report

internal enum class GrowthReportDimensionUi {
    LEARNING,
    EXERCISE,
    READING,
    RESPONSIBILITY,
    PERSISTENCE;

    /**
     * The when is exhaustive, so a new constant won't compile until it gets a label.
     */
    val title: String
        get() = when (this) {
            LEARNING -> "\u5b66\u4e60"
            EXERCISE -> "\u8fd0\u52a8"
            READING -> "\u9605\u8bfb"
            RESPONSIBILITY -> "\u8d23\u4efb\u611f"
            PERSISTENCE -> "\u575a\u6301\u529b"
        }
}
