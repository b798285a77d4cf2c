// Stand-in for Box's sign-in (an OAuth web flow in the real app, not rebuilt here):
// hands the caller a fresh random access token on the main thread, as a finished sign-in would.
package standin.box;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.UUID;

public final class BoxSignIn {
    public interface Callback {
        void onSignedIn(String accessToken);
    }

    private BoxSignIn() {
    }

    /** Posts callback.onSignedIn(token) to the main Looper, with a new random token each time. */
    public static void signIn(Context context, Callback callback) {
        final String token = UUID.randomUUID().toString();
        new Handler(Looper.getMainLooper()).post(() -> callback.onSignedIn(token));
    }
}
