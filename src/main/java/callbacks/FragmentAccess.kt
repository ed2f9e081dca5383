/*
 * Extension functions that hand a BaseFragment's binding and view model to code outside the
 * fragment.
 */
package callbacks

import androidx.lifecycle.ViewModel
import androidx.viewbinding.ViewBinding
import base.BaseFragment

fun <B : ViewBinding> BaseFragment<*, B, *>.requireBinding(): B = binding

fun <VM : ViewModel> BaseFragment<VM, *, *>.getViewModel(): VM = viewModel
