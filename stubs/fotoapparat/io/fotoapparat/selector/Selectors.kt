// Stand-in for Fotoapparat's lens and flash selectors.
package io.fotoapparat.selector

enum class LensPosition { Back, Front }

enum class Flash { Off, Torch }

fun back() = LensPosition.Back
fun front() = LensPosition.Front
fun off() = Flash.Off
fun torch() = Flash.Torch
