package com.altatix.runner.toolchain

/** Marks a suggestion as a preparation step rather than a run of the project itself. */
enum class Setup {
    /** Other runners fail until it has run. */
    NEEDED,

    /** Optional preparation. */
    OFFERED,
}
