/*
 * Host stand-in, for the tests and the start only: a shadow of MediaController with no methods.
 * It replaces Robolectric's own shadow, which answers from fields of its own, so that the real
 * MediaController talks to MediaSessionServiceStandIn.
 */
package host;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

@Implements(MediaController.class)
public class ShadowPlainMediaController {
}
