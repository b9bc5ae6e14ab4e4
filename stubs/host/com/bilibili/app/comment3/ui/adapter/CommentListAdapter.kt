// Stand-in for the target app's class of that name, with the member that the module's profile hooks.
package com.bilibili.app.comment3.ui.adapter

import androidx.recyclerview.widget.RecyclerView

open class CommentListAdapter {
    open fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
}
