// Stand-in for the target app's class of that name, with the member that the module's profile hooks.
package com.bilibili.app.gemini.ui

import android.view.View

open class UIComponentViewHolder {
    open fun bindViewHolder(component: Any?, itemView: View) {}
}
