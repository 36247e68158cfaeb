/*
 * Renders a drawable into a square bitmap, then clips it to a rounded square by painting a rounded
 * rectangle with a shader over that bitmap.
 */
package io.github.lantevik.carptocar.launcher

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** 应用图标：画成 sizePx 见方的圆角位图。 */
object AppIcons {
    private const val CORNER_FRACTION = 0.22f

    fun rounded(drawable: Drawable, sizePx: Int): Bitmap {
        // Sizes below 1 become 1, because a bitmap needs positive dimensions.
        val size = sizePx.coerceAtLeast(1)
        val square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // The drawable's own bounds are restored, since icon drawables are shared.
        val old = drawable.copyBounds()
        drawable.setBounds(0, 0, size, size)
        drawable.draw(Canvas(square))
        drawable.bounds = old
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        // The corner radius scales with size: 96px gives about 21px.
        val r = size * CORNER_FRACTION
        Canvas(out).drawRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), r, r, paint)
        return out
    }
}
