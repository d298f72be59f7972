// Stand-in for esafirm's ImagePicker image model: a picked image as a readable file path.
package com.esafirm.imagepicker.model

class Image(val path: String)
