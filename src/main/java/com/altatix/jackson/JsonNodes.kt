/*
 * Maps each child of a JSON node. A node with no children gives an empty list.
 */
package com.altatix.jackson

import tools.jackson.databind.JsonNode

/** The elements of an array node (or the values of an object node), each transformed. */
fun <T> JsonNode.mapElements(transform: (JsonNode) -> T): List<T> = buildList {
    for (element in this@mapElements) add(transform(element))
}
