/*
 * Shows one image as a slide: newInstance stores the image's data map in the fragment arguments,
 * and once the view exists onViewCreated reads its "imageUrl" entry and passes it to
 * AppTools.loadImage together with the layout's slide ImageView.
 */
package app.ui.imageslide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.paket.mile.ViewIds
import app.paket.mile.R
import app.sync.AppTools

class ImageSlideFragment : Fragment() {
    companion object {
        fun newInstance(dataImage: HashMap<String, Any>): ImageSlideFragment {
            var args: Bundle = Bundle()
            // The map is stored as a Serializable, so every value in it must be serializable for
            // the arguments to survive state saving.
            args.putSerializable("dataImage", dataImage)
            var instance: ImageSlideFragment = ImageSlideFragment()
            instance.arguments = args
            return instance
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fragment_image_slide, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            var data: HashMap<String, Any> = it.getSerializable("dataImage") as HashMap<String, Any>
            // A missing "imageUrl" key yields the text "null" from toString rather than an
            // exception.
            AppTools.loadImage(url = data["imageUrl"].toString(),
                view = requireView().findViewById<ImageView>(ViewIds.slideImage))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
