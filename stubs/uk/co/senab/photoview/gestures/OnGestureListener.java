/*
 * Stand-in for uk.co.senab.photoview.gestures.OnGestureListener (PhotoView; the served 1.2.4 lacks members the
 * app's PhotoViewAttacher use needs, so the used set of the library stands here). Told of drags, flings and pinches.
 */
package uk.co.senab.photoview.gestures;

public interface OnGestureListener {
    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
