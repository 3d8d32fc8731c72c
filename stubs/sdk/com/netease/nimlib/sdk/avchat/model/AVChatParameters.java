// Stand-in for the AV SDK's engine parameters (com.netease.nimlib.sdk.avchat.model): typed
// keys and the values the app sets; AVChatManager hands them to the engine.
package com.netease.nimlib.sdk.avchat.model;

import java.util.HashMap;
import java.util.Map;

public class AVChatParameters {
    /** A parameter name with the type of its value. */
    public static final class Key<T> {
        public final String name;

        Key(String name) {
            this.name = name;
        }
    }

    /** Start on the front camera. */
    public static final Key<Boolean> KEY_VIDEO_DEFAULT_FRONT_CAMERA = new Key<>("video_default_front_camera");
    /** Mirror the local preview. */
    public static final Key<Boolean> KEY_VIDEO_LOCAL_PREVIEW_MIRROR = new Key<>("video_local_preview_mirror");
    /** Mirror the picture sent to the peers. */
    public static final Key<Boolean> KEY_VIDEO_TRANSPORT_MIRROR = new Key<>("video_transport_mirror");
    /** Crop ratio of the sent picture; 0 keeps the camera's. */
    public static final Key<Integer> KEY_VIDEO_FIXED_CROP_RATIO = new Key<>("video_fixed_crop_ratio");
    /** Role in a multi-member room: 0 speaks and shows video, 1 only watches. */
    public static final Key<Integer> KEY_SESSION_MULTI_MODE_USER_ROLE = new Key<>("session_multi_mode_user_role");

    private final Map<Key<?>, Object> values = new HashMap<>();

    public <T> void set(Key<T> key, T value) {
        values.put(key, value);
    }

    public Map<Key<?>, Object> values() {
        return values;
    }
}
