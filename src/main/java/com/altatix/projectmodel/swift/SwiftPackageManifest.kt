/*
 * Reads a Package.swift statically into its package name, products and targets, using SwiftCalls
 * to find the first `Package(` call and its labelled arguments.
 */
package com.altatix.projectmodel.swift

/** What a Package.swift declares in its `Package(…)` call, read statically. */
data class SwiftPackageManifest(
    val name: String?,
    val products: List<Product>,
    val targets: List<Target>,
) {
    /** `.executable(name:targets:)` is "executable", `.library(…)` "library". */
    data class Product(val kind: String, val name: String, val targets: List<String>)

    /** [kind] as written: `executableTarget`, `target`, `testTarget` … */
    data class Target(val kind: String, val name: String)

    companion object {
        fun read(text: String): SwiftPackageManifest {
            val swift = SwiftCalls(text)
            // Without a `Package(` call the arguments are empty, so the result has a null name and
            // no products or targets.
            val arguments = swift.call("Package").orEmpty()
            // Entries lacking a string-literal name are dropped; the kind is the called name, e.g.
            // `.executable(name: "cli", targets: ["Cli"])` gives Product("executable", "cli",
            // ["Cli"]).
            val products = swift.elements(arguments["products"]).mapNotNull { (kind, args) ->
                swift.string(args["name"])?.let { Product(kind, it, swift.strings(args["targets"])) }
            }
            val targets = swift.elements(arguments["targets"]).mapNotNull { (kind, args) ->
                swift.string(args["name"])?.let { Target(kind, it) }
            }
            return SwiftPackageManifest(swift.string(arguments["name"]), products, targets)
        }
    }
}
