package io.github.lantevik.carptocar.render

import android.graphics.Bitmap
import android.graphics.RectF

/** 叠加在合成画面最上层的卡片：位图 + 其在输出画面中的位置（像素）。 */
class OverlayCard(val bitmap: Bitmap, val bounds: RectF)
