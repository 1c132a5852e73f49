// Stand-in for Fotoapparat's preview scale types.
package io.fotoapparat.parameter

enum class ScaleType { CenterCrop, CenterInside }
