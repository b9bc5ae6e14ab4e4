// Stand-in for the target app's class of that name, with the member that the module's profile hooks.
package com.bilibili.app.comment3.ui.adapter

import android.view.View

open class CommentListAdapter {
    open fun onBindViewHolder(holder: Any?, itemView: View) {}
}
