// Stand-in for Fotoapparat's camera configuration: a null flash mode leaves the flash as it is.
package io.fotoapparat.configuration

import io.fotoapparat.selector.Flash

data class CameraConfiguration(val flashMode: Flash? = null)
