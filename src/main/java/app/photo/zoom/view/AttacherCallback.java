package app.photo.zoom.view;

/**
 * Callback that an image's owner hands to its ImageAttacher.
 */
public interface AttacherCallback {
}
