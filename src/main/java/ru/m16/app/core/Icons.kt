package ru.m16.app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.core.content.ContextCompat

import java.io.File

import ru.m16.app.R

/** Иконки приложений для списка: нативные — по ресурсу, web — файл из пакета. */
object Icons {

  private const val SIZE = 192

  /** Иконка приложения в виде Bitmap (192px), либо дефолт оболочки, если не нашли. */
  fun forApp(context: Context, id: String): Bitmap {
    // a registry entry wins over a web app with the same id.
    Registry.find(id)?.let { return fromRes(context, it.iconRes) }
    val w = Installed.web(context, id)
    if (w != null) {
      val file = File(Installed.webRoot(context, w), w.icon)
      // decodeFile gives null for a non-image file, which falls through to the shell icon; the web
      // icon is not scaled to 192px.
      if (file.isFile) BitmapFactory.decodeFile(file.path)?.let { return it }
    }
    return fromRes(context, R.drawable.ic_shell)
  }

  fun fromRes(context: Context, res: Int): Bitmap {
    // !! throws if the resource cannot be loaded as a drawable.
    val drawable = ContextCompat.getDrawable(context, res)!!
    val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, SIZE, SIZE)
    drawable.draw(Canvas(bmp))
    return bmp
  }

  /** Название приложения по id, либо сам id, если приложение не нашли. */
  fun titleOf(context: Context, id: String): String =
    Registry.find(id)?.title ?: Installed.web(context, id)?.name ?: id
}
