// Stand-in for the comment adapter of the target app's comment plugin, with the member that the
// module's profile hooks.
package com.yxcorp.gifshow.comment.adapter

import androidx.recyclerview.widget.RecyclerView

class CommentAdapterImpl2 {
    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
}
