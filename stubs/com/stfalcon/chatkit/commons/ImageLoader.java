// Stand-in for ChatKit (com.github.stfalcon:chatkit), a chat UI library no served registry has:
// what an app hands the adapter to load avatar and message images.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
