package co.torvitia.nebuloapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * A plain loading indicator: an indeterminate spinner.
 */
class LoadingView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs)
