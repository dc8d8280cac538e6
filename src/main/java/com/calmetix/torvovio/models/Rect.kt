package com.calmetix.torvovio.models

/**
 * A detected box as fractions of the image, as the Dart side reads it from ModelResultForFlutter:
 * x = left, y = top, w = width, h = height. The constructor takes them in the order top, width,
 * left, height.
 */
class Rect (
    var y: Float,
    var w: Float,
    var x: Float,
    var h: Float
)
