/*
 * Converts values for display and transport: one method renders a string as a black-and-white QR
 * code bitmap, and the other flattens a JSONObject into a URL query string.
 */
package com.pelnevex.atmsexpressscanner.Helpers

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.util.EnumMap
import org.json.JSONArray
import org.json.JSONObject

class Utils {

    companion object {
        /**
         * Encodes value as a UTF-8 QR code with a two-module quiet zone, at a requested size of
         * size by size pixels.
         */
        fun generateQrCodeBitmap(value: String, size: Int): Bitmap {
            val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            hints[EncodeHintType.MARGIN] = 2

            val writer = QRCodeWriter()

            val bitMatrix = writer.encode(value, BarcodeFormat.QR_CODE, size, size, hints)
            // Width and height are read back from the matrix rather than taken from size.
            val width = bitMatrix.width
            val height = bitMatrix.height

            val pixels = IntArray(width * height)

            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Pixels are stored row by row: with width 200, the cell at x 3, y 1 goes to
                    // index 203.
                    pixels[y * width + x] = if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }

            // RGB_565 is enough here because only pure black and pure white are drawn.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)

            return bitmap
        }

        /**
         * Nested objects recurse with their key prefixed plus a dot, arrays become empty entries,
         * and other values are Uri-encoded. For example, {"a":1,"b":{"c":"x y"}} becomes
         * "a=1&b.c=x%20y".
         */
        fun jsonObjectToQueryString(
            obj: JSONObject,
            nesting: String = "",
        ): String =
            obj.keys().asSequence().map { key : String ->
                when (val subObj = obj.get(key)) {
                    is JSONObject -> jsonObjectToQueryString(subObj, "$nesting$key.")
                    is JSONArray  -> ""
                    else -> "$nesting$key=${Uri.encode(subObj.toString())}"
                }
            }.joinToString("&")
    }
}
