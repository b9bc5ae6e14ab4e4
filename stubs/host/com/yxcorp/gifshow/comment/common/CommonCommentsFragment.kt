// Stand-in for the comment fragment of the target app's comment plugin, with the member that the
// module's profile hooks.
package com.yxcorp.gifshow.comment.common

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

class CommonCommentsFragment : Fragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {}
}
